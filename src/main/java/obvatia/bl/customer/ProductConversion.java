/*
 * Stores a product conversion as a plain bean: the product to convert into, the date it starts
 * from and an int status, with the id passed to PersistentObject by the long constructor.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

/**
 * A conversion of a customer's product into another product from a start date.
 */
public class ProductConversion extends PersistentObject
{
	private Product destinationProduct;
	private Date startDate;
	/**
	 * Stored as given: no values are checked or interpreted here, and it reads 0 until set.
	 */
	private int status;

	public ProductConversion()
	{
		super();
	}

	public ProductConversion(long id)
	{
		super(id);
	}

	public Product getDestinationProduct()
	{
		return destinationProduct;
	}

	public void setDestinationProduct(Product destinationProduct)
	{
		this.destinationProduct = destinationProduct;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}
}
