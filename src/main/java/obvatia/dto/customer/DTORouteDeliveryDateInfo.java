package obvatia.dto.customer;

import java.sql.Date;
import obvatia.bl.delivery.Route;

/**
 * A route with the date it delivers.
 */
public class DTORouteDeliveryDateInfo
{
	private long routeNumber;
	private String routeDescription;
	/**
	 * A java.sql.Date, so it holds the day without a time of day.
	 */
	private Date deliveryDate;

	public DTORouteDeliveryDateInfo()
	{
	}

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

	/**
	 * Returns the stored Date, not a copy.
	 */
	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	/**
	 * The route's number and description with the delivery date; no route leaves them empty.
	 */
	public DTORouteDeliveryDateInfo(Route route, Date deliveryDate)
	{
		if (route != null)
		{
			this.routeNumber = route.getRouteNumber();
			this.routeDescription = route.getDescription();
		}
		// Set outside the null check, so a missing route still keeps its delivery date.
		this.deliveryDate = deliveryDate;
	}
}
