/*
 * A flat response record for a product and one of its sizes, carrying ids, codes, descriptions and
 * a colour. Each field has a getter and setter with no checks.
 */
package obvatia.dto.bpa.response;

/**
 * A product (with its size) that the bulk packing app can return.
 */
public class BPAReturnProductDTO
{
	/**
	 * productId and sizeDefinitionId are independent longs that default to 0; nothing here checks
	 * that the size belongs to the product.
	 */
	private long productId;
	private String productCode;
	private String productDescription;
	/**
	 * The colour is a free string, null until set.
	 */
	private String productColor;
	private long sizeDefinitionId;
	/**
	 * The size code and size description are set separately, so one can be present while the other
	 * stays null.
	 */
	private String productSizeCode;
	private String productSizeDescription;

	public long getProductId()
	{
		return productId;
	}

	public void setProductId(long productId)
	{
		this.productId = productId;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public String getProductDescription()
	{
		return productDescription;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	public String getProductColor()
	{
		return productColor;
	}

	public void setProductColor(String productColor)
	{
		this.productColor = productColor;
	}

	public long getSizeDefinitionId()
	{
		return sizeDefinitionId;
	}

	public void setSizeDefinitionId(long sizeDefinitionId)
	{
		this.sizeDefinitionId = sizeDefinitionId;
	}

	public String getProductSizeCode()
	{
		return productSizeCode;
	}

	public void setProductSizeCode(String productSizeCode)
	{
		this.productSizeCode = productSizeCode;
	}

	public String getProductSizeDescription()
	{
		return productSizeDescription;
	}

	public void setProductSizeDescription(String productSizeDescription)
	{
		this.productSizeDescription = productSizeDescription;
	}
}
