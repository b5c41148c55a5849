/*
 * Holds a unique item's delivery route state: the planned outbound date with its route, route
 * stop, stop and route control, and the last inbound and outbound dates and routes with the last
 * outbound stop. UniqueItemNonPool keeps one as its item route. Each accessor only stores or
 * returns its field.
 */
package obvatia.bl.scan;

import java.sql.Date;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;

public class UniqueItemRoute extends PersistentObject
{
	/**
	 * Planned outbound values are set one by one; nothing here keeps date, route, route stop, stop
	 * and route control consistent with each other.
	 */
	private Date plannedOutDate;
	private RouteStop plannedOutRS;
	private Route plannedOutRoute;
	private Stop plannedOutStop;
	/**
	 * Last inbound and outbound values are separate fields, each null until set.
	 */
	private Date lastInDate;
	private Date lastOutDate;
	private Route lastInRoute;
	private Route lastOutRoute;

	public UniqueItemRoute()
	{
		super(-1);
	}

	public UniqueItemRoute(long id)
	{
		super(id);
	}

	public Date getPlannedOutDate()
	{
		return plannedOutDate;
	}

	public void setPlannedOutDate(Date plannedOutDate)
	{
		this.plannedOutDate = plannedOutDate;
	}

	public RouteStop getPlannedOutRS()
	{
		return plannedOutRS;
	}

	public void setPlannedOutRS(RouteStop plannedOutRS)
	{
		this.plannedOutRS = plannedOutRS;
	}

	public Route getPlannedOutRoute()
	{
		return plannedOutRoute;
	}

	public void setPlannedOutRoute(Route plannedOutRoute)
	{
		this.plannedOutRoute = plannedOutRoute;
	}

	public Stop getPlannedOutStop()
	{
		return plannedOutStop;
	}

	public void setPlannedOutStop(Stop plannedOutStop)
	{
		this.plannedOutStop = plannedOutStop;
	}

	public void setLastInDate(Date lastInDate)
	{
		this.lastInDate = lastInDate;
	}

	public void setLastOutDate(Date lastOutDate)
	{
		this.lastOutDate = lastOutDate;
	}

	public void setLastInRoute(Route lastInRoute)
	{
		this.lastInRoute = lastInRoute;
	}

	public void setLastOutRoute(Route lastOutRoute)
	{
		this.lastOutRoute = lastOutRoute;
	}

	public Date getLastInDate()
	{
		return lastInDate;
	}

	public Date getLastOutDate()
	{
		return lastOutDate;
	}

	public Route getLastInRoute()
	{
		return lastInRoute;
	}

	public Route getLastOutRoute()
	{
		return lastOutRoute;
	}

	/**
	 * The route control and stop types come from the billing package, while route and route stop
	 * come from delivery.
	 */
	private RouteControl plannedOutRouteControl;
	private Stop lastOutStop;

	public RouteControl getPlannedOutRouteControl()
	{
		return plannedOutRouteControl;
	}

	public void setPlannedOutRouteControl(RouteControl plannedOutRouteControl)
	{
		this.plannedOutRouteControl = plannedOutRouteControl;
	}

	public Stop getLastOutStop()
	{
		return lastOutStop;
	}

	public void setLastOutStop(Stop lastOutStop)
	{
		this.lastOutStop = lastOutStop;
	}
}
