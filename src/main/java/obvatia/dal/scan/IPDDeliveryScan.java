package obvatia.dal.scan;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.billing.Stop;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;

/** Persistence of delivery scans. */
public interface IPDDeliveryScan extends IPersistenceDelegate<DeliveryScan>
{
	/** Sets on the delivery scans of each stop the stop's route control. */
	void updateRouteControlOnlyForStops(List<Stop> stops) throws ServerArchipelException;

	/** The delivery scans not yet processed into delivery notes that match the criteria. */
	List<DTODeliveryScan> getAllNotProcessedDeliveryScans(int mode, SelectionCriteria sc) throws ServerArchipelException;
	/**
	 * Same criteria type as getAllNotProcessedDeliveryScans, but answers DeliveryScan objects and
	 * takes no mode.
	 */
	ArrayList<DeliveryScan> getNotProcessedDeliveryScans(SelectionCriteria sc) throws ServerArchipelException;

	/** Flags the scan of the unique item at the scan time in the business unit as out-scanned without delivery. */
	void updateDS_Outscannodelivery(long businessUnitID, long uniqueItemID, Timestamp scanTimeStamp, int outscanNoDelivery) throws ServerArchipelException;

	/**
	 * Takes the unique item first and the packing note second, the reverse of
	 * deleteDeliveryscanDuplicates.
	 */
	void deleteAllDeliveryScansConectedToUniqueItem(long uniqueItemID, long packingNoteID) throws ServerArchipelException;

	/** The delivery scan of the unique item on the packing note; null when there is none. */
	DeliveryScan getDeliveryScanForPackingNoteAndUniqueItem(long packingNoteID, long uniqueItemID) throws ServerArchipelException;

	/**
	 * Argument order is unique item, then packing note, as in
	 * deleteAllDeliveryScansConectedToUniqueItem.
	 */
	boolean existsWearerEmploymentForDeliveryScan(long uniqueItemID, long packingNoteID) throws ServerArchipelException;

	/**
	 * Argument order is packing note, then unique item.
	 */
	void deleteDeliveryscanDuplicates(long packingNoteID, long uniqueItemID) throws ServerArchipelException;

	/** Makes the scans of the unique item on the cancelled packing note unprocessed again; answers how many. */
	int restoreAllForCancelPackingNote(long packingNoteID, long uniqueItemID) throws ServerArchipelException;

	/**
	 * Overload of the method below without its processed argument; the batch number is a long
	 * here.
	 */
	ArrayList<DeliveryScan> getAllDeliveryScansForBatchAndDistributionPoint(long cleanroomBatchNumber, long distributionPointID, long cleanroomBatchCustomerID) throws ServerArchipelException;

	ArrayList<DeliveryScan> getAllDeliveryScansForBatchAndDistributionPoint(long cleanroomBatchNumber, long distributionPointID, long cleanroomBatchCustomerID, boolean processed) throws ServerArchipelException;

	/**
	 * The product is identified by product, size definition and finishing method together, on one
	 * packing note.
	 */
	boolean existsDeliveryScanforProduct(long productID, long sizeDefinitionID, long finishingMethodID, long packingNoteID) throws ServerArchipelException;

	/** Releases (destStopID -1) or moves the delivery scans of the stop. */
	void updateDeliveryScansForCancelOrMoveStop(long stopID, long destStopID) throws ServerArchipelException;

	/**
	 * Same as the single-stop version for a raw list of stop ids; the element type is not
	 * declared.
	 */
	void updateDeliveryScansForCancelOrMoveStop(List stopIDs, long destStopID) throws ServerArchipelException;

	/**
	 * The cleanroom batch number is a String here, a long in
	 * getAllDeliveryScansForBatchAndDistributionPoint.
	 */
	void deleteDeliveryScanForBatch(long uniqueItemID, String cleanroomBatchNumber) throws ServerArchipelException;

	/** The quantity of the product, size and finishing method delivered to the wearer employment on the delivery notes; withoutReplacements leaves replacements out. */
	int getRealDeliveredQty(long wearerEmploymentID, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, boolean withoutReplacements, List<PackingNote> deliveryNotes) throws ServerArchipelException;

	/** The delivery scans of the delivery notes per wearer, to invoice wash per wearer. */
	ArrayList getDeliveryScansPerWearerToInvoice(List<PackingNote> deliveryNotes, long languageID, Customer customer) throws ServerArchipelException;
}
