/*
 * Standalone query contract, not an IPersistenceDelegate, with one route control container
 * existence check.
 */
package obvatia.dal.billing;

import obvatia.exceptions.ServerArchipelException;

public interface IPDRouteControlContainer
{

	boolean existsRouteControlContainerForOtherRouteControl(long containerID, long routeControlID) throws ServerArchipelException;
}
