/*
 * Persistence contract for lockers, with lookups by customer plus bank and locker code, by
 * customer and status, by wearer employment or wearer, and a batch load for the RA download over
 * several customers.
 */
package obvatia.dal.garment;

import java.util.List;

import obvatia.bl.garment.Locker;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of lockers. */
public interface IPDLocker extends IPersistenceDelegate<Locker>
{
	Locker getLockerByBankAndLocker(long customerID, String bank, String locker) throws ServerArchipelException;

	Locker getFirstLockerFromCustomerByStatus(long customerID, int status) throws ServerArchipelException;

	List<Locker> getAllLockersForRA(List<Long> customerIDs) throws ServerArchipelException;

	Locker getLockerForWearerEmploymentID(long wearerEmploymentID) throws ServerArchipelException;

	/**
	 * Returns a bare id rather than a Locker, unlike the wearer employment lookup above.
	 */
	long getLockerIDForWearer(long wearerID) throws ServerArchipelException;
}
