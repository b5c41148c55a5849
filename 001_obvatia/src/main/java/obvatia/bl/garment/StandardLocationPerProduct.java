package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class StandardLocationPerProduct extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private StockRoomLocation stockRoomLocation;

	public StockRoomLocation getStockRoomLocation()
	{
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation)
	{
		this.stockRoomLocation = stockRoomLocation;
	}

}
