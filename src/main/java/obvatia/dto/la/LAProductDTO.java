/*
 * Plain holder that pairs each of the product, size and finishing method with an ID, a code and a
 * description, plus the customer link, type of merchandise and size sequence. Getters return
 * fields unchanged, and every field starts at 0 or null until its setter runs.
 */
package obvatia.dto.la;

/**
 * A product of a customer as the laundry app gets it.
 */
public class LAProductDTO
{
	/**
	 * Kept alongside customerID and productID; nothing here derives any of these IDs from the
	 * others.
	 */
	private long customerProductID;
	private long customerID;
	private long productID;
	/**
	 * Each ID here has a code and a description field further down; the three are set separately
	 * and are not checked against each other.
	 */
	private long sizeDefinitionID;
	private long finishingMethodID;
	private String productCode;
	private String sizeCode;
	private String finishingMethodCode;
	private String productDescription;
	private String sizeDescription;
	private String finishingMethodDescription;
	/**
	 * Held as a long number, not as a text code like the fields above.
	 */
	private long typeOfMerchandise;
	/**
	 * Numeric, unlike sizeCode, so ordering by it puts 2 before 10, where ordering by the text
	 * code would put "10" first.
	 */
	private long sizeSequence;
	/**
	 * codeUniquely and onSiteInventory are strings, not booleans, so callers read whatever text
	 * was set; both are null until set.
	 */
	private String codeUniquely;
	private String onSiteInventory;

	public long getCustomerProductID()
	{
		return customerProductID;
	}

	public void setCustomerProductID(long customerProductID)
	{
		this.customerProductID = customerProductID;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public long getSizeDefinitionID()
	{
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID)
	{
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getFinishingMethodID()
	{
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID)
	{
		this.finishingMethodID = finishingMethodID;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public String getSizeCode()
	{
		return sizeCode;
	}

	public void setSizeCode(String sizeCode)
	{
		this.sizeCode = sizeCode;
	}

	public String getFinishingMethodCode()
	{
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode)
	{
		this.finishingMethodCode = finishingMethodCode;
	}

	public String getProductDescription()
	{
		return productDescription;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	public String getSizeDescription()
	{
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription)
	{
		this.sizeDescription = sizeDescription;
	}

	public String getFinishingMethodDescription()
	{
		return finishingMethodDescription;
	}

	public void setFinishingMethodDescription(String finishingMethodDescription)
	{
		this.finishingMethodDescription = finishingMethodDescription;
	}

	public long getTypeOfMerchandise()
	{
		return typeOfMerchandise;
	}

	public void setTypeOfMerchandise(long typeOfMerchandise)
	{
		this.typeOfMerchandise = typeOfMerchandise;
	}

	public long getSizeSequence()
	{
		return sizeSequence;
	}

	public void setSizeSequence(long sizeSequence)
	{
		this.sizeSequence = sizeSequence;
	}

	public String getCodeUniquely()
	{
		return codeUniquely;
	}

	public void setCodeUniquely(String codeUniquely)
	{
		this.codeUniquely = codeUniquely;
	}

	public String getOnSiteInventory()
	{
		return onSiteInventory;
	}

	public void setOnSiteInventory(String onSiteInventory)
	{
		this.onSiteInventory = onSiteInventory;
	}
}
