/*
 * Holds a default price for a wearer function that applies from a start date. The ID of a system
 * user and a timestamp are kept alongside it. The accessors do no validation.
 */
package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import java.sql.Timestamp;

public class DefaultWearerPrice extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private WearerFunction wearerFunction;
	private double price;
	private Date startDate;
	/**
	 * Kept as a bare user ID rather than a user object; it is 0 until set.
	 */
	private long systemUserID;
	/**
	 * A java.sql.Timestamp, which carries a time of day, unlike startDate, which is a
	 * java.sql.Date.
	 */
	private Timestamp timestamp;

	public WearerFunction getWearerFunction()
	{
		return wearerFunction;
	}

	public void setWearerFunction(WearerFunction wearerFunction)
	{
		this.wearerFunction = wearerFunction;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public long getSystemUserID()
	{
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID)
	{
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp)
	{
		this.timestamp = timestamp;
	}

}
