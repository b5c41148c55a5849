package obvatia.dal.delivery;

import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the extra info of routes, including the link of a route to its main route.
 */
public interface IPDRouteExtraInfo extends IPersistenceDelegate<RouteExtraInfo>
{
	/**
	 * Whether the route has extra info.
	 */
	boolean existsRouteExtraInfo(long routeID) throws ServerArchipelException;

	/** The extra info of the route with its main route's plant, truck and driver; null when none. */
	RouteExtraInfo getRouteExtraInfo(long routeID) throws ServerArchipelException;

	/**
	 * Removes the route's link to its main route.
	 */
	void unlinkFromMainRoute(long routeID) throws ServerArchipelException;

	/** Sets on the route whether it is a main route and its linked route control extra info. */
	void populateInfoAboutLinkToRoute(Route r) throws ServerArchipelException;
}
