/*
 * Carries a route's number and description, the same pair DTORouteDeliveryDateInfo holds besides
 * its date. It has only the implicit constructor, so it is filled through its setters.
 */
package obvatia.dto.customer;

public class DTORouteInfo
{
	private long routeNumber;
	private String routeDescription;

	public long getRouteNumber()
	{
		return routeNumber;
	}

	public void setRouteNumber(long routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public String getRouteDescription()
	{
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription)
	{
		this.routeDescription = routeDescription;
	}
}
