package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class UniqueItemModification extends PersistentObject
{
	private RepairType repairType;
	private short sequenceNumber;
	private boolean stockWithStandardSize;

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

	public boolean isStockWithStandardSize()
	{
		return stockWithStandardSize;
	}

	public void setStockWithStandardSize(boolean stockWithStandardSize)
	{
		this.stockWithStandardSize = stockWithStandardSize;
	}

}
