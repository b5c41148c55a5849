/*
 * Pairs a customer product line's id with its budget protection price, as a plain bean with
 * getters and setters.
 */
package obvatia.dto.customer;

/**
 * A budget protection price of a customer's product.
 */
public class BudgetProtectionPriceDTO
{
	private long productListPerCustomerID;
	/**
	 * Defaults to 0 when not set.
	 */
	private double price;

	public BudgetProtectionPriceDTO()
	{
	}

	public long getProductListPerCustomerID()
	{
		return productListPerCustomerID;
	}

	public void setProductListPerCustomerID(long productListPerCustomerID)
	{
		this.productListPerCustomerID = productListPerCustomerID;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}
}
