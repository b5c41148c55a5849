/*
 * Flat serializable bean with only a no-argument constructor and one getter and setter per field,
 * so a row is built by setting each value in turn. Customer, product and quantities are stored as
 * plain values, and the class links to no other object.
 */
package obvatia.bl.product;

import java.io.Serializable;

/**
 * The auto-soil percentage of a customer's product, with its daily quantity before and after a recalculation.
 */
public class DTOAutosoilPercentagePplc implements Serializable
{
	/**
	 * Every primitive field starts at 0 or 0.0, so a value that was never set cannot be told apart
	 * from a real zero.
	 */
	private long customerNumber;
	private String customerName;
	/**
	 * Product, size and finishing method are held as plain strings rather than references to
	 * product records.
	 */
	private String productCode;
	private String sizeDefinition;
	private String finishingMethod;
	/**
	 * A double with no range check; nothing here fixes whether 5 percent is stored as 5 or as
	 * 0.05.
	 */
	private double autoSoilPercentage;
	/**
	 * Both quantities are int, so any fractional daily quantity must be rounded before it is set.
	 */
	private int oldDailyQuantity;
	private int newDailyQuantity;
	private int newCircInvValue;

	public DTOAutosoilPercentagePplc()
	{
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public String getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(String sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public String getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(String finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public double getAutoSoilPercentage()
	{
		return autoSoilPercentage;
	}

	public void setAutoSoilPercentage(double autoSoilPercentage)
	{
		this.autoSoilPercentage = autoSoilPercentage;
	}

	public int getOldDailyQuantity()
	{
		return oldDailyQuantity;
	}

	public void setOldDailyQuantity(int oldDailyQuantity)
	{
		this.oldDailyQuantity = oldDailyQuantity;
	}

	public int getNewDailyQuantity()
	{
		return newDailyQuantity;
	}

	public void setNewDailyQuantity(int newDailyQuantity)
	{
		this.newDailyQuantity = newDailyQuantity;
	}

	public int getNewCircInvValue()
	{
		return newCircInvValue;
	}

	public void setNewCircInvValue(int newCircInvValue)
	{
		this.newCircInvValue = newCircInvValue;
	}
}
