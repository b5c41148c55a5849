/*
 * Extends the shared rent price with the customer's product list entry it belongs to and a
 * coefficient.
 */
package obvatia.bl.customer;

/**
 * A rent price agreed for one product of one customer.
 */
public class CustomerRentPrice extends GenericRentPrice
{
	private ProductListPerCustomer productListPerCustomer;
	/**
	 * Plain double, 0.0 until set. This class never applies it to the price.
	 */
	private double coefficient;

	public CustomerRentPrice()
	{
		super();
	}

	public CustomerRentPrice(long id)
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

	public double getCoefficient()
	{
		return coefficient;
	}

	public void setCoefficient(double coefficient)
	{
		this.coefficient = coefficient;
	}
}
