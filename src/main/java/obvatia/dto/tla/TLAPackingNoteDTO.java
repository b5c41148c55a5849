/*
 * Holds a packing note's route control id, driving date, status code and truck-load time. Setters
 * and getters store and return the values unchanged.
 */
package obvatia.dto.tla;

import java.sql.Date;

public class TLAPackingNoteDTO
{
	private long routeControlID;
	private Date drivingDate;
	private String statusCode;
	/**
	 * A long, not a Timestamp, and 0 until set; no conversion is done here.
	 */
	private long truckLoadTimestamp;

	public long getRouteControlID()
	{
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID)
	{
		this.routeControlID = routeControlID;
	}

	public Date getDrivingDate()
	{
		return drivingDate;
	}

	public void setDrivingDate(Date drivingDate)
	{
		this.drivingDate = drivingDate;
	}

	public String getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(String statusCode)
	{
		this.statusCode = statusCode;
	}

	public long getTruckLoadTimestamp()
	{
		return truckLoadTimestamp;
	}

	public void setTruckLoadTimestamp(long truckLoadTimestamp)
	{
		this.truckLoadTimestamp = truckLoadTimestamp;
	}
}
