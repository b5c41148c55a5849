package obvatia.dal.scan;

import obvatia.exceptions.ServerArchipelException;

/** Persistence of the customer process lists of batch job contents. */
public interface IPDCustomerProcessList
{
	/**
	 * Deletes the customer process lists of the given batch job content.
	 */
	void deleteCPLForBatchJobContent(long batchJobContentID) throws ServerArchipelException;
}
