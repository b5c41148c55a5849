/*
 * Describes one mobile device as a persistent object: its code, description, reported route
 * assistant version, two load flags, a packing assistant workstation and the time its last load
 * started. The only derived value is the version turned into a number, and 1 is returned when the
 * text is missing or cannot be parsed.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;

public class MobileDevice extends PersistentObject
{
	/**
	 * Declares no super call, so the base class's no-argument constructor runs instead of
	 * receiving an ID.
	 */
	public MobileDevice()
	{
	}

	public MobileDevice(long id)
	{
		super(id);
	}

	private String code;
	private String description;
	private String routeAssistantVersion;
	/**
	 * Both flags are false on a new device until their setters run.
	 */
	private boolean loadOffCycleCustomers;
	private boolean initialLoadRequired;
	/**
	 * Null until set; the workstation object is stored as given.
	 */
	private Workstation packingAssistantWorkstation;
	private Timestamp lastLoadStartTimestamp;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/** The route assistant version last reported by the device (a number as text, e.g. "812.0"). */
	public String getRouteAssistantVersion()
	{
		return routeAssistantVersion;
	}

	public void setRouteAssistantVersion(String routeAssistantVersion)
	{
		this.routeAssistantVersion = routeAssistantVersion;
	}

	/** The route assistant version as a number; 1 when there is none or it is not a number (as the web service reads it). */
	public double getRaDoubleVersion()
	{
		// Null gives 1 without any attempt to parse.
		if (routeAssistantVersion == null)
			return 1;
		try
		{
			// Double.parseDouble trims surrounding spaces and accepts a trailing d or f, so " 812
			// " and "812d" both give 812.0; "NaN" parses and comes back as NaN, not 1.
			return Double.parseDouble(routeAssistantVersion);
		}
		catch (NumberFormatException ex)
		{
			// Any other text that does not parse, such as "8.1.2", lands here and gives 1.
			return 1;
		}
	}

	public boolean isLoadOffCycleCustomers()
	{
		return loadOffCycleCustomers;
	}

	public void setLoadOffCycleCustomers(boolean loadOffCycleCustomers)
	{
		this.loadOffCycleCustomers = loadOffCycleCustomers;
	}

	public boolean isInitialLoadRequired()
	{
		return initialLoadRequired;
	}

	public void setInitialLoadRequired(boolean initialLoadRequired)
	{
		this.initialLoadRequired = initialLoadRequired;
	}

	public Timestamp getLastLoadStartTimestamp()
	{
		return lastLoadStartTimestamp;
	}

	public void setLastLoadStartTimestamp(Timestamp lastLoadStartTimestamp)
	{
		this.lastLoadStartTimestamp = lastLoadStartTimestamp;
	}

	public Workstation getPackingAssistantWorkstation()
	{
		return packingAssistantWorkstation;
	}

	public void setPackingAssistantWorkstation(Workstation packingAssistantWorkstation)
	{
		this.packingAssistantWorkstation = packingAssistantWorkstation;
	}
}
