/*
 * Holds one delivery point as plain fields with a getter and setter each and no checks, so the ids
 * default to 0, the code and description to null, and activeYN to false.
 */
package obvatia.dto.ra;

/**
 * A delivery point as the route assistant gets it.
 */
public class DeliveryPointDTO
{
	private long deliveryPointID;
	private long customerID;
	private String deliveryPointCode;
	private String deliveryPointDescription;
	/**
	 * Because the getter is named isActiveYN, JavaBeans naming gives this property the name
	 * activeYN, unlike activeYn in DistributionPointDTO.
	 */
	private boolean activeYN;

	public long getDeliveryPointID()
	{
		return deliveryPointID;
	}

	public void setDeliveryPointID(long deliveryPointID)
	{
		this.deliveryPointID = deliveryPointID;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public String getDeliveryPointCode()
	{
		return deliveryPointCode;
	}

	public void setDeliveryPointCode(String deliveryPointCode)
	{
		this.deliveryPointCode = deliveryPointCode;
	}

	public String getDeliveryPointDescription()
	{
		return deliveryPointDescription;
	}

	public void setDeliveryPointDescription(String deliveryPointDescription)
	{
		this.deliveryPointDescription = deliveryPointDescription;
	}

	public boolean isActiveYN()
	{
		return activeYN;
	}

	public void setActiveYN(boolean activeYN)
	{
		this.activeYN = activeYN;
	}
}
