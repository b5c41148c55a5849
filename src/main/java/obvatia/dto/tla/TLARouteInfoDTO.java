/*
 * Collects route information for truck loading: driver, route and its description, start time,
 * truck description and driving date, all as strings, plus a packing-complete flag and a truck
 * capacity excess as a long. The class declares only an empty constructor and setters, so it is
 * filled field by field.
 */
package obvatia.dto.tla;

public class TLARouteInfoDTO
{
	private String driverName;
	private boolean packingComplete;
	private String route;
	private String routeDescription;
	private String startTime;
	/**
	 * A long with no sign or range check; it is 0 until set.
	 */
	private long truckCapacityExceeding;
	private String truckDescription;
	private String drivingDate;

	public TLARouteInfoDTO()
	{
	}

	public void setDriverName(String driverName)
	{
		this.driverName = driverName;
	}

	public void setPackingComplete(boolean packingComplete)
	{
		this.packingComplete = packingComplete;
	}

	public void setRoute(String route)
	{
		this.route = route;
	}

	public void setRouteDescription(String routeDescription)
	{
		this.routeDescription = routeDescription;
	}

	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	public void setTruckCapacityExceeding(long truckCapacityExceeding)
	{
		this.truckCapacityExceeding = truckCapacityExceeding;
	}

	public void setTruckDescription(String truckDescription)
	{
		this.truckDescription = truckDescription;
	}

	public void setDrivingDate(String drivingDate)
	{
		this.drivingDate = drivingDate;
	}
}
