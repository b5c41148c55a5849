/*
 * Adds to the shared discount fields the customer's product list entry that the wash discount
 * belongs to.
 */
package obvatia.bl.customer;

/**
 * A discount agreed for one product of one customer.
 */
public class CustomerWashDiscount extends GenericDiscount
{
	/**
	 * Null until set. Setting it does not add the discount to that entry.
	 */
	private ProductListPerCustomer productListPerCustomer;

	public CustomerWashDiscount()
	{
		super();
	}

	public CustomerWashDiscount(long id)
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
}
