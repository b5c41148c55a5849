package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

public class QualityGrade extends PersistentObjectDesc
{
	private String code;
	private boolean newGarment;
	private int priority;
	private int stockValuationMethod;
	private double internalValuePercentage;
	private boolean defectItem;
	private String description;

	public QualityGrade()
	{
		super(-1);
	}

	public QualityGrade(long id)
	{
		super(id);
	}

	public QualityGrade(long id, boolean newGarment)
	{
		super(id);
		this.newGarment = newGarment;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public boolean isNewGarment()
	{
		return newGarment;
	}

	public void setNewGarment(boolean newGarment)
	{
		this.newGarment = newGarment;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public int getPriority()
	{
		return priority;
	}

	public int getStockValuationMethod()
	{
		return stockValuationMethod;
	}

	public void setStockValuationMethod(int stockValuationMethod)
	{
		this.stockValuationMethod = stockValuationMethod;
	}

	public void setInternalValuePercentage(double internalValuePercentage)
	{
		this.internalValuePercentage = internalValuePercentage;
	}

	public void setDefectItem(boolean defectItem)
	{
		this.defectItem = defectItem;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
