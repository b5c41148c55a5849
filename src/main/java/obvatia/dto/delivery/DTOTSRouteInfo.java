/*
 * Summarises a route for display: ID and number, description, driving day and depot as plain
 * strings, a deadline time and a route control ID. The constructor sets only the route ID.
 */
package obvatia.dto.delivery;

import java.sql.Time;

public class DTOTSRouteInfo
{
	/**
	 * The route ID is an int here, unlike the long IDs in DTORoute and
	 * DTORouteInfoForAssignToRoute, so a value above Integer.MAX_VALUE does not fit.
	 */
	private int routeID;
	private int number;
	private String description;
	private String drivingDay;
	private String depot;
	private Time deadline;
	private long routeControlId;

	public DTOTSRouteInfo(int routeID)
	{
		this.routeID = routeID;
	}

	public int getRouteID()
	{
		return routeID;
	}

	public void setRouteID(int routeID)
	{
		this.routeID = routeID;
	}

	public int getNumber()
	{
		return number;
	}

	public void setNumber(int number)
	{
		this.number = number;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDrivingDay()
	{
		return drivingDay;
	}

	public void setDrivingDay(String drivingDay)
	{
		this.drivingDay = drivingDay;
	}

	public String getDepot()
	{
		return depot;
	}

	public void setDepot(String depot)
	{
		this.depot = depot;
	}

	public Time getDeadline()
	{
		return deadline;
	}

	public void setDeadline(Time deadline)
	{
		this.deadline = deadline;
	}

	public long getRouteControlId()
	{
		return routeControlId;
	}

	public void setRouteControlId(long routeControlId)
	{
		this.routeControlId = routeControlId;
	}
}
