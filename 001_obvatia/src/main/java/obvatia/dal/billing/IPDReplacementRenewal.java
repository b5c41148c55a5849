package obvatia.dal.billing;

import java.util.List;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.exceptions.ServerArchipelException;

/** Reads what a replacement or renewal of garments works on. */
public interface IPDReplacementRenewal
{
	List<WearerEmployment> getAllEmployments(long customerID, ReplacementRenewal replacementRenewal) throws ServerArchipelException;

	List<WearerInventory> getAllInventories(long wearerEmploymentID, ReplacementRenewal replacementRenewal) throws ServerArchipelException;

	List<UniqueItemNonPool> getAllUniqueGarments(WearerInventory wearerInventory, ReplacementRenewal replacementRenewal, boolean hasSmartBarcodeModule, Status statusCancel) throws ServerArchipelException;

	List<NonUniqueItem> getAllNonUniqueGarments(long wearerInventoryID, ReplacementRenewal replacementRenewal) throws ServerArchipelException;

	WearerInventory getDestinationInventory(long wearerEmploymentID, ReplacementRenewal replacementRenewal) throws ServerArchipelException;
}
