package obvatia.bl.scan;

import obvatia.bl.product.Modification;

/** A modification made on a unique item: the modification (its id) with the item's sequence and repair types. */
public class UniqueItemModification extends Modification
{
	private RepairType repairType;
	/**
	 * This is a short, so values above 32767 can't be held.
	 */
	private short sequenceNumber;

	/**
	 * The no-argument form gives id -1, the id an object holds in this package until a create call
	 * returns its real one.
	 */
	public UniqueItemModification()
	{
		super(-1);
	}

	public UniqueItemModification(long id)
	{
		super(id);
	}

	public RepairType getRepairType()
	{
		return repairType;
	}

	public void setRepairType(RepairType repairType)
	{
		this.repairType = repairType;
	}

	public short getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}



	private RepairType repairTypeCOG;

	public RepairType getRepairTypeCOG()
	{
		return repairTypeCOG;
	}

	public void setRepairTypeCOG(RepairType repairTypeCOG)
	{
		this.repairTypeCOG = repairTypeCOG;
	}
}
