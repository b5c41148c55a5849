/*
 * Bundles the inputs of a rent amount request into one object that is passed to the calculation.
 * It holds plain values only, with no persistence and no validation. Every field is set through
 * its setter after the no-argument constructor.
 */
package obvatia.bl.customer;

import java.sql.Date;

/**
 * What the rent amount of a customer's product is asked for: product, size, finishing method, distribution point and date.
 */
public class DTORentAmountPLPCCustomerInput
{
	/**
	 * All IDs are 0 until set, and the object cannot tell an unset ID from an ID of 0.
	 */
	private long customerID;
	private long distributionPointID;
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;
	/**
	 * Null until set.
	 */
	private Date date;
	/**
	 * Int code for where the request comes from. Its values are not defined here, and it is 0
	 * until set.
	 */
	private int origin;
	/**
	 * These three switches all start false, so a caller that wants any of them must set it
	 * explicitly.
	 */
	private boolean noLoan;
	private boolean checkSampleItem;
	private boolean calculateMaterialMaintenance;

	public DTORentAmountPLPCCustomerInput()
	{
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getDistributionPointID()
	{
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID)
	{
		this.distributionPointID = distributionPointID;
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public long getSizeDefinitionID()
	{
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID)
	{
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getFinishingMethodID()
	{
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID)
	{
		this.finishingMethodID = finishingMethodID;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public int getOrigin()
	{
		return origin;
	}

	public void setOrigin(int origin)
	{
		this.origin = origin;
	}

	public boolean isNoLoan()
	{
		return noLoan;
	}

	public void setNoLoan(boolean noLoan)
	{
		this.noLoan = noLoan;
	}

	public boolean isCheckSampleItem()
	{
		return checkSampleItem;
	}

	public void setCheckSampleItem(boolean checkSampleItem)
	{
		this.checkSampleItem = checkSampleItem;
	}

	public boolean isCalculateMaterialMaintenance()
	{
		return calculateMaterialMaintenance;
	}

	public void setCalculateMaterialMaintenance(boolean calculateMaterialMaintenance)
	{
		this.calculateMaterialMaintenance = calculateMaterialMaintenance;
	}
}
