/*
 * A persistent link from one customer to one general price list. It carries a price type, a
 * priority, a coefficient, a price index code, active and inactive dates, a price update lock date
 * and an inherit flag. The class only stores these values and leaves choosing between several
 * links to its callers.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * A general price list a customer uses from its active date, with its priority and coefficient.
 */
public class PriceListPerCustomer extends PersistentObject
{
	private Customer customer;
	private GeneralPriceList generalPriceList;
	/**
	 * priceType and priority are shorts, so they hold -32768 to 32767, and arithmetic on them
	 * widens to int.
	 */
	private short priceType;
	private short priority;
	/**
	 * A double that starts at 0.0 when unset; nothing here checks its value.
	 */
	private double priceCoefficient;
	private String priceIndexCode;
	/**
	 * java.sql.Date values are kept by reference, so a caller that changes a Date after passing it
	 * also changes what this object returns. All three dates may be null.
	 */
	private Date dateActive;
	private Date dateInactive;
	private Date priceUpdateLockDate;
	/**
	 * Starts false and is only stored here.
	 */
	private boolean inheritMAPriceList;

	public PriceListPerCustomer()
	{
		super();
	}

	public PriceListPerCustomer(long id)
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

	public double getPriceCoefficient()
	{
		return priceCoefficient;
	}

	public void setPriceCoefficient(double priceCoefficient)
	{
		this.priceCoefficient = priceCoefficient;
	}

	public String getPriceIndexCode()
	{
		return priceIndexCode;
	}

	public void setPriceIndexCode(String priceIndexCode)
	{
		this.priceIndexCode = priceIndexCode;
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

	public Date getPriceUpdateLockDate()
	{
		return priceUpdateLockDate;
	}

	public void setPriceUpdateLockDate(Date priceUpdateLockDate)
	{
		this.priceUpdateLockDate = priceUpdateLockDate;
	}

	public boolean isInheritMAPriceList()
	{
		return inheritMAPriceList;
	}

	public void setInheritMAPriceList(boolean inheritMAPriceList)
	{
		this.inheritMAPriceList = inheritMAPriceList;
	}
}
