package obvatia.bl.rest;

/** A REST request about the route control of a plant, route number and driving date. */
public class RouteDocumentGeneratorRequestDTO
{
	/**
	 * Nothing here checks the values: an unset plantCode or workstationCode stays null and unset
	 * numbers stay 0, so a drivingDate of 0 can mean no date was sent.
	 */
	private String plantCode;
	private int routeNumber;
	/** the driving date as the long date form of ABSDateUtils */
	private long drivingDate;
	private long webServiceLogID;
	private String workstationCode;

	public String getPlantCode()
	{
		return plantCode;
	}

	public void setPlantCode(String plantCode)
	{
		this.plantCode = plantCode;
	}

	public int getRouteNumber()
	{
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public long getDrivingDate()
	{
		return drivingDate;
	}

	public void setDrivingDate(long drivingDate)
	{
		this.drivingDate = drivingDate;
	}

	public long getWebServiceLogID()
	{
		return webServiceLogID;
	}

	public void setWebServiceLogID(long webServiceLogID)
	{
		this.webServiceLogID = webServiceLogID;
	}

	public String getWorkstationCode()
	{
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode)
	{
		this.workstationCode = workstationCode;
	}
}
