package obvatia.dto.wof.response;

/**
 * A modification of a work order line as the work order fulfillment app gets it.
 */
public class WorkOrderFulfillmentModificationDTO
{
	private long modificationID;
	private String modificationDescription;
	/**
	 * A short, so it holds at most 32767. An int above that cast to short wraps to a negative
	 * number.
	 */
	private short sequenceNumber;

	public long getModificationID()
	{
		return modificationID;
	}

	public void setModificationID(long modificationID)
	{
		this.modificationID = modificationID;
	}

	public String getModificationDescription()
	{
		return modificationDescription;
	}

	public void setModificationDescription(String modificationDescription)
	{
		this.modificationDescription = modificationDescription;
	}

	public short getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}
}
