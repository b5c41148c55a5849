package obvatia.dal.billing;

import java.util.List;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.exceptions.ServerArchipelException;

/** Reads what a replacement or renewal of garments works on. */
public interface IPDReplacementRenewal
{
	/**
	 * Each read here is narrowed by the replacement or renewal it serves.
	 */
	List<WearerEmployment> getAllEmployments(long customerID, ReplacementRenewal replacementRenewal) throws ServerArchipelException;

	List<WearerInventory> getAllInventories(long wearerEmploymentID, ReplacementRenewal replacementRenewal) throws ServerArchipelException;

	/**
	 * Takes the whole inventory, where the non-unique read takes only its id; the cancel status
	 * comes from the caller.
	 */
	List<UniqueItemNonPool> getAllUniqueGarments(WearerInventory wearerInventory, ReplacementRenewal replacementRenewal, boolean hasSmartBarcodeModule, Status statusCancel) throws ServerArchipelException;

	List<NonUniqueItem> getAllNonUniqueGarments(long wearerInventoryID, ReplacementRenewal replacementRenewal) throws ServerArchipelException;

	/**
	 * Returns a single inventory, where the other reads return lists.
	 */
	WearerInventory getDestinationInventory(long wearerEmploymentID, ReplacementRenewal replacementRenewal) throws ServerArchipelException;

	/** Whether a work order for the product, size and finishing method of the employment is still in progress. */
	boolean existsWorkOrdersInProgress(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/** The modification of the given number on the wearer inventory for the product; null when there is none. */
	WearerInventoryModification getModification(long wearerInventoryID, long productID, short modificationNumber) throws ServerArchipelException;
}
