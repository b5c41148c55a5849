/*
 * Adds to GenericPrice only an int price type, which GeneralWashPrice inherits.
 */
package obvatia.bl.customer;

/**
 * A wash price.
 */
public class GenericWashPrice extends GenericPrice
{
	private int priceType;

	public GenericWashPrice()
	{
		super();
	}

	public GenericWashPrice(long id)
	{
		super(id);
	}

	public int getPriceType()
	{
		return priceType;
	}

	public void setPriceType(int priceType)
	{
		this.priceType = priceType;
	}
}
