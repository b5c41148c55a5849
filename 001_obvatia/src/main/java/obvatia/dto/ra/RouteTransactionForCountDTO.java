package obvatia.dto.ra;

public class RouteTransactionForCountDTO
{
	private int aprovalStatus;
	private long mobileDeviceID;
	private long routeTransactionTypeId;

	private long routeTransactionID;

	public RouteTransactionForCountDTO()
	{
	}

	public RouteTransactionForCountDTO(long routeTransactionID)
	{
		this.routeTransactionID = routeTransactionID;
	}

	public void setAprovalStatus(int aprovalStatus)
	{
		this.aprovalStatus = aprovalStatus;
	}

	public void setMobileDeviceID(long mobileDeviceID)
	{
		this.mobileDeviceID = mobileDeviceID;
	}

	public void setRouteTransactionTypeId(long routeTransactionTypeId)
	{
		this.routeTransactionTypeId = routeTransactionTypeId;
	}
}
