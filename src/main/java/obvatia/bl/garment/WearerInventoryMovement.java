package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** A movement of a wearer inventory line, written together with the line. */
public class WearerInventoryMovement extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private long wearerInventoryID;

	public WearerInventoryMovement()
	{
		// The no-argument constructor passes -1 as the ID, the same value the generator treats as
		// not yet stored.
		super(-1);
	}

	public WearerInventoryMovement(long id)
	{
		super(id);
	}

	public long getWearerInventoryID()
	{
		return wearerInventoryID;
	}

	public void setWearerInventoryID(long wearerInventoryID)
	{
		this.wearerInventoryID = wearerInventoryID;
	}
}
