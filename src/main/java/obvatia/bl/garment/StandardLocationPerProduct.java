package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;

/**
 * Holds only the stock room location; built without an id it starts at -1.
 */
public class StandardLocationPerProduct extends PersistentObject implements Serializable
{
	/**
	 * Changing this value stops instances serialized with 1 from being read back.
	 */
	private static final long serialVersionUID = 1L;

	private StockRoomLocation stockRoomLocation;

	public StandardLocationPerProduct()
	{
		super(-1);
	}

	public StandardLocationPerProduct(long id)
	{
		super(id);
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
