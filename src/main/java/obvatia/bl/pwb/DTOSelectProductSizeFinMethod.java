/*
 * A flat carrier for one product, size and finishing method row, holding ids, codes and
 * descriptions as plain fields. It holds no object references and does not build on
 * PersistentObject, so callers fill and read it field by field.
 */
package obvatia.bl.pwb;

/**
 * A product, size and finishing method as a selection offers them.
 */
public class DTOSelectProductSizeFinMethod
{

	/**
	 * A code kept beside the product code, with nothing here linking the two.
	 */
	private String shortCode;

	public String getShortCode()
	{
		return shortCode;
	}

	public void setShortCode(String shortCode)
	{
		this.shortCode = shortCode;
	}

	/**
	 * A primitive long, so an id that was never set reads as 0, not null.
	 */
	private long productID;

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	private String productCode;

	public String getProductCode()
	{
		return productCode;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	private String productDescription;

	public String getProductDescription()
	{
		return productDescription;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	/**
	 * Paired with sizeCode, with nothing here keeping the two in step; callers must set both.
	 */
	private long sizeID;

	public long getSizeID()
	{
		return sizeID;
	}

	public void setSizeID(long sizeID)
	{
		this.sizeID = sizeID;
	}

	private String sizeCode;

	public String getSizeCode()
	{
		return sizeCode;
	}

	public void setSizeCode(String sizeCode)
	{
		this.sizeCode = sizeCode;
	}

	/**
	 * Also a primitive that defaults to 0, like productID and sizeID.
	 */
	private long finishingMethodID;

	public long getFinishingMethodID()
	{
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID)
	{
		this.finishingMethodID = finishingMethodID;
	}

	private String finishingMethodCode;

	public String getFinishingMethodCode()
	{
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode)
	{
		this.finishingMethodCode = finishingMethodCode;
	}

	private String finishingMethodDescription;

	public String getFinishingMethodDescription()
	{
		return finishingMethodDescription;
	}

	public void setFinishingMethodDescription(String finishingMethodDescription)
	{
		this.finishingMethodDescription = finishingMethodDescription;
	}
}
