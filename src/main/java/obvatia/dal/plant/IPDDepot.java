package obvatia.dal.plant;

import obvatia.bl.plant.Depot;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for Depot. */
public interface IPDDepot extends IPersistenceDelegate<Depot>
{
	/** The id of the depot the route leaves from. */
	long getDepotIDForRouteID(long routeID) throws ServerArchipelException;

	/** The depot of the route with its description and address id loaded. */
	Depot getDescAndAddressIDByRoute(long routeID) throws ServerArchipelException;
}
