/*
 * Carries one combination of product, size definition and finishing method by ID, with the dates
 * between which it applies. The values are fixed by the constructor, and the class has no setters.
 */
package obvatia.bl.customer;

import java.sql.Date;

/**
 * A product, size and finishing method combination valid for a customer in a period.
 */
public class CustomerProductValidCombination
{
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;
	private Date dateActive;
	private Date dateInactive;

	/**
	 * Stores the arguments as given, with no check that the dates are non-null or in order. The
	 * java.sql.Date objects are kept, not copied.
	 */
	public CustomerProductValidCombination(long productID, long sizeDefinitionID, long finishingMethodID, Date dateActive, Date dateInactive)
	{
		this.productID = productID;
		this.sizeDefinitionID = sizeDefinitionID;
		this.finishingMethodID = finishingMethodID;
		this.dateActive = dateActive;
		this.dateInactive = dateInactive;
	}

	public long getProductID()
	{
		return productID;
	}

	public long getSizeDefinitionID()
	{
		return sizeDefinitionID;
	}

	public long getFinishingMethodID()
	{
		return finishingMethodID;
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}
}
