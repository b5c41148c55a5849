/*
 * Maps a product to its standard stock room location, optionally for one customer and split by
 * whether that customer's garments are owned or related. The accessors do no checks.
 */
package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;

public class StandardLocationPerProduct extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private StockRoomLocation stockRoomLocation;
	private Product product;
	/** the customer whose related or owned garments the location is for; null for a general location */
	private Customer customer;
	/**
	 * Picks between the customer's owned and related garments, as described for the customer field
	 * above.
	 */
	private boolean customerOwned;

	/**
	 * Starts with id -1 by going through the id constructor instead of the superclass's
	 * no-argument constructor.
	 */
	public StandardLocationPerProduct()
	{
		super(-1);
	}

	public StandardLocationPerProduct(long id)
	{
		super(id);
	}

	public StockRoomLocation getStockRoomLocation()
	{
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation)
	{
		this.stockRoomLocation = stockRoomLocation;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

}
