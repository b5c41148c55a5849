/*
 * Holds a rent price line of a general price list for one product and size. The type of rent,
 * changes per week and size billing group come from GenericRentPrice, and the price and dates from
 * GenericPrice.
 */
package obvatia.bl.customer;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;

/**
 * A price of a general price list for a product and size.
 */
public class GeneralRentPrice extends GenericRentPrice
{
	private GeneralPriceList generalPriceList;
	private Product product;
	private SizeDefinition sizeDefinition;

	public GeneralRentPrice()
	{
		super();
	}

	public GeneralRentPrice(long id)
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

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	@Override
	public GeneralRentPrice makeCopy()
	{
		// Callers get a GeneralRentPrice without casting; the cast throws ClassCastException if
		// the inherited copy is not a GeneralRentPrice.
		return (GeneralRentPrice) super.makeCopy();
	}
}
