package obvatia.bl.customer;

import obvatia.bl.garment.IPOPrice;

/**
 * The price charged for reissuing a garment of a customer's product line, by start date.
 */
public class CustomerReissuePrice extends GenericPrice implements IPOPrice
{
	/**
	 * Adds no fields; price and dates come from GenericPrice.
	 */
	private static final long serialVersionUID = 1L;

	public CustomerReissuePrice()
	{
		super();
	}

	public CustomerReissuePrice(long id)
	{
		super(id);
	}
}
