/*
 * Persistent, serializable pick list line that carries a stock reservation per grade, a list of
 * line locations and an int stock type, each through a plain getter and setter.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import java.io.Serializable;

import obvatia.bl.PersistentObject;

/**
 * No constructor is declared, so the base class's no-argument constructor runs.
 */
public class PickListLine extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private StockReservationPerGrade stockReservationPerGrade;

	public StockReservationPerGrade getStockReservationPerGrade()
	{
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade)
	{
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	/**
	 * A raw ArrayList, so element types are not enforced; it is null until set, and the getter
	 * hands out the same list, so changes made through it change this line.
	 */
	private ArrayList allPickListLineLocation;

	public ArrayList getAllPickListLineLocation()
	{
		return allPickListLineLocation;
	}

	public void setAllPickListLineLocation(ArrayList allPickListLineLocation)
	{
		this.allPickListLineLocation = allPickListLineLocation;
	}

	private int stockType;

	public int getStockType()
	{
		return stockType;
	}

	public void setStockType(int stockType)
	{
		this.stockType = stockType;
	}
}
