package obvatia.dto.ra;

/**
 * A wearer accountability entry of a route as the route assistant gets it: what the wearer
 * employment got delivered of a product on a date and what it returned.
 */
public class DeliveryDateDTO
{
	/**
	 * The wearer employment and product this entry counts. The quantities are for that pair on
	 * deliveryDate.
	 */
	private long wearerEmploymentID;
	private long productID;
	/** the delivery date as the route assistant takes dates */
	private long deliveryDate;
	/**
	 * Nothing here ties quantityReturned to quantityDelivered. Either may be any int, negative
	 * included, and both read 0 until set.
	 */
	private int quantityDelivered;
	private int quantityReturned;

	public long getWearerEmploymentID()
	{
		return wearerEmploymentID;
	}

	public void setWearerEmploymentID(long wearerEmploymentID)
	{
		this.wearerEmploymentID = wearerEmploymentID;
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public long getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(long deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public int getQuantityDelivered()
	{
		return quantityDelivered;
	}

	public void setQuantityDelivered(int quantityDelivered)
	{
		this.quantityDelivered = quantityDelivered;
	}

	public int getQuantityReturned()
	{
		return quantityReturned;
	}

	public void setQuantityReturned(int quantityReturned)
	{
		this.quantityReturned = quantityReturned;
	}
}
