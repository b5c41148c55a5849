/*
 * Adds to GenericPrice only a link to its general price list; it has no product or size fields and
 * no makeCopy override.
 */
package obvatia.bl.customer;

/**
 * A repair price.
 */
public class GenericRepairPrice extends GenericPrice
{
	private GeneralPriceList generalPriceList;

	public GenericRepairPrice()
	{
		super();
	}

	public GenericRepairPrice(long id)
	{
		super(id);
	}

	public GeneralPriceList getGeneralPriceList()
	{
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList)
	{
		this.generalPriceList = generalPriceList;
	}
}
