/*
 * Bundles a delivery date, held as a long in yyyyMMdd form, with the ids and numbers of the route
 * stop and of the planned out route and stop. Every field starts at 0 and is filled through its
 * setter.
 */
package obvatia.dto;

import java.io.Serializable;

/**
 * The next delivery date (yyyyMMdd) with the route stop and the planned out route and stop it falls on.
 */
public class DTODeliveryDateWithRouteStop implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The year, month and day digits read as one number, so a later date always gives a larger
	 * value and two dates compare as plain longs.
	 */
	private long lplannedOutDate;
	private long routeStopID;
	/**
	 * Each planned out route and stop is kept as an id and a number set separately; nothing here
	 * checks that the two belong to the same route or stop.
	 */
	private long plannedOutRouteID;
	private long plannedOutRouteNumber;
	private long plannedOutStopID;
	private long plannedOutStopNumber;

	public DTODeliveryDateWithRouteStop()
	{
	}

	public long getLplannedOutDate()
	{
		return lplannedOutDate;
	}

	public void setLplannedOutDate(long lplannedOutDate)
	{
		this.lplannedOutDate = lplannedOutDate;
	}

	public long getRouteStopID()
	{
		return routeStopID;
	}

	public void setRouteStopID(long routeStopID)
	{
		this.routeStopID = routeStopID;
	}

	public long getPlannedOutRouteID()
	{
		return plannedOutRouteID;
	}

	public void setPlannedOutRouteID(long plannedOutRouteID)
	{
		this.plannedOutRouteID = plannedOutRouteID;
	}

	public long getPlannedOutRouteNumber()
	{
		return plannedOutRouteNumber;
	}

	public void setPlannedOutRouteNumber(long plannedOutRouteNumber)
	{
		this.plannedOutRouteNumber = plannedOutRouteNumber;
	}

	public long getPlannedOutStopID()
	{
		return plannedOutStopID;
	}

	public void setPlannedOutStopID(long plannedOutStopID)
	{
		this.plannedOutStopID = plannedOutStopID;
	}

	public long getPlannedOutStopNumber()
	{
		return plannedOutStopNumber;
	}

	public void setPlannedOutStopNumber(long plannedOutStopNumber)
	{
		this.plannedOutStopNumber = plannedOutStopNumber;
	}
}
