/*
 * Persistent record that pairs a default stock room with a business unit and a fixed-stock-room
 * switch. Values are stored as given, with no check that the stock room belongs to the business
 * unit, and the switch is false until set.
 */
package obvatia.bl.garment;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.PersistentObject;

public class StockroomsPerReasonCode extends PersistentObject
{
	private StockRoom defaultStockRoom;
	private boolean fixedStockRoom;
	private BusinessUnit businessUnit;

	public StockroomsPerReasonCode()
	{
		super(-1);
	}

	public StockroomsPerReasonCode(long id)
	{
		super(id);
	}

	public StockRoom getDefaultStockRoom()
	{
		return defaultStockRoom;
	}

	public void setDefaultStockRoom(StockRoom defaultStockRoom)
	{
		this.defaultStockRoom = defaultStockRoom;
	}

	public boolean isFixedStockRoom()
	{
		return fixedStockRoom;
	}

	public void setFixedStockRoom(boolean fixedStockRoom)
	{
		this.fixedStockRoom = fixedStockRoom;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}
}
