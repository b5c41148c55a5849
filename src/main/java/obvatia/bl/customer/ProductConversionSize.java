/*
 * Maps one size to another within a product conversion, storing the conversion and two
 * SizeDefinition references exactly as given, with no checks on either.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.SizeDefinition;

/**
 * The size a product conversion turns a size into.
 */
public class ProductConversionSize extends PersistentObject
{
	private ProductConversion productConversion;
	/**
	 * Source and destination are independent: setting one never changes the other, and both stay
	 * null until set.
	 */
	private SizeDefinition sourceSizeDefinition;
	private SizeDefinition destinationSizeDefinition;

	public ProductConversionSize()
	{
		super();
	}

	public ProductConversionSize(long id)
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

	public SizeDefinition getSourceSizeDefinition()
	{
		return sourceSizeDefinition;
	}

	public void setSourceSizeDefinition(SizeDefinition sourceSizeDefinition)
	{
		this.sourceSizeDefinition = sourceSizeDefinition;
	}

	public SizeDefinition getDestinationSizeDefinition()
	{
		return destinationSizeDefinition;
	}

	public void setDestinationSizeDefinition(SizeDefinition destinationSizeDefinition)
	{
		this.destinationSizeDefinition = destinationSizeDefinition;
	}
}
