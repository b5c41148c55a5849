/*
 * Extends DeliveryScheme with a customer id, the Day the scheme applies to, an active flag, a
 * dbFlag and a list of RouteStop entries. The route list is created lazily, so getRoutes returns
 * null until setRoutes or addRoute supplies one.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.delivery.RouteStop;

/**
 * A delivery scheme a customer is delivered by on a day, with the route stops that serve it.
 */
public class CustomerDeliveryScheme extends DeliveryScheme implements IPOChild
{
	private long customerID;
	private Day day;
	private boolean active;
	private char dbFlag;
	private ArrayList<RouteStop> routes;

	public CustomerDeliveryScheme()
	{
		super();
	}

	public CustomerDeliveryScheme(long id)
	{
		super(id);
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public Day getDay()
	{
		return day;
	}

	public void setDay(Day day)
	{
		this.day = day;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public ArrayList<RouteStop> getRoutes()
	{
		return routes;
	}

	public void setRoutes(ArrayList<RouteStop> routes)
	{
		this.routes = routes;
	}

	/**
	 * Creates the list on first use, so callers can append without calling setRoutes first. A list
	 * passed to setRoutes is appended to directly, not copied, and duplicate or null stops are
	 * kept.
	 */
	public void addRoute(RouteStop routeStop)
	{
		if (routes == null)
		{
			routes = new ArrayList<>();
		}
		routes.add(routeStop);
	}
}
