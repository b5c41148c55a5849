package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class RouteAssistantTransaction extends PersistentObject
{
	private Date dateActive;
	private int newStopNumber;
	private Stop stop;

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

	public int getNewStopNumber()
	{
		return newStopNumber;
	}

	public Stop getStop()
	{
		return stop;
	}
}
