package obvatia.bl.contract;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;

/** A price of a contract (CONTRACTPRICE) from its start date, such as the prep charge price. */
public class ContractPrice extends PersistentObject implements IPOPrice
{
	/**
	 * Every field stays at its Java default (null or 0) until set, so a new ContractPrice has kind
	 * 0 and priceType 0.
	 */
	private Contract contract;
	private double price;
	private Date startDate;
	private int kind;
	private int priceType;

	public ContractPrice()
	{
	}

	public ContractPrice(long id)
	{
		super(id);
	}

	public Contract getContract()
	{
		return contract;
	}

	public void setContract(Contract contract)
	{
		this.contract = contract;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	/**
	 * Stores the given Date object itself, so later changes to that object show up here.
	 */
	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	/** The kind of the price (0 for a contract charge). */
	public int getKind()
	{
		return kind;
	}

	public void setKind(int kind)
	{
		this.kind = kind;
	}

	/** The price type (6 is the garment prep charge). */
	public int getPriceType()
	{
		return priceType;
	}

	public void setPriceType(int priceType)
	{
		this.priceType = priceType;
	}
}
