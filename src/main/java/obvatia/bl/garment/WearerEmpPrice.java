/*
 * Persistent child record holding one price and its start date for a wearer employment, plus a
 * one-character database flag. It only stores values, and setting the employment link does not add
 * this price to the employment's price lists.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import java.sql.Date;
import obvatia.bl.PersistentObject;

public class WearerEmpPrice extends PersistentObject implements IPOChild
{
	/**
	 * Holds the zero char until setDbFlag is called.
	 */
	private char dbFlag;
	private WearerEmployment wearerEmployment;
	private double price;
	private Date startDate;

	public WearerEmpPrice()
	{
		super(-1);
	}

	public WearerEmpPrice(long id)
	{
		super(id);
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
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

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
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
