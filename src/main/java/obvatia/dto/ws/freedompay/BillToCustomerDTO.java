package obvatia.dto.ws.freedompay;

/** The bill-to customer a card is registered or charged for: its ids, number, zip code and plants. */
public class BillToCustomerDTO
{
	private long customerID;
	private long customerNumber;
	/**
	 * A String, so leading zeros of a zip code are kept. The other fields are 0 until set.
	 */
	private String customerZipCode;
	/** the customer's default business unit */
	private long customerDefaultBUID;
	/** the plant of the customer's invoicing business unit */
	private long custInvoiceBUPlantId;

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getCustomerZipCode()
	{
		return customerZipCode;
	}

	public void setCustomerZipCode(String customerZipCode)
	{
		this.customerZipCode = customerZipCode;
	}

	public long getCustomerDefaultBUID()
	{
		return customerDefaultBUID;
	}

	public void setCustomerDefaultBUID(long customerDefaultBUID)
	{
		this.customerDefaultBUID = customerDefaultBUID;
	}

	public long getCustInvoiceBUPlantId()
	{
		return custInvoiceBUPlantId;
	}

	public void setCustInvoiceBUPlantId(long custInvoiceBUPlantId)
	{
		this.custInvoiceBUPlantId = custInvoiceBUPlantId;
	}
}
