package obvatia.bl.billing;

import obvatia.bl.contract.ContractSpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;

/** A special charge as a customer has it: its own amounts, from the special charge or a contract's special charge. */
public class CustomerSpecialCharge extends SpecialCharge
{
	private String code;
	private double maximumAmount;
	private double minimumAmount;
	private boolean fixedAmount;
	private boolean hasMaxim;
	private boolean hasMinim;
	/**
	 * Starts at 'X', so a new customer charge has no storing action until a flag is set.
	 */
	private char dbFlag = 'X';
	private BusinessUnit businessUnit;
	private Customer customer;
	private SpecialCharge specialCharge;
	private ContractSpecialCharge contractSpecialCharge;

	public CustomerSpecialCharge()
	{
	}

	public CustomerSpecialCharge(long id)
	{
		super(id);
	}

	/** The special charge for the customer. */
	public CustomerSpecialCharge(long customerID, SpecialCharge specialCharge)
	{
		this.customer = new Customer(customerID);
		this.specialCharge = specialCharge;
	}

	/** The special charge of a contract, for a customer of the contract. */
	public CustomerSpecialCharge(long customerID, ContractSpecialCharge contractSpecialCharge)
	{
		this.customer = new Customer(customerID);
		this.contractSpecialCharge = contractSpecialCharge;
	}

	public SpecialCharge getSpecialCharge()
	{
		return specialCharge;
	}

	public void setSpecialCharge(SpecialCharge specialCharge)
	{
		this.specialCharge = specialCharge;
	}

	public ContractSpecialCharge getContractSpecialCharge()
	{
		return contractSpecialCharge;
	}

	public String getCode()
	{
		return code;
	}

	public double getMaximumAmount()
	{
		return maximumAmount;
	}

	public double getMinimumAmount()
	{
		return minimumAmount;
	}

	public boolean isFixedAmount()
	{
		return fixedAmount;
	}

	public boolean isHasMaxim()
	{
		return hasMaxim;
	}

	public boolean isHasMinim()
	{
		return hasMinim;
	}

	@Override
	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	@Override
	public char getDbFlag()
	{
		return dbFlag;
	}

	/** Whether the special charge is one of bill assure. */
	public boolean isEnableBillAssure()
	{
		// Returns false when no special charge is linked.
		return specialCharge != null && specialCharge.isEnableBillAssure();
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setFixedAmount(boolean fixedAmount)
	{
		this.fixedAmount = fixedAmount;
	}

	public void setHasMaxim(boolean hasMaxim)
	{
		this.hasMaxim = hasMaxim;
	}

	public void setHasMinim(boolean hasMinim)
	{
		this.hasMinim = hasMinim;
	}

	public void setMaximumAmount(double maximumAmount)
	{
		this.maximumAmount = maximumAmount;
	}

	public void setMinimumAmount(double minimumAmount)
	{
		this.minimumAmount = minimumAmount;
	}

	/**
	 * The percentage of the charge on the date: the new percentage from its start date on, the old
	 * one before; read from the customer's own charge when it carries percentages, else from its
	 * contract's special charge or its special charge.
	 */
	public double getActivePercentage(java.sql.Date date)
	{
		SpecialCharge source = this;
		// With no start date and both percentages 0, the charge has no percentages of its own. It
		// then reads the contract's special charge, else the special charge, else itself.
		if (getStartDate() == null && getNewPercentage() == 0 && getOldPercentage() == 0)
			source = contractSpecialCharge != null ? contractSpecialCharge : specialCharge != null ? specialCharge : this;
		// A null start date or a null date gives the new percentage, and so does the start date
		// itself. E.g. old 5 and new 7: a date before the start date gives 5; the start date or
		// later gives 7.
		if (source.getStartDate() == null || date == null || !date.before(source.getStartDate()))
			return source.getNewPercentage();
		return source.getOldPercentage();
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}
}
