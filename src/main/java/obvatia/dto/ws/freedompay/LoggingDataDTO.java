package obvatia.dto.ws.freedompay;

/** What a web service call is logged with: the function called, the transaction, the bill-to customer and the user. */
public class LoggingDataDTO
{
	/**
	 * Only carries values. The strings stay null and the numbers 0 when a field is not set.
	 */
	private String function;
	private long transactionID;
	private long billToCustomerNumber;
	private String username;

	public String getFunction()
	{
		return function;
	}

	public void setFunction(String function)
	{
		this.function = function;
	}

	public long getTransactionID()
	{
		return transactionID;
	}

	public void setTransactionID(long transactionID)
	{
		this.transactionID = transactionID;
	}

	public long getBillToCustomerNumber()
	{
		return billToCustomerNumber;
	}

	public void setBillToCustomerNumber(long billToCustomerNumber)
	{
		this.billToCustomerNumber = billToCustomerNumber;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}
}
