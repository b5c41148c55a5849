package obvatia.dal.scan;

import obvatia.bl.scan.BatchJob;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of batch jobs. */
public interface IPDBatchJob extends IPersistenceDelegate<BatchJob>
{
	/** The first batch job of the plant department not taken yet; workstationID -1 for any. */
	BatchJob getFirstFreeBatchJob(long plantDepartmentID, long workstationID) throws ServerArchipelException;
}
