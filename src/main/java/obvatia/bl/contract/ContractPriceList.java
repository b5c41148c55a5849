/*
 * Joins a contract to a general price list, and optionally to the contract customer the list is
 * applied for. It keeps the price type, priority, period and an agreed flag exactly as set.
 * Nothing here orders lists by priority, checks the dates or compares this list with other lists.
 */
package obvatia.bl.contract;

import java.sql.Date;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GeneralPriceList;

/** A general price list used by a contract (CONTRACTPRICELIST), with its price type, priority and period. */
public class ContractPriceList extends PersistentObject implements IPOChild
{
	/**
	 * Initialised at declaration, so both constructors start with 'X' until setDbFlag is called.
	 * The getter and setter are part of what the class exposes as an IPOChild.
	 */
	private char dbFlag = 'X';
	private Contract contract;
	private GeneralPriceList generalPriceList;
	/**
	 * Type and priority are shorts, so a caller holding an int must cast it. Any value outside
	 * -32768 to 32767 then wraps instead of failing.
	 */
	private short priceType;
	private short priority;
	/**
	 * Either date may be null. The class does not require the start date to fall before the end
	 * date.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * Defaults to false on a new instance.
	 */
	private boolean agreed;

	public ContractPriceList()
	{
	}

	public ContractPriceList(long id)
	{
		super(id);
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public Contract getContract()
	{
		return contract;
	}

	public void setContract(Contract contract)
	{
		this.contract = contract;
	}

	public GeneralPriceList getGeneralPriceList()
	{
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList)
	{
		this.generalPriceList = generalPriceList;
	}

	public short getPriceType()
	{
		return priceType;
	}

	public void setPriceType(short priceType)
	{
		this.priceType = priceType;
	}

	public short getPriority()
	{
		return priority;
	}

	public void setPriority(short priority)
	{
		this.priority = priority;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public boolean isAgreed()
	{
		return agreed;
	}

	public void setAgreed(boolean agreed)
	{
		this.agreed = agreed;
	}

	/**
	 * This is an ordinary instance field, even though it is declared after the accessors. It stays
	 * null until setContractCustomer is called, and it is set independently of contract.
	 */
	private ContractCustomer contractCustomer;

	/** The contract customer the price list is applied for. */
	public ContractCustomer getContractCustomer()
	{
		return contractCustomer;
	}

	public void setContractCustomer(ContractCustomer contractCustomer)
	{
		this.contractCustomer = contractCustomer;
	}
}
