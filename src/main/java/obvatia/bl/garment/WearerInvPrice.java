/*
 * Persistent child record holding one price and its start date for a wearer inventory line, plus a
 * one-character database flag. It has the same shape as the employment price record and only
 * stores values.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import java.sql.Date;
import obvatia.bl.PersistentObject;

public class WearerInvPrice extends PersistentObject implements IPOChild
{
	private WearerInventory wearerInventory;
	private char dbFlag;
	/**
	 * A double, so prices carry binary rounding; the value is stored exactly as passed.
	 */
	private double price;
	private Date startDate;

	public WearerInvPrice()
	{
		super(-1);
	}

	public WearerInvPrice(long id)
	{
		super(id);
	}

	public WearerInventory getWearerInventory()
	{
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory)
	{
		this.wearerInventory = wearerInventory;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public double getPrice()
	{
		return price;
	}

	public Date getStartDate()
	{
		return startDate;
	}
}
