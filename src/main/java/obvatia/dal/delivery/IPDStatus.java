package obvatia.dal.delivery;

import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Persistence of statuses; a status is unique by its status type and code, which loadByUniqueIndex
 * reads from the object it fills.
 */
public interface IPDStatus extends IPersistenceDelegate<Status>
{
	/** Loads the status identified by its status type and code, setting its id and descriptions. */
	void loadByUniqueIndex(Status status) throws ServerArchipelException;

	/** The statuses the route assistant of the plant uses (packing note and stop statuses). */
	List<Status> retrieveStatusListForRA(Plant plant) throws ServerArchipelException;
}
