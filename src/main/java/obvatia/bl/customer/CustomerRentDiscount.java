/*
 * Adds to the shared discount fields the customer's product list entry that the rent discount
 * belongs to.
 */
package obvatia.bl.customer;

/**
 * A discount agreed for one product of one customer.
 */
public class CustomerRentDiscount extends GenericDiscount
{
	/**
	 * Null until set. Setting it does not register the discount on that entry.
	 */
	private ProductListPerCustomer productListPerCustomer;

	public CustomerRentDiscount()
	{
		super();
	}

	public CustomerRentDiscount(long id)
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
