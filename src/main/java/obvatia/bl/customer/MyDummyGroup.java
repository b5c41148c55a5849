/*
 * A mutable bag of counters, prices and codes for one product list entry. It is filled through
 * setters and read back by whoever builds the overviews, and it computes nothing itself. The only
 * constructor takes the entry, so every instance is tied to one from the start. All numbers begin
 * at 0 and all strings at null until set.
 */
package obvatia.bl.customer;

/**
 * Quantities of one product of a customer, grouped for the delivery and rent overviews.
 */
public class MyDummyGroup
{
	/**
	 * Counts are long values that start at 0, so an unset count reads the same as a real zero;
	 * this object cannot tell the two apart.
	 */
	private long circulatingInventory;
	private long countScanCOG;
	private long countScanLOG;
	private String delSchemeCode;
	private String delSchemeDesc;
	private long delivered;
	private long deliveredCogQty;
	private long deliveryVarAmount;
	private long fixedRentQuantity;
	private long inscanSoilCount;
	private long ordered;
	private long packNoteCount;
	/**
	 * Prices and amount are doubles, so sums of them carry binary rounding: 0.1 + 0.2 gives
	 * 0.30000000000000004, which a caller must round before showing.
	 */
	private double price;
	private double priceCOG;
	private long rolledForwardDelivery;
	private long shortageAmount;
	private long standardDelivery;
	private long futureDelivery;
	private String plantDepartmentCode;
	private String plantDepartmentDescription;
	/**
	 * The route number is held as text, not as a number, so values with leading zeros or letters
	 * keep their form.
	 */
	private String routeNumber;
	/**
	 * The entry this group belongs to. It is set by the constructor, can be replaced through the
	 * setter, and is null if the constructor was given null.
	 */
	private ProductListPerCustomer productListPerCustomer;
	/**
	 * A flag that is only stored here; what it skips is decided by the code that reads it.
	 */
	private boolean skipUpdateSRCMethod;
	private double amount;

	public long getCirculatingInventory()
	{
		return circulatingInventory;
	}

	public void setCirculatingInventory(long circulatingInventory)
	{
		this.circulatingInventory = circulatingInventory;
	}

	public long getCountScanCOG()
	{
		return countScanCOG;
	}

	public void setCountScanCOG(long countScanCOG)
	{
		this.countScanCOG = countScanCOG;
	}

	public long getCountScanLOG()
	{
		return countScanLOG;
	}

	public void setCountScanLOG(long countScanLOG)
	{
		this.countScanLOG = countScanLOG;
	}

	public String getDelSchemeCode()
	{
		return delSchemeCode;
	}

	public void setDelSchemeCode(String delSchemeCode)
	{
		this.delSchemeCode = delSchemeCode;
	}

	public String getDelSchemeDesc()
	{
		return delSchemeDesc;
	}

	public void setDelSchemeDesc(String delSchemeDesc)
	{
		this.delSchemeDesc = delSchemeDesc;
	}

	public long getDelivered()
	{
		return delivered;
	}

	public void setDelivered(long delivered)
	{
		this.delivered = delivered;
	}

	public long getDeliveredCogQty()
	{
		return deliveredCogQty;
	}

	public void setDeliveredCogQty(long deliveredCogQty)
	{
		this.deliveredCogQty = deliveredCogQty;
	}

	public long getDeliveryVarAmount()
	{
		return deliveryVarAmount;
	}

	public void setDeliveryVarAmount(long deliveryVarAmount)
	{
		this.deliveryVarAmount = deliveryVarAmount;
	}

	public long getFixedRentQuantity()
	{
		return fixedRentQuantity;
	}

	public void setFixedRentQuantity(long fixedRentQuantity)
	{
		this.fixedRentQuantity = fixedRentQuantity;
	}

	public long getInscanSoilCount()
	{
		return inscanSoilCount;
	}

	public void setInscanSoilCount(long inscanSoilCount)
	{
		this.inscanSoilCount = inscanSoilCount;
	}

	public long getOrdered()
	{
		return ordered;
	}

	public void setOrdered(long ordered)
	{
		this.ordered = ordered;
	}

	public long getPackNoteCount()
	{
		return packNoteCount;
	}

	public void setPackNoteCount(long packNoteCount)
	{
		this.packNoteCount = packNoteCount;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public double getPriceCOG()
	{
		return priceCOG;
	}

	public void setPriceCOG(double priceCOG)
	{
		this.priceCOG = priceCOG;
	}

	public long getRolledForwardDelivery()
	{
		return rolledForwardDelivery;
	}

	public void setRolledForwardDelivery(long rolledForwardDelivery)
	{
		this.rolledForwardDelivery = rolledForwardDelivery;
	}

	public long getShortageAmount()
	{
		return shortageAmount;
	}

	public void setShortageAmount(long shortageAmount)
	{
		this.shortageAmount = shortageAmount;
	}

	public long getStandardDelivery()
	{
		return standardDelivery;
	}

	public void setStandardDelivery(long standardDelivery)
	{
		this.standardDelivery = standardDelivery;
	}

	public long getFutureDelivery()
	{
		return futureDelivery;
	}

	public void setFutureDelivery(long futureDelivery)
	{
		this.futureDelivery = futureDelivery;
	}

	public String getPlantDepartmentCode()
	{
		return plantDepartmentCode;
	}

	public void setPlantDepartmentCode(String plantDepartmentCode)
	{
		this.plantDepartmentCode = plantDepartmentCode;
	}

	public String getPlantDepartmentDescription()
	{
		return plantDepartmentDescription;
	}

	public void setPlantDepartmentDescription(String plantDepartmentDescription)
	{
		this.plantDepartmentDescription = plantDepartmentDescription;
	}

	public String getRouteNumber()
	{
		return routeNumber;
	}

	public void setRouteNumber(String routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}

	public boolean isSkipUpdateSRCMethod()
	{
		return skipUpdateSRCMethod;
	}

	public void setSkipUpdateSRCMethod(boolean skipUpdateSRCMethod)
	{
		this.skipUpdateSRCMethod = skipUpdateSRCMethod;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	/**
	 * The only constructor, so there is no way to build a group without an argument. The entry is
	 * stored as given, with no null check.
	 */
	public MyDummyGroup(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}
}
