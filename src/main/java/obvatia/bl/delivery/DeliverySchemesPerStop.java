/*
 * Persistent link of a route stop, a customer and a day to a customer delivery scheme. The
 * customer is held only as a long ID, while the stop, day and scheme are objects that stay null
 * until set. The no-argument constructor gives a new object; the ID constructor gives one bound to
 * an existing record.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Day;

public class DeliverySchemesPerStop extends PersistentObject
{
	private RouteStop routeStop;
	private long customer;
	private Day day;
	private CustomerDeliveryScheme deliveryscheme;

	public DeliverySchemesPerStop()
	{
	}

	public DeliverySchemesPerStop(long id)
	{
		super(id);
	}

	public RouteStop getRouteStop()
	{
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop)
	{
		this.routeStop = routeStop;
	}

	public long getCustomer()
	{
		return customer;
	}

	public void setCustomer(long customer)
	{
		this.customer = customer;
	}

	public Day getDay()
	{
		return day;
	}

	public void setDay(Day day)
	{
		this.day = day;
	}

	public CustomerDeliveryScheme getDeliveryscheme()
	{
		return deliveryscheme;
	}

	public void setDeliveryscheme(CustomerDeliveryScheme deliveryscheme)
	{
		this.deliveryscheme = deliveryscheme;
	}
}
