/*
 * Holds a route and a delivery day as plain strings, each set and read through its own accessor
 * pair.
 */
package obvatia.rest.entities;

public class ProcessPackingNoteResponse
{
	private String route;
	/**
	 * Both fields stay null until set, and no format is checked here.
	 */
	private String deliveryDay;

	public String getRoute()
	{
		return route;
	}

	public void setRoute(String route)
	{
		this.route = route;
	}

	public String getDeliveryDay()
	{
		return deliveryDay;
	}

	public void setDeliveryDay(String deliveryDay)
	{
		this.deliveryDay = deliveryDay;
	}
}
