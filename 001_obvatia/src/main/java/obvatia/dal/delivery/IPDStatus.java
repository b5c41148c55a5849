package obvatia.dal.delivery;

import obvatia.bl.delivery.Status;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDStatus extends IPersistenceDelegate<Status>
{
	/** Loads the status identified by its status type and code, setting its id and descriptions. */
	void loadByUniqueIndex(Status status) throws ServerArchipelException;
}
