package obvatia.dal.ors;

import java.sql.Date;
import java.util.Map;

import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the counted contents of cleanroom batches. */
public interface IPDCleanroomBatchCountContent extends IPersistenceDelegate<CleanroomBatchCountContent>
{
	/** Whether the batch customer still has count content rows. */
	boolean areStillRecordsForCleanroomBatchCustomer(long cleanroomBatchCustomerID) throws ServerArchipelException;

	/** Delivery date with route (id) of the batch customer that counted the product of the unique item (none: null). */
	Map<Date, Long> getRouteAndDateForUniqueItem(long cleanroomBatchID, UniqueItem uniqueItem) throws ServerArchipelException;
}
