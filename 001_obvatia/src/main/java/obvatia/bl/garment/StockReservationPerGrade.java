package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class StockReservationPerGrade extends PersistentObject
{
	private int qtyNonUnique;
	private int qtyNonUniqueOrdered;
	private int qtyNonUniqueReserved;
	private int qtyUniqueReserved;
	private int qtyUniqueWithModifReserved;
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

	public int getQtyNonUnique()
	{
		return qtyNonUnique;
	}

	public void setQtyNonUnique(int qtyNonUnique)
	{
		this.qtyNonUnique = qtyNonUnique;
	}

	public int getQtyNonUniqueOrdered()
	{
		return qtyNonUniqueOrdered;
	}

	public void setQtyNonUniqueOrdered(int qtyNonUniqueOrdered)
	{
		this.qtyNonUniqueOrdered = qtyNonUniqueOrdered;
	}

	public int getQtyNonUniqueReserved()
	{
		return qtyNonUniqueReserved;
	}

	public void setQtyNonUniqueReserved(int qtyNonUniqueReserved)
	{
		this.qtyNonUniqueReserved = qtyNonUniqueReserved;
	}

	public int getQtyUniqueReserved()
	{
		return qtyUniqueReserved;
	}

	public void setQtyUniqueReserved(int qtyUniqueReserved)
	{
		this.qtyUniqueReserved = qtyUniqueReserved;
	}

	public int getQtyUniqueWithModifReserved()
	{
		return qtyUniqueWithModifReserved;
	}

	public void setQtyUniqueWithModifReserved(int qtyUniqueWithModifReserved)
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

}
