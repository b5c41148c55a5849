/*
 * Carries one wearer employment as its id, plus links to a wearer, a small inventory line and a
 * locker, and a sequence number. The constructors set at most the id, so each link stays null and
 * sequenceNumber stays 0 until its setter is called.
 */
package obvatia.dto.garment;

import obvatia.bl.garment.Locker;
import java.io.Serializable;

public class DTOWearerEmployment implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	private DTOWearerInventorySmall dtoWearerInventorySmall;
	/**
	 * Serializing this object with a non-null lockerObj works only if Locker is itself
	 * Serializable, as with every non-transient field.
	 */
	private Locker lockerObj;
	private short sequenceNumber;
	private DTOWearer dTOWearer;

	public DTOWearerEmployment()
	{
	}

	public DTOWearerEmployment(long id)
	{
		this.id = id;
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public void setDtoWearerInventorySmall(DTOWearerInventorySmall dtoWearerInventorySmall)
	{
		this.dtoWearerInventorySmall = dtoWearerInventorySmall;
	}

	public void setLockerObj(Locker lockerObj)
	{
		this.lockerObj = lockerObj;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public void setDTOWearer(DTOWearer dTOWearer)
	{
		this.dTOWearer = dTOWearer;
	}

	public DTOWearerInventorySmall getDtoWearerInventorySmall()
	{
		return dtoWearerInventorySmall;
	}

	public Locker getLockerObj()
	{
		return lockerObj;
	}

	public short getSequenceNumber()
	{
		return sequenceNumber;
	}

	public DTOWearer getDTOWearer()
	{
		return dTOWearer;
	}
}
