/*
 * Holds one rent discount line of a general discount list for a product and size; the discount and
 * its validity dates come from GenericDiscount. Unlike the price line classes here, it has no
 * makeCopy override.
 */
package obvatia.bl.customer;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * A discount of a general discount list for a product and size.
 */
public class GeneralRentDiscount extends GenericDiscount
{
	/**
	 * Ties the line to its list; GeneralDiscountList holds no collection of lines, so the link
	 * runs only from line to list.
	 */
	private GeneralDiscountList generalDiscountList;
	private Product product;
	private SizeDefinition sizeDefinition;

	public GeneralRentDiscount()
	{
		super();
	}

	public GeneralRentDiscount(long id)
	{
		super(id);
	}

	public GeneralDiscountList getGeneralDiscountList()
	{
		return generalDiscountList;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList)
	{
		this.generalDiscountList = generalDiscountList;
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
}
