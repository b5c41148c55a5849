/*
 * Persistent record of one GPS reading tied to a stop: event type, mobile device and employee,
 * coordinates, timestamp, and an allowed and a calculated distance. Each setter stores its value
 * unchanged and fields default to 0 or null.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;

public class StopGPSData extends PersistentObject
{
	/**
	 * eventType is a plain int; no set of allowed values is checked here.
	 */
	private int eventType;
	private MobileDevice mobileDevice;
	private Employee employee;
	/**
	 * Coordinates are strings, so no parsing or range check happens when they are set.
	 */
	private String gpsLatitude;
	private String gpsLongitude;
	private Timestamp gpsTimestamp;
	/**
	 * Back reference to the stop; setting it does not add this reading to that stop's
	 * stopGPSDataList.
	 */
	private Stop stop;

	public StopGPSData()
	{
	}

	public StopGPSData(long id)
	{
		super(id);
	}

	public int getEventType()
	{
		return eventType;
	}

	public void setEventType(int eventType)
	{
		this.eventType = eventType;
	}

	public MobileDevice getMobileDevice()
	{
		return mobileDevice;
	}

	public void setMobileDevice(MobileDevice mobileDevice)
	{
		this.mobileDevice = mobileDevice;
	}

	public Employee getEmployee()
	{
		return employee;
	}

	public void setEmployee(Employee employee)
	{
		this.employee = employee;
	}

	public String getGpsLatitude()
	{
		return gpsLatitude;
	}

	public void setGpsLatitude(String gpsLatitude)
	{
		this.gpsLatitude = gpsLatitude;
	}

	public String getGpsLongitude()
	{
		return gpsLongitude;
	}

	public void setGpsLongitude(String gpsLongitude)
	{
		this.gpsLongitude = gpsLongitude;
	}

	public Timestamp getGpsTimestamp()
	{
		return gpsTimestamp;
	}

	public void setGpsTimestamp(Timestamp gpsTimestamp)
	{
		this.gpsTimestamp = gpsTimestamp;
	}

	public Stop getStop()
	{
		return stop;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}

	private double allowedDistance;

	public double getAllowedDistance()
	{
		return allowedDistance;
	}

	public void setAllowedDistance(double allowedDistance)
	{
		this.allowedDistance = allowedDistance;
	}

	/**
	 * Both distances are set independently; this class neither computes calculatedDistance nor
	 * compares it with allowedDistance.
	 */
	private double calculatedDistance;

	public double getCalculatedDistance()
	{
		return calculatedDistance;
	}

	public void setCalculatedDistance(double calculatedDistance)
	{
		this.calculatedDistance = calculatedDistance;
	}
}
