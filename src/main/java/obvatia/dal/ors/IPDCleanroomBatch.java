package obvatia.dal.ors;

import java.sql.SQLException;
import java.util.List;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of cleanroom batches. */
public interface IPDCleanroomBatch extends IPersistenceDelegate<CleanroomBatch>
{
	/** Stores the status of the batch. */
	void changeCleanroomBatchStatus(CleanroomBatch batch) throws ServerArchipelException;

	/** Stores the file name of the treatment (characteristics) document of the batch. */
	void changeTreatmentDocumentFileName(CleanroomBatch batch, String fileName) throws ServerArchipelException;

	/** Takes the internal cart off the batch. */
	void clearInternalCartForCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException;

	/** The id of the treatment scan of the batch (none: 0 or less). */
	long findTreatmentScanForCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException, SQLException;

	/** The batches with the status that the unique item with the primary id is in. */
	List<CleanroomBatch> findCleanroomBatchForUIAndStatus(int batchStatus, String primaryID) throws ServerArchipelException;

	/** The batches the ragged item is in. */
	List<CleanroomBatch> getCleanroomBatchForRaggedItem(long raggedItemID) throws ServerArchipelException;

	/** The highest cleanroom batch number so far. */
	long getMaxBatchNumber() throws ServerArchipelException, SQLException;

	/** The batch number of the batch. */
	long getNumber(long cleanroomBatchID) throws ServerArchipelException;

	/** Stores the closing date (and workstation) of the batch. */
	void setClosingDate(CleanroomBatch batch) throws ServerArchipelException;

	/** Stores the completion date (and workstation) of the batch. */
	void setCompletionDate(CleanroomBatch batch) throws ServerArchipelException;

	/** Stores the wash cycle number of the batch. */
	void storeWashCycleNumber(long cleanroomBatchID, String washCycleNumber) throws ServerArchipelException;

	/** Sets the batches to status completed. */
	void updateCleanroomBatchStatusToCompleted(List<Long> cleanroomBatchIDs) throws ServerArchipelException;

	/** Stores the rejection of the batch. */
	void updateRejectedCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException;
}
