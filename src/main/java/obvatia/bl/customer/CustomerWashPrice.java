/*
 * Extends the shared wash price with the customer's product list entry it belongs to.
 */
package obvatia.bl.customer;

/**
 * A wash price agreed for one product of one customer.
 */
public class CustomerWashPrice extends GenericWashPrice
{
	/**
	 * Null until set, and kept as a plain reference.
	 */
	private ProductListPerCustomer productListPerCustomer;

	public CustomerWashPrice()
	{
		super();
	}

	public CustomerWashPrice(long id)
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
