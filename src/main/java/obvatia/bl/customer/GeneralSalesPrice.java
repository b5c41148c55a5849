/*
 * Holds a sales price line of a general price list for one product, size and size billing group,
 * with the price and validity dates from GenericPrice. makeCopy returns the inherited copy as a
 * GeneralSalesPrice.
 */
package obvatia.bl.customer;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;

/**
 * A price of a general price list for a product and size.
 */
public class GeneralSalesPrice extends GenericPrice
{
	private GeneralPriceList generalPriceList;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * Kept in this class, as in GeneralReplacementPrice, because the GenericPrice base has no size
	 * billing group.
	 */
	private SizeBillingGroup sizeBillingGroup;

	public GeneralSalesPrice()
	{
		super();
	}

	public GeneralSalesPrice(long id)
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

	public SizeBillingGroup getSizeBillingGroup()
	{
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(SizeBillingGroup sizeBillingGroup)
	{
		this.sizeBillingGroup = sizeBillingGroup;
	}

	@Override
	public GeneralSalesPrice makeCopy()
	{
		// Narrows the inherited copy's type for callers; the cast throws ClassCastException if
		// that copy is not a GeneralSalesPrice.
		return (GeneralSalesPrice) super.makeCopy();
	}
}
