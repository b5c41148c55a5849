package obvatia.dal.scan;

import obvatia.bl.scan.BatchJobContent;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the contents of batch jobs. */
public interface IPDBatchJobContent extends IPersistenceDelegate<BatchJobContent>
{
	/** Whether the batch job has another content still open. */
	boolean hasAnotherBatchJobContent(long batchJobID) throws ServerArchipelException;
}
