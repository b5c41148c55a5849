/*
 * Places a location in a stock room by row code and location code, with a location type.
 * StockRoomService finds a location's stock room through its STOCKROOM_ID column. When none is
 * found, it books no stock for that location.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class StockRoomLocation extends PersistentObject
{
	private LocationType locationType;
	private StockRoom stockRoom;
	private String rowCode;
	private String locationCode;

	public StockRoomLocation()
	{
		super(-1);
	}

	public StockRoomLocation(long id)
	{
		super(id);
	}

	public LocationType getLocationType()
	{
		return locationType;
	}

	public void setLocationType(LocationType locationType)
	{
		this.locationType = locationType;
	}

	public StockRoom getStockRoom()
	{
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom)
	{
		this.stockRoom = stockRoom;
	}

	public void setRowCode(String rowCode)
	{
		this.rowCode = rowCode;
	}

	public void setLocationCode(String locationCode)
	{
		this.locationCode = locationCode;
	}

	public String getRowCode()
	{
		return rowCode;
	}

	public String getLocationCode()
	{
		return locationCode;
	}
}
