package obvatia.dto.la;

/**
 * The unique items of one customer product as the laundry app gets them (id codes joined in one text).
 */
public class LAUniqueItemDTO
{
	private long customerProductID;
	/**
	 * Null until set. The getter hands out the builder itself, so a caller's appends change this
	 * DTO.
	 */
	private StringBuilder uniqueItemsSB;

	public long getCustomerProductID()
	{
		return customerProductID;
	}

	public void setCustomerProductID(long customerProductID)
	{
		this.customerProductID = customerProductID;
	}

	public StringBuilder getUniqueItemsSB()
	{
		return uniqueItemsSB;
	}

	public void setUniqueItemsSB(StringBuilder uniqueItemsSB)
	{
		this.uniqueItemsSB = uniqueItemsSB;
	}
}
