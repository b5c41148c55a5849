/*
 * Describes a stock room by code, name, the business unit that manages it, the level it is defined
 * at, and three flags. Fields start null, false or 0, and the constructor without an id uses -1.
 * StockRoomService returns one per business unit by priority, and reaches stock rooms from a
 * location's STOCKROOM_ID.
 */
package obvatia.bl.garment;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.PersistentObject;

public class StockRoom extends PersistentObject
{
	private String code;
	private String name;
	private boolean fixedStockroom;

	public StockRoom()
	{
		super(-1);
	}

	public StockRoom(long id)
	{
		super(id);
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isFixedStockroom()
	{
		return fixedStockroom;
	}

	public void setFixedStockroom(boolean fixedStockroom)
	{
		this.fixedStockroom = fixedStockroom;
	}

	public String getCode()
	{
		return code;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Null until setManagedByBU is called, so getManagedByBU can return null.
	 */
	private BusinessUnit managedByBU;

	public void setManagedByBU(BusinessUnit managedByBU)
	{
		this.managedByBU = managedByBU;
	}

	private boolean stockroomIsNotOfPLPC;

	public boolean isStockroomIsNotOfPLPC()
	{
		return stockroomIsNotOfPLPC;
	}

	public void setStockroomIsNotOfPLPC(boolean stockroomIsNotOfPLPC)
	{
		this.stockroomIsNotOfPLPC = stockroomIsNotOfPLPC;
	}

	/**
	 * An int level code whose values are not defined in this class.
	 */
	private int stockroomDefinedAtLevel;

	public int getStockroomDefinedAtLevel()
	{
		return stockroomDefinedAtLevel;
	}

	public void setStockroomDefinedAtLevel(int stockroomDefinedAtLevel)
	{
		this.stockroomDefinedAtLevel = stockroomDefinedAtLevel;
	}

	private boolean useWorkorderPicking;

	public boolean isUseWorkorderPicking()
	{
		return useWorkorderPicking;
	}

	public void setUseWorkorderPicking(boolean useWorkorderPicking)
	{
		this.useWorkorderPicking = useWorkorderPicking;
	}

	public BusinessUnit getManagedByBU()
	{
		return managedByBU;
	}
}
