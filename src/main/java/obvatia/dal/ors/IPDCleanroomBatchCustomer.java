package obvatia.dal.ors;

import java.sql.Date;
import java.util.List;
import java.util.Map;

import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ors.DTOPackingNoteForCleanroomBatch;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the customers of cleanroom batches. */
public interface IPDCleanroomBatchCustomer extends IPersistenceDelegate<CleanroomBatchCustomer>
{
	/** The customers of the cleanroom batch with the delivery date, route and distribution point to pack for. */
	List<DTOPackingNoteForCleanroomBatch> getDeliveryDateAndRouteForCleanroomBatch(long cleanroomBatchID) throws ServerArchipelException;

	/** The batch customers of the distribution point for the delivery date, with route and distribution point to pack for. */
	List<DTOPackingNoteForCleanroomBatch> getDeliveryDateAndRouteForCleanroomBatchList(long distributionPointID, Date deliveryDate)
			throws ServerArchipelException;

	/** The delivery date with its route (id) of the batch customer of the unique item in the batch (none: null). */
	Map<Date, Long> getRouteAndDateForUniqueItem(long cleanroomBatchID, UniqueItem uniqueItem) throws ServerArchipelException;
}
