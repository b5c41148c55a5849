/*
 * A persisted pointer for a repair type: an icon id, a position stored both as x/y coordinates and
 * as x/y percentages, a front flag and a sequence number, all set through plain accessors.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class RepairPointerInfo extends PersistentObject
{
	private int repairIconID;
	private RepairType repairType;
	/**
	 * Coordinates and percentages are independent fields; setting one pair does not recompute the
	 * other, and no range is checked.
	 */
	private int xCoordinate;
	private int xPercentage;
	private int yCoordinate;
	private int yPercentage;
	private boolean front;
	private int sequence;

	/**
	 * Passes -1 to the base class as the id, while the other constructor passes the given id
	 * unchanged.
	 */
	public RepairPointerInfo()
	{
		super(-1);
	}

	public RepairPointerInfo(long id)
	{
		super(id);
	}

	public int getRepairIconID()
	{
		return repairIconID;
	}

	public void setRepairIconID(int repairIconID)
	{
		this.repairIconID = repairIconID;
	}

	public RepairType getRepairType()
	{
		return repairType;
	}

	public void setRepairType(RepairType repairType)
	{
		this.repairType = repairType;
	}

	public int getXCoordinate()
	{
		return xCoordinate;
	}

	public void setXCoordinate(int xCoordinate)
	{
		this.xCoordinate = xCoordinate;
	}

	public int getXPercentage()
	{
		return xPercentage;
	}

	public void setXPercentage(int xPercentage)
	{
		this.xPercentage = xPercentage;
	}

	public int getYCoordinate()
	{
		return yCoordinate;
	}

	public void setYCoordinate(int yCoordinate)
	{
		this.yCoordinate = yCoordinate;
	}

	public int getYPercentage()
	{
		return yPercentage;
	}

	public void setYPercentage(int yPercentage)
	{
		this.yPercentage = yPercentage;
	}

	public boolean isFront()
	{
		return front;
	}

	public void setFront(boolean front)
	{
		this.front = front;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	public int getSequence()
	{
		return sequence;
	}
}
