package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatch;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of sort batches; removeRecords deletes by key from whatever table and column it is
 * given.
 */
public interface IPDSortBatch extends IPersistenceDelegate<SortBatch>
{
	/** Whether the route stop's garments in the sort batch definition's batch are sorted. */
	boolean isSortBatchSorted(long routeStopID, long sortBatchDefinitionID) throws ServerArchipelException;

	/** Deletes the rows of the table with keyColumn = key. */
	void removeRecords(String table, String keyColumn, long key) throws ServerArchipelException;

	/** Adds the number of garments moved (negative: moved out) to the sort batch. */
	void updateSortBatchMoveStop(long sortBatchID, int numberMoved) throws ServerArchipelException;
}
