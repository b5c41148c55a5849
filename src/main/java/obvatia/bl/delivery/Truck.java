/*
 * Describes a truck by a code, a description, a container limit, a stock room and a stock room
 * location, each a plain field with its own getter and setter. The room and the location are set
 * separately, so nothing here ties the location to that room.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;

public class Truck extends PersistentObject
{
	private String code;
	private String description;
	/**
	 * An int limit; no code here rejects zero or negative values.
	 */
	private int maxContainers;
	private StockRoom stockRoom;
	private StockRoomLocation stockRoomLocation;

	public Truck()
	{
	}

	public Truck(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getMaxContainers()
	{
		return maxContainers;
	}

	public void setMaxContainers(int maxContainers)
	{
		this.maxContainers = maxContainers;
	}

	public StockRoom getStockRoom()
	{
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom)
	{
		this.stockRoom = stockRoom;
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
