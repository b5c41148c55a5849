package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Container;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * getContainer returns the PersistentObject supertype, so callers downcast to Container;
 * getContainersForRAExport returns a raw ArrayList.
 */
public interface IPDContainer extends IPersistenceDelegate<Container>
{
	/** The number of containers on the packing notes of the route control. */
	int getNumberOfContainersForRouteControl(long routeControlID) throws ServerArchipelException;

	/** The container with the primary id code (a Container); null when none. */
	PersistentObject getContainer(String primaryID) throws ServerArchipelException;

	/** The container with the id code, loaded for use as a mat carry unit; null when none. */
	Container getContainerInfoForMatCarryUnitByIDCode(String idCode) throws ServerArchipelException;

	/** The containers (transport items) of the route control to export to the route assistant. */
	ArrayList getContainersForRAExport(long routeControlID) throws ServerArchipelException;
}
