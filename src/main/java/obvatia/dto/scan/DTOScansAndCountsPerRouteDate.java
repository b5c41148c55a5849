/*
 * Carries scan and count totals for a route and driving date, with depot, driver, truck and
 * packing details, as a Serializable bean. Dates and the packing deadline use java.sql.Date and
 * java.sql.Time, so they map straight to SQL DATE and TIME values. The no-arg constructor leaves
 * every field at its default, while the long constructor sets only the id.
 */
package obvatia.dto.scan;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;

public class DTOScansAndCountsPerRouteDate implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * These are longs starting at 0, and nothing here relates scans to counts or checks one
	 * against another.
	 */
	private long scansOut;
	private long countsIn;
	private long countsOut;
	private String depotCode;
	private String driverName;
	/**
	 * The two dates are separate fields, so a caller can keep both; nothing here sets one from the
	 * other.
	 */
	private Date drivingDate;
	private Date originalDrivingDate;
	private Time packingDeadline;
	/**
	 * packingStatus and soilCountStatus are raw ints, and this class neither interprets nor checks
	 * their values.
	 */
	private int packingStatus;
	private String routeDescription;
	private long routeId;
	private long routeNumber;
	private int soilCountStatus;
	private String truckCode;

	public DTOScansAndCountsPerRouteDate()
	{
	}

	public DTOScansAndCountsPerRouteDate(long id)
	{
		this.id = id;
	}
	/**
	 * Although it is declared after the constructors, this is still an instance field; neither
	 * constructor sets it, so it is 0 until setScansIn runs.
	 */
	private long scansIn;

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public long getScansOut()
	{
		return scansOut;
	}

	public void setScansOut(long scansOut)
	{
		this.scansOut = scansOut;
	}

	public void setCountsIn(long countsIn)
	{
		this.countsIn = countsIn;
	}

	public void setCountsOut(long countsOut)
	{
		this.countsOut = countsOut;
	}

	public void setDepotCode(String depotCode)
	{
		this.depotCode = depotCode;
	}

	public void setDriverName(String driverName)
	{
		this.driverName = driverName;
	}

	public void setDrivingDate(Date drivingDate)
	{
		this.drivingDate = drivingDate;
	}

	public void setOriginalDrivingDate(Date originalDrivingDate)
	{
		this.originalDrivingDate = originalDrivingDate;
	}

	public void setPackingDeadline(Time packingDeadline)
	{
		this.packingDeadline = packingDeadline;
	}

	public void setPackingStatus(int packingStatus)
	{
		this.packingStatus = packingStatus;
	}

	public void setRouteDescription(String routeDescription)
	{
		this.routeDescription = routeDescription;
	}

	public void setRouteId(long routeId)
	{
		this.routeId = routeId;
	}

	public void setRouteNumber(long routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public void setSoilCountStatus(int soilCountStatus)
	{
		this.soilCountStatus = soilCountStatus;
	}

	public void setTruckCode(String truckCode)
	{
		this.truckCode = truckCode;
	}

	public long getCountsIn()
	{
		return countsIn;
	}

	public long getCountsOut()
	{
		return countsOut;
	}

	public String getDepotCode()
	{
		return depotCode;
	}

	public String getDriverName()
	{
		return driverName;
	}

	public Date getDrivingDate()
	{
		return drivingDate;
	}

	public Date getOriginalDrivingDate()
	{
		return originalDrivingDate;
	}

	public Time getPackingDeadline()
	{
		return packingDeadline;
	}

	public int getPackingStatus()
	{
		return packingStatus;
	}

	public String getRouteDescription()
	{
		return routeDescription;
	}

	public long getRouteId()
	{
		return routeId;
	}

	public long getRouteNumber()
	{
		return routeNumber;
	}

	public int getSoilCountStatus()
	{
		return soilCountStatus;
	}

	public String getTruckCode()
	{
		return truckCode;
	}

	public void setScansIn(long scansIn)
	{
		this.scansIn = scansIn;
	}
}
