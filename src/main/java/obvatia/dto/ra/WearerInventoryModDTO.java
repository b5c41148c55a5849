/*
 * Links a wearer inventory line to a modification and its modification group by id. It is a
 * Serializable holder of three longs, each of which reads 0 until set.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class WearerInventoryModDTO implements Serializable
{
	/**
	 * Declared explicitly so that Java serialization does not derive a version number from the
	 * class shape.
	 */
	private static final long serialVersionUID = 1L;

	private long modificationGroupID;
	private long modificationID;
	private long wearerInventoryID;

	public void setModificationGroupID(long modificationGroupID)
	{
		this.modificationGroupID = modificationGroupID;
	}

	public void setModificationID(long modificationID)
	{
		this.modificationID = modificationID;
	}

	public void setWearerInventoryID(long wearerInventoryID)
	{
		this.wearerInventoryID = wearerInventoryID;
	}

	public long getModificationGroupID()
	{
		return modificationGroupID;
	}

	public long getModificationID()
	{
		return modificationID;
	}

	public long getWearerInventoryID()
	{
		return wearerInventoryID;
	}
}
