package obvatia.bl.garment;

import java.io.Serializable;

public class StandardLocationPerProduct implements Serializable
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
