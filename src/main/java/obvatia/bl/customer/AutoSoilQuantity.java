/*
 * Links one customer product entry and one Day to a whole-number quantity. All three are set
 * through setters after construction, with quantity 0 and both references null until then. Nothing
 * here checks that the day fits the product.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * The quantity counted as soiled automatically for a product of a customer on a delivery day.
 */
public class AutoSoilQuantity extends PersistentObject
{
	private ProductListPerCustomer productListPerCustomer;
	private Day day;
	private int quantity;

	public AutoSoilQuantity()
	{
		super();
	}

	public AutoSoilQuantity(long id)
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

	public Day getDay()
	{
		return day;
	}

	public void setDay(Day day)
	{
		this.day = day;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}
}
