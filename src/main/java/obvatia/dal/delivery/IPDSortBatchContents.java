package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatchContents;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence of the contents of sort batches per route stop; without a batch date,
 * getNewSortBatchesForRouteStop loads the new batches of every date.
 */
public interface IPDSortBatchContents extends IPersistenceDelegate<SortBatchContents>
{
	/** The contents (SortBatchContents) of the route stop in new sort batches, of the batch date when one is given. */
	ArrayList getNewSortBatchesForRouteStop(long routeStopID, Date batchDate) throws ServerArchipelException;

	/** Moves the contents to the sort batch and route stop. */
	void updateSortBatchAndRS(long sortBatchContentsID, long sortBatchID, long routeStopID) throws ServerArchipelException;

	/** Links the exported batches' contents to the sort batch. */
	void updateSortbatchContentsFromExport(ArrayList batches, long sortBatchID, boolean alternateSorting) throws ServerArchipelException;
}
