package obvatia.bl.garment;

import java.io.Serializable;
import java.sql.Date;

public class WorkOrderLineModification implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String code;
	private Date dateInactive;
	private boolean stockWithStandardSize;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public void setStockWithStandardSize(boolean stockWithStandardSize)
	{
		this.stockWithStandardSize = stockWithStandardSize;
	}

	public boolean isStockWithStandardSize()
	{
		return stockWithStandardSize;
	}
}
