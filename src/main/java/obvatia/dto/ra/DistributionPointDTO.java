/*
 * Holds one distribution point of a customer, linked to a department and a delivery point by their
 * ids. Each field has a getter and setter with no checks, so numbers default to 0, strings to null
 * and activeYn to false.
 */
package obvatia.dto.ra;

/**
 * A distribution point as the route assistant gets it.
 */
public class DistributionPointDTO
{
	private long distributionPointID;
	private long customerID;
	/**
	 * distributionPointNumber is kept apart from distributionPointID, so setting one leaves the
	 * other unchanged.
	 */
	private long distributionPointNumber;
	private String distributionPointDescription;
	private long departmentID;
	/**
	 * deliveryPointID refers to a delivery point only by value; nothing here checks that such a
	 * point exists.
	 */
	private long deliveryPointID;
	private String povBarcode;
	private String driverInstruction;
	/**
	 * With the getter named isActiveYn, the property name is activeYn with a lower-case n, unlike
	 * activeYN in DeliveryPointDTO.
	 */
	private boolean activeYn;

	public long getDistributionPointID()
	{
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID)
	{
		this.distributionPointID = distributionPointID;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getDistributionPointNumber()
	{
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber)
	{
		this.distributionPointNumber = distributionPointNumber;
	}

	public String getDistributionPointDescription()
	{
		return distributionPointDescription;
	}

	public void setDistributionPointDescription(String distributionPointDescription)
	{
		this.distributionPointDescription = distributionPointDescription;
	}

	public long getDepartmentID()
	{
		return departmentID;
	}

	public void setDepartmentID(long departmentID)
	{
		this.departmentID = departmentID;
	}

	public long getDeliveryPointID()
	{
		return deliveryPointID;
	}

	public void setDeliveryPointID(long deliveryPointID)
	{
		this.deliveryPointID = deliveryPointID;
	}

	public String getPovBarcode()
	{
		return povBarcode;
	}

	public void setPovBarcode(String povBarcode)
	{
		this.povBarcode = povBarcode;
	}

	public String getDriverInstruction()
	{
		return driverInstruction;
	}

	public void setDriverInstruction(String driverInstruction)
	{
		this.driverInstruction = driverInstruction;
	}

	public boolean isActiveYn()
	{
		return activeYn;
	}

	public void setActiveYn(boolean activeYn)
	{
		this.activeYn = activeYn;
	}
}
