/*
 * Persistent extra settings of a route: an optional main route with a start date for it, a payment
 * collection confirm value as an int, and an automatic finalization flag, all through plain
 * accessors.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class RouteExtraInfo extends PersistentObject
{
	/**
	 * May be null, and nothing here stops it from pointing back to the route that owns this info.
	 */
	private Route mainRoute;
	private Date mainRouteStartDate;
	/**
	 * Any int is accepted; this class defines no set of values for it.
	 */
	private int paymentCollectionConfirm;
	private boolean automaticFinalization;

	public RouteExtraInfo()
	{
	}

	public RouteExtraInfo(long id)
	{
		super(id);
	}

	public Route getMainRoute()
	{
		return mainRoute;
	}

	public void setMainRoute(Route mainRoute)
	{
		this.mainRoute = mainRoute;
	}

	public Date getMainRouteStartDate()
	{
		return mainRouteStartDate;
	}

	public void setMainRouteStartDate(Date mainRouteStartDate)
	{
		this.mainRouteStartDate = mainRouteStartDate;
	}

	public int getPaymentCollectionConfirm()
	{
		return paymentCollectionConfirm;
	}

	public void setPaymentCollectionConfirm(int paymentCollectionConfirm)
	{
		this.paymentCollectionConfirm = paymentCollectionConfirm;
	}

	public boolean isAutomaticFinalization()
	{
		return automaticFinalization;
	}

	public void setAutomaticFinalization(boolean automaticFinalization)
	{
		this.automaticFinalization = automaticFinalization;
	}
}
