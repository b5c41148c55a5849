/*
 * Links one product conversion to two product lines of the customer, the line converted from and
 * the line converted into, as a plain bean whose setters store references without checks.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * One product of a customer converted into another product by a product conversion.
 */
public class ProductConversionLine extends PersistentObject
{
	private ProductConversion productConversion;
	/**
	 * Source and destination are separate ProductListPerCustomer references; nothing here requires
	 * them to differ or to share a customer.
	 */
	private ProductListPerCustomer sourcePLPC;
	private ProductListPerCustomer destinationPLPC;

	public ProductConversionLine()
	{
		super();
	}

	public ProductConversionLine(long id)
	{
		super(id);
	}

	public ProductConversion getProductConversion()
	{
		return productConversion;
	}

	public void setProductConversion(ProductConversion productConversion)
	{
		this.productConversion = productConversion;
	}

	public ProductListPerCustomer getSourcePLPC()
	{
		return sourcePLPC;
	}

	public void setSourcePLPC(ProductListPerCustomer sourcePLPC)
	{
		this.sourcePLPC = sourcePLPC;
	}

	public ProductListPerCustomer getDestinationPLPC()
	{
		return destinationPLPC;
	}

	public void setDestinationPLPC(ProductListPerCustomer destinationPLPC)
	{
		this.destinationPLPC = destinationPLPC;
	}
}
