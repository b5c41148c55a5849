/*
 * Describes a route offered when assigning to a route: its ID, number, description, driver name
 * and a stop number. The constructor fixes the ID; the other fields are set afterwards.
 */
package obvatia.dto.delivery;

public class DTORouteInfoForAssignToRoute
{
	private long routeID;
	/**
	 * A long here, while DTORoute and DTOTSRouteInfo hold the route number as an int.
	 */
	private long routeNumber;
	private String routeDescription;
	private String driverName;
	private int stopNumber;

	public DTORouteInfoForAssignToRoute(long routeID)
	{
		this.routeID = routeID;
	}

	public long getRouteID()
	{
		return routeID;
	}

	public void setRouteID(long routeID)
	{
		this.routeID = routeID;
	}

	public long getRouteNumber()
	{
		return routeNumber;
	}

	public void setRouteNumber(long routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public String getRouteDescription()
	{
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription)
	{
		this.routeDescription = routeDescription;
	}

	public String getDriverName()
	{
		return driverName;
	}

	public void setDriverName(String driverName)
	{
		this.driverName = driverName;
	}

	public int getStopNumber()
	{
		return stopNumber;
	}

	public void setStopNumber(int stopNumber)
	{
		this.stopNumber = stopNumber;
	}
}
