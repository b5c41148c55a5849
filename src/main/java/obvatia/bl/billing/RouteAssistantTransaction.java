/*
 * Holds one route assistant transaction: its active date, a new stop number, the stop it concerns,
 * its route control id, status and type, stored as given with no checks.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class RouteAssistantTransaction extends PersistentObject
{
	/**
	 * Null until set.
	 */
	private Date dateActive;
	/**
	 * Stays 0 until set.
	 */
	private int newStopNumber;
	/**
	 * May be null; no check ties it to routeControlID.
	 */
	private Stop stop;
	/** the route control the transaction was sent for */
	private long routeControlID;
	/** processing status: 2 processed, 4 rejected, else pending */
	private int status;
	/**
	 * A plain int with no range check; 0 until set.
	 */
	private int transactionType;

	public RouteAssistantTransaction()
	{
	}

	public RouteAssistantTransaction(long id)
	{
		super(id);
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public int getNewStopNumber()
	{
		return newStopNumber;
	}

	public void setNewStopNumber(int newStopNumber)
	{
		this.newStopNumber = newStopNumber;
	}

	public Stop getStop()
	{
		return stop;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}

	public long getRouteControlID()
	{
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID)
	{
		this.routeControlID = routeControlID;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getTransactionType()
	{
		return transactionType;
	}

	public void setTransactionType(int transactionType)
	{
		this.transactionType = transactionType;
	}
}
