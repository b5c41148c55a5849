package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/** A stock room that services a business unit (STOCKROOMSERVICINGBU). */
public class StockRoomServicingBU extends PersistentObject implements IPOChild
{
	/**
	 * Starts as 'X' until set.
	 */
	private char dbFlag = 'X';

	/**
	 * Calls the no-argument super constructor, not super(-1) like the other classes here.
	 */
	public StockRoomServicingBU()
	{
	}

	public StockRoomServicingBU(long id)
	{
		super(id);
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
