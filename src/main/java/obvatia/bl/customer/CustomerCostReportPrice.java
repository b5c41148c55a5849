package obvatia.bl.customer;

/**
 * The price of a product shown on a customer's cost report.
 */
public class CustomerCostReportPrice extends GenericPrice implements obvatia.bl.garment.IPOPrice
{
	/**
	 * Adds no fields or methods; both constructors only pass on to GenericPrice.
	 */
	public CustomerCostReportPrice()
	{
		super();
	}

	public CustomerCostReportPrice(long id)
	{
		super(id);
	}
}
