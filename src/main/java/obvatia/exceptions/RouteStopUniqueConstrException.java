package obvatia.exceptions;

import obvatia.bl.delivery.RouteStop;

/**
 * A route stop clashes with an existing stop on a unique key; carries the stop that was refused.
 */
public class RouteStopUniqueConstrException extends UniqueConstrainedException
{
	private static final long serialVersionUID = 1L;

	private final RouteStop routeStop;

	/**
	 * A subclass of UniqueConstrainedException, so handlers catching that one also catch this.
	 */
	public RouteStopUniqueConstrException(String message, String originalMessage, RouteStop routeStop)
	{
		super(message, originalMessage);
		// May be null; nothing here checks it.
		this.routeStop = routeStop;
	}

	public RouteStop getRouteStop()
	{
		return routeStop;
	}
}
