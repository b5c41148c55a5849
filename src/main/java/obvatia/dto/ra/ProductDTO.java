/*
 * Carries one product's id, code, description, group, merchandise type, flags and sort group as a
 * plain bean with unchecked setters.
 */
package obvatia.dto.ra;

/**
 * A product as the route assistant gets it.
 */
public class ProductDTO
{
	private long id;
	private String productCode;
	private String productDesc;
	private long productGroupID;
	/**
	 * An int code whose values are not listed here; RSContractProdDTO holds a field of the same
	 * name and type.
	 */
	private int typeOfMerchandise;
	/**
	 * Both booleans default to false, so a product built without calling these setters reads false
	 * for both.
	 */
	private boolean activeYN;
	private boolean allowOneOffOrderingOnRA;
	private String productSortGroup;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public String getProductDesc()
	{
		return productDesc;
	}

	public void setProductDesc(String productDesc)
	{
		this.productDesc = productDesc;
	}

	public long getProductGroupID()
	{
		return productGroupID;
	}

	public void setProductGroupID(long productGroupID)
	{
		this.productGroupID = productGroupID;
	}

	public int getTypeOfMerchandise()
	{
		return typeOfMerchandise;
	}

	public void setTypeOfMerchandise(int typeOfMerchandise)
	{
		this.typeOfMerchandise = typeOfMerchandise;
	}

	/**
	 * The getter uses the is prefix, so the bean property it exposes is activeYN.
	 */
	public boolean isActiveYN()
	{
		return activeYN;
	}

	public void setActiveYN(boolean activeYN)
	{
		this.activeYN = activeYN;
	}

	public boolean isAllowOneOffOrderingOnRA()
	{
		return allowOneOffOrderingOnRA;
	}

	public void setAllowOneOffOrderingOnRA(boolean allowOneOffOrderingOnRA)
	{
		this.allowOneOffOrderingOnRA = allowOneOffOrderingOnRA;
	}

	public String getProductSortGroup()
	{
		return productSortGroup;
	}

	public void setProductSortGroup(String productSortGroup)
	{
		this.productSortGroup = productSortGroup;
	}
}
