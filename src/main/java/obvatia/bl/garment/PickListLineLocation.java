/*
 * Serializable location entry for a pick list line that pairs a stock room location with its own
 * long ID.
 */
package obvatia.bl.garment;

import java.io.Serializable;

public class PickListLineLocation implements Serializable
{
	private static final long serialVersionUID = 1L;

	private StockRoomLocation stockRoomLocation;
	/**
	 * Kept in this class itself; the no-argument constructor leaves it at 0.
	 */
	private long id;

	public PickListLineLocation()
	{
	}

	public PickListLineLocation(long id)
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

	public StockRoomLocation getStockRoomLocation()
	{
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation)
	{
		this.stockRoomLocation = stockRoomLocation;
	}

}
