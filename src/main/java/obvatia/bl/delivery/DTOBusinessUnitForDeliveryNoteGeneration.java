package obvatia.bl.delivery;

/** The business units a delivery note generation runs for: the processing one and the internal one. */
public class DTOBusinessUnitForDeliveryNoteGeneration
{
	private long processingBusinessUnitID;
	private long internalBusinessUnitId;

	public long getProcessingBusinessUnitID()
	{
		return processingBusinessUnitID;
	}

	/**
	 * Returns this so both IDs can be set in one chained call. An ID that is never set stays 0.
	 */
	public DTOBusinessUnitForDeliveryNoteGeneration setProcessingBusinessUnitID(long processingBusinessUnitID)
	{
		this.processingBusinessUnitID = processingBusinessUnitID;
		return this;
	}

	public long getInternalBusinessUnitId()
	{
		return internalBusinessUnitId;
	}

	public DTOBusinessUnitForDeliveryNoteGeneration setInternalBusinessUnitId(long internalBusinessUnitId)
	{
		this.internalBusinessUnitId = internalBusinessUnitId;
		return this;
	}
}
