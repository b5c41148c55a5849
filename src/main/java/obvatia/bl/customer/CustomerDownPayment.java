/*
 * Describes a down payment charged to a customer: an amount, a start and an end date, a
 * description, an optional cost center, payment terms, the owning Customer and a dbFlag. All of it
 * is plain state set and read through accessors, with the field declarations spread between the
 * methods.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class CustomerDownPayment extends PersistentObject implements IPOChild
{
	private Customer customer;
	private char dbFlag;

	public CustomerDownPayment()
	{
		super();
	}

	public CustomerDownPayment(long id)
	{
		super(id);
	}

	/**
	 * A primitive double, so a down payment whose amount was never set reads as 0.0 rather than
	 * null.
	 */
	private double amount;
	/**
	 * Neither date setter checks that the start comes before the end.
	 */
	private java.sql.Date startDate;
	private java.sql.Date endDate;
	private String description;

	/** the amount charged each time the down payment is invoiced */
	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public java.sql.Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(java.sql.Date startDate)
	{
		this.startDate = startDate;
	}

	/** the last day the down payment is charged; open when null */
	public java.sql.Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(java.sql.Date endDate)
	{
		this.endDate = endDate;
	}

	/**
	 * Both references may stay null, and paymentTerms is returned as stored, with no default.
	 */
	private CostCenter costCenter;
	private PaymentTerms paymentTerms;

	/** the cost center the down payment is for; none when null */
	public CostCenter getCostCenter()
	{
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter)
	{
		this.costCenter = costCenter;
	}

	public PaymentTerms getPaymentTerms()
	{
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms)
	{
		this.paymentTerms = paymentTerms;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
