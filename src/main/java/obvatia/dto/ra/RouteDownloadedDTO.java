package obvatia.dto.ra;

/**
 * A route control the route assistant reports as downloaded.
 */
public class RouteDownloadedDTO
{
	/**
	 * Id of the route control; it reads 0 when never set.
	 */
	private long routeID;

	public long getRouteID()
	{
		return routeID;
	}

	public void setRouteID(long routeID)
	{
		this.routeID = routeID;
	}
}
