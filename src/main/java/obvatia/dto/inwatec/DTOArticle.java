/*
 * Plain data holder for one article line of a packing note. It holds product and size codes with
 * their descriptions, a finishing method description, the quantity still to pack, a stack quantity
 * and two weights. DTOPackingNote keeps a list of these. Unlike the id package DTOs, it is not
 * Serializable.
 */
package obvatia.dto.inwatec;

public class DTOArticle
{
	private String productCode;
	private String productDesc;
	private String sizeCode;
	private String sizeDesc;
	private String finishingMethodDesc;
	/**
	 * Quantities are ints and weights are doubles; no relation between them, such as a stack
	 * weight derived from the product weight, is computed here, and each value is stored as set.
	 */
	private int toBePackedQty;
	private int stackQty;
	private double productWeight;
	private double stackWeight;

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

	public String getSizeCode()
	{
		return sizeCode;
	}

	public void setSizeCode(String sizeCode)
	{
		this.sizeCode = sizeCode;
	}

	public String getSizeDesc()
	{
		return sizeDesc;
	}

	public void setSizeDesc(String sizeDesc)
	{
		this.sizeDesc = sizeDesc;
	}

	public String getFinishingMethodDesc()
	{
		return finishingMethodDesc;
	}

	public void setFinishingMethodDesc(String finishingMethodDesc)
	{
		this.finishingMethodDesc = finishingMethodDesc;
	}

	public int getToBePackedQty()
	{
		return toBePackedQty;
	}

	public void setToBePackedQty(int toBePackedQty)
	{
		this.toBePackedQty = toBePackedQty;
	}

	public int getStackQty()
	{
		return stackQty;
	}

	public void setStackQty(int stackQty)
	{
		this.stackQty = stackQty;
	}

	public double getProductWeight()
	{
		return productWeight;
	}

	public void setProductWeight(double productWeight)
	{
		this.productWeight = productWeight;
	}

	public double getStackWeight()
	{
		return stackWeight;
	}

	public void setStackWeight(double stackWeight)
	{
		this.stackWeight = stackWeight;
	}
}
