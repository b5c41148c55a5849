package obvatia.bl.customer;

import obvatia.bl.product.SizeDefinition;

/**
 * A sales price agreed for one product of one customer.
 */
public class CustomerSalesPrice extends GenericPrice
{
	private ProductListPerCustomer productListPerCustomer;
	/**
	 * A size of its own. When it is null, the table row falls back to the size of the product list
	 * entry.
	 */
	private SizeDefinition sizeDefinition;

	public CustomerSalesPrice()
	{
		super();
	}

	public CustomerSalesPrice(long id)
	{
		super(id);
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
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
