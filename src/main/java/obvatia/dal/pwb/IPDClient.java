package obvatia.dal.pwb;

import obvatia.bl.pwb.Client;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of clients (the residents of residential customers). */
public interface IPDClient extends IPersistenceDelegate<Client>
{
	/** The client with the id, loaded; NoDataFoundException when it no longer exists. */
	Client getClientByID(long clientID) throws ServerArchipelException;
}
