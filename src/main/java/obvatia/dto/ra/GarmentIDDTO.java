package obvatia.dto.ra;

/**
 * An id code of a garment of a wearer inventory, as the route assistant gets it.
 */
public class GarmentIDDTO
{
	/**
	 * Both ids read 0 when unset; idCode, the only object field, is null until set.
	 */
	private long customerID;
	private long wearerInventoryID;
	private String idCode;

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getWearerInventoryID()
	{
		return wearerInventoryID;
	}

	public void setWearerInventoryID(long wearerInventoryID)
	{
		this.wearerInventoryID = wearerInventoryID;
	}

	public String getIdCode()
	{
		return idCode;
	}

	public void setIdCode(String idCode)
	{
		this.idCode = idCode;
	}
}
