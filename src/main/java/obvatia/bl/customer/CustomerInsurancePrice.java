/*
 * Holds a customer insurance price as a primitive double together with a start date and a dbFlag
 * char, and implements IPOPrice alongside IPOChild.
 */
package obvatia.bl.customer;

import java.util.Date;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;

public class CustomerInsurancePrice extends PersistentObject implements IPOChild, IPOPrice
{
	private double price;
	private char dbFlag;
	/**
	 * This is java.util.Date, unlike the java.sql.Date used by other customer classes, and it is
	 * null until set.
	 */
	private Date startDate;

	public CustomerInsurancePrice()
	{
		super();
	}

	public CustomerInsurancePrice(long id)
	{
		super(id);
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}
}
