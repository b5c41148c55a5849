/*
 * Declares the persistence contract for Scan objects on top of the generic IPersistenceDelegate,
 * adding a batch number update, a creation call keyed by packing note container, scan time and
 * route, and two yes/no lookups. Each method reports database failure through
 * ServerArchipelException.
 */
package obvatia.dal.scan;

import java.sql.Timestamp;

import obvatia.bl.scan.Scan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of scans. */
public interface IPDScan extends IPersistenceDelegate<Scan>
{
	void updateBatchNumberForScan(long scanID, String batchNumber) throws ServerArchipelException;

	void createScanForPNContainerContentUIForUnloadScan(long packingNoteContainerID, Timestamp scanDateTime, long routeID) throws ServerArchipelException;

	/** Whether the unique item has a scan after the moment. */
	boolean existsLaterScan(long uniqueItemID, Timestamp moment) throws ServerArchipelException;

	boolean isPDASoilTransactionProcessed(long stopID, String transactionKey) throws ServerArchipelException;
}
