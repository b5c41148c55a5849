/*
 * Plain holder with one getter and one setter per field, filled field by field by a caller. It
 * declares no constructor, so every boolean starts false, every number 0 and every text null until
 * set. No setter reads or changes any other field.
 */
package obvatia.dto.la;

/**
 * A customer as the laundry app gets it, with its app options.
 */
public class LACustomerDTO
{
	/**
	 * customerID and customerNumber are separate longs; setting one never changes the other.
	 */
	private long customerID;
	private String customerName;
	private long customerNumber;
	/**
	 * The address is held as one string, not split into street, zip code and city.
	 */
	private String customerAddressString;
	private boolean inventoryYN;
	/**
	 * The flags from here to receiveFromLaundryScanYN are independent booleans; no setter checks
	 * or changes another flag, so any mix of true and false can be stored.
	 */
	private boolean stockCountYN;
	private boolean orderByDateYN;
	private boolean reallocationYN;
	private boolean orderLinenYN;
	private boolean orderGarmentsYN;
	private boolean orderSalesYN;
	private boolean recordOccupancyYN;
	private boolean allowNegStockCountYN;
	private boolean sendToLaundryScanYN;
	private boolean receiveFromLaundryScanYN;
	/**
	 * The three int settings from here down take any int; nothing here rejects zero or negative
	 * values, and 0 is also what an unset object returns.
	 */
	private int lossForPoolTrigger;
	private int lossForPoolDays;
	private int maxOrderQty;

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getCustomerAddressString()
	{
		return customerAddressString;
	}

	public void setCustomerAddressString(String customerAddressString)
	{
		this.customerAddressString = customerAddressString;
	}

	/**
	 * Boolean getters use the is prefix, so bean tools see this as the property inventoryYN.
	 */
	public boolean isInventoryYN()
	{
		return inventoryYN;
	}

	public void setInventoryYN(boolean inventoryYN)
	{
		this.inventoryYN = inventoryYN;
	}

	public boolean isStockCountYN()
	{
		return stockCountYN;
	}

	public void setStockCountYN(boolean stockCountYN)
	{
		this.stockCountYN = stockCountYN;
	}

	public boolean isOrderByDateYN()
	{
		return orderByDateYN;
	}

	public void setOrderByDateYN(boolean orderByDateYN)
	{
		this.orderByDateYN = orderByDateYN;
	}

	public boolean isReallocationYN()
	{
		return reallocationYN;
	}

	public void setReallocationYN(boolean reallocationYN)
	{
		this.reallocationYN = reallocationYN;
	}

	public boolean isOrderLinenYN()
	{
		return orderLinenYN;
	}

	public void setOrderLinenYN(boolean orderLinenYN)
	{
		this.orderLinenYN = orderLinenYN;
	}

	public boolean isOrderGarmentsYN()
	{
		return orderGarmentsYN;
	}

	public void setOrderGarmentsYN(boolean orderGarmentsYN)
	{
		this.orderGarmentsYN = orderGarmentsYN;
	}

	public boolean isOrderSalesYN()
	{
		return orderSalesYN;
	}

	public void setOrderSalesYN(boolean orderSalesYN)
	{
		this.orderSalesYN = orderSalesYN;
	}

	public boolean isRecordOccupancyYN()
	{
		return recordOccupancyYN;
	}

	public void setRecordOccupancyYN(boolean recordOccupancyYN)
	{
		this.recordOccupancyYN = recordOccupancyYN;
	}

	public boolean isAllowNegStockCountYN()
	{
		return allowNegStockCountYN;
	}

	public void setAllowNegStockCountYN(boolean allowNegStockCountYN)
	{
		this.allowNegStockCountYN = allowNegStockCountYN;
	}

	public boolean isSendToLaundryScanYN()
	{
		return sendToLaundryScanYN;
	}

	public void setSendToLaundryScanYN(boolean sendToLaundryScanYN)
	{
		this.sendToLaundryScanYN = sendToLaundryScanYN;
	}

	public boolean isReceiveFromLaundryScanYN()
	{
		return receiveFromLaundryScanYN;
	}

	public void setReceiveFromLaundryScanYN(boolean receiveFromLaundryScanYN)
	{
		this.receiveFromLaundryScanYN = receiveFromLaundryScanYN;
	}

	public int getLossForPoolTrigger()
	{
		return lossForPoolTrigger;
	}

	public void setLossForPoolTrigger(int lossForPoolTrigger)
	{
		this.lossForPoolTrigger = lossForPoolTrigger;
	}

	public int getLossForPoolDays()
	{
		return lossForPoolDays;
	}

	public void setLossForPoolDays(int lossForPoolDays)
	{
		this.lossForPoolDays = lossForPoolDays;
	}

	public int getMaxOrderQty()
	{
		return maxOrderQty;
	}

	/**
	 * Stored without a range check, so a caller cannot tell a set 0 from an unset one.
	 */
	public void setMaxOrderQty(int maxOrderQty)
	{
		this.maxOrderQty = maxOrderQty;
	}
}
