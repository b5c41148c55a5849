package obvatia.dto.ra;

/**
 * A rent price per delivery frequency of a contract product, as the route assistant gets it (no price: null).
 */
public class RSContractProdDelFDTO
{
	/**
	 * Id of the owning contract product. It reads 0 until set.
	 */
	private long rsContractProdDto_id;
	private int deliveryFrequency;
	/**
	 * Boxed so that a missing rent price stays null. Unboxing a null throws NullPointerException.
	 */
	private Double rentPrice;

	public long getRsContractProdDto_id()
	{
		return rsContractProdDto_id;
	}

	public void setRsContractProdDto_id(long rsContractProdDto_id)
	{
		this.rsContractProdDto_id = rsContractProdDto_id;
	}

	public int getDeliveryFrequency()
	{
		return deliveryFrequency;
	}

	public void setDeliveryFrequency(int deliveryFrequency)
	{
		this.deliveryFrequency = deliveryFrequency;
	}

	public Double getRentPrice()
	{
		return rentPrice;
	}

	public void setRentPrice(Double rentPrice)
	{
		this.rentPrice = rentPrice;
	}
}
