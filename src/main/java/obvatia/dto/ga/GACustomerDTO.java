/*
 * Holds a customer for the garment app: its ID, number and name, one address string and five
 * yes/no option flags. Values are stored as given; the flags start false, so an option is off
 * until its setter is called with true.
 */
package obvatia.dto.ga;

/**
 * A customer as the garment app gets it, with its app options.
 */
public class GACustomerDTO
{
	/**
	 * Carries both the customer ID and the customer number; nothing here links the two.
	 */
	private long customerID;
	private String customerName;
	private long customerNumber;
	/**
	 * The address is one preformatted string, not separate parts.
	 */
	private String customerAddressString;
	/**
	 * Despite the YN suffix, each flag is a boolean, not a Y/N character.
	 */
	private boolean inventoryYN;
	private boolean orderLinenYN;
	private boolean orderGarmentsYN;
	private boolean orderSalesYN;
	private boolean lockerFeedScanYN;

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

	public boolean isInventoryYN()
	{
		return inventoryYN;
	}

	public void setInventoryYN(boolean inventoryYN)
	{
		this.inventoryYN = inventoryYN;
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

	public boolean isLockerFeedScanYN()
	{
		return lockerFeedScanYN;
	}

	public void setLockerFeedScanYN(boolean lockerFeedScanYN)
	{
		this.lockerFeedScanYN = lockerFeedScanYN;
	}
}
