package obvatia.dal.billing;

import obvatia.bl.billing.SoilHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of soil history; getUnique signals no match by id -1, not by null.
 */
public interface IPDSoilHistory extends IPersistenceDelegate<SoilHistory>
{
	/** The stored soil history with the same unique key (customer, distribution point, product, size, business units, receiving date), or one with id -1 when there is none. */
	SoilHistory getUnique(SoilHistory soilHistory, boolean logError) throws ServerArchipelException;
}
