/*
 * Persistent record that ties a route to its route control and a truck, and only stores and
 * returns these three references.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;

public class VStockRoomPerRoute extends PersistentObject
{
	private Route route;
	private RouteControl routeControl;
	private Truck truck;

	/**
	 * Unlike the id constructor, this one calls PersistentObject's no-argument constructor
	 * implicitly.
	 */
	public VStockRoomPerRoute()
	{
	}

	public VStockRoomPerRoute(long id)
	{
		super(id);
	}

	public Route getRoute()
	{
		return route;
	}

	public void setRoute(Route route)
	{
		this.route = route;
	}

	public RouteControl getRouteControl()
	{
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl)
	{
		this.routeControl = routeControl;
	}

	public Truck getTruck()
	{
		return truck;
	}

	public void setTruck(Truck truck)
	{
		this.truck = truck;
	}
}
