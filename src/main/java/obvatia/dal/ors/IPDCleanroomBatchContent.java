package obvatia.dal.ors;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import obvatia.bl.garment.Flag;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTONumber;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the (unique item) contents of cleanroom batches. */
public interface IPDCleanroomBatchContent extends IPersistenceDelegate<CleanroomBatchContent>
{
	/** Whether the batch customer still has content rows. */
	boolean areStillRecordsForCleanroomBatchCustomer(long cleanroomBatchCustomerID) throws ServerArchipelException;

	/** Clears the outscan record of the unique item in the batch. */
	void clearOutscanRecordIDForUniqueItem(long uniqueItemID, long cleanroomBatchID) throws ServerArchipelException;

	/** Deletes the content rows of the ragged item in the batch. */
	void deleteCleanroomBatchContentForRaggedItem(long raggedItemID, long cleanroomBatchID) throws ServerArchipelException;

	/** Deletes the content rows of the unique item for the packing note line. */
	void deleteCleanroomBatchContentForUniqueItem(long uniqueItemID, long packingNoteLineID) throws ServerArchipelException;

	/** Whether the unique item has an inscan record in the batch. */
	boolean existsInscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID) throws ServerArchipelException;

	/** Whether the unique item has an outscan record in the batch. */
	boolean existsOutscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID) throws ServerArchipelException;

	/** The ids of the batch customers of the ragged item's content rows in the batch. */
	List<Long> getCleanroomBatchCustomerForRaggedItem(long raggedItemID, long cleanroomBatchID) throws ServerArchipelException;

	/** The content rows selected for the treatment batch contents. */
	ArrayList<CleanroomBatchContent> getCollectionForTreatmentBatchContent(obvatia.util.SelectionCriteria sc) throws ServerArchipelException, SQLException;

	/** The flags of the unique item of the content row. */
	List<Flag> getFlagsForCleanroomBatchContent(CleanroomBatchContent content) throws SQLException;

	/** The content row (id) and the batch customer to undo the outscan of the unique item for. */
	DTONumber getInfoForUndoOutscanPerCust(DTOUniqueItemForUndoOutScan dto) throws ServerArchipelException;

	/** Delivery date with route (id) of the batch customer of the unique item in the batch (none: null). */
	Map<Date, Long> getRouteAndDateForUniqueItem(long cleanroomBatchID, UniqueItem uniqueItem) throws ServerArchipelException;

	/** As getRouteAndDateForUniqueItem, for an item of the same product, size and finishing method (none: null). */
	Map<Date, Long> getRouteAndDateForUniqueItemWithSameProductSizeFM(long cleanroomBatchID, UniqueItem uniqueItem) throws ServerArchipelException;

	/** Moves the content rows of the ragged item in the batch to the unique item. */
	void updateCleanroomBatchContentForRaggedItem(long uniqueItemID, long raggedItemID, long cleanroomBatchID) throws ServerArchipelException;
}
