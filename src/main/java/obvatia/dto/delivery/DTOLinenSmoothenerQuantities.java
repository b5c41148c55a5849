/*
 * Holds one row of quantities for a product and size: an ID, code and description for each, plus
 * three quantity counts. Values are only stored and returned; no relation between the quantities
 * is enforced.
 */
package obvatia.dto.delivery;

public class DTOLinenSmoothenerQuantities
{
	/**
	 * The product and size each carry their code and description next to the ID, in separate
	 * fields.
	 */
	private long productID;
	private String productCode;
	private String productDescription;
	private long sizeID;
	private String sizeCode;
	private String sizeDescription;
	/**
	 * The three quantities are independent ints that start at 0; the class does not check that
	 * qtyToDeliver or qtyNotReducible stay within totalOrderedQty.
	 */
	private int totalOrderedQty;
	private int qtyToDeliver;
	private int qtyNotReducible;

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

	public long getSizeID()
	{
		return sizeID;
	}

	public void setSizeID(long sizeID)
	{
		this.sizeID = sizeID;
	}

	public String getSizeCode()
	{
		return sizeCode;
	}

	public void setSizeCode(String sizeCode)
	{
		this.sizeCode = sizeCode;
	}

	public String getSizeDescription()
	{
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription)
	{
		this.sizeDescription = sizeDescription;
	}

	public int getTotalOrderedQty()
	{
		return totalOrderedQty;
	}

	public void setTotalOrderedQty(int totalOrderedQty)
	{
		this.totalOrderedQty = totalOrderedQty;
	}

	public int getQtyToDeliver()
	{
		return qtyToDeliver;
	}

	public void setQtyToDeliver(int qtyToDeliver)
	{
		this.qtyToDeliver = qtyToDeliver;
	}

	public int getQtyNotReducible()
	{
		return qtyNotReducible;
	}

	public void setQtyNotReducible(int qtyNotReducible)
	{
		this.qtyNotReducible = qtyNotReducible;
	}
}
