/*
 * Represents one size of one product: a SizeDefinition with a back reference to the product, a
 * legacy code, a packing amount and a standard-length flag. As an IPOChild it carries a dbFlag
 * that starts as 'X' until setDbFlag changes it.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;

/** A size a product comes in (PRODUCTSIZE). */
public class ProductSize extends SizeDefinition implements IPOChild
{
	private char dbFlag = 'X';
	private Product product;
	/**
	 * getCode and setCode below override those of SizeDefinition and use this field, even when
	 * called through a SizeDefinition reference.
	 */
	private String code;
	private String legacySizeCode;
	private long packingAmount;
	private boolean standardLength;

	public ProductSize()
	{
	}

	public ProductSize(long id)
	{
		super(id);
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getLegacySizeCode()
	{
		return legacySizeCode;
	}

	public void setLegacySizeCode(String legacySizeCode)
	{
		this.legacySizeCode = legacySizeCode;
	}

	public long getPackingAmount()
	{
		return packingAmount;
	}

	public void setPackingAmount(long packingAmount)
	{
		this.packingAmount = packingAmount;
	}

	public boolean isStandardLength()
	{
		return standardLength;
	}

	public void setStandardLength(boolean standardLength)
	{
		this.standardLength = standardLength;
	}
}
