/*
 * Flat holder that keeps an ID, a code and a description side by side for each of the business
 * unit, size definition and product. These sit next to the lot number and two quantity counters.
 * All fields are set one by one and start at 0 or null.
 */
package obvatia.dto.ors;

/**
 * A lot number of a product and size in a business unit, with the quantities of its VLR and VLU stock.
 */
public class DTOProductLotNumber
{
	/**
	 * The lot number is text, not a number, so leading zeros or letters are kept as given.
	 */
	private String lotNumber;
	/**
	 * Each ID is followed by its code and description; the three are stored separately and not
	 * checked against each other here.
	 */
	private long businessUnitID;
	private String businessUnitCode;
	private String businessUnitDescription;
	private long sizeDefinitionID;
	private String sizeDefinitionCode;
	private String sizeDefinitionDescription;
	private long productID;
	private String productCode;
	private String productDescription;
	/**
	 * quantityVLR and quantityVLU are separate ints and no total is kept, so a caller that wants
	 * both adds them: 3 and 5 give 8.
	 */
	private int quantityVLR;
	private int quantityVLU;

	public String getLotNumber()
	{
		return lotNumber;
	}

	public void setLotNumber(String lotNumber)
	{
		this.lotNumber = lotNumber;
	}

	public long getBusinessUnitID()
	{
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID)
	{
		this.businessUnitID = businessUnitID;
	}

	public String getBusinessUnitCode()
	{
		return businessUnitCode;
	}

	public void setBusinessUnitCode(String businessUnitCode)
	{
		this.businessUnitCode = businessUnitCode;
	}

	public String getBusinessUnitDescription()
	{
		return businessUnitDescription;
	}

	public void setBusinessUnitDescription(String businessUnitDescription)
	{
		this.businessUnitDescription = businessUnitDescription;
	}

	public long getSizeDefinitionID()
	{
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID)
	{
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public String getSizeDefinitionCode()
	{
		return sizeDefinitionCode;
	}

	public void setSizeDefinitionCode(String sizeDefinitionCode)
	{
		this.sizeDefinitionCode = sizeDefinitionCode;
	}

	public String getSizeDefinitionDescription()
	{
		return sizeDefinitionDescription;
	}

	public void setSizeDefinitionDescription(String sizeDefinitionDescription)
	{
		this.sizeDefinitionDescription = sizeDefinitionDescription;
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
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

	public int getQuantityVLR()
	{
		return quantityVLR;
	}

	/**
	 * Stored without a range check, so a negative value is kept as given.
	 */
	public void setQuantityVLR(int quantityVLR)
	{
		this.quantityVLR = quantityVLR;
	}

	public int getQuantityVLU()
	{
		return quantityVLU;
	}

	public void setQuantityVLU(int quantityVLU)
	{
		this.quantityVLU = quantityVLU;
	}
}
