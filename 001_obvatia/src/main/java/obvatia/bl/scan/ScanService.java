package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductService;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDResValSchemePerPLPCReasonCode;
import obvatia.dal.customer.IPDResidualValueHistory;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteBox;
import obvatia.dal.delivery.IPDPackingNoteBoxQuantity;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDFlagOptions;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDLocationType;
import obvatia.dal.garment.IPDPickListLineOrigin;
import obvatia.dal.garment.IPDPlantFlagOptions;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDStandardLocationPerProduct;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDStockTransferHeader;
import obvatia.dal.garment.IPDStockTransferLine;
import obvatia.dal.garment.IPDStockTransferUniqueItem;
import obvatia.dal.garment.IPDStockroomShippingScan;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerBudgetTransaction;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.garment.IPDWorkOrderLinePreparation;
import obvatia.dal.garment.IPDWorkOrderLineReplacement;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.dal.garment.IPDWorkOrderStockTransaction;
import obvatia.dal.ors.IPDCart;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.ors.IPDCleanroomBatchContent;
import obvatia.dal.ors.IPDCleanroomBatchCountContent;
import obvatia.dal.ors.IPDCleanroomBatchCustomer;
import obvatia.dal.ors.IPDSterilizationRun;
import obvatia.dal.ors.IPDUniqueORPackRagContents;
import obvatia.dal.ors.IPDUniqueORPackUniqueContents;
import obvatia.dal.plant.IPDBUServiceChargeEvent;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDTreatmentType;
import obvatia.dal.scan.IPDActiveStockDelivery;
import obvatia.dal.scan.IPDActiveStockDeliveryDetail;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDMultiReadScanBatch;
import obvatia.dal.scan.IPDMultiReadScanBatchContKnt;
import obvatia.dal.scan.IPDMultiReadScanBatchContents;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDNonUniqueItemMBYO;
import obvatia.dal.scan.IPDOutOfCircHistExtraInfo;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.dal.scan.IPDRepairType;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDTreatmentScan;
import obvatia.dal.scan.IPDTreatmentScanCharacteristic;
import obvatia.dal.scan.IPDUniqueBundle;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemBufferInfo;
import obvatia.dal.scan.IPDUniqueItemEmblem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemImage;
import obvatia.dal.scan.IPDUniqueItemMBYO;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.dal.scan.PDRouteReturns;
import obvatia.dal.uhf.IPDUHFReaderStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {
    private IPDUniqueItem pdUniqueItem;
    private IPDUniqueItemNonPool pdUniqueItemNonPool;
    private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    private IPDRaggedItem pdRaggedItem;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDWearerInventory pdWearerInventory;
    private IPDCustomer pdCustomer;
    private IPDScan pdScan;
    private IPDProductConversion pdProductConversion;
    private IPDNonUniqueItem pdNonUniqueItem;
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDUniqueIdConfiguration pdUniqueIdConfiguration;
    private IPDLabelPrinter pdLabelPrinter;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDResidualValueHistory pdResidualValueHistory;
    private IPDRepairHistory pdRepairHistory;
    private IPDResValSchemePerPLPCReasonCode pdResValSchemePerPLPCReasonCode;
    private IPDRepairType pdRepairType;
    private IPDIssueHistory pdIssueHistory;
    private IPDProduct pdProduct;
    private IPDWorkOrder pdWorkOrder;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDWorkOrderLineReservation pdWorkOrderLineReservation;
    private IPDOutOfCirculationHistory pdOutOfCirculationHistory;
    private IPDLabelLayout pdLabelLayout;
    private IPDStockReservationPerGrade pdStockReservationPerGrade;
    private IPDStockDefinitionPerItem pdStockDefinitionPerItem;
    private IPDStockRoomLocation pdStockRoomLocation;
    private IPDStockRoom pdStockRoom;
    private IPDReasonCode pdReasonCode;
    private IPDDepartment pdDepartment;
    private IPDCurrency pdCurrency;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDQualityGrade pdQualityGrade;
    private IPDPurchaseOrderLine pdPurchaseOrderLine;
    private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
    private IPDReceiveInStockHistory pdReceiveInStockHistory;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDPackingNote pdPackingNote;
    private IPDActiveStockDelivery pdActiveStockDelivery;
    private IPDActiveStockDeliveryDetail pdActiveStockDeliveryDetail;
    private IPDRouteControl pdRouteControl;
    private IPDUniqueBundle pdUniqueBundle;
    private IPDUniqueItemImage pdUniqueItemImage;
    private IPDResidualValueScheme pdResidualValueScheme;
    private IPDUniqueItemEmblem pdUniqueItemEmblem;
    private IPDStandardLocationPerProduct pdStandardLocationPerProduct;
    private IPDRouteStop pdRouteStop;
    private IPDTransportArticle pdTransportArticle;
    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDFinishingMethod pdFinishingMethod;
    private IPDUniqueItemRoute pdUniqueItemRoute;
    private IPDWearerBudgetTransaction pdWearerBudgetTransaction;
    private IPDStockTransaction pdStockTransaction;
    private IPDWorkOrderLineReplacement pdWorkOrderLineReplacement;
    private IPDPlant pdPlant;
    private IPDPickListLineOrigin pdPickListLineOrigin;
    private IPDStockTransferHeader pdStockTransferHeader;
    private IPDStockTransferLine pdStockTransferLine;
    private IPDStockTransferUniqueItem pdStockTransferUniqueItem;
    private IPDModification pdModification;
    private IPDStockQuantity pdStockQuantity;
    private IPDCustomerActivities pdCustomerActivities;
    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
    private IPDMultiReadScanBatch pdMultiReadScanBatch;
    private IPDCleanroomBatch pdCleanroomBatch;
    private IPDFlag pdFlag;
    private IPDTreatmentType pdTreatmentType;
    private IPDWorkstation pdWorkstation;
    private IPDTreatmentScanCharacteristic pdTreatmentScanCharacteristic;
    private IPDTreatmentScan pdTreatmentScan;
    private IPDPlantDepartment pdPlantDepartment;
    private IPDMultiReadScanBatchContents pdMultiReadScanBatchContents;
    private IPDMultiReadScanBatchContKnt pdMultiReadScanBatchContKnt;
    private IPDUHFReaderStatus pdUhfReaderStatus;
    private IPDUniqueORPackRagContents pdUniqueORPackRagContents;
    private IPDUniqueORPackUniqueContents pdUniqueORPackUniqueContents;
    private IPDBUServiceChargeEvent pdBUServiceChargeEvent;
    private IPDPriceListPerCustomer pdPriceListPerCustomer;
    private IPDUniqueItemBufferInfo pdUniqueItemBufferInfo;
    private IPDCart pdCart;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDCleanroomBatchCountContent pdCleanroomBatchCountContent;
    private IPDCleanroomBatchCustomer pdCleanroomBatchCustomer;
    private IPDSterilizationRun pdSterilizationRun;
    private IPDCleanroomBatchContent pdCleanroomBatchContent;
    private IPDPackingNoteBox pdPackingNoteBox;
    private IPDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;
    private IPDStockroomShippingScan pdStockroomShippingScan;
    private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    private IPDWorkOrderLinePreparation pdWorkOrderLinePreparation;
    private IPDAutomaticFlag pdAutomaticFlag;
    private IPDFlagOptions pdFlagOptions;
    private IPDPlantFlagOptions pdPlantFlagOptions;
    private IPDDeliveryScan pdDeliveryScan;
    private IPDStockRoomServicingBU pdStockRoomServicingBU;
    private IPDWorkOrderStockTransaction pdWorkOrderStockTransaction;
    private IPDLocationType pdLocationType;
    private IPDWearer pdWearer;
    private IPDOutOfCircHistExtraInfo pdOutOfCircHistExtraInfo;
    private IPDUniqueItemMBYO pdUniqueItemMBYO;
    private IPDNonUniqueItemMBYO pdNonUniqueItemMBYO;
    private PDRouteReturns pdRouteReturns;
    
    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private UniqueItemLoadService uniqueItemLoadService;      
    private ProductService productService;

    public static final int CREATE_STOCKTRANSACTION = 0;
    public static final int NOT_CREATE_STOCKTRANSACTION = 1;
    public static final int IGNORE_STOCKTRANSACTION = -1;
    public static final int CHIP_ITEMS_NOW = 1;
    public static final int CHIP_ITEMS_LATER = 2;    

    /**
     * Returns a UniqueItem when the ID resolves as a primary or secondary unique item ID, and a
     * RaggedItem built from the same ID otherwise.
     */
    public PersistentObject getUniqueItemOnTrans(long itemID) throws ServerArchipelException {
        if (pdUniqueItem.getPrimaryOrSecondaryID(itemID, true) != null) {
            UniqueItem uniqueItem = uniqueItemLoadService.getUniqueItem(itemID);
            if (uniqueItem.getUniqueItemFixedInfo() != null && uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                SelectionCriteria sc = new SelectionCriteria();
                // The stock room location is reloaded filtered to this location and, when the item
                // has a product, to that product as well, so only the matching location data is
                // attached.
                sc.addCondition("stockRoomLocation", 1, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), 9);
                if (uniqueItem.getProduct() != null) {
                    sc.addCondition("product", 1, uniqueItem.getProduct().getID(), 9);
                }
                pdStockRoomLocation.loadStockRoomLocation(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation(), sc);
            }
            // Image counts are loaded only when the image viewer module is licensed, which saves a
            // query per scan on systems without that module.
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGEVIEWER)) {
                uniqueItem.setNumberOfImages(pdUniqueItemImage.getNumberOfImages(uniqueItem.getID()));
            }

            return uniqueItem;
        } else {
            // A RaggedItem is created with this ID and filled by load; no check here confirms that
            // a ragged row with this ID exists.
            RaggedItem raggedItem = new RaggedItem(itemID);
            pdRaggedItem.load(raggedItem);

            if (systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGEVIEWER)) {
                raggedItem.setNumberOfImages(pdUniqueItemImage.getNumberOfImages(raggedItem.getID()));
            }

            return raggedItem;
        }
    }

    /**
     * Loads everything by default, meaning loadAll is true while the business unit info and
     * batch-job flags are false.
     */
    public PersistentObject getUniqueItem(String idCodeStr, boolean isAmm, boolean internalBU) throws ServerArchipelException {
        return getUniqueItem(idCodeStr, isAmm, internalBU, true);
    }

    public PersistentObject getUniqueItem(String idCodeStr, boolean isAmm, boolean internalBU, boolean loadAll) throws ServerArchipelException {
        return getUniqueItem(idCodeStr, isAmm, internalBU, loadAll, false, false);
    }

    public PersistentObject getUniqueItem(String idCodeStr, boolean isAmm, boolean internalBU, boolean loadAll, boolean loadBUInfo, boolean forBatchJobAndInternalCalc) throws ServerArchipelException {
        long itemID = -1;
        boolean isUniqueItemFromCurrentBU = false;
        boolean isRaggedItemFromCurrentBU = false;
        // A code that already resolves to a unique item is never treated as ragged, so lookup
        // order below cannot return a ragged item for a code shared with a unique item.
        boolean isRaggedItem = isRaggedItem(idCodeStr); // Check if it is a ragged item.
        // Only a seven-character code takes the AMM lookup path; with isAmm set and any other
        // length the code falls through to the normal unique and ragged lookups below.
        if (isAmm && idCodeStr.length() == 7) {
            itemID = pdUniqueItem.getUniqueItemAMM(idCodeStr);
        } else {
            // Both ownership checks run before any load, because their results decide which lookup
            // is tried first and whether the unique-item search is limited to the current business
            // unit.
            isUniqueItemFromCurrentBU = pdUniqueItem.isCurrentBusinessUnitForUniqueItem(idCodeStr); // Check if this unique item belongs to the current BU.
            isRaggedItemFromCurrentBU = pdRaggedItem.isCurrentBusinessUnitForRaggedItem(idCodeStr); // Check if this ragged item belongs to the current BU.

            /* Attempt to load the ragged item first, as we know its ID type */
            if (isRaggedItem && isRaggedItemFromCurrentBU) {
                // A ragged code owned by the current business unit skips the unique-item search
                // entirely; if it loads as null, itemID stays -1 and the ragged load is retried
                // below before reporting not found.
                RaggedItem raggedItem = getRaggedItem(idCodeStr, loadBUInfo);
                if (raggedItem != null) {
                    return raggedItem;
                }
            } else {
                if (isUniqueItemFromCurrentBU) {
                    // The only difference between the two calls is the second argument, which is
                    // true when the item belongs to the current business unit and false otherwise;
                    // every other argument is the same.
                    itemID = pdUniqueItem.getUniqueItemID(idCodeStr, true, false, true, true, -1L, false, internalBU);
                } else {
                    itemID = pdUniqueItem.getUniqueItemID(idCodeStr, false, false, true, true, -1L, false, internalBU);
                }
            }
        }

        String msg = "";
        // -1 is the "not found" sentinel used by both AMM and normal lookups, so any other value
        // is treated as a real item ID.
        if (itemID != -1) {
            return loadUniqueItem(loadAll, loadBUInfo, forBatchJobAndInternalCalc, itemID);
        } else { //after searching by unique item to the database failed, then search by ragged item
            // The ragged fallback is skipped for AMM lookups, so an AMM code that matches no
            // unique item always ends in the not-found exception.
            if (!isAmm && isRaggedItem) {
                RaggedItem raggedItem = getRaggedItem(idCodeStr, loadBUInfo);
                if (raggedItem != null) {
                    return raggedItem;
                }
            }
        }
        // This default message is kept unless getNotFoundMessage finds the business unit the code
        // belongs to and replaces it with a more specific text.
        msg = getResourceBundle().getString("ID_Code") + " " + idCodeStr + " " + getResourceBundle().getString("msghas_not_been_found_");

        msg=getNotFoundMessage(idCodeStr, isAmm, isRaggedItem, msg);

        // The same localized text is passed as both exception arguments, so the caller sees the
        // exact message built above.
        throw new ServerArchipelException(msg, msg);
    }

    /**
     * With system-wide unique garment IDs and an AMM lookup, the message names the connected
     * business unit and says the scan is not accepted; otherwise it names the owning business unit
     * when one can be found.
     */
    private String getNotFoundMessage(String idCodeStr, boolean isAmm, boolean isRaggedItem, String msg) throws ServerArchipelException {
        if (databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID() && isAmm) {
            BusinessUnit bu = pdUniqueItem.getConnectedBU(idCodeStr, false, isAmm);
            if (bu != null) {
                msg = getResourceBundle().getString("msgConnectedBU") + " " + bu.getDescription() + ". " + getResourceBundle().getString("msgScanNotAccepted");
            }
        } else {
            String businessUnitCodeAndDescription = getBusinessUnitCodeAndDescription(idCodeStr, isRaggedItem);
            if (businessUnitCodeAndDescription != null) {
                msg = getResourceBundle().getString("ID_Code") + " " + idCodeStr + " " + getResourceBundle().getString("msgBelongsToBusinessUnit") + " " + businessUnitCodeAndDescription;
            }
        }
        return msg;
    }
    
    /**
     * Failures while looking up the owner are only logged and yield null, so building the
     * not-found message can never raise a second, unrelated error.
     */
    private String getBusinessUnitCodeAndDescription(String idCodeStr, boolean isRaggedItem) {
        String businessUnitCodeAndDescription = null;
        try {
            if (isRaggedItem) {
                businessUnitCodeAndDescription = pdRaggedItem.getBusinessUnitInformationForRaggedItem(idCodeStr);
            } else {
                businessUnitCodeAndDescription = getBusinessUnitInformationForUniqueItem(idCodeStr);
            }
        } catch (Exception exception) {
            ExceptionHandlerServer.addToLogOnly(exception.getLocalizedMessage());
        }
        return businessUnitCodeAndDescription;
    }

    /**
     * @param idCodeStr
     * @return true if the ID Code belongs to a ragged item
     */
    private boolean isRaggedItem(String idCodeStr) {
        // -1 is kept as the start value so that a lookup which finds nothing keeps the "not a
        // unique item" meaning.
        long uniqueItemID = -1;
        // An empty code is never ragged; returning early here avoids a database lookup for it.
        if (idCodeStr.isEmpty()) {
            return false;
        }
        try {
            // The lookup is limited to the current business unit unless unique garment IDs are
            // configured system-wide, matching the scope used for ownership elsewhere.
            uniqueItemID = pdUniqueItem.getUniqueItemID(idCodeStr, !databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID());
            // Zero counts as a valid unique item ID here, while a ragged ID must be greater than
            // zero to count as found.
            if (uniqueItemID >= 0) {
                return false;
            }
            return pdRaggedItem.getRaggedItemIDByCode(idCodeStr) > 0;
        } catch (ServerArchipelException e) {
            // A lookup failure is logged and treated as "not ragged", so the caller goes on with
            // the unique-item path instead of failing the scan.
            ExceptionHandler.handleWithLogOnly(e, getResourceBundle().getString("msgCouldNotDetermineItemType"));
            return false;
        }
    }

}
