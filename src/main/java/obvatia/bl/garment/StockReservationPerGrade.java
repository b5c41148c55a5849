/*
 * Holds, for one stock item and quality grade, a non-unique count, the ordered and reserved counts
 * for each kind of item, and a first location. All counts are independent longs starting at 0, and
 * nothing here derives one from another or checks them. StockRoomService creates the matching row
 * with its counts at 0, and passes an instance's id to decreaseStockValueFifo to find its FIFO
 * value lots.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class StockReservationPerGrade extends PersistentObject
{
	/**
	 * Counted per grade only for non-unique items. In StockRoomService this grade count grows only
	 * through createOrStoreStockQuantityNonUnique with updateGrade set, while unique items are
	 * counted per location in the quantity rows.
	 */
	private long qtyNonUnique;
	private long qtyNonUniqueOrdered;
	private long qtyNonUniqueReserved;
	private long qtyUniqueReserved;
	private long qtyUniqueWithModifReserved;
	private QualityGrade qualityGrade;
	private StockDefinitionPerItem stockDefinitionPerItem;

	public StockReservationPerGrade()
	{
		super(-1);
	}

	public StockReservationPerGrade(long id)
	{
		super(id);
	}

	public long getQtyNonUnique()
	{
		return qtyNonUnique;
	}

	public void setQtyNonUnique(long qtyNonUnique)
	{
		this.qtyNonUnique = qtyNonUnique;
	}

	public long getQtyNonUniqueOrdered()
	{
		return qtyNonUniqueOrdered;
	}

	public void setQtyNonUniqueOrdered(long qtyNonUniqueOrdered)
	{
		this.qtyNonUniqueOrdered = qtyNonUniqueOrdered;
	}

	public long getQtyNonUniqueReserved()
	{
		return qtyNonUniqueReserved;
	}

	public void setQtyNonUniqueReserved(long qtyNonUniqueReserved)
	{
		this.qtyNonUniqueReserved = qtyNonUniqueReserved;
	}

	public long getQtyUniqueReserved()
	{
		return qtyUniqueReserved;
	}

	public void setQtyUniqueReserved(long qtyUniqueReserved)
	{
		this.qtyUniqueReserved = qtyUniqueReserved;
	}

	public long getQtyUniqueWithModifReserved()
	{
		return qtyUniqueWithModifReserved;
	}

	public void setQtyUniqueWithModifReserved(long qtyUniqueWithModifReserved)
	{
		this.qtyUniqueWithModifReserved = qtyUniqueWithModifReserved;
	}

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public StockDefinitionPerItem getStockDefinitionPerItem()
	{
		return stockDefinitionPerItem;
	}

	public void setStockDefinitionPerItem(StockDefinitionPerItem stockDefinitionPerItem)
	{
		this.stockDefinitionPerItem = stockDefinitionPerItem;
	}

	/**
	 * Null until set. Nothing here ties it to the stock room of stockDefinitionPerItem.
	 */
	private StockRoomLocation firstLocation;

	public StockRoomLocation getFirstLocation()
	{
		return firstLocation;
	}

	public void setFirstLocation(StockRoomLocation firstLocation)
	{
		this.firstLocation = firstLocation;
	}

	/**
	 * A separate field from qtyNonUniqueOrdered. This class neither adds one into the other nor
	 * keeps one within the other.
	 */
	private long qtyNonUniqueOrderedDirectIssue;

	public long getQtyNonUniqueOrderedDirectIssue()
	{
		return qtyNonUniqueOrderedDirectIssue;
	}

	public void setQtyNonUniqueOrderedDirectIssue(long qtyNonUniqueOrderedDirectIssue)
	{
		this.qtyNonUniqueOrderedDirectIssue = qtyNonUniqueOrderedDirectIssue;
	}

	private long qtyUniqueOrdered;

	public long getQtyUniqueOrdered()
	{
		return qtyUniqueOrdered;
	}

	public void setQtyUniqueOrdered(long qtyUniqueOrdered)
	{
		this.qtyUniqueOrdered = qtyUniqueOrdered;
	}

	private long qtyUniqueOrderedDirectIssue;

	public long getQtyUniqueOrderedDirectIssue()
	{
		return qtyUniqueOrderedDirectIssue;
	}

	public void setQtyUniqueOrderedDirectIssue(long qtyUniqueOrderedDirectIssue)
	{
		this.qtyUniqueOrderedDirectIssue = qtyUniqueOrderedDirectIssue;
	}
}
