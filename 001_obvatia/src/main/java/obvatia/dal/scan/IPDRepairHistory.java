package obvatia.dal.scan;

import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the repair history of garments. */
public interface IPDRepairHistory extends IPersistenceDelegate<RepairHistory>
{
	/** The open repair history of the out-of-circulation record for the repair type; null when none. */
	RepairHistory getRepairHistoryForOutOfCirculation(OutOfCirculationHistory outOfCirculationHistory, long repairTypeID, boolean uniqueItem, boolean customerOwned) throws ServerArchipelException;
}
