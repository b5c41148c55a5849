/*
 * Holds one link between a customer and a general discount list: which list applies, for which
 * price type, at what priority and between which dates. Every value is a plain field written by
 * its setter. Nothing here checks that the dates are in order or that the priority is unique per
 * customer.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * A general discount list a customer uses from its active date, with its priority.
 */
public class DiscountListPerCustomer extends PersistentObject
{
	private Customer customer;
	private GeneralDiscountList generalDiscountList;
	/**
	 * Stored as a short, so only values from -32768 to 32767 fit, while GeneralDiscountList keeps
	 * its own price type as an int.
	 */
	private short priceType;
	private short priority;
	private Date dateActive;
	private Date dateInactive;

	public DiscountListPerCustomer()
	{
		super();
	}

	public DiscountListPerCustomer(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public GeneralDiscountList getGeneralDiscountList()
	{
		return generalDiscountList;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList)
	{
		this.generalDiscountList = generalDiscountList;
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

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}
}
