package obvatia.bl.billing;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;

public class StopGPSData extends PersistentObject
{
	private int eventType;
	private MobileDevice mobileDevice;
	private Employee employee;
	private String gpsLatitude;
	private String gpsLongitude;
	private Timestamp gpsTimestamp;
	private Stop stop;

	public StopGPSData()
	{
	}

	public StopGPSData(long id)
	{
		super(id);
	}

	public void setEventType(int eventType)
	{
		this.eventType = eventType;
	}

	public void setMobileDevice(MobileDevice mobileDevice)
	{
		this.mobileDevice = mobileDevice;
	}

	public void setEmployee(Employee employee)
	{
		this.employee = employee;
	}

	public void setGpsLatitude(String gpsLatitude)
	{
		this.gpsLatitude = gpsLatitude;
	}

	public void setGpsLongitude(String gpsLongitude)
	{
		this.gpsLongitude = gpsLongitude;
	}

	public void setGpsTimestamp(Timestamp gpsTimestamp)
	{
		this.gpsTimestamp = gpsTimestamp;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}

	private double allowedDistance;

	public void setAllowedDistance(double allowedDistance)
	{
		this.allowedDistance = allowedDistance;
	}

	private double calculatedDistance;

	public void setCalculatedDistance(double calculatedDistance)
	{
		this.calculatedDistance = calculatedDistance;
	}
}
