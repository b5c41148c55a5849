package obvatia.dto.ga;

/**
 * The unique items of one customer product and locker as the garment app gets them (id codes joined in one text).
 */
public class GAUniqueItemDTO
{
	private long customerProductID;
	/**
	 * Unlike customerProductID this is a boxed Long, so it can be null, and unboxing it then
	 * throws NullPointerException.
	 */
	private Long lockerID;
	private StringBuilder uniqueItemsSB;

	public long getCustomerProductID()
	{
		return customerProductID;
	}

	public void setCustomerProductID(long customerProductID)
	{
		this.customerProductID = customerProductID;
	}

	public Long getLockerID()
	{
		return lockerID;
	}

	public void setLockerID(Long lockerID)
	{
		this.lockerID = lockerID;
	}

	/**
	 * Returns the builder itself, not a copy, so appending to it changes this DTO.
	 */
	public StringBuilder getUniqueItemsSB()
	{
		return uniqueItemsSB;
	}

	public void setUniqueItemsSB(StringBuilder uniqueItemsSB)
	{
		this.uniqueItemsSB = uniqueItemsSB;
	}
}
