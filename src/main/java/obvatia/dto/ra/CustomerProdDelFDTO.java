package obvatia.dto.ra;

/**
 * A rent price per delivery frequency of a customer product, as the route assistant gets it.
 */
public class CustomerProdDelFDTO
{
	private long id;
	private int deliveryFrequency;
	private double rentPrice;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public int getDeliveryFrequency()
	{
		return deliveryFrequency;
	}

	public void setDeliveryFrequency(int deliveryFrequency)
	{
		this.deliveryFrequency = deliveryFrequency;
	}

	public double getRentPrice()
	{
		return rentPrice;
	}

	public void setRentPrice(double rentPrice)
	{
		this.rentPrice = rentPrice;
	}
}
