/*
 * Holds a sales price agreed for one customer's product on top of the GenericPrice fields: the
 * product list entry it belongs to, an optional size of its own and the date from which
 * ratification applies.
 */
package obvatia.bl.customer;

import java.sql.Date;

import obvatia.bl.product.SizeDefinition;

/**
 * A sales price agreed for one product of one customer.
 */
public class CustomerSalesPrice extends GenericPrice
{
	private ProductListPerCustomer productListPerCustomer;
	/**
	 * May be null; the table row helper then falls back to the size of the product list entry.
	 */
	private SizeDefinition sizeDefinition;
	private Date ratificationStartDate;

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

	public Date getRatificationStartDate()
	{
		return ratificationStartDate;
	}

	public void setRatificationStartDate(Date ratificationStartDate)
	{
		this.ratificationStartDate = ratificationStartDate;
	}
}
