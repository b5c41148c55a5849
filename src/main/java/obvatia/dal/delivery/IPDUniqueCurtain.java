package obvatia.dal.delivery;

import obvatia.bl.delivery.UniqueCurtain;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of unique curtains, found by id code and scanned out to distribution points.
 */
public interface IPDUniqueCurtain extends IPersistenceDelegate<UniqueCurtain>
{
	/** The curtain with the id code; null when none. */
	UniqueCurtain getCurtain(String idCode) throws ServerArchipelException;

	/** Records the out-scan of the curtain to the distribution point (-1: its own). */
	void processOutscan(long uniqueCurtainID, long distributionPointID) throws ServerArchipelException;
}
