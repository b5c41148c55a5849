package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.SendOnSiteScansByEmail;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.bl.garment.PlantFlagOptions;
import obvatia.bl.garment.ProductSizeQuality;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StandardLocationPerProduct;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.StockTransferHelper;
import obvatia.bl.garment.StockTransferLine;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.bl.garment.StockValueDTO;
import obvatia.bl.garment.StockroomShippingScan;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.ors.UniqueORPackRagContents;
import obvatia.bl.ors.UniqueORPackUniqueContents;
import obvatia.bl.plant.BUServiceChargeEvent;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.SortingColor;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.cache.UniqueItemScanInfoMultiReadCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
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
import obvatia.dal.garment.IssueFromSDOBackOrdersProcessing;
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
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.dal.uhf.IPDUHFReaderStatus;
import obvatia.dto.DTONumber2;
import obvatia.dto.DTOOrderPriority;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.dto.scan.DTOMissingUniqueItem;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.dto.uhf.MonitorWorkstationDTO;
import obvatia.dto.uhf.ReaderViewWorkstationGraphValueDTO;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.exceptions.WarningException;
import obvatia.exceptions.WearerGarmentsBudgetException;
import obvatia.forms.scan.OutOfCirculationHistoryPerCustomer;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import obvatia.util.SessionCache;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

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


    private PersistentObject loadUniqueItem(boolean loadAll,boolean loadBUInfo, boolean forBatchJobAndInternalCalc,
        long itemID)
        throws ServerArchipelException {

        UniqueItem uniqueItem = uniqueItemLoadService.getUniqueItem(itemID, loadAll);

        // Plant and department validation runs before any related data is loaded, so a failure
        // stops the load early.
        if (forBatchJobAndInternalCalc) {
            validateUniqueItemForBatchJobAndInternalCalc(uniqueItem);
        }
        if (uniqueItem.getUniqueItemFixedInfo() != null) {
            if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                // Stock room location details are loaded for this location only, narrowed to the
                // item's product when the item has one.
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("stockRoomLocation", 1,
                    Long.valueOf(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID()),
                    9);
                if (uniqueItem.getProduct() != null) {
                    sc.addCondition("product", 1, Long.valueOf(uniqueItem.getProduct().getID()),
                        9);
                }
                pdStockRoomLocation.loadStockRoomLocation(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation(), sc);
                pdStockRoom.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
            }
            if (uniqueItem.getUniqueItemFixedInfo().getCurrency() != null) {
                pdCurrency.loadInfo(uniqueItem.getUniqueItemFixedInfo().getCurrency());
            }
        }
        if (uniqueItem.getUniqueBundle() != null) {
            pdUniqueBundle.loadInfo(uniqueItem.getUniqueBundle());
        }
        // The image count and buffer info are loaded only when the matching module is enabled;
        // otherwise they are left as the loader set them.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGEVIEWER)) {
            uniqueItem.setNumberOfImages(pdUniqueItemImage.getNumberOfImages(uniqueItem.getID()));
        }

        if (loadBUInfo) {
            if (uniqueItem.getBusinessUnit() != null) {
                // Replaces the business unit with a code-and-description version.
                uniqueItem.setBusinessUnit(pdBusinessUnit.getBusinessUnitCodeAndDesc(uniqueItem.getBusinessUnit().getID()));
            }
        }

        // load the buffer info
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.UHFBUFFER)) {
            uniqueItem.setUniqueItemBufferInfo(pdUniqueItemBufferInfo.findUniqueItemBufferInfoForUniqueItemID(uniqueItem.getID()));
        }
        return uniqueItem;
    }

    private void validateUniqueItemForBatchJobAndInternalCalc(UniqueItem uniqueItem) throws ServerArchipelException {
        // This needs the customer, department, product group and business unit on the item; if any
        // of them is null it throws a NullPointerException.
        CollectionForPlantDeptValidation validationIDs = getPlantDepartmentValidationIDs(uniqueItem);
        getScanProcedures().validatePlantDeptForBatchJobAndInternalCalc(validationIDs);
    }

    private CollectionForPlantDeptValidation getPlantDepartmentValidationIDs(UniqueItem uniqueItem) throws ServerArchipelException {
        CollectionForPlantDeptValidation validationIDs = new CollectionForPlantDeptValidation();
        validationIDs.setPlantDepartmentID(getSession().getCurrentPlantDepartmentID());
        validationIDs.setCustomerID(uniqueItem.getCustomer().getID());
        validationIDs.setDepartmentID(uniqueItem.getDepartment().getID());
        validationIDs.setActivityID(HelperService.getIDByCode(
            "PRODUCTGROUP",
            "PRODUCTGROUP_ID",
            "ACTIVITY_ID",
            Long.valueOf(uniqueItem.getProduct().getProductGroup().getID())));

        validationIDs.setProcessingBuID(uniqueItem.getBusinessUnit().getID());
        validationIDs.setInternalBuID(getSession().getCurrentBusinessUnit().getID());
        return validationIDs;
    }

    public Scan createScanForImageCapture(long itemId, long transactionTypeId) {
        Scan scan = null;
        try {
            PersistentObject po = getUniqueItemOnTrans(itemId);
            if (po instanceof  UniqueItem) {
                UniqueItem item = (UniqueItem) po;
                scan = item.makeScan(getSession().toUserSession(), transactionTypeId);
            }
            // No scan is created when the loaded object is not a UniqueItem or makeScan returns
            // null; any failure is only logged and null is returned.
            if (scan != null) {
                scan.setID(pdScan.create(scan));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return scan;
    }

    public String getBusinessUnitInformationForUniqueItem(String IDCode) throws ServerArchipelException {
        return pdUniqueItem.getBusinessUnitInformationForUniqueItem(IDCode);
    }

    public UniqueItem getUniqueItemForReplace(long itemID) throws ServerArchipelException {
        // Only non-pool items can be replaced; any other ID is rejected with an exception.
        if (pdUniqueItem.uniqueItemNonPoolExists(itemID)) {
            UniqueItemNonPool uniqueItemNonPool = new UniqueItemNonPool(itemID);
            pdUniqueItem.load(uniqueItemNonPool);
            // The timestamp from the generic load is saved and put back after the non-pool load,
            // so the item keeps the timestamp of its first load.
            Timestamp timeStamp = uniqueItemNonPool.getTimestamp();
            pdUniqueItemNonPool.load(uniqueItemNonPool);
            uniqueItemNonPool.setTimestamp(timeStamp);
            return uniqueItemNonPool;
        } else {
            throw new ServerArchipelException("Cannot replace a pool item!", "Cannot replace a pool item!");
        }
    }

    public WorkOrder checkPushOrder(long uiID, long workOrderID) throws ServerArchipelException {
        try {
            WorkOrder wo = pdWorkOrder.checkPushOrder(uiID);
            if (wo == null) {
                return null;
            }
            // -1 means no expected work order, so any push order found is returned; otherwise a
            // push order for a different work order is an error.
            if (workOrderID != -1 && wo.getID() != workOrderID) {
                throw new ServerArchipelException(getResourceBundle().getString("msgItemsBelongsToDifferentWO1") + wo.getWorkOrderNumber() + getResourceBundle().getString("msgItemsBelongsToDifferentWO2"),
                    getResourceBundle().getString("msgItemsBelongsToDifferentWO1") + wo.getWorkOrderNumber() + getResourceBundle().getString("msgItemsBelongsToDifferentWO2"));
            }
            return wo;
        } catch (Exception e) {
            // Failures, including the mismatch thrown just above, go to the exception handler;
            // null is returned only if the handler does not throw.
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    public UniqueItemScanInfoMultiRead[] processMultiReadScansWithinTrans(long[] itemIDs, int scanType,
        ArrayList scanFlags, boolean accept, long scanDateL) throws ServerArchipelException {
        UniqueItemScanInfoMultiRead[] itemsToReturn = null;
        // A null or empty ID array returns null, not an empty array, so callers must check for
        // null.
        if (itemIDs == null || itemIDs.length == 0) {
            return itemsToReturn;
        }
        itemsToReturn = new UniqueItemScanInfoMultiRead[itemIDs.length];

        Date scanDate = ABSDateUtils.fromLongToDate(scanDateL);

        UniqueItemScanInfoMultiRead item = null;

        UniqueItemScanInfoMultiReadCache uismrCache = SessionCache.getSessionVariable(ScanMgr.class, "uismrCache", new UniqueItemScanInfoMultiReadCache());

        for (int i = 0; i < itemIDs.length; i++) {
            // Lookups go through a cache kept in the session under the ScanMgr class and the key
            // "uismrCache"; it is created empty on first use and then reused by later calls in the
            // same session.
            item = uismrCache.get(new UniqueItemScanInfoMultiRead(itemIDs[i]));
            // The result array stays parallel to itemIDs: an ID the cache does not resolve leaves
            // a null at that index rather than shortening the array.
            itemsToReturn[i] = processOneItemMultiRead(item, scanType, scanFlags, accept, scanDate);
        }

        return itemsToReturn;
    }

    public UniqueItemScanInfoMultiReadProcessed processOneItemMultiRead(UniqueItemScanInfoMultiRead item, int scanType,
        ArrayList scanFlags, boolean accept, java.sql.Date scanDate) throws ServerArchipelException {
        if (item == null) {
            return null;
        } else {
            UniqueItemScanInfoMultiReadProcessed uisim = null;
            String processingMessage = null;
            try {
                // Each item's scan is committed or rolled back on its own, so a failure on one
                // item leaves the scans already committed for earlier items in place and the loop
                // goes on to the next item.
                getScanProcedures().processScan(item.getId(), scanFlags, scanType, accept, null, scanDate, -1, -1, -1,
                    -1, null, -1, null, -1, null, null, 0, -1, -1, -1);
                Transaction.commit();
                // The scan was successful. We don't need a processingMessage
                processingMessage = null;

            } catch (Exception e) {
                Transaction.rollback();
                ExceptionHandlerServer.handleWithLogOnly(e, "");
                // An exception with a null or blank message is reported as "Error", so a failed
                // item always carries a non-null message and a null message always means success.
                processingMessage = (e.getMessage() != null && !"".equals(e.getMessage().trim()) ? e.getMessage() :
                    "Error");
            }
            uisim = UniqueItemScanInfoMultiReadProcessed.createNewUniqueItemScanInfoMultiReadProcessed(item,
                processingMessage);
            return uisim;
        }
    }

	

	public void updateUniqueItemAndStockInfo(UniqueItem uniqueItem)
			throws ServerArchipelException {
		Date today = new Date(System.currentTimeMillis());
		UniqueItem oldUniqueItem = null;
		boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);
		// This is counted before the item is stored, so the modification update further down knows
		// how many rows existed before this change.
		long noOfExistingModifications = pdUniqueItem.getNoOfExistingModifications(uniqueItem.getID());
		if(uniqueItem instanceof UniqueItemNonPool)
			oldUniqueItem=new UniqueItemNonPool(uniqueItem.getID());
		else if(uniqueItem instanceof UniqueItemPool)
			oldUniqueItem=new UniqueItemPool(uniqueItem.getID());
		else
			return;
		try {
			// The old item is reloaded from the database here, before the store further down, so
			// every comparison below (ownership, free extra, product, size, location,
			// modifications) is made against the persisted state. Moving this after the store
			// would make old and new look the same.
			pdUniqueItem.load(oldUniqueItem);
			if(oldUniqueItem instanceof UniqueItemNonPool)
				pdUniqueItemNonPool.load((UniqueItemNonPool)oldUniqueItem);
		}
		catch (NoDataFoundException ndfe) {
			throw new ServerArchipelException(getResourceBundle().getString("msgUniqueItemNotFound"));
		}
		ResidualValueScheme rvs = null;
		// When the item becomes customer owned, full rent ends today. When it returns to the
		// laundry, the end date comes from the customer's residual value scheme, or the maximum
		// date when there is no customer.
		if(uniqueItem.isCustomerOwned() && !oldUniqueItem.isCustomerOwned()) {
			uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(today);
		}
		else
			if(!uniqueItem.isCustomerOwned() && oldUniqueItem.isCustomerOwned()) {
				Date endDateFullRent = ABSDateUtils.getABSMaxDate();
				if(uniqueItem.getCustomer() != null) {
					ArrayList returned = getEndDateFullRent(uniqueItem.getCustomer().getID(), today, uniqueItem);
					// getEndDateFullRent always returns the date and the scheme, but the scheme
					// may be null. In that case the end date falls back to the maximum date.
					if(returned != null && returned.size() == 2) {
						endDateFullRent = (Date) returned.get(0);
						rvs = (ResidualValueScheme) returned.get(1);
					}
					else {
						endDateFullRent = ABSDateUtils.getABSMaxDate();
						rvs = null;
					}
				}
				uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(endDateFullRent);
			}
		
		boolean wasFreeExtra = false;
		boolean isFreeExtra = false;
		if (uniqueItem instanceof UniqueItemNonPool) {
			wasFreeExtra = ((UniqueItemNonPool)oldUniqueItem).isFreeExtraGarment();
			isFreeExtra = ((UniqueItemNonPool)uniqueItem).isFreeExtraGarment();

			// This only applies when the item stops being a free extra garment. The first matching
			// free-of-charge flag is marked 'D' so the store below drops it, which means this must
			// run before the store.
			if (uniqueItem.getAllUniqueItemFlags() != null && wasFreeExtra && !isFreeExtra) {
				Flag flagFreeOfCharge = (Flag)appServerCache.getAutoFlag(5);
				if (flagFreeOfCharge != null) {
					UniqueItemFlag uif = null;
					boolean found = false;
					Iterator it = uniqueItem.getAllUniqueItemFlags().iterator();
					while (it.hasNext() && !found) {
						uif = (UniqueItemFlag)it.next();
						if (uif.getID() == flagFreeOfCharge.getID()) {
							found = true;
							uif.setDbFlag('D');
						}
					}
				}
			}
		}

		pdUniqueItem.store(uniqueItem);
		
		// Create Transaction for web services
		pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1L);
		
		long stockQuantityID = updateStockWhenChangingUniqueItem(uniqueItem,oldUniqueItem);
		// A value of -1 means the stock room update below did not run, either because the MAG
		// module is off or because the status code is not "10". Only in that case are the
		// modifications stored here with the stock update.
		if(stockQuantityID == -1L)
		 pdUniqueItem.storeAllModificationsUpdateStock(uniqueItem, uniqueItem.getAllUniqueItemModifications(),noOfExistingModifications);
		// The item is going back from customer owned to laundry owned. An out-of-circulation
		// history is recorded with the residual value, reusing the scheme found by
		// getEndDateFullRent when there is one.
		if(!uniqueItem.isCustomerOwned() && oldUniqueItem.isCustomerOwned() && uniqueItem.getUniqueItemFixedInfo().getReasonCode().isChargeResidualValue() && uniqueItem.getCustomer() != null) {
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(new Date(System.currentTimeMillis()),uniqueItem.getCustomer().getID(),uniqueItem.getProduct().getID(),uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() == null? -1L : uniqueItem.getFinishingMethod().getID());
			if(plpc != null){
				if(rvs == null)
					rvs = plpc.getResidualValueScheme();
				pdResidualValueScheme.load(rvs);
			}
			IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
	 		List<PriceListPerCustomer> prices = pdPrices.getAllActivePriceLists(uniqueItem.getCustomer(), 3, today, PriceListPerCustomer.class);
	 		ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();
	 		dummyPlpc.setCustomerID(uniqueItem.getCustomer().getID());
	 		dummyPlpc.setProduct(uniqueItem.getProduct());
	 		dummyPlpc.setSizeDefinition(uniqueItem.getSizeDefinition());
	 		GenericPrice price = pdPrices.findPriceForPriceLists(3, prices, dummyPlpc, today, false);
	 		uniqueItem.getCustomer().setCurrency(pdCustomer.getCustomerCurrency(uniqueItem.getCustomer().getID()));
	 		int normLifeTime = 0;
			double calculatedPercentage = 0.0;
			ArrayList normValueAndResValue = null;
			// Without a scheme, the norm lifetime and percentage stay at 0.
			if(rvs != null)
			{
				normValueAndResValue = rvs.determineResidualValue(today,uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue(),uniqueItem.getUniqueItemFixedInfo().getLastIssueDate(),uniqueItem.getWashesTotal());
				normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue();
				calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();
			}
			OutOfCirculationHistory history = getScanProcedures().makeOutOfCirculationHistory(uniqueItem, null, new ResidualValueAmtPerc(calculatedPercentage), calculatedPercentage, normLifeTime, price, uniqueItem.getSizeDefinition(), false, uniqueItem.getPoolItem() == 1, 0, null, null);
			if (hasResidualValueHistory && rvs != null && rvs.getCalculationBasis() == 3)
			{
				normValueAndResValue = getScanProcedures().calculateResidualValueActualWeeksInUse(rvs, uniqueItem, price != null ? price.getPrice() : 0, null, true);
				history.setTheoreticalPercentage(((Double)normValueAndResValue.get(1)).doubleValue());
				history.setAmount(((Double)normValueAndResValue.get(0)).doubleValue());
			}
			// Without the residual value history module, the history is still written, but with
			// amount 0.
			if (hasResidualValueHistory == false)
				history.setAmount(0);
			history.setStatus(0);
			this.createResidualValueHistory(uniqueItem, today, rvs, calculatedPercentage, history, 6);
		}
		// The item is becoming customer owned. A history is recorded only when the reason code
		// charges residual value and a customer is set.
		if(uniqueItem.isCustomerOwned() && !oldUniqueItem.isCustomerOwned() && uniqueItem.getUniqueItemFixedInfo().getReasonCode().isChargeResidualValue() && uniqueItem.getCustomer() != null) {
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(new Date(System.currentTimeMillis()),uniqueItem.getCustomer().getID(),uniqueItem.getProduct().getID(),uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() == null? -1L : uniqueItem.getFinishingMethod().getID());
			if(plpc != null){
				rvs = null;
				// A scheme specific to the reason code is looked up only for the BNL company.
				// Otherwise, or when none is found, the product list's own scheme is used.
				if (CustomerCode.BNL.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName()))
					rvs = pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(plpc.getID(), uniqueItem.getUniqueItemFixedInfo().getReasonCode().getID());
				if(rvs == null){
					rvs = plpc.getResidualValueScheme();
				}
				pdResidualValueScheme.load(rvs);
			}
			makeOutOfCircHistoryForCustOwned(uniqueItem, today, rvs);
		}
		
		if (uniqueItem instanceof UniqueItemNonPool) {
			WearerInventory wearerInventory = ((UniqueItemNonPool)uniqueItem).getWearerInventory();
			// The wearer inventory is touched only when the free extra state flips in either
			// direction. The row is locked before being changed and stored.
			if (wearerInventory != null && ((wasFreeExtra && (!isFreeExtra)) || ((!wasFreeExtra) && isFreeExtra))) {
				pdWearerInventory.loadInfo(wearerInventory);
				pdWearerInventory.lockAndGetUpdateInfo(wearerInventory);
				int adjustMaxInventAndMaxFree = 0;
				try {
					// If the setting cannot be read, the failure is only logged and the value
					// stays 0, so the maximum counts are left unchanged.
					adjustMaxInventAndMaxFree = systemSettingsAndModulesMgr.getIntSettingValue("ADJUSTMAXINVENTANDMAXFREE");
				}
				catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
				if (wasFreeExtra && !isFreeExtra) {
					// Every decrement here and below is clamped at zero, so the counts never go
					// negative.
					wearerInventory.setFreeOfChargeQty(Math.max(wearerInventory.getFreeOfChargeQty()-1,0));
					wearerInventory.setCircInventory(wearerInventory.getCircInventory()+1);
					
					if (adjustMaxInventAndMaxFree == 1) {
						wearerInventory.setMaxFreeOfCharge(Math.max(wearerInventory.getMaxFreeOfCharge()-1,0));
						wearerInventory.setMaxInventory(wearerInventory.getMaxInventory()+1);
					}
					
				}
				else {
					wearerInventory.setFreeOfChargeQty(wearerInventory.getFreeOfChargeQty()+1);
					wearerInventory.setCircInventory(Math.max(wearerInventory.getCircInventory()-1, 0));
					
					if (adjustMaxInventAndMaxFree == 1) {
						wearerInventory.setMaxFreeOfCharge(wearerInventory.getMaxFreeOfCharge()+1);
						wearerInventory.setMaxInventory(Math.max(wearerInventory.getMaxInventory()-1, 0));
					}
				}
				pdWearerInventory.storeInfo(wearerInventory);
			}
			
		}
		
		//Create repairHistory
		if (uniqueItem instanceof UniqueItemNonPool) {
			UniqueItemNonPool oldUinp=(UniqueItemNonPool) oldUniqueItem;
			// Null modification lists are treated as empty, so the diff below works on both sides.
			List oldModif = (oldUinp.getAllUniqueItemModifications() != null) ? oldUinp.getAllUniqueItemModifications() : new ArrayList();
			 UniqueItemNonPool uinp=(UniqueItemNonPool) uniqueItem;
			 List modif = (uinp.getAllUniqueItemModifications() != null) ? uinp.getAllUniqueItemModifications() : new ArrayList();
			 ArrayList addedModif =new ArrayList();
			 if (modif != null && !modif.isEmpty()) {
				 for(Iterator it = modif.iterator(); it.hasNext();) {
					 Modification mod=(Modification)it.next();
					 // New modifications are found through contains, which relies on the equality
					 // of the modification objects.
					 if(!oldModif.contains(mod))
						 addedModif.add(mod);
				 }
			 }
			 if (!addedModif.isEmpty()) {
				 long varServ = HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "VARIABLESERVICES",
						 (Long)uinp.getWearerEmployment().getWearer().getCustomer().getID());
			 
				 // When the customer's variable services value is 0, no repair history is written
				 // for the added modifications.
				 if (varServ != 0L) {
					 for(Iterator it = addedModif.iterator(); it.hasNext();) {
						 UniqueItemModification mod=(UniqueItemModification)it.next();
						 RepairHistory repairHistory=new RepairHistory();
						 repairHistory.setCustomer(uinp.getWearerEmployment().getWearer().getCustomer());
						 repairHistory.setDistributionPoint(uinp.getWearerEmployment().getDistributionPoint());
					     repairHistory.setWearerEmployment(uinp.getWearerEmployment());
						 repairHistory.setProduct(uinp.getProduct());
						 repairHistory.setUniqueItem(uniqueItem);
						 Timestamp now=new Timestamp(System.currentTimeMillis());
						 repairHistory.setRepairDate(now);
						 repairHistory.setYear(ABSDateUtils.getYearNumber(now));
						 repairHistory.setWeek(ABSDateUtils.getWeekNumber(now));
						 repairHistory.setDay(ABSDateUtils.getABSDayOfWeek(now));
						 repairHistory.setBusinessUnit(getSession().getCurrentBusinessUnit());
						 repairHistory.setPool(false);
						 repairHistory.setUnitPrice(-999.0);
						 repairHistory.setPricePerMinute(-999.0);
						 // The unit price and price per minute of -999.0 are set as they stand.
						 // The status comes from computeRepairHistoryStatus.
						 repairHistory.setStatus(computeRepairHistoryStatus(varServ,uniqueItem.getUniqueItemFixedInfo().getReasonCode()));
						 repairHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(repairHistory.getCustomer().getID(),uinp.getProduct().getID(),true,false));
						 repairHistory.setPrimaryID(uinp.getPrimaryID());
						 repairHistory.setAmount(0.0);
						 repairHistory.setQuantity(1);
						 repairHistory.setCustomerOwned(uniqueItem.isCustomerOwned());
						 pdModification.loadInfo((Modification)mod);
						 if (!uniqueItem.isCustomerOwned())
							 repairHistory.setRepairType(mod.getRepairType());
						 else
							 repairHistory.setRepairType(mod.getRepairTypeCOG());
						 
						 // If the modification itself has no repair type, the type is taken from
						 // the product's modification group with the same sequence number. The
						 // customer-owned variant is used when the item is customer owned.
						 if (repairHistory.getRepairType() == null) {
							 ModificationGroup modGroup = pdModification.getGroupByProductAndSeq(uinp.getProduct().getID(), mod.getSequenceNumber());
							 if (modGroup != null) {
								 if (!uniqueItem.isCustomerOwned())
									 repairHistory.setRepairType(modGroup.getRepairType());
								 else
									 repairHistory.setRepairType(modGroup.getRepairTypeCOG());
								 
							 }
						 }
						 
						 // A history row is created only when a repair type was resolved. Its
						 // minutes are the type's default time.
						 if (repairHistory.getRepairType() != null) {
							 pdRepairType.loadInfo(repairHistory.getRepairType());
							 repairHistory.setMinutes(repairHistory.getRepairType().getDefaultTime());
							 pdRepairHistory.create(repairHistory);
						 }
					 }
				 }
			 }
		}
		
	}
	
	
	/**
	 * Returns 1 when variable services equals 1 or the reason code does not charge modifications,
	 * and 0 otherwise.
	 */
	public int computeRepairHistoryStatus(long variableServices, ReasonCode reasonCode) {
		return ( (variableServices == 1) || (!reasonCode.isChargeModification()) ) ? 1 : 0;
	}
	
	
	
	/**
	 * Returns a two-element list: the end date of full rent, and the residual value scheme, which
	 * is null when no product list with a scheme exists. In that case the date is the maximum
	 * date.
	 */
	public ArrayList getEndDateFullRent(long customerID, Date baseDate, UniqueItem uniqueItem) throws ServerArchipelException {
		ProductListPerCustomer plpc = null;
		Date date = null;
		ResidualValueScheme rvs = null;
		// The product list is first looked up with the finishing method, then with -1 as a
		// fallback for any finishing method.
		if(uniqueItem.getFinishingMethod() != null)
			plpc = pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()), customerID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
		if(plpc == null)
			plpc = pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()), customerID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), -1L);
		if(plpc != null && plpc.getResidualValueScheme() != null) {
			pdResidualValueScheme.load(plpc.getResidualValueScheme());
			rvs = plpc.getResidualValueScheme();
			// Full rent ends after the scheme's calculation weeks, minus the days already in
			// circulation from the previous issue. For example, 52 weeks and 14 prior days give
			// 7*52-14 = 350 days after the base date. When the end rent date method is 1, the days
			// between the base date and the last issue date are also subtracted.
			date = ABSDateUtils.getDatePlusDays(baseDate,(7*rvs.getCalculationWeeks()-uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()) - (plpc.getEndRentDateMethod() == 1 ? ABSDateUtils.getDaysBetween(baseDate,uniqueItem.getUniqueItemFixedInfo().getLastIssueDate()) : 0));
		}
		else 
			date = ABSDateUtils.getABSMaxDate();
		ArrayList result = new ArrayList();
		result.add(date);
		result.add(rvs);
		return result;
	}
	
	
	/**
	 * Writes the scans for the change and returns the stock quantity ID, or -1 when the stock room
	 * is not updated.
	 */
	public long updateStockWhenChangingUniqueItem(UniqueItem uniqueItem, UniqueItem oldUniqueItem) throws ServerArchipelException {
		// Only one transaction type is chosen, in this precedence: product, then size, then
		// ownership, then location. A location change can therefore be hidden behind a product
		// change.
		boolean productChanged = !uniqueItem.getProduct().equals(oldUniqueItem.getProduct());
		boolean sizeChanged = !uniqueItem.getSizeDefinition().equals(oldUniqueItem.getSizeDefinition());
		boolean laundryOwnedChanged = uniqueItem.isCustomerOwned() != oldUniqueItem.isCustomerOwned();
		boolean rowLocationChanged = false;
		// Both locations being null counts as unchanged. Exactly one null counts as changed.
		// Otherwise the row and location codes are compared.
		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() == null && oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() == null)
			rowLocationChanged = false;
		else if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null && oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
			if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode().equals(oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode())
					&& uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode().equals(oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode()))
				rowLocationChanged = false;
			else
				rowLocationChanged = true;
		}
		else
			rowLocationChanged = true;
		long stockQuantityID = -1L;		
		long transactionTypeID = -1L;
		// transaction type: 81 product, 82 size, 85/86 ownership, 93 location, 80 other change
		if(productChanged) transactionTypeID = 81L;
		else if(sizeChanged)  transactionTypeID = 82L;
		else if(laundryOwnedChanged) 
			if (uniqueItem.isCustomerOwned()) transactionTypeID = 85L;
			else transactionTypeID = 86L;
		else if (rowLocationChanged) transactionTypeID = 93L;
		else transactionTypeID = 80L;
	
		createScan(uniqueItem, oldUniqueItem, transactionTypeID);
		
		// Reason codes that are stock inventory transactions get an extra scan of type 65,
		// recorded with the old ownership and no issue date or distribution point.
		if (uniqueItem.getUniqueItemFixedInfo() != null && uniqueItem.getUniqueItemFixedInfo().getReasonCode() != null && uniqueItem.getUniqueItemFixedInfo().getReasonCode().isStockInventoryTransaction()) {
			Scan scanInvTrans = uniqueItem.makeScan(getSession().toUserSession(), 65L);
			scanInvTrans.setCustomerOwned(oldUniqueItem.isCustomerOwned());
			scanInvTrans.setIssueDate(null);
			scanInvTrans.setDistributionPointLink(null);		
			pdScan.create(scanInvTrans);
			// A separate move scan is added only when the location changed but the main scan was
			// not already of type 93, which avoids writing two location scans.
			if (rowLocationChanged && 93L != transactionTypeID) {
				Scan scanMove = uniqueItem.makeScan(getSession().toUserSession(), 93L);
				scanMove.setCustomerOwned(oldUniqueItem.isCustomerOwned());
				scanMove.setIssueDate(null);
				scanMove.setDistributionPointLink(null);		
				pdScan.create(scanMove);
			}
		}
		

		if(systemSettingsAndModulesMgr.hasModule(ABSModules.MAG) && uniqueItem.getStatus().getCode().equals("10")) {
			stockQuantityID = stockRoomService.updateStockInfoForUniqueItem(oldUniqueItem, uniqueItem, transactionTypeID, uniqueItem.getUniqueItemFixedInfo().getReasonCode(), false);
		}
		return stockQuantityID;
	}


    // Copies the customer-owned flag from the previous item state and clears the issue date and
    // distribution point, so the new scan never carries them over from the item.
    private void createScan(UniqueItem uniqueItem, UniqueItem oldUniqueItem, long transactionTypeID) throws ServerArchipelException {
        Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
        scan.setCustomerOwned(oldUniqueItem.isCustomerOwned());
        scan.setIssueDate(null);
        scan.setDistributionPointLink(null);
        try {
            pdScan.create(scan);
        } catch (UniqueConstrainedException ue) {
            // A duplicate-key failure is retried only when the SMARTBARCODES module is on and the
            // primary ID is exactly 10 characters long. Every other duplicate is rethrown
            // unchanged.
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES) && (scan.getPrimaryID().length() == 10)) {
                LocalDateTime ldt = LocalDateTime.now().plusSeconds(1);
                // The retry moves the scan timestamp one second later, or uses now plus one second
                // when it was null. There is a single retry, so a second duplicate propagates from
                // the create below.
                scan.setScanTimestamp(scan.getScanTimestamp() != null ? new Timestamp(scan.getScanTimestamp().getTime() + 1000) : Timestamp.valueOf(ldt));
                pdScan.create(scan);
            } else {
                throw ue;
            }
        }
    }

    // Without a scheme, the norm lifetime and percentage stay 0 and the history is still created.
    public void makeOutOfCircHistoryForCustOwned(UniqueItem uniqueItem, Date today, ResidualValueScheme rvs) throws ServerArchipelException {
        int normLifeTime = 0;
        double calculatedPercentage = 0d;
        boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);

        if (rvs != null) {
            //1. Calculate the norm life time and residual value
            ArrayList normValueAndResValue = rvs.determineResidualValue(
                    today,
                    uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue(),
                    uniqueItem.getUniqueItemFixedInfo().getLastIssueDate(),
                    uniqueItem.getWashesTotal());

            // The result list is read positionally: index 0 must hold an Integer and index 1 a
            // Double, or the casts fail.
            normLifeTime = (Integer) normValueAndResValue.get(0);
            calculatedPercentage = (Double) normValueAndResValue.get(1);
        }

        //2. Determine the active price lists for the customer.
        IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);

        List<PriceListPerCustomer> prices = pdPrices.getAllActivePriceLists(
                uniqueItem.getCustomer(),
                3,
                today,
                PriceListPerCustomer.class);

        //3. Find the price from the proper price list, if defined.
        ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();
        // This product list entry is built only as a lookup key for the price search and is not
        // stored here.
        dummyPlpc.setCustomerID(uniqueItem.getCustomer().getID());
        dummyPlpc.setProduct(uniqueItem.getProduct());
        dummyPlpc.setSizeDefinition(uniqueItem.getSizeDefinition());
        GenericPrice price = pdPrices.findPriceForPriceLists(
                3,
                prices,
                dummyPlpc,
                today,
                false);

        //4 add the currency
        uniqueItem.getCustomer().setCurrency(pdCustomer.getCustomerCurrency(uniqueItem.getCustomer().getID()));

        //5. Finally create the history
        OutOfCirculationHistory history = getScanProcedures().makeOutOfCirculationHistory(uniqueItem,
                null,
                new ResidualValueAmtPerc(calculatedPercentage),
                calculatedPercentage,
                normLifeTime,
                price,
                uniqueItem.getSizeDefinition(),
                false,
                uniqueItem.getPoolItem() == 1,
                0d,
                null,
                null);
        // The history is created with status 0.
        history.setStatus(0);
        //store the theoretical calculation in the history for info
        if (hasResidualValueHistory && (rvs != null) && (rvs.getCalculationBasis() == 3)) {
            ArrayList normValueAndResValue = getScanProcedures().calculateResidualValueActualWeeksInUse(
                    rvs,
                    uniqueItem,
                    (price != null) ? price.getPrice() : 0d,
                    null,
                    true);
            history.setTheoreticalPercentage((Double) normValueAndResValue.get(1));
            history.setAmount((Double) normValueAndResValue.get(0));
        }
        pdOutOfCirculationHistory.create(history);
        // Type 5 is passed, so the follow-up copies this history's theoretical percentage and
        // amount onto the item.
        createResidualValueHistory(uniqueItem, today, rvs, calculatedPercentage, history, 5);

    }

    public void createResidualValueHistory(UniqueItem uniqueItem, Date today, ResidualValueScheme rvs, double calculatedPercentage, OutOfCirculationHistory history, int transactionType) throws ServerArchipelException {
        boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);
        // History rows are written only when the residual-value-history module is on and the item
        // has no lease weeks. Otherwise nothing is stored and the item is left untouched.
        if (hasResidualValueHistory && (uniqueItem.getLeaseWeeks() == null)) {
            ResidualValueHistory rvh = new ResidualValueHistory();
            rvh.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
            rvh.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
            rvh.setDepartmentLink(new DepartmentLink(uniqueItem.getDepartment().getID()));
            rvh.setDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPointID()));
            if (uniqueItem instanceof UniqueItemNonPool) {
                WearerEmployment we = ((UniqueItemNonPool) uniqueItem).getWearerEmployment();
                if (we != null) {
                    rvh.setWearerEmploymentLink(new WearerEmploymentLink(we.getID()));
                }
            }
            rvh.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
            rvh.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
            rvh.setFinishingMethod(uniqueItem.getFinishingMethod());
            rvh.setCalculationDate(new Timestamp(today.getTime()));
            rvh.setYear(ABSDateUtils.getYearNumberOfWeek(today));
            rvh.setWeek(ABSDateUtils.getWeekNumber(today));
            ArrayList residValue = null;
            if (rvs != null) {
                rvh.setResidualValueScheme(rvs);
                rvh.setResidualValueSchemeCode(rvs.getCode());
                rvh.setBaseCalculationWeeks(rvs.getCalculationWeeks());
                rvh.setReplacementPriceType((byte) rvs.getReplacementPriceType());
                // The scheme definition is picked by the item's age at the given date. When none
                // matches, the definition and range fields stay unset.
                int age = returnToStockService.getItemAgeAtDate(rvs, uniqueItem, today);
                ResValSchemeDefinition def = rvs.getProperDefinition(age);
                if (def != null) {
                    rvh.setResValSchemeDefinition(def);
                    rvh.setDefinitionType((byte) def.getDefinitionType());
                    rvh.setStartRange(def.getRangeStart());
                    rvh.setEndRange(def.getRangeEnd());
                    rvh.setStartPercentage(def.getStartPercentage());
                    rvh.setEndPercentage(def.getEndPercentage());
                    rvh.setFixedPercentage(def.getFixedPercentage());
                }
            }
            // A missing finishing method is passed as -1 to the product-list lookup.
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(today, uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                    uniqueItem.getFinishingMethod() == null ? -1 : uniqueItem.getFinishingMethod().getID());
            double replacementPrice = contractService.calculateActualReplacementPrice(plpc, uniqueItem.getUniqueItemFixedInfo());
            rvh.setReplacementPrice(replacementPrice);
            rvh.setTransactionType(transactionType);
            // The amount is the percentage of the replacement price. For example, 40 percent of
            // 25.00 gives 10.00.
            rvh.setResidualValueAmount(calculatedPercentage * replacementPrice / 100);
            rvh.setOnPassiveStock((byte) 1);
            rvh.setResidualValuePercentage(calculatedPercentage);
            rvh.setCurrency(uniqueItem.getUniqueItemFixedInfo().getCurrency());
            rvh.setCalculationWeeks(history.getWeeksInUsePrevIssue() + history.getWeeksInUseThisIssue());
            rvh.setWeeksInCirc(history.getWeeksInUsePrevIssue() + history.getWeeksInUseThisIssue());
            // Days in stock are turned into weeks by dividing by 7 and rounding up through
            // roundUp. For example, 10 days give 2 weeks.
            rvh.setWeeksOnStock((int) ABSNumberUtils.roundUp(uniqueItem.getUniqueItemFixedInfo().getDaysInStockPrevious() / 7.0));
            rvh.setWashes(uniqueItem.getWashesTotal());

            // For calculation basis 3, the amount and percentage computed above are overwritten by
            // the actual-weeks-in-use result: index 0 is the amount and index 1 the percentage.
            if ((rvs != null) && (rvs.getCalculationBasis() == 3)) {
                residValue = getScanProcedures().calculateResidualValueActualWeeksInUse(
                        rvs,
                        uniqueItem,
                        replacementPrice,
                        null,
                        true);
                rvh.setResidualValueAmount((Double)residValue.get(0));
                rvh.setResidualValuePercentage((Double)residValue.get(1));
                rvh.setCalculationBasis(3);
            }
            pdResidualValueHistory.create(rvh);
            // Transaction type 6 reloads the item before changing it, so only these fields change
            // on top of the stored state. The cast to long truncates the theoretical percentage,
            // so 37.9 becomes 37.
            if (transactionType == 6) {
                pdUniqueItem.load(uniqueItem);
                uniqueItem.setResidualValue((long) history.getTheoreticalPercentage()); //store the theoretical percentage
                uniqueItem.setReplacementPrice(replacementPrice);
                uniqueItem.setResidualValueAmount(calculatedPercentage * replacementPrice / 100);
                pdUniqueItem.store(uniqueItem);
            } else if (transactionType == 5) {
                pdUniqueItem.load(uniqueItem);
                uniqueItem.setResidualValue(history.getTheoreticalPercentage());
                uniqueItem.setReplacementPrice(history.getResidualValue());
                uniqueItem.setResidualValueAmount(history.getAmount());
                pdUniqueItem.store(uniqueItem);
            }
        }
    }

    public ArrayList processScanWithinTrans(long uiID, ArrayList scanFlags, int scantype, boolean accept, String cleanroomBatchNumber, long inscanlDate,
                                            long qualityTestType_ID, long pickListID, long outscanDate, long outgoingRouteID, long outgoingRouteDate, long outgoingStopId, CleanroomBatch cleanroomBatch, String container, double productWeight, long sterilizationDate, long dpForPool, long deliveryLoadID)
            throws ServerArchipelException, ScanException {
        // The long dates are converted to dates here, and -1 is passed for the two arguments this
        // entry point does not supply.
        return getScanProcedures().processScan(uiID, scanFlags, scantype, accept, cleanroomBatchNumber,
                ABSDateUtils.fromLongToDate(inscanlDate),
                qualityTestType_ID, pickListID, -1, -1,
                ABSDateUtils.fromLongToDate(outscanDate), outgoingRouteID, ABSDateUtils.fromLongToDate(outgoingRouteDate), outgoingStopId,
                cleanroomBatch, container, productWeight, sterilizationDate, dpForPool, deliveryLoadID);
    }

    public void processCleanroomPackoutScanWithinTrans(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, String cleanroomBatchNumber) throws ServerArchipelException {
        getScanProcedures().processCleanroomPackoutScan(uniqueItem, scanFlags, accept, cleanroomBatchNumber);
    }

    public String generateIdCode(int packageType) throws ServerArchipelException {
        // The sequence name is per business unit and package type. For example, unit code AB and
        // package type 2 give SEQ_UNIQUEITEM_AB_2.
        String seqName = "SEQ_" + UniqueItem.class.getSimpleName().toUpperCase() + "_" + getSession().getCurrentBusinessUnit().getCode() + "_" + packageType;
        UniqueIdConfiguration configuration = pdUniqueIdConfiguration.getGenerateConfiguration(packageType);
        try {
            // The sequence value is left-padded with zeros to the configured length. A missing
            // configuration surfaces as a NullPointerException and is reported as a configuration
            // that does not exist.
            return ABSStringUtils.LeftPad(pdUniqueItem.getStringSequenceNextVal(seqName), configuration.getLength(), '0');
        } catch (SequenceNotFound snf) {
            ExceptionHandlerServer.handle(snf, getResourceBundle().getString("msgConfigurationNotExist"));
        }
        catch (NullPointerException np) {
            ExceptionHandlerServer.handle(np, getResourceBundle().getString("msgConfigurationNotExist"));
        }
        catch (SeqNextValFailure snvf) {
            ExceptionHandlerServer.handle(snvf, getResourceBundle().getString("msgMaxCodeReached"));
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        // Reached only if the handler returns instead of throwing. In that case the caller gets an
        // empty code.
        return "";
    }

    public String generateContainerIdCode(int packageType) throws ServerArchipelException {
        // Container codes use one sequence per package type, shared by all business units.
        String seqName = "SEQ_" + UniqueItem.class.getSimpleName().toUpperCase() + "_" + "CONTAINER" + "_" + packageType;
        UniqueIdConfiguration configuration = pdUniqueIdConfiguration.getGenerateConfiguration(packageType);
        try {
            return ABSStringUtils.LeftPad(pdUniqueItem.getStringSequenceNextVal(seqName), configuration.getLength(), '0');
        } catch (SequenceNotFound snf) {
            ExceptionHandlerServer.handle(snf, getResourceBundle().getString("msgConfigurationNotExist"));
        }
        catch (NullPointerException np) {
            ExceptionHandlerServer.handle(np, getResourceBundle().getString("msgConfigurationNotExist"));
        }
        catch (SeqNextValFailure snvf) {
            ExceptionHandlerServer.handle(snvf, getResourceBundle().getString("msgMaxCodeReached"));
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        return "";
    }

    public LabelPrinter getConfiguredLabelPrinter(long labelLayoutID, long workStationID) throws ServerArchipelException {
        return pdLabelPrinter.getConfiguredLabelPrinter(labelLayoutID, workStationID);
    }

    public void ragUniqueItemOnTrans(ReturnToStockUIPO dto, RagReason ragReason) throws ServerArchipelException {
        Flag activeFlag = appServerCache.getAutoFlag(4);
        Flag outFlag = appServerCache.getAutoFlag(7);
        Flag abndnFlag = appServerCache.getAutoFlag(16);
        // These three cached auto flags are passed on in this fixed order.
        List<Flag> flagsFromCache = Arrays.asList(activeFlag, outFlag, abndnFlag);
        // Emblems are detached before the item is ragged.
        getScanProcedures().detachEmblems(dto.getUniqueItem(), ragReason);
        getScanProcedures().ragUniqueItem(true, false, dto, ragReason, -1, false, flagsFromCache);
    }

    public void updateStockAndPurchaseOrderInfo(boolean issueDirect, WorkOrderLine workOrderLine, int qty, long qualityGradeID) throws ServerArchipelException {
        if (pdProduct.isRecordPassiveStock(workOrderLine.getProduct().getID())) {
            boolean updateUniqueOrderedSRPG = workOrderLine.getPurchaseOrderLine().isUniqueitem();
            long mOrdered = 0;
            if (issueDirect) {
                // Outstanding direct-issue quantity is ordered minus received, both for direct
                // issue.
                mOrdered = workOrderLine.getPurchaseOrderLine().getQuantityOrderedDirrectIssue() - workOrderLine.getPurchaseOrderLine().getQuantityReceivedDirectIssue();
            } else {
                // Outstanding regular quantity leaves out the direct-issue part on both sides. For
                // example, ordered 10, direct ordered 4, received 5 and direct received 2 give 10
                // - 4 - 5 + 2 = 3.
                mOrdered = workOrderLine.getPurchaseOrderLine().getQuantityOrdered() - workOrderLine.getPurchaseOrderLine().getQuantityOrderedDirrectIssue() - workOrderLine.getPurchaseOrderLine().getQuantityReceived() + workOrderLine.getPurchaseOrderLine().getQuantityReceivedDirectIssue();
            }
            // Clamps the reduction to the range [0, qty]. For example, qty 5 with 3 outstanding
            // gives 3, and an over-received line with -2 outstanding gives 0.
            mOrdered = Math.min(qty, mOrdered);
            mOrdered = Math.max(0, mOrdered);
            Customer cust = workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer();
            long sdpiID = stockRoomService.createOrGetStockDefinitionPerItem(
                    workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom().getID(),
                    workOrderLine.getProduct().getID(),
                    workOrderLine.getSizeDefinition().getID(),
                    (cust != null) ? cust.getID() : -1L,
                    cust != null,
                    true,
                    workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getSupplier().getID());
            long srpgID = stockRoomService.createOrGetStockReservationPerGrade(sdpiID, qualityGradeID, true);
            StockReservationPerGrade srpg = new StockReservationPerGrade(srpgID);
            pdStockReservationPerGrade.loadInfo(srpg);
            if (!updateUniqueOrderedSRPG) {
                // Reservation counters are floored at zero, so an over-reduction never makes them
                // negative.
                srpg.setQtyNonUniqueOrdered(Math.max(0, srpg.getQtyNonUniqueOrdered() - mOrdered));
                if (issueDirect) {
                    srpg.setQtyNonUniqueOrderedDirectIssue(Math.max(0, srpg.getQtyNonUniqueOrderedDirectIssue() - mOrdered));
                }
            } else {
                srpg.setQtyUniqueOrdered(Math.max(0, srpg.getQtyUniqueOrdered() - mOrdered));
                if (issueDirect) {
                    srpg.setQtyUniqueOrderedDirectIssue(Math.max(0, srpg.getQtyUniqueOrderedDirectIssue() - mOrdered));
                }
            }
            pdStockReservationPerGrade.store(srpg);
        }
        // Received quantities grow by the full qty, not the clamped amount. This must come after
        // the reservation update, because the outstanding figures above read the received values
        // from before this scan.
        workOrderLine.getPurchaseOrderLine().setQuantityReceived(workOrderLine.getPurchaseOrderLine().getQuantityReceived() + qty);
        if (issueDirect) {
            workOrderLine.getPurchaseOrderLine().setQuantityReceivedDirectIssue(workOrderLine.getPurchaseOrderLine().getQuantityReceivedDirectIssue() + qty);
        }
        pdPurchaseOrderLine.storeInfo(workOrderLine.getPurchaseOrderLine());

        //Now we can check if every line is received.
        boolean existsLinesNotCompleted = pdPurchaseOrderLine.existsLinesNotCompleted(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getID());
        Date today = new Date(System.currentTimeMillis());
        // The first receiving date is set only when the stored value compares at or beyond the ABS
        // max date. Otherwise the existing date is kept.
        if (ABSDateUtils.compareSQLDates(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getFirstReceivingDate(), ABSDateUtils.getABSMaxDate())>=0) {
            workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().setFirstReceivingDate(today);
        }
        long statusId = -1;
        // The header status depends on whether any line of this purchase order is still not
        // completed after the line store above. That store must therefore run first.
        if (existsLinesNotCompleted) {
            statusId = appServerCache.getStatusID("PO", "30", getSession().getLocale());
        } else {
            statusId = appServerCache.getStatusID("PO", "40", getSession().getLocale());
        }
        workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().setLastReceivingDate(today);
        workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().setStatus(new Status(statusId));
        // A creation business unit with an ID of zero or less is replaced by null before the
        // header is stored.
        if (workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCreationBusinessUnit() != null && (workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCreationBusinessUnit().getID() <= 0)) {
            workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().setCreationBusinessUnit(null);
        }
        pdPurchaseOrderHeader.storeInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
    }

    public int getNextSequenceWI(long wearerInventoryID) throws ServerArchipelException {
        ArrayList nuSequences = pdNonUniqueItem.getUsedSequencesWI(wearerInventoryID);
        ArrayList uSequences = pdUniqueItemNonPool.getUsedSequencesWI(wearerInventoryID);
        int totGarments = nuSequences.size() + uSequences.size();
        // Returns the lowest positive sequence number not used by either unique or non-unique
        // garments. For example, used {1, 2, 4} gives 3 garments, and the loop finds 3 free. With
        // no garments the loop is skipped and 1 is returned.
        for (int i = 1; i <= totGarments; i++) {
            if (uSequences.contains(i)) {
                continue;
            }
            if (nuSequences.contains(i)) {
                continue;
            }
            return i;
        }
        // Reached only when 1..n are all taken, as with used {1, 2, 3}, which yields 4.
        return totGarments + 1;
    }

	public boolean isAssignIDCodeToSecondary(long businessUnitID, int packageType, String IDCode) throws ServerArchipelException {
		// Delegates with a null last argument.
		return isAssignIDCodeToSecondary(businessUnitID, packageType, IDCode, null);
	}


	/**
	 * Returns true only if the plant (given, or looked up from the business unit) has the ASSIGNCHIP module
	 * and the configuration matched for the sent params (businessUnitID, packageType and IDCode) is not a primary ID one.
	 * @param businessUnitID
	 * @param packageType
	 * @param IDCode
	 * @param plantCode
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isAssignIDCodeToSecondary(long businessUnitID, int packageType, String IDCode, String plantCode) throws ServerArchipelException {
		// When no plant code is given, it is looked up from the business unit; with no plant found
		// the answer is false.
		if (plantCode == null)
			plantCode = pdPlant.getPlantCodeForBusinessUnit(businessUnitID);
		if (plantCode == null)
			return false;
		boolean hasAssignChip = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.ASSIGNCHIP);
		if (!hasAssignChip)
			return false;
		UniqueIdConfiguration config = pdUniqueIdConfiguration.getMatchedConfigurationForIDCode(businessUnitID, packageType, IDCode);
		// A missing configuration counts as not primary, so the method returns true whenever the
		// module is present.
		if (config != null && config.isPrimaryID())
			return false;
		return true;
	}

	/**
	 * Returns the product-list budget value per item when the budget module is on and the customer
	 * uses wearer budgets, otherwise -1. Throws WearerGarmentsBudgetException when cost exceeds
	 * budget.
	 */
	public int validateWearerGarmentBudget(long wearerEmploymentID, long customerID, long plpcID, int items) throws ServerArchipelException {
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET)) {
			Customer c = pdCustomer.getCustomerMinimalInfo(customerID);
			//check if customer has wearer budget garments
			if (c.isWearerGarmentsBudget()) {
				long wearerActBudget[] = new long[4];
				wearerActBudget = pdWearerEmployment.getWearerActualBudget(wearerEmploymentID, new java.sql.Date(System.currentTimeMillis()), new java.sql.Date(System.currentTimeMillis()));
				int plpcBudgetValue = (int)HelperService.getIDByCode("PRODUCTLISTPERCUSTOMER", "PRODUCTLISTPERCUSTOMER_ID", "WEARERGARMENTSBUDGETVALUE", plpcID);
				int costs = plpcBudgetValue * items;
				// Available budget is index 1 minus index 2; for example 100 minus 70 leaves 30,
				// so 4 items at 10 each, costing 40, are refused.
				int availableBudget = (int)wearerActBudget[1] - (int)wearerActBudget[2];
				if (availableBudget < costs)
					throw new WearerGarmentsBudgetException("NeededExcedsAvailable", costs, availableBudget);
				return plpcBudgetValue;
			}
		}
		return -1;
	}

	/**
	 * Issues the item(s) with customerOwned set to false.
	 *
	 * @param wearerInventoryID The WearerInventory object of the current wearer + product + size + finishing method.
	 **/
	public ArrayList issueNonPoolItemDirect(int washesTotal, Date deliveryDate, long routeID,
			long wearerInventoryID, long processBusinessUnitID, boolean issueUnique, long reasonCodeID,
			long reqQualityGradeID, long qualityGradeID, int startRentFrom, Date startDateFullRent, Date endDateFullRent,
			Date flagStartDate, boolean itemFreeOfCharge, boolean itemWillBeSold, boolean customerRelated, boolean outscanDelivery,
			String idCode, int quantity, List modifications, List emblems, long codeLabelLayoutID, long nameLabelLayoutID, boolean issueAsLeaseItem, double replacementPrice,
			boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, SubstituteProduct substProduct,
			SubstituteSize substSize, List stockReservations, List uiFlagMissingModifications, long wearerEmploymentID,
			long customerID, long plpcID, String secondaryIDCode, long stopID, DTONumber2 dtoPhaseInQty) throws ServerArchipelException {

		return issueNonPoolItemDirect(washesTotal, deliveryDate, routeID, wearerInventoryID, processBusinessUnitID, issueUnique, reasonCodeID, reqQualityGradeID,
				qualityGradeID, startRentFrom, startDateFullRent, endDateFullRent, flagStartDate, itemFreeOfCharge, itemWillBeSold, customerRelated, outscanDelivery,
				idCode, quantity, modifications, emblems, codeLabelLayoutID, nameLabelLayoutID, issueAsLeaseItem, replacementPrice,
				putMissingFlag, missingFlagDate, missingFlagRemark, substProduct, substSize, stockReservations, uiFlagMissingModifications, wearerEmploymentID,
				customerID, plpcID, secondaryIDCode, stopID, dtoPhaseInQty, false);
	}

	public ArrayList issueNonPoolItemDirect(int washesTotal, Date deliveryDate, long routeID,
			long wearerInventoryID, long processBusinessUnitID, boolean issueUnique, long reasonCodeID,
			long reqQualityGradeID, long qualityGradeID, int startRentFrom, Date startDateFullRent, Date endDateFullRent,
			Date flagStartDate, boolean itemFreeOfCharge, boolean itemWillBeSold, boolean customerRelated, boolean outscanDelivery,
			String idCode, int quantity, List modifications, List emblems, long codeLabelLayoutID, long nameLabelLayoutID, boolean issueAsLeaseItem, double replacementPrice,
			boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, SubstituteProduct substProduct,
			SubstituteSize substSize, List stockReservations, List uiFlagMissingModifications, long wearerEmploymentID,
			long customerID, long plpcID, String secondaryIDCode, long stopID, DTONumber2 dtoPhaseInQty, boolean customerOwned) throws ServerArchipelException {
		UniqueItemNonPool uniqueItem = null;
		ArrayList valuesToReturn = new ArrayList();
		try {
			int wearerGarmentBudgetValue = -1;
			if (wearerEmploymentID > 0 && customerID > 0 && plpcID > 0) {
				// A scanned ID code always counts as one item for the budget check, whatever
				// quantity was passed. The check only runs when employment, customer and
				// product-list IDs are all positive, otherwise the budget value stays -1.
				wearerGarmentBudgetValue = validateWearerGarmentBudget(wearerEmploymentID, customerID, plpcID, (((idCode != null) && (!"".equals(idCode))) ? 1 : quantity));
			}
			WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
			// The inventory row is locked before reloading, so the counters read here and written
			// back by storeInfo below come from the locked state.
			pdWearerInventory.lockAndGetUpdateInfo(wearerInventory);//LOCK
			pdWearerInventory.loadInfo(wearerInventory);//RELOAD UPDATED INFO
			pdWearerEmployment.loadRelatedInfo(wearerInventory.getWearerEmployment());
			Supplier supplier = null;
			if (hasAdvancedPurchasing())
				supplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(processBusinessUnitID);
			if (supplier == null)
				supplier = pdProduct.getSupplierInfo(wearerInventory.getProduct().getID());
			BusinessUnit processBusinessUnit = new BusinessUnit(processBusinessUnitID);
			Route route = null;
			if (routeID != -1)
				route = new Route(routeID);
			ReasonCode reasonCode = new ReasonCode(reasonCodeID);
			pdReasonCode.loadInfo(reasonCode);
			Customer relatedCustomer = null;
			if (customerRelated)
				relatedCustomer = wearerInventory.getWearerEmployment().getWearer().getCustomer().getRelatedCustomer();

			QualityGrade qualityGrade = new QualityGrade(qualityGradeID);
			QualityGrade requestedGrade = new QualityGrade(reqQualityGradeID);

			List<QualityGrade> cachedQG = new ArrayList<QualityGrade>();

			long codeLabelPrinterID = getConfiguredLabelPrinterID(codeLabelLayoutID);
			long nameLabelPrinterID = getConfiguredLabelPrinterID(nameLabelLayoutID);

			if ((idCode != null) && (!"".equals(idCode))){//has UE
				uniqueItem = (UniqueItemNonPool)getScanProcedures().getCurrentUniqueItem(idCode);
				quantity = 1;
			}
			// With an ID code the loop runs exactly once, since quantity was forced to 1 above;
			// otherwise one item is issued per unit of quantity.
			for (int i = 0; i < quantity ; i++) {
				int garmSeqNo = getNextSequenceWI(wearerInventory.getID());
				if (issueUnique) {
					// A scanned item that still carries a temporary ID is reused, and the scanned
					// code becomes its permanent primary ID. In every other case a fresh item is
					// built.
					if (uniqueItem != null && quantity <= 1 && uniqueItem.getUniqueItemFixedInfo() != null && uniqueItem.getUniqueItemFixedInfo().isTemporaryID()){
						uniqueItem.setPrimaryID(idCode);
						uniqueItem.getUniqueItemFixedInfo().setTemporaryID(false);
					} else {
						uniqueItem = new UniqueItemNonPool();
						if (customerOwned)
							uniqueItem.setCustomerOwned(true);
					}
					// With no scanned code, a new primary ID is generated for each item in the
					// loop.
					if ((idCode == null) || ("".equals(idCode))) {//must generate id
						uniqueItem.setPrimaryID(generateIdCode(1));
					} else
						uniqueItem.setPrimaryID(idCode);//has uniqueID
					if (secondaryIDCode != null) {
						uniqueItem.setSecondaryID(secondaryIDCode);
					}
					// When the plant assigns chips and the matching configuration is not a
					// primary-ID one, the primary ID is also stored as the secondary ID. This
					// overrides any secondary code passed in above.
					if (isAssignIDCodeToSecondary(processBusinessUnitID, 1, uniqueItem.getPrimaryID())) {
						uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
					}
					uniqueItem.setWashesTotal(washesTotal);
					ArrayList processedEmblems = new ArrayList();
					if (emblems != null) {
						Iterator ite = emblems.iterator();
						while (ite.hasNext()) {
							UniqueItemEmblem uie = (UniqueItemEmblem) ite.next();
							UniqueItemEmblem uie1 = (UniqueItemEmblem) uie.makeCopy();
							// Each copied emblem gets its quantity divided by the issue quantity,
							// in integer division, so for example 5 emblems over 2 items gives 2
							// per item.
							uie1.setQuantity(uie.getQuantity() / quantity);
							processedEmblems.add(uie1);
						}
					}
					// Sold or customer-owned items are tied to the wearer's own customer when no
					// related customer was chosen.
					boolean issueCustomerOwned = (itemWillBeSold || uniqueItem.isCustomerOwned());
					if (issueCustomerOwned && relatedCustomer == null) {
						relatedCustomer = wearerInventory.getWearerEmployment().getWearer().getCustomer();
					}
					valuesToReturn.addAll(getScanProcedures().issueNonPoolUniqueItem(true, wearerInventory, wearerInventory.getProduct(), wearerInventory.getSizeDefinition(),
							wearerInventory.getFinishingMethod(), wearerInventory.getWearerEmployment(), -1, processBusinessUnit, deliveryDate,
							route, startRentFrom, startDateFullRent, endDateFullRent, reasonCode, flagStartDate, supplier, supplier.getCurrency(), relatedCustomer, itemWillBeSold,
							itemFreeOfCharge, qualityGrade, requestedGrade, garmSeqNo, false, uniqueItem, modifications, processedEmblems,
							codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID, true, issueAsLeaseItem, replacementPrice, putMissingFlag, missingFlagDate,
							missingFlagRemark, substProduct, substSize, null, issueCustomerOwned, false, true,
							uiFlagMissingModifications, 0, stopID, dtoPhaseInQty, cachedQG));
					// Unless delivery happens through a later outscan, the item is sent out at
					// once. Its flags are cleared, and the last out route and date are set to this
					// delivery.
					if (!outscanDelivery) {
						uniqueItem.setAllUniqueItemFlags(new ArrayList());
						if (uniqueItem.getUniqueItemRoute() != null) {
							uniqueItem.getUniqueItemRoute().setLastOutRoute(route);
							uniqueItem.getUniqueItemRoute().setLastOutDate(deliveryDate);
						}
						getScanProcedures().processOutScan(uniqueItem, null, true, true, null, null, -1, true, 0, null, false, null, reasonCodeID, -1);
					}
				} else {
					valuesToReturn.addAll(getScanProcedures().issueNonPoolNonUniqueItem(wearerInventory, wearerInventory.getWearerEmployment(), startDateFullRent, flagStartDate, reasonCode, itemFreeOfCharge, garmSeqNo,
							codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID, putMissingFlag, missingFlagDate, substProduct, substSize, 0));
				}

			}

			// Non-unique issues write a single issue history for the whole quantity after the
			// loop, not one per item.
			if (!issueUnique) {
				IssueHistory issueHistory = NonUniqueItem.makeIssueHistory(getSession().toUserSession(),
						processBusinessUnit, wearerInventory.getWearerEmployment().getWearer().getCustomer(),
						relatedCustomer, ((startRentFrom == 1) ? (new java.sql.Date(System.currentTimeMillis())) : deliveryDate),
						itemFreeOfCharge, itemWillBeSold, qualityGrade, requestedGrade, reasonCode,
						wearerInventory.getProduct(), wearerInventory.getSizeDefinition(), wearerInventory.getWearerEmployment());
				// With a substitute, the history records the substitute's product and size as
				// issued and keeps the requested ones as the substitute fields. This reads
				// substSize, so a substitute product needs a substitute size.
				if (substProduct != null) {
					issueHistory.setProduct(substProduct.getProduct());
					issueHistory.setSizeDefinition(substSize.getSize());
					if (substSize.getQualityGrade() != null)
						issueHistory.setIssueGrade(substSize.getQualityGrade());
					issueHistory.setSubstituteProduct(wearerInventory.getProduct());
					issueHistory.setSubstituteSizeDefinition(wearerInventory.getSizeDefinition());
				}
				issueHistory.setQuantity(quantity);
				getScanProcedures().postIssueHistoryStatusToFreeOfCharge(issueHistory, processBusinessUnit, null, wearerInventory.getWearerEmployment(), quantity);
				issueHistory.setWorkOrder(null);//issue to customer
				issueHistory.setOriginalGrade(issueHistory.getIssueGrade());
				issueHistory.setOriginalStockDefPerItem(null);
				issueHistory.setStockRoomLocation(null);
				issueHistory.setFromNonUniqueStock(true);
				pdIssueHistory.create(issueHistory);
				Customer customerForEmblems = wearerInventory.getWearerEmployment().getWearer().getCustomer();
				getScanProcedures().updateUIEmblems(emblems, uniqueItem, wearerInventory.getProduct(), issueHistory, customerForEmblems,
						wearerInventory.getWearerEmployment().getDistributionPoint(),
						wearerInventory.getWearerEmployment(), reasonCode, getScanProcedures().computeEmblemHistoryStatus(itemFreeOfCharge, customerForEmblems), quantity, 0);
				if (itemWillBeSold) {
						WearerEmployment wearerEmployment = wearerInventory.getWearerEmployment();
						Customer customer = wearerInventory.getWearerEmployment().getWearer().getCustomer();
						int status = 0;
						getScanProcedures().createGarmentSalesHistory(null, customer,
								wearerEmployment.getDistributionPoint().getDepartment(),
								wearerEmployment.getDistributionPoint(), wearerEmployment, wearerInventory.getProduct(),
								wearerInventory.getSizeDefinition(), requestedGrade, customerRelated, quantity, 0.00,
								null, null, status, new ReasonCode(reasonCodeID));
				}
			}
			// When the wearer holds nothing yet (free-of-charge plus circulating is 0), the active
			// date is reset to today, and an inactive date already in the past is moved up to
			// today.
			if (wearerInventory.getFreeOfChargeQty() + wearerInventory.getCircInventory() == 0) {
				Date today = new Date(System.currentTimeMillis());
				wearerInventory.setDateActive(today);
				if (wearerInventory.getDateInActive().before(today)) {
					wearerInventory.setDateInActive(today);
				}
			}
			if (itemFreeOfCharge) {
				// Free-of-charge issues raise only the free-of-charge count; all other issues
				// raise the circulating and temporary maximum inventory instead.
				wearerInventory.setFreeOfChargeQty(wearerInventory.getFreeOfChargeQty() + quantity);
			} else {
				wearerInventory.setCircInventory(wearerInventory.getCircInventory() + quantity);
				// Example: with max inventory 5, 5 / 2 is 2 in integer division, so status 1 is
				// set once circulating inventory reaches 3, unless the status is already 2.
				if (wearerInventory.getWearerEmployment().getWearer().getCustomer().isSwingSuitDelivery() && wearerInventory.getCircInventory() > (wearerInventory.getMaxInventory() / 2) && wearerInventory.getSwingSuitStatus() != 2) {
					wearerInventory.setSwingSuitStatus((short)1);
				}
				wearerInventory.setTemporaryMaxInventory(wearerInventory.getTemporaryMaxInventory() + quantity);
			}
			pdWearerInventory.storeInfo(wearerInventory);
			// Passive stock for the product itself is updated only when no substitute was issued;
			// a substitute's stock is handled by the non-unique update below.
			if (wearerInventory.getProduct().isRecordPassiveStock() && substProduct == null) {
				UniqueItemNonPool tempUniqueItem = null;
				Customer customer = null;
				boolean fromUniqueStock = true;
				boolean fromModifiedStock = false;
				if (issueUnique) {
					customer = pdCustomer.getCustomerMinimalInfo(customerID);
					// Failure to find the item in unique stock is not an error; it only means the
					// stock update below is skipped.
					try {
						tempUniqueItem = getScanProcedures().getUniqueItemFromUniqueStock(idCode, (customer!=null)?customer.getID():-1, (customer!=null && customer.getDebtor()!=null)?customer.getDebtor().getID():-1,
								(customer!=null && customer.getMasterAccount()!=null)?customer.getMasterAccount().getID():-1, (customer!=null)?getCommonCustomerID(customer):-1, (customer!=null)?getCommonCustomerID(customer):-1, true, pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()), 9);
					} catch(ServerArchipelException | ScanException e){
						tempUniqueItem = null;
					}
					if (tempUniqueItem == null) {
						fromUniqueStock = false;
					}
					// A single modification not held at standard size marks the stock as modified
					// stock.
					if (fromUniqueStock) {//look if the UniqueStockItem has Modifications
						List modificatons = tempUniqueItem.getAllUniqueItemModifications();
						if (modificatons != null && !modificatons.isEmpty()) {
							Iterator it = modificatons.iterator();
							while (it.hasNext() && !fromModifiedStock) {
								Modification m = (Modification)it.next();
								if (m != null && !m.isStockWithStandardSize()) {
									fromModifiedStock = true;
								}
							}
						}
						uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(tempUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
						updateUniqueStockNoWO(uniqueItem, tempUniqueItem.getSizeDefinition(), fromModifiedStock, tempUniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID(), tempUniqueItem.isCustomerOwned(), tempUniqueItem.getRelatedCustomer(), reasonCodeID, tempUniqueItem.getProduct(), pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()), 21L);
					}
				}
			}
			if (substProduct != null && substProduct.getProduct().isRecordPassiveStock()) {
				//always non-unique
				updateNonUniqueStockNoWO(stockReservations, false, reasonCode.getID(), pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()));
			}
			// The budget is read again after the issue, and the per-item value found by the
			// earlier check is booked. If the check was skipped, that value is still -1.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET)) {
				Customer c = pdCustomer.getCustomerMinimalInfo(customerID);
				//check if customer has wearer budget garments
				if (c.isWearerGarmentsBudget()) {
					long wearerActBudget[] = new long[4];
					wearerActBudget = pdWearerEmployment.getWearerActualBudget(wearerEmploymentID, new java.sql.Date(System.currentTimeMillis()), new java.sql.Date(System.currentTimeMillis()));
					pdWearerBudgetTransaction.updateBudgetForIssue(wearerEmploymentID, wearerInventory.getProduct().getID(), -1, wearerGarmentBudgetValue, (int)wearerActBudget[1], (int)wearerActBudget[2], quantity, issueUnique);
				}
			}
	        return valuesToReturn;
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}

	/**
	 * Returns -1 for no layout, or when the workstation has no printer configured for the layout.
	 * In that case a log entry is written and the default printer is used.
	 */
	public long getConfiguredLabelPrinterID(long labelLayoutID) throws ServerArchipelException {
		if (labelLayoutID == -1)
			return -1;
		LabelPrinter labelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(labelLayoutID, getSession().getWorkstation().getID());
		if (labelPrinter != null) {
			return labelPrinter.getID();
		} else {
			LabelLayout labelLayout = new LabelLayout(labelLayoutID);
			pdLabelLayout.loadInfo(labelLayout);
			ExceptionHandlerServer.addToLogOnly(getResourceBundle().getString("msgScanMgr1")  + " " + getSession().getWorkstationCode() + ", " + getResourceBundle().getString("msgScanMgr2") + labelLayout.getCode() + "! " + getResourceBundle().getString("msgScanMgr3"));
			return -1;//call the method with default printer = -1
		}
	}


	public StockReservationPerGrade updateUniqueStockNoWO(UniqueItem uniqueItem, SizeDefinition sdef, boolean fromModifiedStock, long oldQualityGradeID, boolean customerOwned, Customer customerRelated, long reasonCodeID, Product oldProduct, boolean isSales) throws ServerArchipelException{
		// Delegates with -1 as the last argument.
		return updateUniqueStockNoWO(uniqueItem, sdef, fromModifiedStock, oldQualityGradeID, customerOwned, customerRelated, reasonCodeID, oldProduct, isSales, -1);
	}


	/**
	 * In the context of stock management on UIDs, updates the stock in case the
	 * UID is moved to another SG.
	 * 
	 * @param uniqueItem
	 * @param sdef
	 * @param fromModifiedStock
	 * @param oldQualityGradeID
	 * @param customerOwned
	 * @param customerRelated
	 * @param reasonCodeID
	 * @param oldProduct
	 * @param isSales
	 * @param transactionTypeID
	 * @return old SRG
	 * @throws ServerArchipelException
	 */
	public StockReservationPerGrade updateUniqueStockNoWO(
			UniqueItem uniqueItem, SizeDefinition sdef,
			boolean fromModifiedStock, long oldQualityGradeID,
			boolean customerOwned, Customer customerRelated, long reasonCodeID,
			Product oldProduct, boolean isSales, long transactionTypeID)
			throws ServerArchipelException {

		boolean bIsUseWorkOrderPicking = systemSettingsAndModulesMgr.getBooleanSettingValue("USEWORKORDERPICKING");

		// The location is required because the stock group is looked up by its stock room.
		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() == null) {
			throw new ServerArchipelException(getResourceBundle().getString(
					"msgScanMgr4"), getResourceBundle().getString(
					"msgScanMgr4"));
		}

		StockRoomLocation srl = uniqueItem.getUniqueItemFixedInfo()
				.getStockRoomLocation();
		pdStockRoomLocation.loadInfo(srl);
		StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade
				.getStockReservationPerGrade(
						srl.getStockRoom().getID(),
						oldProduct.getID(),
						sdef.getID(),
						customerOwned,
						customerRelated == null ? -1 : customerRelated.getID(),
						oldQualityGradeID);

		// Without work order picking, a missing group is an error. With it, null is returned and
		// nothing is recorded.
		if (srg == null) {
			if (!bIsUseWorkOrderPicking) {
				throw new ServerArchipelException(getResourceBundle().getString("msgScanMgr5"),
												  getResourceBundle().getString("msgScanMgr5"));
			} else {
				return null;
			}
		}

		long time = System.currentTimeMillis();

		// 50: UID issue for sales, 23: UID issue
		if (isSales) {

			// A sales issue always uses type 50, whatever was passed. A negative type falls back
			// to 23.
			transactionTypeID = 50L;

		} else if (transactionTypeID < 0) {

			transactionTypeID = 23L;
		}

		long stockTransactionID = stockRoomService.createOrStoreStockTransaction(
						srg.getID(), reasonCodeID, -1, true,
						transactionTypeID, false, new Date(time),
						new Timestamp(time), -1, -1, 0, 0, null, 0, 0, uniqueItem.getID(), -1,"");

		// sales issues are stored as sales correction transactions (100050)
		pdStockTransaction.updateStockTransaction(stockTransactionID,
				(transactionTypeID == 50L ? 100050L
						: transactionTypeID), srg.getID());

		// An unfinished length always records the new size, even when the size ID is unchanged.
		if ((uniqueItem.getSizeDefinition().getID() != sdef.getID())
				|| uniqueItem.getSizeDefinition().isUnfinishedLength()) {
			// size changed
			pdStockTransaction.updateColumn("STOCKTRANSACTION",
					"NEWSIZEDEFINITION_ID", stockTransactionID, uniqueItem
							.getSizeDefinition().getID());
		}

		// Takes one unit out of the item's location.
		stockRoomService.createOrStoreStockQuantity(srg.getID(),
				srl.getID(), -1, !fromModifiedStock);

		if (systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION)
				&& !customerOwned) {

			// FIFO value is reduced only for new-garment grades and non-customer-owned stock.
			QualityGrade qualityGrade = new QualityGrade(oldQualityGradeID);
			pdQualityGrade.loadInfo(qualityGrade);

			if (qualityGrade.isNewGarment()) {

				stockRoomService.decreaseStockValueFifo(
						srg, 1, 2, null,
						null, null);
			}
		}
		return srg;

	}

	/**
	 * In the context of work orders, updates the stock in case the UID is moved
	 * to another SG.
	 * 
	 * @param uniqueItem
	 * @param sdef
	 * @param fromModifiedStock
	 * @param oldQualityGradeID
	 * @param workOrderLineID
	 * @param customerOwned
	 * @param customerRelated
	 * @param newQualityGradeID
	 * @param workOrderID
	 * @param calledFromReceiveItemsFromPO
	 * @param substProduct
	 * @param reasonCodeID
	 * @param purchaseOrderLineID
	 * @param nuReservation
	 * @param oldProduct
	 * @param isStockUpdate
	 * @param fromPLBasedIssue
	 * @param referenceImmediateIssue
	 * @throws ServerArchipelException
	 */
	public void updateUniqueStockWO(UniqueItem uniqueItem, SizeDefinition sdef,
									boolean fromModifiedStock, long oldQualityGradeID,
									long workOrderLineID, boolean customerOwned,
									Customer customerRelated,
									long newQualityGradeID, long workOrderID,
									boolean calledFromReceiveItemsFromPO,
									SubstituteProduct substProduct, long reasonCodeID,
									long purchaseOrderLineID, boolean nuReservation,
									Product oldProduct, boolean isStockUpdate,
									boolean fromPLBasedIssue,
									String referenceImmediateIssue) throws ServerArchipelException{
		// Passes -1 for moveItemsIntoTransit, so the stock transaction is still generated.
		updateUniqueStockWO( uniqueItem,  sdef,
							 fromModifiedStock,  oldQualityGradeID,
							 workOrderLineID,  customerOwned,
							 customerRelated,
							 newQualityGradeID,  workOrderID,
							 calledFromReceiveItemsFromPO,  substProduct,
							 reasonCodeID, purchaseOrderLineID,  nuReservation,
							 oldProduct,  isStockUpdate,
							 fromPLBasedIssue,-1,
							 referenceImmediateIssue);
	}

	public void updateUniqueStockWO(UniqueItem uniqueItem, SizeDefinition sdef,
			boolean fromModifiedStock, long oldQualityGradeID,
			long workOrderLineID, boolean customerOwned,
			Customer customerRelated, long newQualityGradeID, long workOrderID,
			boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct,
			long reasonCodeID, long purchaseOrderLineID,
			boolean nuReservation, Product oldProduct,
			boolean isStockUpdate, boolean fromPLBasedIssue,
			int moveItemsIntoTransit, String referenceImmediateIssue) throws ServerArchipelException {

		boolean isRegisterPickingWO = false;
		StockRoomLocation srl = null;
		StockReservationPerGrade srgRequested = null, srg = null;
		WorkOrder wo = null;
		int originWo = 0;
		int optionSelected = 0; // Do not update it by default
		boolean optionSelectedFixed = true;
		
		// Get update grade option
		try {
			// If reading the setting fails, it is only logged. The defaults stay: option 0,
			// meaning no grade update, and treated as fixed.
			optionSelected = systemSettingsAndModulesMgr.getIntSettingValue("UPDATEGRADEUPONISSUE");
			
			optionSelectedFixed = !systemSettingsAndModulesMgr.isSettingUsedAsDefault(
					this.getSession().getCurrentBusinessUnit().getPlant(), "UPDATEGRADEUPONISSUE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}

		// In case purchase receipts
		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {

			srl = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
			pdStockRoomLocation.loadInfo(srl);
			
			// Stock Reservation Group Object for the requested quality grade
			srgRequested = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(
										srl.getStockRoom().getID(),
										oldProduct.getID(),
										sdef.getID(),
										customerOwned,
										customerRelated == null ? -1 : customerRelated.getID(),
										newQualityGradeID);

			// Stock Reservation Group Object for the current quality grade
			srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(
										srl.getStockRoom().getID(),
										oldProduct.getID(),
										sdef.getID(),
										customerOwned,
										customerRelated == null ? -1 : customerRelated.getID(),
										oldQualityGradeID);

			// Each grade falls back to the other. If neither group exists, both stay null: no
			// transaction, no stock quantity and no FIFO update happen, and only reservations are
			// adjusted.
			if (srgRequested == null){
				srgRequested = srg;
			}
			if (srg == null){
				srg = srgRequested;
			}
			
			
		}
		if (workOrderID > -1) {

			wo = new WorkOrder(workOrderID);
			pdWorkOrder.loadInfo(wo);

			if (wo.getProcessingStockRoom() != null) {

				pdStockRoom.loadInfo(wo.getProcessingStockRoom());
			}

			originWo = wo.getOrigin();

			isRegisterPickingWO = pdWorkOrder.isStockroomRegisterPickingFlag(workOrderID,"REGISTERPICKINGFORWORKORDER");
		}

		// Generate a stock transaction
		if (srg != null && moveItemsIntoTransit != 1) {

			updateStockTransactionsWO(calledFromReceiveItemsFromPO,
					workOrderLineID, purchaseOrderLineID,
					srg.getID(), reasonCodeID,
					1, 1, true, srl != null ? srl
							.getID() : -1, -1, -1,
					uniqueItem.getID(),referenceImmediateIssue);
		}

		if (isStockUpdate) {

			if (!calledFromReceiveItemsFromPO && srg != null) {

				// srl is non-null here, because srg is only ever assigned inside the location
				// block.
				stockRoomService.createOrStoreStockQuantity(
						srg.getID(), srl.getID(), -1,
						!fromModifiedStock);
			}

			// if any, decrease value on corresponding PO (fifo only)
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION)
					&& !customerOwned && srg != null) {

				// decrease value fifo, only required if new garment
				QualityGrade qualityGrade = new QualityGrade(
						oldQualityGradeID);
				pdQualityGrade.loadInfo(qualityGrade);

				if (qualityGrade.isNewGarment()) {

					if (workOrderID > -1) {

						// Without a purchase order line the number is -1, and it is passed on as
						// null because only positive numbers are forwarded.
						long poNumber = uniqueItem.getUniqueItemFixedInfo()
								.getPurchaseOrderLine() != null ? pdPurchaseOrderLine.getPurchaseOrderNumber(uniqueItem
								.getUniqueItemFixedInfo()
								.getPurchaseOrderLine()
								.getID()) : -1;

								stockRoomService.decreaseStockValueFifo(
										srg,
										1,
										1,
										Long.valueOf(wo.getWorkOrderNumber()),
										poNumber > 0 ? Long.valueOf(poNumber)
												: null, null);

					} else {

						stockRoomService.decreaseStockValueFifo(
								srg,
								1,
								2,
								null, null, null);
					}
				}
			}
		}

		// With work order picking, the stock and value updates above are kept, but reservations
		// are left untouched.
		if (isUseWorkorderPicking(wo)) {

			// when using work order picking,
			// the work order issue is not considered as a valid issue
			// the valid issue is the material request issue
			// the work order issue is only useful to update the value
			return;
		}

		// reservations are only updated when no substitute product is given
		if (substProduct != null) {
			// A substitute product leaves reservations unchanged. The stock updates above have
			// already run.
			return;
		}

			// simulate reservation
			boolean oneReservationDecreased = false, updateGradeUponIssue1_4Fixed;
			// stock types: 1 non-unique, 2 unique, 3 unique with modifications
			int stockType = 3;

			// A non-unique reservation takes precedence over modified stock when both flags are
			// set.
			if (nuReservation) {
				stockType = 1;
			} else if (fromModifiedStock) {
				stockType = 3;
			} else {
				stockType = 2;
			}

			// if a quality grade is specified, the wol res. must match this
			// type, no matter
			// what is required by the qty. on workorder
			
			// Keep quantity on reservations when we are going to change the grade and the option to update it is not fixed
			updateGradeUponIssue1_4Fixed = (optionSelected == 2 ||  optionSelected == 4) && optionSelectedFixed;
			
			ArrayList woReservations = pdWorkOrderLineReservation.lockAllWorkOrderlineReservation(
					workOrderLineID, updateGradeUponIssue1_4Fixed);
			// No reservations on the line: nothing more to do after the stock update.
			if (woReservations == null || woReservations.isEmpty()) {
				return;
			}

			Iterator it = woReservations.iterator();
			
			// this is needed if the location is not passed as a parameter: we need to get the correct reservation per grade in case the there are 
			// reservations of different quality grades with the same quantity...
			int positionSrgOld = 0;
			int counter = 0;
			for (WorkOrderLineReservation wolrExact : (ArrayList<WorkOrderLineReservation>) woReservations) {
				if (srg != null && wolrExact.getStockReservationPerGrade().getID() == srg.getID() ) {
					positionSrgOld = counter;
					break;
				}
				counter++;
			}
			// Collections.swap only sets elements, so the iterator created above stays valid and
			// walks the new order. The reservation on the item's current grade is tried first. A
			// position of 0 means it is already first or was not found, and the order is kept.
			if (positionSrgOld > 0) {
				Collections.swap(woReservations, positionSrgOld, 0);
			}
			while (it.hasNext() && !oneReservationDecreased) {

				WorkOrderLineReservation wolr = (WorkOrderLineReservation) it.next();
				
				if (srgRequested == null){// new quality grade not specified??
					srgRequested = wolr.getStockReservationPerGrade();
					pdStockReservationPerGrade.loadInfo(wolr.getStockReservationPerGrade());
				}

				// A reservation qualifies when it is on the requested grade, or on any grade when
				// option 2 or 4 is fixed. Its stock type must also equal the computed one. Only
				// the first qualifying reservation is decreased, because the flag ends the loop.
				if ((wolr.getStockReservationPerGrade().getID() == srgRequested.getID() || updateGradeUponIssue1_4Fixed)
						&& wolr.getStocktype() == stockType) {

					oneReservationDecreased = true;
					wolr.setQuantity(wolr.getQuantity() - 1);

					// If we are using this reservation reserved in another quality grade we will later update srg
					if (updateGradeUponIssue1_4Fixed) {
						// With option 2 or 4 fixed, the grade of the reservation actually used
						// becomes the target. The reserved counters and pick-list updates below
						// then apply to that grade, not the requested one.
						srgRequested = wolr.getStockReservationPerGrade();
					}
					
					// A reservation that reaches zero is deleted. It is also removed from the list
					// so the fallback below never picks a deleted row.
					if (wolr.getQuantity() > 0) {
						pdWorkOrderLineReservation.storeInfo(wolr);
					} else {
						pdWorkOrderLineReservation.removeWorkOrderLineReservation(
								wolr.getWorkOrderLineID(), wolr.getStocktype(),
								wolr.getStockReservationPerGrade().getID(), wolr.getSequenceNumber());
						it.remove();
					}

					// work order origins 6, 8 and 9 are external direct issues
					if (!fromPLBasedIssue && (isRegisterPickingWO
							|| originWo == 6
							|| originWo == 8
							|| originWo == 9)) {

						// when using stockroom register picking,
						// the work order issue is not considered as a valid issue
						// the valid issue is the material request issue
						// the work order issue is only useful to update the value
						pdPickListLineOrigin.updatePickListIssuedQuantity(1,
								wolr.getWorkOrderLineID(),
								originWo,
								srgRequested.getID(),
								stockType,
								workOrderID);
					}
				}

				// Runs in the same pass as the decrease and never after a non-matching
				// reservation. The loop ends once a reservation is decreased.
				if ((isStockUpdate || calledFromReceiveItemsFromPO)
						&& oneReservationDecreased) {

					// in case of purchase order receipt,
					// reset srg reservations
					if (wolr.getStocktype() == 1) {

						// Reserved counters are floored at 0. For example, 0 reserved minus 1 is
						// stored as 0, not -1.
						srgRequested.setQtyNonUniqueReserved(srgRequested.getQtyNonUniqueReserved() - 1);

						// we can have values before quantities > where we
						// want to go...
						if (srgRequested.getQtyNonUniqueReserved() < 0) {
							srgRequested.setQtyNonUniqueReserved(0);
						}

					} else {

						if (fromModifiedStock
								&& (wolr == null || wolr.getStocktype() != 2)) {

							srgRequested.setQtyUniqueWithModifReserved(srgRequested
									.getQtyUniqueWithModifReserved() - 1);

							// we can have values before quantities > where
							// we want to go...
							if (srgRequested.getQtyUniqueWithModifReserved() < 0) {
								srgRequested.setQtyUniqueWithModifReserved(0);
							}

						} else {

							srgRequested.setQtyUniqueReserved(srgRequested.getQtyUniqueReserved() - 1);

							// we can have values before quantities > where
							// we want to go...
							if (srgRequested.getQtyUniqueReserved() < 0) {
								srgRequested.setQtyUniqueReserved(0);
							}
						}
					}

					srgRequested.setQtyNonUnique(0);
					pdStockReservationPerGrade.store(srgRequested);
				}
			}

			WorkOrderLineReservation wolr = null;
			// Fallback: when no reservation matched grade and type, the first one absorbs the
			// issue whatever its grade or type. After the swap that is the reservation on the
			// current grade, if there is one.
			if (!oneReservationDecreased) {

				wolr = (WorkOrderLineReservation) woReservations.get(0);
				wolr.setQuantity(wolr.getQuantity() - 1);

				if (wolr.getQuantity() > 0) {
					pdWorkOrderLineReservation.storeInfo(wolr);
				} else {
					pdWorkOrderLineReservation.removeWorkOrderLineReservation(
							wolr.getWorkOrderLineID(), wolr.getStocktype(),
							wolr.getStockReservationPerGrade().getID(), wolr
									.getSequenceNumber());
				}
				if (!fromPLBasedIssue && (isRegisterPickingWO
						|| originWo == 6
						|| originWo == 8
						|| originWo == 9)) {

					// when using stockroom register picking,
					// the work order issue is not considered as a valid issue
					// the valid issue is the material request issue
					// the work order issue is only useful to update the value
					pdPickListLineOrigin.updatePickListIssuedQuantity(1,
							wolr.getWorkOrderLineID(),
							originWo,
							wolr.getStockReservationPerGrade().getID(),
							stockType,
							workOrderID);
				}

				oneReservationDecreased = true;
				srgRequested = wolr.getStockReservationPerGrade();

				if ((isStockUpdate || calledFromReceiveItemsFromPO) && oneReservationDecreased) {

					// in case of purchase order receipt,
					// reset srg reservations
					nuReservation = wolr.getStocktype() == 1;
					if (nuReservation) {

						srgRequested.setQtyNonUniqueReserved(srgRequested.getQtyNonUniqueReserved() - 1);

						// we can have values before quantities > where we
						// want to go...
						if (srgRequested.getQtyNonUniqueReserved() < 0) {
							srgRequested.setQtyNonUniqueReserved(0);
						}

					} else {

						if (fromModifiedStock
								&& wolr.getStocktype() != 2) {

							srgRequested.setQtyUniqueWithModifReserved(srgRequested.getQtyUniqueWithModifReserved() - 1);

							// we can have values before quantities > where
							// we want to go...
							if (srgRequested.getQtyUniqueWithModifReserved() < 0) {
								srgRequested.setQtyUniqueWithModifReserved(0);
							}

						} else {

							srgRequested.setQtyUniqueReserved(srgRequested.getQtyUniqueReserved() - 1);

							// we can have values before quantities > where
							// we want to go...
							if (srgRequested.getQtyUniqueReserved() < 0) {
								srgRequested.setQtyUniqueReserved(0);
							}
						}
					}

					srgRequested.setQtyNonUnique(0);
					pdStockReservationPerGrade.store(srgRequested);
				}
			}
		}

	/**
	 * In the context of stock management on non-UIDs, updates the stock in case
	 * the item is moved to another SG.
	 * 
	 * @param stockReservations
	 * @param customerOwned
	 * @param reasonCodeID
	 * @param isSales
	 * @throws ServerArchipelException
	 */
	public void updateNonUniqueStockNoWO(List stockReservations, boolean customerOwned,
			long reasonCodeID, boolean isSales) throws ServerArchipelException {
				// Without a wearer inventory, no size change is recorded.
				updateNonUniqueStockNoWO(stockReservations,customerOwned,
						 reasonCodeID,isSales,null);
	}
	
	
	/**
	 * In the context of stock management on non-UIDs, updates the stock in case
	 * the item is moved to another SG.
	 * 
	 * @param stockReservations
	 * @param customerOwned
	 * @param reasonCodeID
	 * @param isSales
	 * @param wearerInventory
	 * @throws ServerArchipelException
	 */
	public void updateNonUniqueStockNoWO(List stockReservations, boolean customerOwned,
			long reasonCodeID, boolean isSales, WearerInventory wearerInventory) throws ServerArchipelException {

		try {
			// A null or empty list does nothing.
			if (stockReservations == null || stockReservations.isEmpty()) {return;}

			// 84: stock correction
			long transactionTypeCorrectionID = 84L,
					transactionTypeIssueID;

			// 50: issue for sales, 23: issue
			if (isSales) {
				transactionTypeIssueID = 50L;
			} else {
				transactionTypeIssueID = 23L;
			}

			Iterator it = stockReservations.iterator();
			StockReservationPerGrade srg = null;
			while (it.hasNext()) {
				srg = (StockReservationPerGrade) it.next();
				// The timestamp is checked before any write. A RecordChangedException is rethrown
				// below with this service's message.
				pdStockReservationPerGrade.checkTimestamp(srg);

				// The ordered quantity is cast to int and taken out of the first location of the
				// group.
				stockRoomService.createOrStoreStockQuantityNonUnique(srg.getID(),
						srg.getFirstLocation().getID(),
						(int) -srg.getQtyNonUniqueOrdered(), true);

				int quantityIssued = (int) srg.getQtyNonUniqueOrdered();

				long stockTransactionID = stockRoomService
						.createOrStoreStockTransaction(srg.getID(),
								reasonCodeID, -quantityIssued, false,
								transactionTypeIssueID);
				// The issue transaction is always re-typed to 100050, for sales and non-sales
				// alike.
				pdStockTransaction.updateStockTransaction(
						stockTransactionID,
						ABSNumberUtils.toLong(
								Long.valueOf(100050L),
								-1), srg.getID());
				if (wearerInventory!=null){
					long wiSizeDefID = HelperService.getIDByCode("WEARERINVENTORY","WEARERINVENTORY_ID","SIZEDEFINITION_ID",Long.valueOf(wearerInventory.getID()));
					SizeDefinition srgSize = pdStockReservationPerGrade.getSRGSize(srg.getID());
					// A new size is recorded when the wearer inventory size differs from the group
					// size, or when the group size is an unfinished length.
					if (wiSizeDefID!=srgSize.getID() || srgSize.isUnfinishedLength()){
						pdStockTransaction.updateColumn("STOCKTRANSACTION",
								"NEWSIZEDEFINITION_ID", stockTransactionID, srgSize.getID());
					}
					
				}

				// When ordered > received, stock must be corrected (corner case)
				if (quantityIssued > srg.getQtyNonUnique()) {

					// Correction for the surplus. For example, ordered 5 and quantity 3 give issue
					// -5 and correction +2, with type 84.
					stockTransactionID = stockRoomService
							.createOrStoreStockTransaction(srg.getID(),
									reasonCodeID, quantityIssued
									- srg.getQtyNonUnique(), false,
									transactionTypeCorrectionID);

					pdStockTransaction.updateStockTransaction(stockTransactionID,
							transactionTypeCorrectionID, srg.getID());
				}

				// if any, decrease value on corresponding PO (fifo only)
				if (systemSettingsAndModulesMgr
						.hasModule(ABSModules.FIFOVALUATION)
						&& !customerOwned) {

					// decrease value fifo, only required if new garment
					QualityGrade qualityGrade = srg.getQualityGrade();
					pdQualityGrade.loadInfo(qualityGrade);

					if (qualityGrade.isNewGarment()) {

						// The value is reduced by the full ordered quantity, not by the quantity
						// actually in stock.
						stockRoomService.decreaseStockValueFifo(srg,
								srg.getQtyNonUniqueOrdered(),
								2, null, null, null);
					}
				}
			}
		} catch (RecordChangedException rce) {
			// Keeps the purchase order update info but replaces the message.
			throw new RecordChangedException(rce.getPOUpdateInfo(),
					getResourceBundle().getString("msgScanMgr6"));
		}

	}

	/**
	 * In the context of work orders, updates the stock in case the item is
	 * moved to another SG. Attention: no session call here, objects must be
	 * initialized before calling this method
	 * 
	 * @param quantity
	 * @param workOrderLineID
	 * @param workOrderID
	 * @param customerOwned
	 * @param calledFromReceiveItemsFromPO
	 * @param reasonCodeID
	 * @param purchaseOrderLineID
	 * @param stockReservations
	 * @param isStockUpdate
	 * @param quantDirect
	 * @param fromPLBasedIssue
	 * @param referenceImmediateIssue
	 * @return new stock reservations list
	 * @throws ServerArchipelException
	 */
	public Hashtable updateNonUniqueStockWOAndReservations(int quantity,
													long workOrderLineID,
													long workOrderID,
													boolean customerOwned,
													boolean calledFromReceiveItemsFromPO,
													long reasonCodeID,
													long purchaseOrderLineID,
													List stockReservations,
													boolean isStockUpdate,
													int quantDirect,
													boolean fromPLBasedIssue,
													String referenceImmediateIssue) throws ServerArchipelException {

		// Passes 0 and the flags true and false for the extra parameters of the full overload.
		return updateNonUniqueStockWOAndReservations(quantity,
				workOrderLineID,
				workOrderID,
				customerOwned,
				calledFromReceiveItemsFromPO,
				reasonCodeID,
				purchaseOrderLineID,
				stockReservations, 
				isStockUpdate, 
				quantDirect, 
				fromPLBasedIssue, 
				0,
				referenceImmediateIssue,
				true,
				false);
	}


	/**
	 * Releases this work order line's reservations up to the given quantity, oldest first as
	 * returned by the lock call, and then deducts stock per grade reservation in the passed list.
	 * Returns issued quantity per stock room as Long values.
	 */
	public Hashtable updateNonUniqueStockWOAndReservations(int quantity, long workOrderLineID, long workOrderID, boolean customerOwned,
			boolean calledFromReceiveItemsFromPO, long reasonCodeID, long purchaseOrderLineID,
			List<?> stockReservations, boolean isStockUpdate, int quantDirect, boolean fromPLBasedIssue, 
			int createTransaction, String referenceImmediateIssue, boolean isGenerate, boolean fromIssuePool)
					throws ServerArchipelException {
		try {
			Hashtable htable = new Hashtable();
			long qtyRequestedSum = quantity;
			long qtyToissue = quantity;
			long qtyToDecreaseOneIteration = 0;
			WorkOrder wo = null;
			int originWo = 0;
			boolean isRegisterPickingWO = false;
			if (workOrderID > -1) {
				wo = new WorkOrder(workOrderID);
				pdWorkOrder.loadInfo(wo);
				
				if(wo.getProcessingStockRoom() != null)
					pdStockRoom.loadInfo(wo.getProcessingStockRoom());
				
				originWo = wo.getOrigin();
				isRegisterPickingWO = pdWorkOrder.isStockroomRegisterPickingFlag(workOrderID, "REGISTERPICKINGFORWORKORDER");
			}
			// Under work order picking the line reservations are left untouched and only the stock
			// reservations list is handled.
			if(!isUseWorkorderPicking(wo)){
				ArrayList woReservations = pdWorkOrderLineReservation.lockAllWorkOrderlineReservation(workOrderLineID, false);
				if (woReservations != null && !woReservations.isEmpty()) {
					Iterator it = woReservations.iterator();
					long prevSrgId = -1;
					long prevSeqNr = -1;
					int prevStockType = -1;
					boolean deleted = false;
					while (it.hasNext() && qtyToissue > 0) {
						WorkOrderLineReservation wolr = (WorkOrderLineReservation) it.next();
						StockReservationPerGrade srg = wolr.getStockReservationPerGrade();
						// Skip further rows of a reservation that has already been removed
						if (prevSrgId == srg.getID() && prevSeqNr == wolr.getSequenceNumber() && prevStockType == wolr.getStocktype() && deleted) {
							continue;
						} else {
							prevSrgId = srg.getID();
							prevSeqNr = wolr.getSequenceNumber();
							prevStockType = wolr.getStocktype();
							deleted = false;
						}
						// The whole reservation is consumed and removed; otherwise it is only
						// reduced by the remaining quantity and kept.
						if (qtyToissue >= wolr.getQuantity()) {
							if (isStockUpdate) {
								if (wolr.getStocktype() == 1) {
									// Stock type 1 adjusts the non-unique reserved count, type 2
									// the unique one; the cached value is floored at 0 while the
									// database is changed by the full amount.
									pdStockReservationPerGrade.updateQtyNONUniqueReserved(srg.getID(), -1 * wolr.getQuantity(), 0);
									srg.setQtyNonUniqueReserved(srg.getQtyNonUniqueReserved() - wolr.getQuantity());
									if (srg.getQtyNonUniqueReserved() < 0) {
										srg.setQtyNonUniqueReserved(0);
									}
								} else if (wolr.getStocktype() == 2) {
									pdStockReservationPerGrade.updateQtyNONUniqueReserved(srg.getID(), 0, -1 * wolr.getQuantity());
									srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() - wolr.getQuantity());
									if (srg.getQtyUniqueReserved() < 0) {
										srg.setQtyUniqueReserved(0);
									}
								}
							}
							pdWorkOrderLineReservation.removeWorkOrderLineReservation(workOrderLineID, wolr.getStocktype(), srg.getID(), wolr.getSequenceNumber());
							deleted = true;
							qtyToissue = qtyToissue - wolr.getQuantity();
							Long iQty = (Long) htable.get(srg.getStockDefinitionPerItem().getStockRoom());
							if (iQty == null)
								iQty = wolr.getQuantity();
							else
								iQty = iQty + wolr.getQuantity();
							htable.put(srg.getStockDefinitionPerItem().getStockRoom(), iQty);
						} else {
							if (isStockUpdate) {
								if (wolr.getStocktype() == 1) {
									pdStockReservationPerGrade.updateQtyNONUniqueReserved(srg.getID(), -1 * qtyToissue, 0);
									srg.setQtyNonUniqueReserved(srg.getQtyNonUniqueReserved() - qtyToissue);
									if (srg.getQtyNonUniqueReserved() < 0) {
										srg.setQtyNonUniqueReserved(0);
									}
								} else if (wolr.getStocktype() == 2) {
									pdStockReservationPerGrade.updateQtyNONUniqueReserved(srg.getID(), 0, -1 * qtyToissue);
									srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() - qtyToissue);
									if (srg.getQtyUniqueReserved() < 0) {
										srg.setQtyUniqueReserved(0);
									}
								}
							}
							wolr.setQuantity(wolr.getQuantity() - qtyToissue);
							pdWorkOrderLineReservation.storeInfo(wolr);

							// Pick list issued quantities are only updated for register-picking
							// work orders or origins 6, 8 and 9, and never when the issue comes
							// from a pick list itself.
							if (!fromPLBasedIssue && (isRegisterPickingWO || originWo == 6 
									|| originWo == 8
									|| originWo == 9))
								pdPickListLineOrigin.updatePickListIssuedQuantity(qtyToissue,
										wolr.getWorkOrderLineID(), originWo, wolr.getStockReservationPerGrade().getID(),
										wolr.getStocktype(), workOrderID);

							Long iQty = (Long) htable.get(srg.getStockDefinitionPerItem().getStockRoom());
							if (iQty == null)
								iQty = qtyToissue;
							else
								iQty = iQty.intValue() + qtyToissue;
							htable.put(srg.getStockDefinitionPerItem().getStockRoom(), iQty);
								
							// A partial reservation always absorbs the rest of the request, which
							// ends the loop.
							qtyToissue = 0;
						}
					}
				}
			}
			long qtyToDecreaseAllIterationForStockTransaction = 0;
			if (stockReservations != null && !stockReservations.isEmpty() && isStockUpdate) {
				Iterator it = stockReservations.iterator();
				while (it.hasNext()) {
					StockReservationPerGrade srg = (StockReservationPerGrade) it.next();
					//can only deduct from stock what is in stock

					int qtyExistingOnStock = (int) srg.getQtyNonUnique();
					// Stock is deducted when part of the request is not covered by a direct
					// quantity, or when a non-generate call has no direct quantity at all.
					// Example: quantity 10 with quantDirect 4 still deducts.
					if ((qtyRequestedSum - quantDirect) > 0 || (!isGenerate && qtyRequestedSum > 0 && quantDirect == 0)) {
						if (!calledFromReceiveItemsFromPO) {
							if(srg.getQtyNonUnique() >= srg.getQtyNonUniqueOrdered()){
								// Each pass takes at most the ordered quantity, or the stock on
								// hand if that is lower, and never more than the requested
								// quantity. Example: stock 3, ordered 5, quantity 10 gives 3.
								qtyToDecreaseOneIteration = quantity >= srg.getQtyNonUniqueOrdered() ? srg.getQtyNonUniqueOrdered() : quantity;
							}else{
								qtyToDecreaseOneIteration = quantity >= srg.getQtyNonUnique() ? srg.getQtyNonUnique() : quantity;
							}
							qtyToDecreaseAllIterationForStockTransaction += qtyToDecreaseOneIteration;
							// The running total, not only this pass, is recorded on the stock
							// transaction below unless isGenerate, which records the ordered
							// quantity instead.
							stockRoomService.createOrStoreStockQuantityNonUnique(srg.getID(), srg.getFirstLocation().getID(), (int) -qtyToDecreaseOneIteration, true);
							qtyRequestedSum = qtyRequestedSum - qtyToDecreaseOneIteration;
						}
						// Fifo valuation work orders
						if (systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && !customerOwned) {
							Long workOrderNumber = null;
							// wo is only set when a work order ID above -1 was given, so this path
							// needs a work order.
							workOrderNumber = wo.getWorkOrderNumber();
							QualityGrade qualityGrade = srg.getQualityGrade();
							pdQualityGrade.loadInfo(qualityGrade);
							if (qualityGrade.isNewGarment() && createTransaction != 1) {
								stockRoomService.decreaseStockValueFifo(srg, srg.getQtyNonUniqueOrdered(), 1, workOrderNumber, null, null);
							}
						}
					}
					if(createTransaction != 1)
						updateStockTransactionsWO(calledFromReceiveItemsFromPO, workOrderLineID, purchaseOrderLineID, srg.getID(),
							reasonCodeID, isGenerate ? (int) srg.getQtyNonUniqueOrdered() : (int) qtyToDecreaseAllIterationForStockTransaction, 
									qtyExistingOnStock, false, srg.getFirstLocation() != null ? srg.getFirstLocation().getID() : -1, -1,
											referenceImmediateIssue);
					
					// With a direct quantity only the first reservation is processed, unless issued from the pool
					if(quantDirect > 0 && !fromIssuePool)
						break;
				}
				
			}
			return htable;
		} catch (RecordChangedException rce) {
			throw new RecordChangedException(rce.getPOUpdateInfo(), getResourceBundle().getString("msgScanMgr6"));
		}
	}
	
	/**
	 * DEDUCT STOCK and RELEASE RESERVATIONS for a work order line
	 * @param quantDirect: if the quantity that has been issued is > 0 it will be reduced only once
	 */
	public Hashtable updateNonUniqueStockWO(int quantity, long workOrderLineID, long workOrderID, boolean customerOwned,
			boolean calledFromReceiveItemsFromPO, long reasonCodeID, long purchaseOrderLineID, boolean isStockUpdate,
			int quantDirect, long qualityGradeID, boolean fromPLBasedIssue,
			String referenceImmediateIssue)

					throws ServerArchipelException {
		return updateNonUniqueStockWO(quantity, workOrderLineID, workOrderID, customerOwned,
				calledFromReceiveItemsFromPO, reasonCodeID, purchaseOrderLineID, isStockUpdate,
				quantDirect, qualityGradeID, fromPLBasedIssue, 0, referenceImmediateIssue, true);
	}
	
	/**
	 * Same release-and-deduct flow but driven by the line's reservations alone; qualityGradeID
	 * above 0 moves the deduction to that grade's first-location record of the same stock
	 * definition when one exists.
	 */
	public Hashtable updateNonUniqueStockWO(int quantity, long workOrderLineID, long workOrderID, boolean customerOwned,
			boolean calledFromReceiveItemsFromPO, long reasonCodeID, long purchaseOrderLineID, boolean isStockUpdate,
			int quantDirect, long qualityGradeID, boolean fromPLBasedIssue, int createTransaction, 
			String referenceImmediateIssue, boolean isGenerate)
					throws ServerArchipelException {
		try {
			StockReservationPerGrade srgTmp = null;
			boolean isRegisterPickingWO = false;
			Long workOrderNumber = null;
			WorkOrder wo = null;
			int originWo = 0;
			int qtyToReduce = 0;
			StockReservationPerGrade srgGradeRequested = null;
			if (workOrderID > -1) {
				wo = new WorkOrder(workOrderID);
				pdWorkOrder.loadInfo(wo);
				
				if(wo.getProcessingStockRoom() != null)
					pdStockRoom.loadInfo(wo.getProcessingStockRoom());
				
				originWo = wo.getOrigin();
				isRegisterPickingWO = pdWorkOrder.isStockroomRegisterPickingFlag(workOrderID, "REGISTERPICKINGFORWORKORDER");
			
			}
			// Fifo valuation work orders
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && !customerOwned)
				workOrderNumber = wo.getWorkOrderNumber();
			// woReservations is iterated without a null check, so the lock call is expected to
			// return a list here.
			ArrayList<WorkOrderLineReservation> woReservations = pdWorkOrderLineReservation
					.lockAllWorkOrderlineReservation(workOrderLineID, false);
			Hashtable htable = new Hashtable();
			Iterator<WorkOrderLineReservation> it = woReservations.iterator();
			long oldIdSrg = 0;
			// This is done because it will ensure we don't remove one more item
			// from the database for a particular combination
			WorkOrderLineReservation wolrTemp = new WorkOrderLineReservation();
			while (it.hasNext() && quantity > 0) {
				WorkOrderLineReservation wolr = (WorkOrderLineReservation) it.next();
				// A reservation row whose stock type, grade reservation and sequence number match
				// the one just removed is skipped, so the same reservation is not removed twice;
				// wolrTemp stays empty (line ID 0) until a removal happens, so nothing is skipped
				// before that.
				if(wolrTemp.getWorkOrderLineID() != 0 && wolrTemp.getWorkOrderLineID() == wolr.getWorkOrderLineID()
						&& wolrTemp.getStocktype() == wolr.getStocktype()
						&& wolrTemp.getStockReservationPerGrade().getID() == wolr.getStockReservationPerGrade().getID()
						&& wolrTemp.getSequenceNumber() == wolr.getSequenceNumber()){
					continue;
				} else {
					wolrTemp = new WorkOrderLineReservation();
				}

				if (quantity >= wolr.getQuantity()) {

					StockReservationPerGrade srg = wolr.getStockReservationPerGrade();
					// The same grade reservation seen again in this loop is reloaded, because the
					// previous pass already stored new quantities and the row held by this
					// reservation may be outdated.
					if (oldIdSrg == srg.getID()) {
						srgTmp = new StockReservationPerGrade(oldIdSrg);
						pdStockReservationPerGrade.load(srgTmp);
						srg.setQtyNonUnique(srgTmp.getQtyNonUnique());
						srg.setQtyNonUniqueReserved(srgTmp.getQtyNonUniqueReserved());
						srg.setQtyUniqueReserved(srgTmp.getQtyUniqueReserved());
					}
					oldIdSrg = srg.getID();
					if (qualityGradeID > 0)
						srgGradeRequested = pdStockReservationPerGrade.getStockReservationPerGradeFirstLocation(srg.getStockDefinitionPerItem().getID(), qualityGradeID);
					else
						srgGradeRequested = null;
					if (srgGradeRequested == null)
						srgGradeRequested = srg;
					if (isStockUpdate || calledFromReceiveItemsFromPO) {
						if(!isUseWorkorderPicking(wo) || calledFromReceiveItemsFromPO){
							if (wolr.getStocktype() == 1) {
								
								srg.setQtyNonUniqueReserved(Math.max(srg.getQtyNonUniqueReserved() - wolr.getQuantity(), 0));
							}else if (wolr.getStocktype() == 2) {
								srg.setQtyUniqueReserved(Math.max(srg.getQtyUniqueReserved() - wolr.getQuantity(), 0));
							}
						}
						if (quantity - quantDirect > 0 && !calledFromReceiveItemsFromPO) {
							// Deducting stock needs a first location; a missing one stops the
							// whole issue with an error.
							if (srgGradeRequested.getFirstLocation().getID() <= 0) {
								throw new ServerArchipelException(getResourceBundle().getString("msgNoLocationDefined"));
							}
							stockRoomService.createOrStoreStockQuantityNonUnique(srgGradeRequested.getID(), srgGradeRequested
									.getFirstLocation().getID(), (int) -wolr.getQuantity(), true);
							srgGradeRequested.setQtyNonUnique(quantity);
						}
						long qtyTemp = srg.getQtyNonUnique();
						// The requested-grade record is stored with a non-unique quantity of 0 and
						// the original value is put back afterwards, so the in-memory value still
						// feeds the stock transaction below. When no other grade was requested,
						// both references point to the same object, and the second store writes
						// that same record.
						srgGradeRequested.setQtyNonUnique(0);
						pdStockReservationPerGrade.storeInfo(srgGradeRequested);
						pdStockReservationPerGrade.storeInfo(srg);
						srgGradeRequested.setQtyNonUnique(qtyTemp);
					}
					
					// Transactions are written only when createTransaction is not 1, and for
					// non-generate calls only without a direct quantity.
					if(createTransaction != 1 && (isGenerate || (!isGenerate && quantDirect == 0))){
						if(quantDirect != quantity)
							updateStockTransactionsWO(calledFromReceiveItemsFromPO, workOrderLineID, purchaseOrderLineID,
								srgGradeRequested.getID(), reasonCodeID, (int) wolr.getQuantity(), 
										isStockUpdate ? (int) srgGradeRequested.getQtyNonUnique() : quantity, false,
												referenceImmediateIssue);
					}
					if(!isUseWorkorderPicking(wo)){
						pdWorkOrderLineReservation.removeWorkOrderLineReservation(workOrderLineID, wolr.getStocktype(), srg
								.getID(), wolr.getSequenceNumber());
						wolrTemp.setWorkOrderLineID(wolr.getWorkOrderLineID());
						wolrTemp.setStocktype(wolr.getStocktype());
						wolrTemp.setStockReservationPerGrade(wolr.getStockReservationPerGrade());
						wolrTemp.setSequenceNumber(wolr.getSequenceNumber());
					}

					// Fifo valuation work orders
					if (isStockUpdate && createTransaction != -1 &&  systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && !customerOwned) {
						QualityGrade qualityGrade = srg.getQualityGrade();
						pdQualityGrade.loadInfo(qualityGrade);
						if (qualityGrade.isNewGarment())
							stockRoomService.decreaseStockValueFifo(srgGradeRequested, wolr.getQuantity(), 1, workOrderNumber, null, null);
					}
					quantity = (int) (quantity - wolr.getQuantity());
					qtyToReduce = (int) wolr.getQuantity();
					Long iQty = (Long) htable.get(srg.getStockDefinitionPerItem().getStockRoom());
					if (iQty == null)
						iQty = wolr.getQuantity();
					else
						iQty = iQty + wolr.getQuantity();
					htable.put(srg.getStockDefinitionPerItem().getStockRoom(), iQty);

				} else {
					StockReservationPerGrade srg = wolr.getStockReservationPerGrade();
					if (qualityGradeID > 0)
						srgGradeRequested = pdStockReservationPerGrade
								.getStockReservationPerGradeFirstLocation(srg.getStockDefinitionPerItem().getID(),
										qualityGradeID);
					else
						srgGradeRequested = null;
					// On reload the stock room and product are kept and set back on the stock
					// definition, because loadInfo replaces them and they key the result table
					// below.
					if (srg.getID() == oldIdSrg) {
						StockRoom stockRoom = srg.getStockDefinitionPerItem().getStockRoom();
						Product prod = srg.getStockDefinitionPerItem().getProduct();
						pdStockReservationPerGrade.loadInfo(srg);
						srg.getStockDefinitionPerItem().setStockRoom(stockRoom);
						srg.getStockDefinitionPerItem().setProduct(prod);
					}
					if (srgGradeRequested == null)
						srgGradeRequested = srg;
					if (isStockUpdate || calledFromReceiveItemsFromPO) {
						if(!isUseWorkorderPicking(wo) || calledFromReceiveItemsFromPO){
							if (wolr.getStocktype() == 1) {
									srg.setQtyNonUniqueReserved(Math.max(srg.getQtyNonUniqueReserved() - quantity, 0));
							}else if (wolr.getStocktype() == 2) {
								srg.setQtyUniqueReserved(Math.max(srg.getQtyUniqueReserved() - quantity, 0));
							}
						}
						if (quantity - quantDirect > 0 && !calledFromReceiveItemsFromPO) {
							stockRoomService.createOrStoreStockQuantityNonUnique(srgGradeRequested.getID(), srgGradeRequested.getFirstLocation()
									.getID(), -quantity, true);
							srgGradeRequested.setQtyNonUnique(quantity);
						}
						long qtyTemp = srgGradeRequested.getQtyNonUnique();
						srgGradeRequested.setQtyNonUnique(0);
						pdStockReservationPerGrade.storeInfo(srgGradeRequested);
						
						pdStockReservationPerGrade.storeInfo(srg);
						srgGradeRequested.setQtyNonUnique(qtyTemp);
						// Fifo valuation work orders
						if (systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && !customerOwned) {
							QualityGrade qualityGrade = srg.getQualityGrade();
							pdQualityGrade.loadInfo(qualityGrade);
							if (qualityGrade.isNewGarment())
								stockRoomService.decreaseStockValueFifo(srgGradeRequested, quantity, 1, workOrderNumber, null, null);
						}
					}
					// In the partial branch only createTransaction 0 writes a transaction, unlike
					// the full branch.
					if(createTransaction == 0 && quantity != quantDirect)
						updateStockTransactionsWO(calledFromReceiveItemsFromPO, workOrderLineID, purchaseOrderLineID,srgGradeRequested.getID(), 
							reasonCodeID, quantity, isStockUpdate ? (int) srgGradeRequested.getQtyNonUnique() : quantity, false,
							referenceImmediateIssue);

					wolr.setQuantity(wolr.getQuantity() - quantity);
					pdWorkOrderLineReservation.storeInfo(wolr);
					qtyToReduce = quantity;
					Long iQty = (Long) htable.get(srg.getStockDefinitionPerItem().getStockRoom());
					if (iQty == null)
						iQty = (long) quantity;
					else
						iQty = (long) (iQty.intValue() + quantity);
					htable.put(srg.getStockDefinitionPerItem().getStockRoom(), iQty);
					quantity = 0;
				}
				
				// qtyToReduce is the quantity released by this pass, whether the reservation was
				// consumed or reduced.
				if (!fromPLBasedIssue
						&& (isRegisterPickingWO || originWo == 6 
						|| originWo == 8
						|| originWo == 9))
					pdPickListLineOrigin.updatePickListIssuedQuantity(qtyToReduce, wolr
							.getWorkOrderLineID(), originWo, srgGradeRequested.getID(), wolr.getStocktype(), workOrderID);
			}
			return htable;
		} catch (RecordChangedException rce) {
			throw new RecordChangedException(rce.getPOUpdateInfo(), getResourceBundle().getString("msgScanMgr6"));
		}
	}
	
	/**
	 * The processing stock room's own setting wins; without a work order or stock room the system
	 * setting decides.
	 */
	private boolean isUseWorkorderPicking(WorkOrder wo) throws ServerArchipelException{
		if(wo != null && wo.getProcessingStockRoom() != null){
			return wo.getProcessingStockRoom().isUseWorkorderPicking();
		}else{
			return systemSettingsAndModulesMgr.getBooleanSettingValue("USEWORKORDERPICKING");
		}
	}


	/**
	 * Issues each selected non-unique reservation in full against its first location. An empty or
	 * null list writes nothing.
	 */
	public void updateNonUniqueStockWONoReservations(long workOrderLineID, long workOrderID, ArrayList stockReservations, boolean customerOwned, long reasonCodeID, boolean isSales)
	throws ServerArchipelException {

		try {

			//no stock reservations selected
			if ( stockReservations == null || stockReservations.isEmpty() )
				return;

			Long workOrderNumber = null;

			// The work order number is needed only for FIFO valuation, so the load is skipped for
			// customer-owned stock or when the module is absent.
			if ( systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && !customerOwned ) {
				WorkOrder wo = new WorkOrder(workOrderID);
				pdWorkOrder.loadInfo(wo);
				workOrderNumber = wo.getWorkOrderNumber();
			}

			long transactionTypeIssueID;
			long transactionTypeCorrectionID;

			//issue for sales or issue for routing
			if ( isSales )
				transactionTypeIssueID = 50L;
			else
				transactionTypeIssueID = 22L;

			//correction issue
			transactionTypeCorrectionID = 84L;

			StockReservationPerGrade srg;
			for( Iterator it = stockReservations.iterator(); it.hasNext(); ){

				srg=(StockReservationPerGrade)it.next();
				// Fails with RecordChangedException when the reservation was changed elsewhere.
				// That exception is rethrown below with a user message, so a stale list stops the
				// loop partway through.
				pdStockReservationPerGrade.checkTimestamp(srg);

				//Update stock now
				stockRoomService.createOrStoreStockQuantityNonUnique(
						srg.getID(),
						srg.getFirstLocation().getID(),
						(int)-srg.getQtyNonUniqueOrdered(),
						true);

				// Narrowed to int; quantities beyond the int range would wrap.
				int quantityIssued = (int)srg.getQtyNonUniqueOrdered();
				long stockTransactionID = stockRoomService.createOrStoreStockTransaction(
						srg.getID(),
						reasonCodeID,
						-quantityIssued,
						false,
						transactionTypeIssueID);

				pdStockTransaction.updateStockTransaction(
						stockTransactionID,							
						isSales ? ABSNumberUtils.toLong(100050L,-1)
								: ABSNumberUtils.toLong(100022L,-1),
								srg.getID(), 
								pdWorkOrderLine.getParentWONumber(workOrderLineID),
								3);

				// The shortfall is booked as a positive correction first so stock on hand cannot
				// stay negative. Example: ordered 10 with 7 non-unique on stock gives a correction
				// of +3.
				if ( quantityIssued > srg.getQtyNonUnique() ) {

					stockTransactionID = stockRoomService.createOrStoreStockTransaction(
							srg.getID(),
							reasonCodeID,
							quantityIssued-srg.getQtyNonUnique(),
							false,
							transactionTypeCorrectionID);

					pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeCorrectionID, srg.getID(), pdWorkOrderLine.getParentWONumber(workOrderLineID), 3);
				}

				// FIFO stock value is reduced by the ordered quantity, and only for new garment
				// grades.
				if ( systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && !customerOwned ) {
					QualityGrade qualityGrade = srg.getQualityGrade();
					pdQualityGrade.loadInfo(qualityGrade);
					//only applicable to new garment
					if ( qualityGrade.isNewGarment() )
						stockRoomService.decreaseStockValueFifo(srg, srg.getQtyNonUniqueOrdered(), 1, workOrderNumber, null, null);

				}

			}
		}catch (RecordChangedException rce){
			throw new RecordChangedException(rce.getPOUpdateInfo(),getResourceBundle().getString("msgScanMgr6"));
		}

	}

	/**
	 * Same as the full overload, with no location restriction, a derived transaction type and no
	 * unique item.
	 */
	public void updateStockTransactionsWO(boolean calledFromReceiveItemsFromPO, long workOrderLineID, long purchaseOrderLineID, long srgID, long reasonCodeID, int qtyToIssue, int qtyExistingOnStock, boolean unique, String referenceImmediateIssue) 
	throws ServerArchipelException {

		updateStockTransactionsWO(calledFromReceiveItemsFromPO,
				workOrderLineID,
				purchaseOrderLineID,
				srgID,
				reasonCodeID,
				qtyToIssue,
				qtyExistingOnStock,
				unique,
				-1,
				-1,
				referenceImmediateIssue);
	}

	/**
	 * Same as the full overload, with the transaction type derived from the work order origin and
	 * no unique item.
	 */
	public void updateStockTransactionsWO(boolean calledFromReceiveItemsFromPO, long workOrderLineID, long purchaseOrderLineID, long srgID, long reasonCodeID, int qtyToIssue, int qtyExistingOnStock, boolean unique, long fromStockRoomLocationID, long toStockRoomLocationID, String referenceImmediateIssue) 
	throws ServerArchipelException {

		updateStockTransactionsWO(calledFromReceiveItemsFromPO,
				workOrderLineID,
				purchaseOrderLineID,
				srgID,
				reasonCodeID,
				qtyToIssue,
				qtyExistingOnStock,
				unique,
				fromStockRoomLocationID,
				toStockRoomLocationID,
				-1,
				-1,
				referenceImmediateIssue);
	}

	/**
	 * Full issue routine: writes the issue transaction, links it to the work order line, then may
	 * add a correction for any shortfall and, on purchase order receipts, a matching receipt.
	 * Every transaction it writes shares one timestamp taken at entry.
	 */
	public void updateStockTransactionsWO(boolean calledFromReceiveItemsFromPO, long workOrderLineID, long purchaseOrderLineID, long srgID, long reasonCodeID, int qtyToIssue, int qtyExistingOnStock, boolean unique, 
			long fromStockRoomLocationID, long toStockRoomLocationID, long transactionTypeIssueID, long uniqueItemID, String referenceImmediateIssue) 
	throws ServerArchipelException {

		//correction issue
		long transactionTypeCorrectionID = 84L;
		long time = System.currentTimeMillis();
		int woOrigin = pdWorkOrderLine.getParentOrigin(workOrderLineID);

		// Passing -1 lets the type be derived from the work order origin. Origins 8 and 9 take
		// precedence over the sales check, and a unique item with status "30" overrides the
		// routing issue type.
		if ( transactionTypeIssueID == -1 ) {

			if ( woOrigin == 8
					|| woOrigin == 9 ) {

				transactionTypeIssueID = 409L;

			}else if ( woOrigin == 6 || pdWorkOrderLine.isSales(reasonCodeID, workOrderLineID) ) {

				transactionTypeIssueID = 50L;

			}else {

				String uniqueItemStatusCode = pdUniqueItem.getStatusForUniqueItem(uniqueItemID);

				if ( "30".equals(uniqueItemStatusCode) ) {
					transactionTypeIssueID = 32L;
				}else {
					transactionTypeIssueID = 22L;
				}

			}
		}

		long transactionTypeReceivePOID = 12L;
		int documentTypePO = 0;
		long documentNumberPO = -999;
		String documentPrefixPO = null;
		int stockValuationMethodPO = -999;

		ArrayList psqL = null;

		// Reading the grade's valuation method here keeps it available to the receipt written at
		// the end. A unique item always counts as quantity 1.
		if ( calledFromReceiveItemsFromPO ) {

			QualityGrade qg = pdStockReservationPerGrade.getSRGQuality(srgID);
			stockValuationMethodPO = qg.getStockValuationMethod();

			if ( purchaseOrderLineID > 0 ) {

				PurchaseOrderHeader poh = pdPurchaseOrderHeader.getPOHMinimalInfoForPOLine(purchaseOrderLineID);
				documentNumberPO = poh.getPurchaseOrderNumber();
				// A purchase order of type 0 maps to document type 2, and any other type maps to
				// 1. Type 1 also switches the receipt transaction type and the prefix.
				documentTypePO = poh.getPurchaseorderType() == 0 ? 2 : 1;

				boolean hasModuleHTSSTOCKTRANSACTIONS = systemSettingsAndModulesMgr.hasModule(ABSModules.HTSSTOCKTRANSACTIONS);

				if ( poh.getPurchaseorderType() == 1 ) {
					documentPrefixPO =  hasModuleHTSSTOCKTRANSACTIONS ? "E" : null;
					transactionTypeReceivePOID = 411L;
				}else {
					documentPrefixPO =  hasModuleHTSSTOCKTRANSACTIONS ? "Z" : null;
					transactionTypeReceivePOID = 12L;
				}

			}

			ProductSizeQuality psq = new ProductSizeQuality();
			psq.setQualityGradeId(qg.getID());
			psq.setStockReservationPerGrade_ID(srgID);
			psq.setValuationMethod(qg.getStockValuationMethod());
			psq.setQuantity(unique ? 1 : qtyToIssue);

			psqL = new ArrayList(1);
			psqL.add(psq);

		}

		int stockValuationMethod = 0;
		double stockTransactionPrice = 0;

		/*
		 * Issue from SDO back orders: valuation method and price come from the back order processing
		 */
		boolean calledFromIssueItemsFromSDO = hasAdvancedPurchasing() &&
				( woOrigin == 8
				|| woOrigin == 9 ) ;

		if ( calledFromIssueItemsFromSDO ) {

			WorkOrderLine wol = new WorkOrderLine(workOrderLineID);
			pdWorkOrderLine.loadInfo(wol);
			pdWorkOrder.loadInfo(wol.getWorkOrder());
			stockValuationMethod = wol.getRequestedGrade().getStockValuationMethod();
			StockValueDTO stv = Main.getBean(IssueFromSDOBackOrdersProcessing.class).calculateStockTransactionPrice(wol, srgID, qtyToIssue);
			stockTransactionPrice = stv.getCalculationPrice();

		}


		//Update stock transaction history now
		long stockTransactionID = stockRoomService.createOrStoreStockTransaction(
				srgID, 
				reasonCodeID, 
				-qtyToIssue, 
				unique, 
				transactionTypeIssueID,
				false,
				new Date(time), 
				new Timestamp(time), 
				fromStockRoomLocationID,
				toStockRoomLocationID,
				0, 
				0, 
				null,
				stockValuationMethod,
				stockTransactionPrice,
				uniqueItemID,
				-1,
				""
				);


		// Document type follows the origin here, 8 or 9 as is.
		if ( woOrigin == 8
				|| woOrigin == 9 ) {

			int documentType = -999 ;

			if ( woOrigin == 8 ) 
				documentType = 8;
			else if ( woOrigin == 9 ) 
				documentType = 9;

			pdStockTransaction.updateStockTransaction(
					stockTransactionID,
					transactionTypeIssueID, 
					srgID, 
					pdWorkOrderLine.getParentWONumber(workOrderLineID),
					documentType);

		}else if ( woOrigin == 6 || pdWorkOrderLine.isSales(reasonCodeID, workOrderLineID) ) {

			// Inside this branch origin 1 happens only when the sales check is true; origin 6
			// always gets document type 6.
			pdStockTransaction.updateStockTransaction(
					stockTransactionID,
					woOrigin == 1 
					? ABSNumberUtils.toLong(100250L, -1) 
							: ABSNumberUtils.toLong(100150L,-1),
							srgID, 
							pdWorkOrderLine.getParentWONumber(workOrderLineID),
							woOrigin == 1  ? 3 : 6);

		}else {


			pdStockTransaction.updateStockTransaction(
					stockTransactionID,
					ABSNumberUtils.toLong(100122L, -1),
					srgID, 
					pdWorkOrderLine.getParentWONumber(workOrderLineID),
					3);

		}

		//If the reservation's size differs from the work order line's size, store the new size on the stock transaction
		if ( woOrigin != 8 ) {

			long wolSizeDefID = HelperService.getIDByCode("WORKORDERLINE", "WORKORDERLINE_ID", "SIZEDEFINITION_LINK_ID", workOrderLineID);
			SizeDefinition szW = new SizeDefinition(wolSizeDefID);
			pdSizeDefinition.loadInfo(szW);
			SizeDefinition srgSize = pdStockReservationPerGrade.getSRGSize(srgID);

			long sizedefID = wolSizeDefID;

			if ( existsProdConversionForWol(workOrderLineID, uniqueItemID) )
				sizedefID = srgSize.getID();

			// The size is stored when it differs from the line's size or the line's size is an
			// unfinished length. When a product conversion exists, the reservation's size is
			// stored instead of the line's size.
			if ( ( wolSizeDefID != srgSize.getID() ) || szW.isUnfinishedLength() ){

				pdStockTransaction.updateColumn("STOCKTRANSACTION", "NEWSIZEDEFINITION_ID", stockTransactionID, sizedefID);

			}


		}

		stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionID, workOrderLineID, -qtyToIssue);


		// Receipt and back order issues skip this, so stock is never topped up twice. Example:
		// issuing 5 with 3 on stock books a correction of +2 against the source location.
		if ( !calledFromReceiveItemsFromPO && !calledFromIssueItemsFromSDO && qtyToIssue > qtyExistingOnStock ) {

			stockTransactionID = stockRoomService.createOrStoreStockTransaction(
					srgID,
					reasonCodeID,
					(long) qtyToIssue - qtyExistingOnStock,
					unique,
					transactionTypeCorrectionID,
					false,
					new Date(time),
					new Timestamp(time),
					fromStockRoomLocationID,
					fromStockRoomLocationID,
					0,
					0,
					null,
					0,
					0,
					-1,
					-1,
					"");

			pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeCorrectionID, srgID);
		}

		// The receipt books the same quantity back in, priced from the product value of the single
		// size and quality row built above, so the issue and the receipt balance each other.
		if ( calledFromReceiveItemsFromPO ) {
			//receive the issued quantity from the purchase order

			StockValueDTO stv = pdStockRoom.getProductValue(psqL, -1);

			stockTransactionID = stockRoomService.createOrStoreStockTransaction(
					srgID,
					reasonCodeID,
					qtyToIssue,
					unique,
					transactionTypeReceivePOID,
					false,
					new Date(time),
					new Timestamp(time),
					-1,
					-1,
					documentTypePO,
					documentNumberPO,
					documentPrefixPO, 
					stockValuationMethodPO,  
					stv.getCalculationPrice(),
					-1,
					-1,
					""
					);

			if ( purchaseOrderLineID > 0 ) {

				//immediate issue
				stockRoomService.createOrStorePurchaseOrderStockTransaction(stockTransactionID, purchaseOrderLineID, qtyToIssue, referenceImmediateIssue);

			}

		}

	}

	/**
	 * Checks whether a product conversion exists for the customer of the work order,
	 * from the product of the work order line to the product of the unique item.
	 */
	public boolean existsProdConversionForWol(long workOrderLineID, long uniqueItemID) throws ServerArchipelException {

		// Negative IDs mean no line or no unique item, so there is nothing to convert.
		if ( workOrderLineID < 0 || uniqueItemID < 0 )
			return false;

		if ( !systemSettingsAndModulesMgr.hasModule(ABSModules.PHASEINOUTPLPC) )
			return false;

		long custN = pdWorkOrder.getCustomerNumberForWO(pdWorkOrderLine.getParentWOID(workOrderLineID));

		// A work order without a positive customer number cannot have a customer-specific
		// conversion.
		if ( custN <= 0 )
			return false;

		long wolProdID = HelperService.getIDByCode("WORKORDERLINE", "WORKORDERLINE_ID", "PRODUCT_LINK_ID", workOrderLineID);
		long custID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", custN);
		long uiProdID = pdUniqueItem.getProductForUniqueItem(uniqueItemID);

		return pdProductConversion.existsProductConversion(custID, wolProdID, uiProdID);

	}

	//issue sales
	public long issueSalesItem(long workOrderLineID, long processBusinessUnitID, String idCode, int quantity, long ragReasonID, ArrayList reservations, ArrayList emblems,
			boolean putMissingFlag, long missingFlagDate,String missingFlagRemark,
			boolean calledFromReceiveItemsFromPO, int quantityDirect,
			long pickListId, long pickListLineOriginId)
	throws ServerArchipelException {

		// Delegates with -1 and null for the two trailing arguments.
		return issueSalesItem(workOrderLineID, processBusinessUnitID, idCode, quantity, ragReasonID, reservations, emblems,
				putMissingFlag, missingFlagDate, missingFlagRemark, 
				calledFromReceiveItemsFromPO, quantityDirect, pickListId, pickListLineOriginId, -1, null);

	}


	/**
	 * Issues one work order line: a single scanned item when idCode is non-empty, otherwise
	 * quantity pieces. It writes stock, sales, issue and receive history, then the filled
	 * quantity, and returns the work order status ID from updateWorkOrderStatus.
	 */
	public long issueSalesItem(long workOrderLineID, long processBusinessUnitID, String idCode, int quantity, long ragReasonID, List reservations, List emblems, boolean putMissingFlag, long missingFlagDate, String missingFlagRemark, boolean calledFromReceiveItemsFromPO, int quantityDirect, long pickListId, long pickListLineOriginId, long purchaseOrderLineID, String referenceImmediateIssue) throws ServerArchipelException {
		UniqueItem uniqueItem                   = null;
		boolean    fromModifiedStock            = false;
		boolean    oldCustomerOwned             = false;
		long       oldQualityGradeID            = -1;
		Customer   oldCustomerRelated           = null;
		SizeDefinition unfinishedSDef           = null;
		boolean    isValueChangedForWO          = false;
		boolean    fromPLBasedIssue             = false;
		// The issue counts as pick list based only when both the pick list ID and the origin line
		// ID are positive. The pick list issued quantity is then updated at the end.
		if (pickListId > 0 && pickListLineOriginId > 0) {
			fromPLBasedIssue = true;
		}
		WorkOrderLine workOrderLine           = new WorkOrderLine(workOrderLineID);
		// The work order line row is locked before it is read, so two issues on the same line
		// cannot both use the same open quantity.
		pdWorkOrderLine.lockAndGetUpdateInfo(workOrderLine);
		pdWorkOrderLine.loadInfo(workOrderLine);
		pdWorkOrder.loadInfo(workOrderLine.getWorkOrder());
		pdCustomer.loadInfo(workOrderLine.getWorkOrder().getCustomer());
		pdDistributionPoint.loadInfo(workOrderLine.getWorkOrder().getDistributionPoint());
		pdProduct.loadInfo(workOrderLine.getProduct());
		int        qtyToIssue                   = (int) workOrderLine.getQuantityTODO();
		// A non-empty idCode means one uniquely coded item, so the passed quantity is ignored and
		// set to 1.
		boolean    unique                       = ( idCode != null && !"".equals(idCode) );
		if ( unique )   {
			quantity = 1;
		}
		BusinessUnit processBusinessUnit       = new BusinessUnit(processBusinessUnitID);
		pdReasonCode.loadInfo(workOrderLine.getReasonCode());
        Customer relatedCustomer                = null;
        // Sales go to the related customer only when the work order bills to it and one exists.
        // Otherwise they go to the work order's own customer.
        if (workOrderLine.getWorkOrder().isBillToCustomerRelated())  {
        	relatedCustomer = workOrderLine.getWorkOrder().getCustomer().getRelatedCustomer();
        }
       	if ( relatedCustomer == null )  {
       		relatedCustomer = workOrderLine.getWorkOrder().getCustomer();
       	}
        StockRoomLocation oldSrl = null;
        boolean isPickingSalesNotes = pdWorkOrder.isStockroomRegisterPickingFlag(workOrderLine.getWorkOrder().getID(),"REGISTERPICKINGFORSALESNOTE");

        // When called from a purchase order receipt, a line without its own purchase order line is
        // linked to the given one for this call only. The flag records this so the link can be
        // taken off again before storing.
        if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() == null && purchaseOrderLineID != -1) {
        	workOrderLine.setPurchaseOrderLine(new PurchaseOrderLine(purchaseOrderLineID));
        	isValueChangedForWO = true;
        }
        
        if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
        	pdPurchaseOrderLine.loadInfo(workOrderLine.getPurchaseOrderLine());
    	    pdPurchaseOrderHeader.loadInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());

    	    // The purchase order line and header are locked before their quantities are updated
    	    // later in this call.
    	    pdPurchaseOrderLine.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine());
    	    pdPurchaseOrderHeader.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
        }

        if ( unique )   {

            uniqueItem = getScanProcedures().getCurrentUniqueItem(idCode);
			// These values are read before the item is changed, so the stock update below can undo
			// or move stock based on the item's state before the issue.
			oldQualityGradeID = uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID();
			oldSrl = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
			oldCustomerOwned = uniqueItem.isCustomerOwned();
			oldCustomerRelated = uniqueItem.getRelatedCustomer();
            unfinishedSDef = uniqueItem.getSizeDefinition();

            Timestamp cTimestamp = new Timestamp(System.currentTimeMillis());
          	Date      cDate      = new Date(System.currentTimeMillis());
          	UniqueItemPool uip = new UniqueItemPool(uniqueItem);
          	//  Issue the sales item
          	uip.setPrevStatus(uniqueItem.getStatus());
          	uip.setStatus(new Status(appServerCache.getStatusID("UI", "50", getSession().getLocale())));
          	uip.setStatusChangeDate(cTimestamp);
          	uip.setPrevStay(uniqueItem.getStay());
          	uip.setStay(new Stay(appServerCache.getStayID(1, 20, getSession().getLocale())));
          	uip.setStayChangeDate(cTimestamp);
          	uip.setCustomerOwned(true);
          	uip.setDistributionPoint(workOrderLine.getWorkOrder().getDistributionPoint());
          	uip.setRelatedCustomer(relatedCustomer);
          	uip.setFinishingMethod(workOrderLine.getFinishingMethod());
          	uip.setPoolItem(0);
          	uip.setStartRentFrom(0);
          	uip.setLastScanDate(cTimestamp);
          	uip.setItemInfoUpdateDate(cDate);
            pdUniqueItem.storeInfo(uip);

            uip.getUniqueItemFixedInfo().setIssuedByWorkOrder(workOrderLine.getWorkOrder());
            uip.getUniqueItemFixedInfo().setStockRoomLocation(null);
            uip.getUniqueItemFixedInfo().setReasonCode(workOrderLine.getReasonCode());
            // Adds the days between the last on-stock date and today to the running total before
            // the stock room location is cleared. Example: 5 earlier days plus 3 days now gives 8.
            uip.getUniqueItemFixedInfo().setDaysInStockPrevious(uip.getUniqueItemFixedInfo().getDaysInStockPrevious() + ABSDateUtils.getNoDaysInBetween(uip.getUniqueItemFixedInfo().getLastOnStockDate(), cDate));
            pdUniqueItemFixedInfo.storeInfo(uip.getUniqueItemFixedInfo());

            Scan scan = uip.makeScan(getSession().toUserSession(), 50L);
            // The scan time is set one second ahead of the other timestamps from this call, so the
            // scan sorts after the status and stay change stored above.
            scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000));
            pdScan.create(scan);
            ArrayList modificatons = pdUniqueItem.loadAllModifications(uniqueItem.getID());
          	if (modificatons != null && !modificatons.isEmpty()) {
          		Iterator it = modificatons.iterator();
          		// Stops at the first modification that is not stock with standard size. One such
          		// modification marks the whole item as coming from modified stock.
          		while (it.hasNext() && !fromModifiedStock) {
          			Modification m = (Modification) it.next();
          			if (m != null) {
          				if (!m.isStockWithStandardSize()) {
          					fromModifiedStock = true;
          				}
          			}
          		}
          	}
          	// The item is marked as a pool item only for the rag call and reset to 0 afterwards.
          	// The stored pool value set above stays 0.
          	if ( ragReasonID != -1 )  {
          	    uip.setPoolItem(1);
          	    getScanProcedures().ragUniqueItemFromStock(uip, new RagReason(ragReasonID), fromModifiedStock);
          	    uip.setPoolItem(0);
          	}
        }

        // The immediate issue reference is kept only when the line has a purchase order header
        // with order type 0. Otherwise it is cleared before any stock or receive history uses it.
        if ((  workOrderLine.getPurchaseOrderLine() == null )||(  workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() == null)) {
        	referenceImmediateIssue= null;	
        }
        else 
        	if(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getOrdertype() != 0) {
        		referenceImmediateIssue= null;	
        	}
        
        if ( unique )   {
            // When the work order has no distribution point, the customer's first one is filled
            // in, because the department is read from it just below.
            if ( workOrderLine.getWorkOrder().getDistributionPoint() == null )   {
          	    workOrderLine.getWorkOrder().setDistributionPoint(pdDistributionPoint.getFirstDistributionPointOfCustomer(workOrderLine.getWorkOrder().getCustomer().getID()));
            }
            getScanProcedures().createGarmentSalesHistory(uniqueItem,
                                                          workOrderLine.getWorkOrder().getCustomer(),
                                                          workOrderLine.getWorkOrder().getDistributionPoint().getDepartment(),
                                                          workOrderLine.getWorkOrder().getDistributionPoint(),
                                                          null,
                                                          workOrderLine.getProduct(),
                                                          workOrderLine.getSizeDefinition(),
                                                          uniqueItem.getUniqueItemFixedInfo().getQualityGrade(),
                                                          uniqueItem.getRelatedCustomer() != null,
                                                          1,      //  Quantity
                                                          100.0,
                                                          oldSrl.getStockRoom(),
                                                          workOrderLine,
                                                          1,
                                                          workOrderLine.getReasonCode());
       	    // Stock is updated only when the work order delivers from mode 2 and the product
       	    // records passive stock. Otherwise only the histories are written.
       	    if(workOrderLine.getWorkOrder().getDeliverFrom() == 2L && 
       	       workOrderLine.getProduct().isRecordPassiveStock()) {
       	    	uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(oldSrl);
    	        // The old stock room location is put back on the item only for this call, because
    	        // the stored fixed info above already has it cleared.
    	        updateUniqueStockWO(uniqueItem, unfinishedSDef , fromModifiedStock,
    	                            oldQualityGradeID, workOrderLine.getID(), oldCustomerOwned, 
    	                            oldCustomerRelated, workOrderLine.getRequestedGrade().getID(),  
    	                            workOrderLine.getWorkOrder().getID(), calledFromReceiveItemsFromPO, null,
    	                            (long) workOrderLine.getReasonCode().getID(), -1, !workOrderLine.isCodeUniquely(), 
    	                            uniqueItem.getProduct(), !isPickingSalesNotes, fromPLBasedIssue, referenceImmediateIssue);
       	    }
            if (calledFromReceiveItemsFromPO){
        	    ReceiveInStockHistory receiveInStockHistory = uniqueItem.makeReceiveInStockHistory(getSession().toUserSession(), workOrderLine.getPurchaseOrderLine(), 0, referenceImmediateIssue);
       	        pdReceiveInStockHistory.create(receiveInStockHistory);
            }
        } else {
            Hashtable htable = null;
       	    if(workOrderLine.getWorkOrder().getDeliverFrom() == 2L && workOrderLine.getProduct().isRecordPassiveStock()) {
       	    	// Reservations decide which stock is used: a non-empty list goes to the
       	    	// reservation update, and null or empty uses the plain stock update.
       	    	if (reservations != null && !reservations.isEmpty()){
       	    		htable = updateNonUniqueStockWOAndReservations(quantity, workOrderLine.getID(), workOrderLine.getWorkOrder().getID(), oldCustomerOwned, calledFromReceiveItemsFromPO, (long) workOrderLine.getReasonCode().getID(), (workOrderLine.getPurchaseOrderLine()==null)?-1:workOrderLine.getPurchaseOrderLine().getID(), reservations, !isPickingSalesNotes, 0, fromPLBasedIssue, 0, referenceImmediateIssue, true, false);
       	    	} else {
       	            htable =  updateNonUniqueStockWO(quantity, workOrderLine.getID(), workOrderLine.getWorkOrder().getID(), oldCustomerOwned, calledFromReceiveItemsFromPO, (long) workOrderLine.getReasonCode().getID(), (workOrderLine.getPurchaseOrderLine()==null)?-1:workOrderLine.getPurchaseOrderLine().getID(), !isPickingSalesNotes, quantityDirect, -1, fromPLBasedIssue, 0, referenceImmediateIssue, true);
       	    	}
       	    	
       	    }
       	    
       	    // Each stock room returned by the stock update lowers this count by what it supplied,
       	    // starting from the open quantity. Example: 10 open and rooms giving 4 and 3 leave 3.
       	    int stilltoIssue = qtyToIssue;
       	    
            if ( workOrderLine.getWorkOrder().getDistributionPoint() == null )   {
          	    workOrderLine.getWorkOrder().setDistributionPoint(pdDistributionPoint.getFirstDistributionPointOfCustomer(workOrderLine.getWorkOrder().getCustomer().getID()));
            }
     	    
     	    // htable maps each StockRoom to the Long quantity taken from it. It stays null when no
     	    // stock update ran, and then the whole quantity is booked on the processing stock
     	    // room.
     	    if(htable != null && htable.keys()!= null && htable.keys().hasMoreElements()){
     	    	int totalQty = 0;
                for (Enumeration enumIter = htable.keys(); enumIter.hasMoreElements(); ) {
                	StockRoom stockRoom = (StockRoom) enumIter.nextElement();
                	Long iQty = (Long)htable.get(stockRoom);
                	getScanProcedures().createGarmentSalesHistory(null,
                            workOrderLine.getWorkOrder().getCustomer(),
                            workOrderLine.getWorkOrder().getDistributionPoint().getDepartment(),
                            workOrderLine.getWorkOrder().getDistributionPoint(),
                            null,
                            workOrderLine.getProduct(),
                            workOrderLine.getSizeDefinition(),
                            workOrderLine.getRequestedGrade(), 
                            workOrderLine.getWorkOrder().isBillToCustomerRelated(),
                            iQty.intValue(),
                            0.0,
                            stockRoom, 
                            workOrderLine,
                            1,
                            workOrderLine.getReasonCode());
                	totalQty += iQty.intValue();
                	stilltoIssue -= iQty.intValue();
                }
                // When the stock rooms together did not cover the issued quantity, one more sales
                // history row goes on the processing stock room. Its quantity is the rest of the
                // open work order quantity, which is not always equal to quantity minus totalQty.
                if (totalQty != quantity){
                	getScanProcedures().createGarmentSalesHistory(null,
                            workOrderLine.getWorkOrder().getCustomer(),
                            workOrderLine.getWorkOrder().getDistributionPoint().getDepartment(),
                            workOrderLine.getWorkOrder().getDistributionPoint(),
                            null,
                            workOrderLine.getProduct(),
                            workOrderLine.getSizeDefinition(),
                            workOrderLine.getRequestedGrade(), 
                            workOrderLine.getWorkOrder().isBillToCustomerRelated(),
                            stilltoIssue,
                            0.0,
                            workOrderLine.getWorkOrder().getProcessingStockRoom(), 
                            workOrderLine,
                            1,
                            workOrderLine.getReasonCode());
                	
                }
     	    } else {
     	    	getScanProcedures().createGarmentSalesHistory(null,
                        workOrderLine.getWorkOrder().getCustomer(),
                        workOrderLine.getWorkOrder().getDistributionPoint().getDepartment(),
                        workOrderLine.getWorkOrder().getDistributionPoint(),
                        null,
                        workOrderLine.getProduct(),
                        workOrderLine.getSizeDefinition(),
                        workOrderLine.getRequestedGrade(), 
                        workOrderLine.getWorkOrder().isBillToCustomerRelated(),
                        quantity,
                        0.0,
                        workOrderLine.getWorkOrder().getProcessingStockRoom(), 
                        workOrderLine,
                        1,
                        workOrderLine.getReasonCode());
     	    }
     	    
            if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null){
        	
        	    ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(getSession().getCurrentBusinessUnit(), workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom(), workOrderLine.getReasonCode(), workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer(), workOrderLine.getProduct(), workOrderLine.getSizeDefinition(), workOrderLine.getRequestedGrade(), (workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer() != null), 0, 0, quantity, workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseOrderNumber(), getSession().getWorkstationCode());
                receiveInStockHistory.setSupplierDelNoteNumber(referenceImmediateIssue); 
                receiveInStockHistory.setPurchaseOrderLine(workOrderLine.getPurchaseOrderLine());

       	        pdReceiveInStockHistory.create(receiveInStockHistory);
            }
        }

        // create Issue History
        IssueHistory issueHistory = NonUniqueItem.makeIssueHistory(getSession().toUserSession(), processBusinessUnit, workOrderLine.getWorkOrder().getCustomer(), relatedCustomer, new Date(System.currentTimeMillis()), false, false, workOrderLine.getRequestedGrade(), workOrderLine.getRequestedGrade(), workOrderLine.getReasonCode(), workOrderLine.getProduct(), workOrderLine.getSizeDefinition(), null);
        issueHistory.setQuantity(quantity);
        issueHistory.setDistributionPoint(workOrderLine.getWorkOrder().getDistributionPoint());
        issueHistory.setIssueStatus(1);
        getScanProcedures().updateUIEmblems(emblems, uniqueItem, workOrderLine.getProduct(), issueHistory, workOrderLine.getWorkOrder().getCustomer(), workOrderLine.getWorkOrder().getDistributionPoint(), workOrderLine.getWorkOrder().getWearerEmployment(), workOrderLine.getReasonCode(), 1, quantity, workOrderLineID, true);

        // Flag for missing emblem
        if (putMissingFlag) {
      		Flag flagMissingEmblem = getScanProcedures().getAutomaticFlag(11);
      		if (flagMissingEmblem != null) {
      			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagMissingEmblem, ABSDateUtils.fromLongToDate(missingFlagDate), missingFlagRemark);
      	  	    uniqueItemFlag.setDbFlag('I');
                // The flag list is created on first use, and the whole list is stored again with
                // the new flag marked 'I'. This needs a unique item, because a non-unique issue
                // has none.
                if (uniqueItem.getAllUniqueItemFlags() == null) {
                	uniqueItem.setAllUniqueItemFlags(new ArrayList());
                }
                uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
                pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
      		}
     	}
        if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
        	updateStockAndPurchaseOrderInfo( (workOrderLine.getWorkOrder().getDeliverFrom()==1L), workOrderLine, quantity, workOrderLine.getRequestedGrade().getID());
        	
        	//transfering stock
        	
        	boolean hasTransferStock = systemSettingsAndModulesMgr.hasModule(ABSModules.TRANSFERSTOCK);
        	if (hasTransferStock && workOrderLine.getPurchaseOrderLine()!= null && workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader()!=null){
        		// Stock transfer objects are updated only when the transfer stock module is
        		// present and the purchase order type is 1. The header customer ID is passed as -1
        		// when the header has no customer.
        		if(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseorderType() == 1){
        		 updateStockTranferObjectsIssuePO(false, true, "", workOrderLine.getProduct().getID(), workOrderLine.getSizeDefinition().getID(), workOrderLine.getRequestedGrade().getID(), (workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer() != null ? workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer().getID() : -1), quantity,workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getID());             		
        		}
        	}
        	//end transfering stock
        }
        workOrderLine.setQuantityFilled(workOrderLine.getQuantityFilled() + quantity);
        // The completion date is set once the open quantity reaches zero or less, using the
        // quantity filled just above.
        if (workOrderLine.getQuantityTODO()<=0) {
        	workOrderLine.setCompletionDate(new Date(System.currentTimeMillis()));
        }
        
        PurchaseOrderLine pol = null;
        // The purchase order line linked earlier in this call is detached before storing, so the
        // stored work order line keeps no link it did not have before. It is put back right after
        // the store so later code still sees it.
        if (calledFromReceiveItemsFromPO && (isValueChangedForWO && purchaseOrderLineID != -1 && workOrderLine!= null) && workOrderLine.getPurchaseOrderLine()!= null ){
			 pol = workOrderLine.getPurchaseOrderLine(); 
			workOrderLine.setPurchaseOrderLine(null);
		}
		
		 // This runs after every history and stock write, so quantity filled, completion date and
		 // line data are stored last.
		 pdWorkOrderLine.storeInfo(workOrderLine);
		 if (calledFromReceiveItemsFromPO && (isValueChangedForWO && purchaseOrderLineID != -1 && workOrderLine != null)){
 			workOrderLine.setPurchaseOrderLine(pol);
 		}
    	long newWorkOrderStatusID = pdWorkOrder.updateWorkOrderStatus(workOrderLine.getWorkOrder().getID());
    	//update PickList info
		if (fromPLBasedIssue) {
			pdPickListLineOrigin.updatePLIssuedQuantityFromPLBasedIssue(quantity,
					pickListId, pickListLineOriginId, workOrderLine.getWorkOrder().getID());
		}

    	return newWorkOrderStatusID;
	}

	
	/**
	 * Issues item(s) to a wearer employment. When generated unique items are given, one issue history
	 * with quantity 1 is created per item; otherwise a single issue history with the full quantity is created.
	 */
	public void updateIssue(BusinessUnit processBusinessUnit, WearerEmployment wearerEmployment, WearerInventory wearerInventory, 
			Customer relatedCustomer, int startRentFrom, Date deliveryDate, boolean itemFreeOfCharge, boolean itemWillBeSold, 
			QualityGrade qualityGrade, QualityGrade requestedGrade, ReasonCode reasonCode, WorkOrderLine workOrderLine, int quantity, 
			StockRoom stockRoom, List emblems, boolean customerRelated, boolean calledFromReceiveItemsFromPO,
			SubstituteProduct substProduct, SubstituteSize substSize, List genUniqueItems, int totalQty, int qtyToIssue)  
			throws ServerArchipelException
	{
        // When startRentFrom is 1, rent starts today instead of on deliveryDate.
        IssueHistory issueHistory = NonUniqueItem.makeIssueHistory(getSession().toUserSession(), processBusinessUnit, 
        		wearerEmployment.getWearer().getCustomer(), relatedCustomer, startRentFrom == 1? new Date(System.currentTimeMillis()):deliveryDate, 
        		itemFreeOfCharge, itemWillBeSold, qualityGrade, requestedGrade, reasonCode, workOrderLine.getProduct(), 
        		wearerInventory.getSizeDefinition(), wearerEmployment); 

        // With a substitute, the issued product and size become the substitute's, and the ordered
        // product and size are kept as the substitute reference. substSize must be non-null
        // whenever substProduct is.
        if (substProduct != null) {
            issueHistory.setProduct(substProduct.getProduct());
            issueHistory.setSizeDefinition(substSize.getSize());
            if (substSize.getQualityGrade()!= null) {
                issueHistory.setIssueGrade(substSize.getQualityGrade());
            }
            issueHistory.setSubstituteProduct(workOrderLine.getProduct());
            issueHistory.setSubstituteSizeDefinition(wearerInventory.getSizeDefinition());
        }
        issueHistory.setStockRoom(stockRoom);
        // Receiving from a purchase order overrides the given stock room with the purchase order
        // header's stock room, but only when both the line and the header exist.
        if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine()!= null  
        		&& workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() != null) {
            issueHistory.setStockRoom(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom());
        }

        issueHistory.setWorkOrder(workOrderLine.getWorkOrder());
        // Without a customer, -1 is passed as the customer id for the invoice business unit
        // lookup.
        if (issueHistory.getCustomer() != null) {
            issueHistory.setInvoicedBusinessUnit(
            pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(),
                                issueHistory.getProduct().getID(), true, false));
        }
        else {
            issueHistory.setInvoicedBusinessUnit(
            pdProduct.getInvoiceBusinessUnit(-1L,
                                issueHistory.getProduct().getID(), true, false));
        }
        
        boolean isUnique = false;
        int i = 0;
        
        if (genUniqueItems != null && !genUniqueItems.isEmpty()) {
        	isUnique = true;
        	boolean firstIssue = getScanProcedures().isFirstIssuePerEmployment(wearerEmployment.getID());
        	// Loops exactly quantity times and always takes the head of genUniqueItems, removing
        	// it after create, so genUniqueItems must hold at least quantity items or get(0)
        	// throws; the caller's list is consumed.
        	for (; i < quantity;) {
        		UniqueItem ui = (UniqueItem)genUniqueItems.get(0);
        		// The same IssueHistory object is reused for every item and created once per pass,
        		// so each field set in a pass also carries into the next pass unless it is set
        		// again.
        		issueHistory.setQuantity(1);
        		issueHistory.setUniqueItem(ui);
                // On a flat rated customer, only the first issue for the employment keeps status
                // 0; each later item, including later items in this same loop, gets status 1
                // because firstIssue is cleared after each create.
                if (issueHistory.getIssueStatus() == 0 && 
                		wearerEmployment.getDistributionPoint().getDepartment().getCustomer().isFlatRatedTypeCharge() && !firstIssue) {
                	issueHistory.setIssueStatus(1);
                }
                getScanProcedures().postIssueHistoryStatusToFreeOfChargeForPrepOrEmblemChargeOnFirstWearerInvoice(issueHistory,
                		processBusinessUnit, ui, wearerEmployment);
                if (ui != null && ui.getUniqueItemFixedInfo() != null) {
                	StockRoomLocation srl = ui.getUniqueItemFixedInfo().getStockRoomLocation();
                    StockReservationPerGrade srg = null;
                    // A failed reservation lookup is only logged, and the issue then goes on with
                    // a null original stock definition.
                    try { 
                        srg  = (StockReservationPerGrade)pdStockReservationPerGrade.getStockReservationPerGrade(
                        stockRoom != null ? stockRoom.getID() : (srl != null ? srl.getStockRoom().getID() : -1L), 
                        ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.isCustomerOwned(), 
                        relatedCustomer == null ? -1L: relatedCustomer.getID(), ui.getUniqueItemFixedInfo().getQualityGrade().getID());
                    }
                    catch (ServerArchipelException sae) {
                    	ExceptionHandlerServer.handleWithLogOnly(sae, "ERR-issueNonPoolUniqueItem-srg:" + sae.getMessage());
                    }
                    issueHistory.setOriginalGrade(qualityGrade);
                    issueHistory.setOriginalStockDefPerItem(srg != null ? srg.getStockDefinitionPerItem() : null);
                    // When the item has no location but has a delivery note number above zero, a
                    // location is built from that number.
                    issueHistory.setStockRoomLocation(srl == null && ui.getLastDeliveryNoteNumber() > 0L ? 
                       new StockRoomLocation(ui.getLastDeliveryNoteNumber()): srl);
                    issueHistory.setFromNonUniqueStock(true);
                    if (itemWillBeSold) {
                    	// Unique items are sold one at a time inside the loop, so the sale after
                    	// the loop runs only for non-unique issues.
                    	createGarmentSalesHistory(wearerEmployment, requestedGrade, reasonCode, workOrderLine, 1, stockRoom, customerRelated,
                    			issueHistory, ui);
                    }
                }
                getScanProcedures().setIssueHistoryExchangeChargeStatus(issueHistory, workOrderLine.getWorkOrder().getID(), wearerEmployment);
        		pdIssueHistory.create(issueHistory);
        		i++;
        		// After the first create, this employment no longer counts as a first issue for
        		// the rest of the loop, whatever isFirstIssuePerEmployment returned.
        		firstIssue = false;
        		genUniqueItems.remove(0);
        		List<UniqueItemEmblem> processedEmblems = new ArrayList<UniqueItemEmblem>();
                if (emblems != null) {
                	Iterator<UniqueItemEmblem> ite = (Iterator<UniqueItemEmblem>)emblems.iterator();
                    while (ite.hasNext()) {
                    	UniqueItemEmblem uie = (UniqueItemEmblem)ite.next();
                    	UniqueItemEmblem uie_1 = (UniqueItemEmblem)uie.makeCopy();
                    	// Splits each emblem's quantity evenly across the issued items with
                    	// integer division; for example 5 emblems over 2 items gives 2 per item
                    	// and the remainder of 1 is dropped.
                    	uie_1.setQuantity(uie.getQuantity()/quantity);
                		processedEmblems.add(uie_1);
                	}
                }
                Customer customerForEmblems = wearerEmployment.getWearer().getCustomer();
                getScanProcedures().updateUIEmblems(processedEmblems, ui, workOrderLine.getProduct(), 
                        issueHistory, customerForEmblems, 
                        wearerEmployment.getDistributionPoint(), wearerEmployment, reasonCode, 
                        getScanProcedures().computeEmblemHistoryStatus(itemFreeOfCharge, customerForEmblems), 1, workOrderLine.getID());
        	}
        }
        else {
        	issueHistory.setQuantity(quantity);
        	// A non-unique issue is a single history carrying the full quantity.
        	getScanProcedures().postIssueHistoryStatusToFreeOfCharge(issueHistory, processBusinessUnit, null, wearerEmployment, quantity);
        	pdIssueHistory.create(issueHistory);
        	ArrayList<UniqueItemEmblem> processedEmblems = new ArrayList<>();
        	if (emblems != null) {
        		Iterator<UniqueItemEmblem> ite = emblems.iterator();
        		while (ite.hasNext()) {
        			UniqueItemEmblem uie = (UniqueItemEmblem)ite.next();
        			UniqueItemEmblem uie_1 = (UniqueItemEmblem)uie.makeCopy();
        			// Divides before multiplying, so the per-unit share is truncated first; for
        			// example 5 emblems, totalQty 2 and quantity 2 gives (5/2)*2 = 4, not 5.
        			// totalQty of zero throws ArithmeticException when emblems are given.
        			uie_1.setQuantity((uie.getQuantity()/totalQty)*quantity);
        			processedEmblems.add(uie_1);
        		}
        	}
        	getScanProcedures().updateUIEmblems(processedEmblems, null, workOrderLine.getProduct(), 
        			issueHistory, wearerEmployment.getWearer().getCustomer(), 
        			wearerEmployment.getDistributionPoint(), wearerEmployment, reasonCode, 
        			issueHistory.getIssueStatus(), quantity, workOrderLine.getID());

        }

        // Guarded by !isUnique so that unique items, which were already sold per item, are not
        // sold twice.
        if (itemWillBeSold && !isUnique) {
        	createGarmentSalesHistory(wearerEmployment, requestedGrade, reasonCode, workOrderLine, quantity, stockRoom, customerRelated,
        			issueHistory, null);
        }
	}
	
	/**
	 * Records the sale of the issued garment(s), marking it as customer owned when the
	 * issue's stock room location is a customer owned location for the product.
	 */
	private void createGarmentSalesHistory(WearerEmployment wearerEmployment, QualityGrade requestedGrade, 
			ReasonCode reasonCode, WorkOrderLine workOrderLine, int quantity, StockRoom stockRoom,
			boolean customerRelated, IssueHistory issueHistory, UniqueItem ui) throws ServerArchipelException {
		Customer customer = wearerEmployment.getWearer().getCustomer();
		boolean isCOG = false;
		// The sale is marked customer owned only when the issue has a stock room location and that
		// location is a customer owned one for the product and customer.
		if (issueHistory.getStockRoomLocation() != null) {
			isCOG = pdStandardLocationPerProduct.isProductFromCustomerOwnedLocation(issueHistory.getStockRoomLocation().getID(),
					workOrderLine.getProduct().getID(), customer.getID());
		}

		getScanProcedures().createGarmentSalesHistory(ui, customer, wearerEmployment.getDistributionPoint().getDepartment(),
				wearerEmployment.getDistributionPoint(), wearerEmployment, workOrderLine.getProduct(), workOrderLine.getSizeDefinition(),
				requestedGrade, customerRelated, quantity, 0.0, stockRoom, workOrderLine, isCOG ? 1 : 0, reasonCode);
	}
	

	
    /**
     * Holds one ScanProcedures per session, built and initialized with the session's plant process
     * on first use. On a ServerArchipelException the stack trace is printed and null may be
     * returned.
     */
    public ScanProcedures getScanProcedures() {
        ScanProcedures sp = null;
		try {
			sp = (ScanProcedures)SessionCache.getSessionVariable(ScanMgr.class, "scanProcedures", null);
	        if (sp == null) {
	        	sp = Main.getBean(ScanProcedures.class);
	        	sp.initialize((PlantProcess)SessionCache.getSessionVariable (ScanMgr.class, "plantProcess"));
	          SessionCache.setSessionVariable(ScanMgr.class, "scanProcedures", sp);
	        }
		} catch (ServerArchipelException e) {
			e.printStackTrace();
		}
        return sp;
    }
    
    
    /**
     * Generates the next id code for the given package type from its database sequence,
     * left-padded with zeros to the configured length. Returns an empty string on failure.
     */
    public String generateIdCodeDatabase(int packageType) throws ServerArchipelException {
        String seqNameCode = "";
        // Only package type 3 gets a code in the sequence name; every other type gives a name like
        // SEQ_UNIQUEITEM__5, with two underscores.
        if (packageType == 3) {
        	seqNameCode = "CONTAINER";
        }
        String sequenceName = "SEQ_UNIQUEITEM_" + seqNameCode + "_" + packageType;

        UniqueIdConfiguration configuration = pdUniqueIdConfiguration.getGenerateConfigurationForDatabase(packageType);
        try {
            return ABSStringUtils.LeftPad(pdUniqueItem.getStringSequenceNextVal(sequenceName), 
        	    configuration.getLength(), '0');
        }
        catch (SequenceNotFound snf){
            ExceptionHandlerServer.handle(snf, getResourceBundle().getString("msgConfigurationNotExist"));
        }
        catch (NullPointerException e) {
            ExceptionHandlerServer.handle(e, getResourceBundle().getString("msgConfigurationNotExist"));
        } catch (SeqNextValFailure snvf) {
            ExceptionHandlerServer.handle(snvf, getResourceBundle().getString("msgMaxCodeReached"));
        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
        }
        // Reached only when a handler returns and does not throw; callers must treat the empty
        // string as no code.
        return ("");
    }
    
    /**
     * Loads the full info of each item, reports it through the progress listener and
     * processes its out scan.
     * @param proxyPL progress listener receiving the report lines
     * @param items the items to out scan
     * @param deliveryDate date shown for items without a last issue date
     * @return the delivery scans of the processed items
     */
    public ArrayList<DeliveryScan> generateDeliveryScanForOutScanWorkOrdersInBatch (ProxyCallbackProgressListener proxyPL, 
    		ArrayList<UniqueItemNonPool> items, Date deliveryDate) throws Exception 
    {
        ArrayList<DeliveryScan> deliveryScans = new ArrayList<DeliveryScan>();

        proxyPL.setMessage(getResourceBundle().getString("msgOutscannedItems"));
        // The report lines are fixed width: seven columns of 10 characters, split over two header
        // rows.
        proxyPL.setMessage(ABSStringUtils.rightPad("-",100,'-'));
        proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle().getString("Wearer"),      10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("msgWork"),   10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("Product"),       10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("Size"),      10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("ID_Code"),  10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("msgAssign"),  10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("msgFlag_"),    10,' '));
        proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle().getString("Number"),      10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("Order"),   10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("code"),       10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("code"),      10,' ')+
                    ABSStringUtils.rightPad("",10,' ')+
                    ABSStringUtils.rightPad(getResourceBundle().getString("msgDate"),  10,' ')+
                    ABSStringUtils.rightPad("",10,' '));
        proxyPL.setMessage(ABSStringUtils.rightPad("-",100,'-'));
        proxyPL.setNoOfUnitsBar(items.size());

        //get allInfo
        Iterator<UniqueItemNonPool> it = items.iterator();
        while(it.hasNext()) {
            UniqueItemNonPool uinp = (UniqueItemNonPool) it.next();
            pdUniqueItem.loadInfo(uinp);
            pdUniqueItemNonPool.loadInfo(uinp);
            // The plant must be loaded before processOutScan, which is given the item with its
            // business unit.
            uinp.getBusinessUnit().setPlant(new Plant(pdPlant.getPlantForBusinessUnit(uinp.getBusinessUnit().getID())));
            UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uinp.getID());
            pdUniqueItemFixedInfo.loadInfo(uif);
            uinp.setUniqueItemFixedInfo(uif);
            pdWearerEmployment.loadRelatedInfo(uinp.getWearerEmployment());
            pdProduct.loadInfo(uinp.getProduct());
            pdSizeDefinition.loadInfo(uinp.getSizeDefinition());
            
            //load the issuing work order and its number
            long workOrderNr = 0L;
            // Work order number 0 is shown for items with no issuing work order.
            if (uinp.getUniqueItemFixedInfo().getIssuedByWorkOrder()!=null) {
                pdWorkOrder.loadInfo(uinp.getUniqueItemFixedInfo().getIssuedByWorkOrder());
                workOrderNr = uinp.getUniqueItemFixedInfo().getIssuedByWorkOrder().getWorkOrderNumber();
            }
                        
            // add uniqueItem route
            UniqueItemRoute uir = new UniqueItemRoute(uinp.getID());
            try {
                pdUniqueItemRoute.loadInfo(uir,false);
            } catch (Exception e){
                // ignored: the item keeps an unloaded route
            }
            uinp.setUniqueItemRoute(uir);
            // add uniqueItem flags
            uinp.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(uinp.getID(), true));
            
            // The outgoing route is calculated only when scanning is done by route, after the
            // route and flags have been loaded.
            if (getScanProcedures().isScanByRoute()) {
                getScanProcedures().calculateOutgoingRoute(uinp);
            }
            String flags = "";
            // Shows the flag code for a single flag and the word for Multiple for more than one;
            // otherwise the column stays empty.
            if (uinp.getAllUniqueItemFlags() != null && uinp.getAllUniqueItemFlags().size() == 1)
                flags = ((Flag) uinp.getAllUniqueItemFlags().get(0)).getCode();
            if (uinp.getAllUniqueItemFlags() != null && uinp.getAllUniqueItemFlags().size() > 1)
                flags = getResourceBundle().getString("Multiple");
            
            proxyPL.setMessage(
                ABSStringUtils.rightPad(""+uinp.getWearerEmployment().getWearer().getWearerNumber(),10,' ')+
                ABSStringUtils.rightPad(""+workOrderNr,10,' ')+
                ABSStringUtils.rightPad(uinp.getProduct().getCode(),10,' ')+
                ABSStringUtils.rightPad(uinp.getSizeDefinition().getCode(),10,' ')+
                ABSStringUtils.rightPad(uinp.getPrimaryID(),10,' ')+
                ABSStringUtils.rightPad(uinp.getUniqueItemFixedInfo().getLastIssueDate() == null ? (deliveryDate !=null ? ""+deliveryDate: ""): ""+uinp.getUniqueItemFixedInfo().getLastIssueDate(),10,' ')+
                flags);
            // Each item is out scanned as it is reported; an exception stops the batch, with
            // earlier items already processed.
            deliveryScans.add(getScanProcedures().processOutScan(uinp, null, true, false, 95L, -1));
            
            proxyPL.incrementBar();
        }
        return deliveryScans;
    }


	/**
	 * This method will create 2 StockTransactionentries.
	 * 
	 * - 1 will be showing that the stock is increase
	 * 
	 * - 2 will be showing that the stock is decreased as it is issued to the
	 * customer.
	 */
	public void createStockCorrectionsForPL(PickListLine pll, int quantity, long reasonCodeId, boolean moduleHTSStockTrans,
			UniqueItem ui, long processingStockID, long issuedQualityGradeId, boolean fromModifiedStock, int reference)
			throws ServerArchipelException {
		int stockValuationMethInc = -1;
		int stockValuationMethDec = -1;
		double calcPriceIncrease = 0;
		double calcPriceDecrease = 0;
		PickListLineLocation plloc = new PickListLineLocation(0);
		StockTransaction st = null;

		// A reference of 0 means no source for the issued item was chosen, so no stock correction
		// is made at all.
		if (reference == 0)
			return;

		final ABSResourceBundle corrRes = ABSResourceBundle.getBundle("Scan_Res", getSession().getLocale());
		try {
			long transactionTypeId = 84L;
			// Load Reservation and STock definition per item for the aproapriate
			// information.
			StockReservationPerGrade srg = pll.getStockReservationPerGrade();
			pdStockReservationPerGrade.load(srg);
			StockDefinitionPerItem sdi = srg.getStockDefinitionPerItem();
			pdStockDefinitionPerItem.load(sdi);

			// Only the first pick list line location is used, so a line without locations is
			// rejected before any stock is touched.
			if (pll.getAllPickListLineLocation() == null || pll.getAllPickListLineLocation().isEmpty())
				throw new ServerArchipelException(corrRes.getString("msgNoPickListLocation"));

			plloc = (PickListLineLocation) pll.getAllPickListLineLocation().get(0);
			StockQuantity sq = pdStockQuantity
					.getStockQuantityInfoForPickingAssistant(plloc.getStockRoomLocation().getID(), srg.getID());
			if (sq == null)
				throw new ServerArchipelException(corrRes.getString("msgNoStockQuantityFound"));
			QualityGrade issuedQG = new QualityGrade(issuedQualityGradeId);
			pdQualityGrade.loadInfo(issuedQG);

			stockValuationMethInc = pll.getStockReservationPerGrade().getQualityGrade().getStockValuationMethod();
			stockValuationMethDec = issuedQG.getStockValuationMethod();
			// Stock type 1 adds to non-unique stock, 2 to unique stock and 3 to unique stock with
			// modifications; any other type changes no quantity but still gets both transactions.
			if (pll.getStockType() == 1)
				sq.setQtyNonUnique(sq.getQtyNonUnique() + quantity);
			else if (pll.getStockType() == 2)
				sq.setQtyUnique(sq.getQtyUnique() + quantity);
			else if (pll.getStockType() == 3)
				sq.setQtyUniqueWithModifications(sq.getQtyUniqueWithModifications() + quantity);

			pdStockQuantity.store(sq);

			// A valuation method outside 0 to 3 leaves the price at 0 for the increase
			// transaction.
			switch (stockValuationMethInc) {
			case 0:
				calcPriceIncrease = pdQualityGrade.callPurchasePrice(sdi);
				break;
			case 1:
				calcPriceIncrease = pdQualityGrade.calcPriceIncreaseFifo(srg);
				break;
			case 2:
				calcPriceIncrease = pdQualityGrade.callGetAvgPurchasePrice(srg);
				break;
			case 3:
				calcPriceIncrease = pdQualityGrade.callGetFixedSettlePriceAtDate(srg);
				break;
			}

			// Create the document that shows stock was increased for the
			// business unit.
			st = new StockTransaction(srg.getID(), new Date(System.currentTimeMillis()), reasonCodeId,
					transactionTypeId, pll.getStockType() != 1,
					new java.sql.Timestamp(System.currentTimeMillis()), -1, plloc.getStockRoomLocation().getID(), 0, 0,
					moduleHTSStockTrans ? "S" : null, stockValuationMethInc, calcPriceIncrease, null, quantity);
			// The new id is used as the document number, so the transaction is created, reloaded
			// and stored again to save that number.
			long stId = pdStockTransaction.create(st);
			pdStockTransaction.load(st);
			st.setDocumentNumber(stId);
			pdStockTransaction.store(st);

			// Establish second StockReservationPerGrade, this depends on
			// reference value.
			StockReservationPerGrade srgSq = new StockReservationPerGrade();
			StockDefinitionPerItem sdiSq = new StockDefinitionPerItem();
			long stockRoomLocId = -1;
			// References 1, 4, 5 and 6 take the stock of the scanned unique item from the
			// processing stock at the item's own fixed location, so ui must not be null here.
			if (reference == 1 || reference == 4 || reference == 5 || reference == 6) {

				sdiSq = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(processingStockID,
						ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.isCustomerOwned(),
						ui.getRelatedCustomer() != null ? ui.getRelatedCustomer().getID() : -1);

				srgSq = (StockReservationPerGrade) pdStockReservationPerGrade
						.getStockReservationPerGrade(sdiSq.getID(), issuedQualityGradeId);
				stockRoomLocId = ui.getUniqueItemFixedInfo().getStockRoomLocation().getID();
			}

			// check if the SearchForItemManual was used
			if (reference == 2) {
				srgSq = srg;
				sdiSq = sdi;
				stockRoomLocId = plloc.getStockRoomLocation().getID();
			}

			// check if reference is SearchBuyItem that will be used.
			if (reference == 3 || reference == 7) {
				sdiSq = sdi;
				srgSq = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(sdiSq.getID(),
						issuedQualityGradeId);
				stockRoomLocId = plloc.getStockRoomLocation().getID();
			}

			// For any reference other than 1 to 7, stockRoomLocId stays -1 and srgSq is the new
			// empty reservation, so the lookup is expected to find nothing and the method throws.
			sq = pdStockQuantity.getStockQuantityInfoForPickingAssistant(stockRoomLocId, srgSq.getID());
			// Validate the StockQuantity object
			if (sq == null)
				throw new ServerArchipelException(getResourceBundle().getString("msgNoStockQuantityFound"));

			// Set one item issued on the correct quantity place.
			if (reference == 2 || (reference == 3 || reference == 7)) {
				sq.setQtyNonUnique(Math.max(sq.getQtyNonUnique() - quantity, 0));
			} else if (((reference == 1 || reference == 4) && fromModifiedStock) || reference == 5)
				sq.setQtyUniqueWithModifications(sq.getQtyUniqueWithModifications() - 1);
			else
				sq.setQtyUnique(sq.getQtyUnique() - 1);
			pdStockQuantity.store(sq);
			// The price still comes from the first reservation and item definition, even when the
			// decrease is booked on another reservation; only the valuation method follows the
			// issued grade.
			switch (stockValuationMethDec) {
			case 0:
				calcPriceDecrease = pdQualityGrade.callPurchasePrice(sdi);
				break;
			case 1:
				calcPriceDecrease = pdQualityGrade.calcPriceIncreaseFifo(srg);
				break;
			case 2:
				calcPriceDecrease = pdQualityGrade.callGetAvgPurchasePrice(srg);
				break;
			case 3:
				calcPriceDecrease = pdQualityGrade.callGetFixedSettlePriceAtDate(srg);
				break;
			}

			// Create second StockTransaction.
			st = new StockTransaction(srgSq.getID(), new Date(System.currentTimeMillis()), reasonCodeId,
					transactionTypeId, reference != 2 && (reference != 3 && reference != 7),
					new java.sql.Timestamp(System.currentTimeMillis()), stockRoomLocId, -1, 0, 0,
					moduleHTSStockTrans ? "S" : null, stockValuationMethDec, calcPriceDecrease, null, quantity * -1);
			stId = pdStockTransaction.create(st);
			pdStockTransaction.load(st);
			st.setDocumentNumber(stId);
			pdStockTransaction.store(st);

		} catch (Exception ex) {
			throw new ServerArchipelException(ex.getMessage());
		}
	}

	/**
	 * This method should return the the uniqueItem that should be used for the
	 * issue process. Use the correct method depending on the database setting.
	 * 
	 * @throws ServerArchipelException 
	 */
	public UniqueItem getUniqueItemForIssue(String idCode) throws ServerArchipelException {
		// With unique garment IDs over all business units the current item is looked up first, and
		// only if it is missing and central stock is active are all business units searched.
		if (databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()) {
			UniqueItem uniqueItem = getScanProcedures().getCurrentUniqueItem(idCode);
			// If no unique item is found and the central stock module is
			// active, then search the ui in all bu's.
			if (uniqueItem == null && systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK)) {
				// The -1 business unit id asks for a search over all business units.
				uniqueItem = getScanProcedures().getUniqueItemByIDCode(-1L, idCode, true, true,
						false);
				// If the unique item is found, load the available info for
				// issue
				if (uniqueItem != null) {
					pdUniqueItem.loadInfoForIssue(uniqueItem);
				}
			}
			return uniqueItem;
		} else {
			// Without that setting the search is limited to the business unit of the current
			// session.
			UniqueItem ui = getScanProcedures().getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(),
					idCode, true);
			if (ui != null) {
				pdUniqueItem.loadInfoForIssue(ui);
				return ui;
			}

			return null;
		}
	}

	/**
	 * This overload passes -1L, null, 0 and null for the four trailing parameters of the full
	 * version.
	 */
	public ArrayList issueNonPoolItemFromStockWO(long ldeliveryDate, long routeID, long wearerInventoryID,
			long workOrderLineID, long workOrderID, long wearerEmploymentID, long processBusinessUnitID,
			boolean issueUnique, long reasonCodeID, long reqQualityGradeID, long qualityGradeID, int startRentFrom,
			long lstartDateFullRent, long lendDateFullRent, long lflagStartDate, boolean itemFreeOfCharge,
			boolean itemWillBeSold, boolean customerRelated, boolean outscanDelivery, boolean fromUniqueStock,
			ArrayList typeOfStock, String IDCode, int quantity, ArrayList modifications, ArrayList emblems,
			long codeLabelLayoutID, long nameLabelLayoutID, boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem,
			double replacementPrice, boolean putMissingFlag, long lmissingFlagDate,
			String missingFlagRemark, SubstituteProduct substProduct, SubstituteSize substSize,
			ArrayList reservations, final boolean updateUniqueItemsProductSize,
			boolean calledFromDirectIssue, int quantDirect, long uniqueItemToBeReplacedId,
			ArrayList uiFlagMissingModifications, int optionSelected, long pickListId, long pickListLineOriginId,
			DTONumber2 dtoPhaseInQty, String secondaryIDCode, long stopID, boolean isWorkOrderLineLinkedToPickList)
			throws ServerArchipelException {

		return issueNonPoolItemFromStockWO(ldeliveryDate, routeID, wearerInventoryID, workOrderLineID, workOrderID,
				wearerEmploymentID, processBusinessUnitID, issueUnique, reasonCodeID, reqQualityGradeID,
				qualityGradeID, startRentFrom, lstartDateFullRent, lendDateFullRent, lflagStartDate, itemFreeOfCharge,
				itemWillBeSold, customerRelated, outscanDelivery, fromUniqueStock, typeOfStock, IDCode, quantity,
				modifications, emblems, codeLabelLayoutID, nameLabelLayoutID, calledFromReceiveItemsFromPO,
				issueAsLeaseItem, replacementPrice, putMissingFlag, lmissingFlagDate, missingFlagRemark, substProduct,
				substSize, reservations, updateUniqueItemsProductSize, calledFromDirectIssue, quantDirect,
				uniqueItemToBeReplacedId, uiFlagMissingModifications, optionSelected, pickListId, pickListLineOriginId,
				dtoPhaseInQty, secondaryIDCode, stopID, isWorkOrderLineLinkedToPickList, -1L, null, 0, null);
	}


    public ArrayList issueNonPoolItemFromStockWO(long ldeliveryDate, long routeID,
                                                 long wearerInventoryID, long workOrderLineID, long workOrderID,
                                                 long wearerEmploymentID, long processBusinessUnitID,
                                                 boolean issueUnique, long reasonCodeID, long reqQualityGradeID,
                                                 long qualityGradeID, int startRentFrom, long lstartDateFullRent,
                                                 long lendDateFullRent, long lflagStartDate, boolean itemFreeOfCharge,
                                                 boolean itemWillBeSold, boolean customerRelated, boolean outscanDelivery,
                                                 boolean fromUniqueStock, List<?> typeOfStock, String idCode, int quantity,
                                                 List modifications, List emblems, long codeLabelLayoutID,
                                                 long nameLabelLayoutID, boolean calledFromReceiveItemsFromPO,
                                                 boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag,
                                                 long lmissingFlagDate, String missingFlagRemark,
                                                 SubstituteProduct substProduct, SubstituteSize substSize, List<?> reservations,
                                                 boolean updateUniqueItemsProductSize, boolean calledFromDirectIssue, int quantDirect,
                                                 long uniqueItemToBeReplacedId, List<?> uiFlagMissingModifications,
                                                 int optionSelected, long pickListId, long pickListLineOriginId,
                                                 DTONumber2 dtoPhaseInQty, String secondaryIDCode, long stopID,
                                                 boolean isWorkOrderLineLinkedToPickList, long purchaseOrderLineID,
                                                 PickListLine pll, int reference,String referenceImmediateIssue)
                                                 throws ServerArchipelException {

        java.sql.Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
        java.sql.Date startDateFullRent = ABSDateUtils.fromLongToDate(lstartDateFullRent);
        java.sql.Date endDateFullRent = ABSDateUtils.fromLongToDate(lendDateFullRent);
        java.sql.Date flagStartDate = ABSDateUtils.fromLongToDate(lflagStartDate);
        java.sql.Date missingFlagDate = ABSDateUtils.fromLongToDate(lmissingFlagDate);


        UniqueItemNonPool uniqueItem = null;
        UniqueItemNonPool oldUniqueItem = new UniqueItemNonPool();
        SizeDefinition unfinishedSDef = null;
        boolean fromModifiedStock = false;
        boolean oldCustomerOwned = false;
        Customer oldCustomerRelated = null;
        Product oldProduct = null;
        ArrayList valuesToReturn = new ArrayList();
        boolean fromPLBasedIssue=(pickListId>0 && pickListLineOriginId>0);
        boolean isValueChangedForWO = false;
        long origPurchaseOrderLineIDforWorkOrderline = -1;
        try {

            WorkOrder workOrder = new WorkOrder(workOrderID);
            pdWorkOrder.loadInfo(workOrder);
            long statusID = workOrder.getStatus().getID();

            //No issue is possible when the workorder is marked cancelled or completed!
            if (statusID == appServerCache.getStatusID("WO", "40", getSession().getLocale()))
                throw new ServerArchipelException("Work order was set to cancelled!", "Work order was set to cancelled!");
            else if (statusID == appServerCache.getStatusID("WO", "30", getSession().getLocale()))
                throw new ServerArchipelException("Work order was set to completed!", "Work order was set to completed!");


            WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
            WorkOrderLine workOrderLine = new WorkOrderLine(workOrderLineID);
            WearerEmployment wearerEmployment = new WearerEmployment(wearerEmploymentID);

            // Rows are locked before they are loaded, so the loaded values cannot change before
            // the updates below are stored. The same lock-then-load order is used for the purchase
            // order line and header further down.
            pdWearerInventory.lockAndGetUpdateInfo(wearerInventory);
            pdWearerInventory.loadInfo(wearerInventory);
            pdProduct.loadInfo(wearerInventory.getProduct());
            pdWorkOrderLine.lockAndGetUpdateInfo(workOrderLine);
            pdWorkOrderLine.loadInfo(workOrderLine);
            pdWearerEmployment.loadRelatedInfo(wearerEmployment);
            workOrderLine.setWorkOrder(workOrder);
            updateMbyoChargeAfterDate(workOrderID, workOrderLine);

            if (calledFromReceiveItemsFromPO && purchaseOrderLineID != -1) {

                if (workOrderLine.getPurchaseOrderLine() == null) {
                    isValueChangedForWO = true;
                }
                //Purchase order line originally linked to workorder must be changed
                if (workOrderLine.getPurchaseOrderLine() != null && workOrderLine.getPurchaseOrderLine().getID() != -1) {
                    if (workOrderLine.getPurchaseOrderLine().getID() != purchaseOrderLineID) {
                        origPurchaseOrderLineIDforWorkOrderline = workOrderLine.getPurchaseOrderLine().getID();
                    }
                }
                workOrderLine.setPurchaseOrderLine(new PurchaseOrderLine(purchaseOrderLineID));
            }

            int determineStartRent = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DETERMINESTARTRENT");

            if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null && workOrderLine.getPurchaseOrderLine().getID() != -1) {
                pdPurchaseOrderLine.loadInfo(workOrderLine.getPurchaseOrderLine());
                pdPurchaseOrderHeader.loadInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
                pdPurchaseOrderLine.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine());
                pdPurchaseOrderHeader.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
            }

            wearerInventory.setWearerEmployment(wearerEmployment);

            // Default supplier for product for advanced purchasing
            Supplier supplier = null;
            if (hasAdvancedPurchasing())
                supplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(processBusinessUnitID);
            if (supplier == null)
                supplier = pdProduct.getSupplierInfo(workOrderLine.getProduct().getID());

            BusinessUnit processBusinessUnit = new BusinessUnit(processBusinessUnitID);
            Route route = null;
            if (routeID > 0)
                route = new Route(routeID);
            ReasonCode reasonCode = new ReasonCode(reasonCodeID);
            pdReasonCode.loadInfo(reasonCode);
            Customer relatedCustomer = null;
            if (customerRelated)
                relatedCustomer = wearerEmployment.getWearer().getCustomer().getRelatedCustomer();
            QualityGrade qualityGrade = new QualityGrade(qualityGradeID);
            // A substitute size that carries its own quality grade replaces the requested issue
            // grade.
            if (substSize != null && substSize.getQualityGrade() != null)
                qualityGrade = substSize.getQualityGrade();

            QualityGrade requestedGrade = new QualityGrade(reqQualityGradeID);
            long codeLabelPrinterID = getConfiguredLabelPrinterID(codeLabelLayoutID);
            long nameLabelPrinterID = getConfiguredLabelPrinterID(nameLabelLayoutID);

            long oldQualityGradeID = -1L;
            StockRoomLocation oldSrl = null;

            boolean hasBatchJob = systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB);
            boolean hasHtsStockTransactions = systemSettingsAndModulesMgr.hasModule(ABSModules.HTSSTOCKTRANSACTIONS);

            // The supplier delivery note reference is only kept for purchase orders of order type
            // 0. For every other order, or when there is no purchase order, it is dropped before
            // any receive-in-stock history is written.
            if (workOrderLine.getPurchaseOrderLine() == null ||
                    workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() == null ||
                    workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getOrdertype() != 0) {
                referenceImmediateIssue = null;
            }

            //Es ist entweder der Datensatz ist ueber einen Scanner gelesen, oder es ist ein manuell
            //eingegebenes Produkt. Deshalb kann die Menge nur 0 sein oder 1
            if (!(idCode == null || "".equals(idCode)))
                quantity = 1;

            ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
            PlantProcess processingPlant = (PlantProcess) SessionCache.getSessionVariable(ScanMgr.class, "plantProcess");
            scanProcedures.initialize(processingPlant);

            BusinessUnit processBU = pdCustomerActivities.getProcessBUInfoForCustomerAndProduct(workOrder.getCustomer().getID(),
                    wearerInventory.getProduct().getID());
            ProductListPerCustomer plpc = scanService.getProductListPerCustomer(
                    wearerEmployment.getWearer().getCustomer().getID(),
                    workOrderLine.getProduct().getID(),
                    workOrderLine.getSizeDefinition().getID(),
                    workOrderLine.getFinishingMethod().getID(),ABSDateUtils.fromDateToLong(deliveryDate));

            List<QualityGrade> listQG = new ArrayList<QualityGrade>();
            // Outstanding quantity on the line, or 1 when a secondary ID code is scanned. For
            // example, 5 ordered, 2 filled and 1 cancelled gives 2. It is decremented once per
            // unique item issued. Later it becomes the starting still-to-issue count for
            // updateIssue.
            int qtyToIssue = ((secondaryIDCode!=null && !secondaryIDCode.isEmpty()) ? 1 :
                    workOrderLine.getQuantityOrdered() - (workOrderLine.getQuantityFilled() + workOrderLine.getQuantityCancelled()));
            ArrayList genUniqueItems = new ArrayList();
            // There is one pass per piece, each with its own garment sequence number. typeOfStock
            // is read at index i, so it must hold at least quantity entries when issueUnique is
            // set.
            for (int i = 0; i < quantity; i++) {
                int garmSeqNo = getNextSequenceWI(wearerInventoryID);
                if (issueUnique) {
                    if (fromUniqueStock) {

                        UniqueItem uniqueItemUI = getUniqueItemForIssue(idCode);
                        if (uniqueItemUI instanceof UniqueItemNonPool)
                            uniqueItem = (UniqueItemNonPool)uniqueItemUI;

                        if (uniqueItem == null) {
                            uniqueItem = new UniqueItemNonPool();
                            if(!(idCode==null || "".equals(idCode)))
                                uniqueItem.setPrimaryID(idCode);
                            else
                                uniqueItem.setPrimaryID(generateIdCode(1));

                            genUniqueItems.add(uniqueItem);
                        } else {
                            if (uniqueItem.getUniqueItemFixedInfo().isTemporaryID()) {
                                uniqueItem.setPrimaryID(idCode);
                                uniqueItem.getUniqueItemFixedInfo().setTemporaryID(false);
                            }
                            // This snapshot is taken before any of the item's fields change. The
                            // old grade, location, ownership, size and product are kept separately
                            // because updateUniqueStockWO and createStockCorrectionsForPL need the
                            // pre-issue state.
                            oldUniqueItem = (UniqueItemNonPool)uniqueItem.makeDeepCopy();

                            oldQualityGradeID = uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID();
                            oldSrl = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
                            oldCustomerOwned = uniqueItem.isCustomerOwned();
                            oldCustomerRelated = uniqueItem.getRelatedCustomer();
                            unfinishedSDef = uniqueItem.getSizeDefinition();
                            oldProduct = uniqueItem.getProduct();
                            // determine whether the unique item comes from modified stock
                            ArrayList modificatons = pdUniqueItem.loadAllModifications(uniqueItem.getID());
                            if (modificatons != null && !modificatons.isEmpty()) {
                                Iterator it = modificatons.iterator();
                                // The loop stops at the first modification that is not stock with
                                // a standard size. A single such modification is enough to treat
                                // the item as coming from modified stock.
                                while (it.hasNext() && !fromModifiedStock) {
                                    Modification m = (Modification)it.next();
                                    if (m != null && !m.isStockWithStandardSize())
                                        fromModifiedStock = true;

                                }
                            }
                        }
                    } else {
                        uniqueItem = new UniqueItemNonPool();
                        uniqueItem.setPrimaryID(determinePrimaryIDWhenNotFromUniqueStock(
                                idCode, workOrder.getCustomer(), processBU));

                        // For an item that is not taken from unique stock, the primary ID is
                        // copied to the secondary ID when the business unit is configured to do
                        // so. A secondaryIDCode that is not null overrides this below.
                        if (isAssignIDCodeToSecondary(processBusinessUnitID, 1, uniqueItem.getPrimaryID())) {
                            uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
                        }

                        if (reservations != null && !reservations.isEmpty()) {
                            StockRoomLocation srlFirst = ((StockReservationPerGrade)reservations.get(0)).getFirstLocation();
                            // The first reserved location's ID is stored as the last delivery note
                            // number. Without a first location the current value is kept.
                            uniqueItem.setLastDeliveryNoteNumber((srlFirst != null) ? srlFirst.getID() : uniqueItem.getLastDeliveryNoteNumber());
                        }
                        genUniqueItems.add(uniqueItem);
                    }
                    if (secondaryIDCode != null) {
                        uniqueItem.setSecondaryID(secondaryIDCode);
                    }
                    if(substProduct!=null){
                        uniqueItem.setSubstituteWorkOrderLine(workOrderLine);
                    }
                    // Unboxing a null entry here would throw a NullPointerException. Stock type 3
                    // marks customer-owned stock.
                    int stockType = (Integer)typeOfStock.get(i);

                    boolean fromCustomerOwnedStock = false;
                    if (stockType == 3) {
                        fromCustomerOwnedStock = true;
                    }
                    // The item is issued as customer owned if it will be sold, is already customer
                    // owned, or comes from customer-owned stock. In that case it needs a related
                    // customer, and the wearer's customer is used when none was derived from
                    // customerRelated.
                    boolean issueCustomerOwned = (itemWillBeSold || uniqueItem.isCustomerOwned() || fromCustomerOwnedStock);

                    if (issueCustomerOwned && relatedCustomer == null)
                        relatedCustomer = wearerInventory.getWearerEmployment().getWearer().getCustomer();

                    // An item is issued directly only when it is neither taken from unique stock
                    // nor backed by a reservation.
                    boolean issueDirect = (!fromUniqueStock && (reservations == null || reservations.isEmpty()));

                    valuesToReturn.addAll(scanProcedures.issueNonPoolUniqueItem(issueDirect,
                            wearerInventory,
                            workOrderLine.getProduct(),
                            workOrderLine.getSizeDefinition(),
                            workOrderLine.getFinishingMethod(),
                            wearerEmployment,
                            workOrderID,
                            processBusinessUnit,
                            deliveryDate,
                            route,
                            startRentFrom,
                            startDateFullRent,
                            endDateFullRent,
                            reasonCode,
                            flagStartDate,
                            supplier,
                            supplier.getCurrency(),
                            relatedCustomer,
                            itemWillBeSold,
                            itemFreeOfCharge,
                            qualityGrade,
                            requestedGrade,
                            garmSeqNo,
                            true,
                            uniqueItem,
                            modifications,
                            emblems,
                            codeLabelLayoutID,
                            nameLabelLayoutID,
                            codeLabelPrinterID,
                            nameLabelPrinterID,
                            fromUniqueStock,
                            calledFromReceiveItemsFromPO,
                            workOrderLine.getPurchaseOrderLine(),
                            issueAsLeaseItem, replacementPrice, putMissingFlag, missingFlagDate,
                            missingFlagRemark, substProduct, substSize, workOrderLine,
                            issueCustomerOwned, updateUniqueItemsProductSize, calledFromDirectIssue, uiFlagMissingModifications,
                            optionSelected, stopID, dtoPhaseInQty, plpc, listQG));

                    // When this is not an outscan delivery, the item's flags are cleared, its last
                    // out route and date are set to this delivery, and the outscan is processed
                    // right away. The reason code is passed only for replacement work orders.
                    if (!outscanDelivery) {
                        uniqueItem.setAllUniqueItemFlags(null);
                        if (uniqueItem.getUniqueItemRoute()!=null) {
                            uniqueItem.getUniqueItemRoute().setLastOutRoute(route);
                            uniqueItem.getUniqueItemRoute().setLastOutDate(deliveryDate);
                        }
                        if (uniqueItem.getFinishingMethod() == null)
                            uniqueItem.setFinishingMethod(workOrderLine.getFinishingMethod());

                        scanProcedures.processOutScan(uniqueItem, null, true,
                                true, null, null, -1, true, 0, null, false, null,
                                workOrder.isReplacement() && workOrder.getReasonCode() != null ? workOrder.getReasonCode().getID() : -1, -1);
                    }

                    if (calledFromReceiveItemsFromPO) {
                        PurchaseOrderLine polForRSH;
                        if (workOrderLine.getPurchaseOrderLine() != null && workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() != null) {
                            // A copy is used so that filling in a missing customer or stock room
                            // for the history record does not change the purchase order header
                            // held by the work order line.
                            polForRSH = (PurchaseOrderLine)workOrderLine.getPurchaseOrderLine().makeCopy();
                        } else {
                            polForRSH = new PurchaseOrderLine(-1);
                            polForRSH.setPurchaseOrderHeader(new PurchaseOrderHeader(-1));
                        }
                        if (polForRSH.getPurchaseOrderHeader().getCustomer() == null) {
                            polForRSH.getPurchaseOrderHeader().setCustomer(workOrder.getCustomer());
                        }

                        if (polForRSH.getPurchaseOrderHeader().getStockRoom() == null) {
                            polForRSH.getPurchaseOrderHeader().setStockRoom(workOrder.getProcessingStockRoom());
                        }
                        ReceiveInStockHistory receiveInStockHistory = uniqueItem.makeReceiveInStockHistory(getSession().toUserSession(),
                                polForRSH, 0, referenceImmediateIssue);

                        pdReceiveInStockHistory.create(receiveInStockHistory);
                    }

                    qtyToIssue--;

                    if (systemSettingsAndModulesMgr.hasModule(ABSModules.NODELIVERYREASONS) && hasBatchJob) {
                        // Only the first piece is linked to the unique item being replaced. Every
                        // further piece passes -1.
                        pdWorkOrderLineReplacement.updateWorkOrderLineReplacementForIssue(
                                workOrderLineID,
                                ((i == 0) ? uniqueItemToBeReplacedId : -1),
                                uniqueItem.getID(),
                                wearerInventory.getID());
                    }
                } else {
                    valuesToReturn.addAll(scanProcedures.issueNonPoolNonUniqueItem(wearerInventory,
                            wearerEmployment, startDateFullRent, flagStartDate, reasonCode, itemFreeOfCharge,
                            garmSeqNo, codeLabelLayoutID, nameLabelLayoutID,
                            codeLabelPrinterID, nameLabelPrinterID, putMissingFlag, missingFlagDate,
                            substProduct, substSize, workOrderLineID));
                }
            }


            // qtyUpdated: aantal gewijzigde uniqueItemFlags
            boolean detStartRentNotAtMomentOfGenWO = false;
            // If the setting cannot be read, the error is only logged and start rent is treated as
            // determined when the work order is generated.
            try {
                int i = systemSettingsAndModulesMgr.getIntSettingValue("DETERMINESTARTRENT");
                detStartRentNotAtMomentOfGenWO = (i == 1);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
                detStartRentNotAtMomentOfGenWO = false;
            }

            // With DETERMINESTARTRENT equal to 1, flags are updated with today's date, and whether
            // they are activated depends on the work order's activateReplacementFlag being 2 or 3.
            // Otherwise the given start-rent mode and full-rent start date are used.
            int qtyUpdated = (detStartRentNotAtMomentOfGenWO) ?
                    pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(workOrderLineID, -1, quantity, false, 1,
                    new java.sql.Date(System.currentTimeMillis()), false,
                    (workOrder.getActivateReplacementFlag() == 2 || workOrder.getActivateReplacementFlag() == 3)) :
                    pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(workOrderLineID, -1, quantity, true,
                    startRentFrom, startDateFullRent, true, true);

            // Pieces not covered by unique item flags fall through to non-unique item flags. For
            // example, quantity 3 with 2 unique flags updated leaves 1 piece for the non-unique
            // update.
            if (qtyUpdated < quantity)
                pdNonUniqueItem.updateNonUniqueItemFlagWhenReplaced(workOrderLineID, -1, (quantity - qtyUpdated));

            // Substitute flags are updated only for a regular issue, when substitutes exist on the
            // line and the open quantity (ordered minus filled minus cancelled) is no more than
            // the substitute quantity.
            if (substProduct == null && workOrderLine.getQuantitySubstitute() > 0 && workOrderLine.getQuantityOrdered() - workOrderLine.getQuantityFilled() - workOrderLine.getQuantityCancelled() <= workOrderLine.getQuantitySubstitute()) {
                qtyUpdated = pdUniqueItemFlag.updateUniqueItemFlagWhenSubstitute(workOrderLineID, quantity);
                if (qtyUpdated < quantity)
                    pdNonUniqueItem.updateNonUniqueItemFlagWhenSubstitute(workOrderLineID, (quantity - qtyUpdated));
            }

            //if the substProduct == null then increase the quantityFilled else the quantitySubstitute
            boolean isWorkorderLineCompleted = false;
            // The line counts as completed only when the counter that was raised exactly equals
            // the quantity ordered. Overfilling leaves the flag false.
            if (substProduct == null) {
                workOrderLine.setQuantityFilled(workOrderLine.getQuantityFilled() + quantity);
                isWorkorderLineCompleted = workOrderLine.getQuantityOrdered() == workOrderLine.getQuantityFilled();
            } else {
                workOrderLine.setQuantitySubstitute(workOrderLine.getQuantitySubstitute() + quantity);
                isWorkorderLineCompleted = workOrderLine.getQuantityOrdered() == workOrderLine.getQuantitySubstitute();
            }

            if (dtoPhaseInQty != null) {
                workOrderLine.setQuantityPhaseIn(workOrderLine.getQuantityPhaseIn() + quantity);
            }

            if (workOrderLine.getQuantityTODO() <= 0) {
                workOrderLine.setCompletionDate(new java.sql.Date(System.currentTimeMillis()));
            }

            if ((workOrderLine.getReplaceOption() == 1) && workOrderLine.getOldWearerInventory() != null) {
                pdWearerInventory.updateQtyToBeReturnedDecreaseMaxForOldWI(workOrderLine.getOldWearerInventory().getID(), workOrderLine, quantity);
            }

            PurchaseOrderLine pol = null;
            // When the work order line had no purchase order line before this receipt, the new
            // link is detached here so that the storeInfo call below does not write it. It is put
            // back on the in-memory object right after the store, because the later purchase-order
            // and stock steps still read it.
            if (calledFromReceiveItemsFromPO && isValueChangedForWO && purchaseOrderLineID != -1 && workOrderLine != null && workOrderLine.getPurchaseOrderLine() != null) {
                pol = workOrderLine.getPurchaseOrderLine();
                workOrderLine.setPurchaseOrderLine(null);
            }

            // The start rent is written to the work order only when DETERMINESTARTRENT is 0 or 2.
            // For any other value only the line is stored.
            if (determineStartRent == 0 || determineStartRent == 2) {
                workOrder.setStartRentFrom(startRentFrom);
                workOrder.setStartRentDate(startDateFullRent);
                pdWorkOrder.storeInfo(workOrder);
                workOrderLine.setStartRentDate(startDateFullRent);
            }
            pdWorkOrderLine.storeInfo(workOrderLine);
            // This reattaches the purchase order line detached above. The guard is the same as the
            // detach guard, so pol is never null here unless the line itself held null.
            if (calledFromReceiveItemsFromPO && isValueChangedForWO && purchaseOrderLineID != -1 && workOrderLine != null) {
                workOrderLine.setPurchaseOrderLine(pol);
            }

            long newWorkOrderStatusID = pdWorkOrder.updateWorkOrderStatus(workOrderID);
            // The new work order status ID is always placed first in the returned list, ahead of
            // the values returned by the per-item issue calls.
            valuesToReturn.add(0, newWorkOrderStatusID);

            pdWearerInventory.updateWearerInventoryForIssueWO(wearerInventoryID, quantity, itemFreeOfCharge,
                    wearerEmployment.getWearer().getCustomer().isSwingSuitDelivery(), workOrderLine.getID(),
                    workOrderLine.getWorkOrder().getRequestDate(), (dtoPhaseInQty != null), true, isWorkorderLineCompleted);

            //Decrease the quantity on the phased-in wearer inventory
            if (dtoPhaseInQty != null) {
                // The phased-in wearer inventory is reduced by passing the issued quantity as a
                // negative amount, for example -2 when 2 pieces were issued.
                pdWearerInventory.updateWearerInventoryForIssueWO(dtoPhaseInQty.getNumber(), -1 * quantity, itemFreeOfCharge,
                        wearerEmployment.getWearer().getCustomer().isSwingSuitDelivery(), workOrderLine.getID(),
                        workOrderLine.getWorkOrder().getRequestDate(), true, false, true);
            }

            if (!issueUnique && calledFromReceiveItemsFromPO) {
                Product product = workOrderLine.getProduct();
                SizeDefinition size = workOrderLine.getSizeDefinition();
                if (substProduct != null) {
                    product = substProduct.getProduct();
                    size = substSize.getSize();
                }

                ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(
                        getSession().getCurrentBusinessUnit(),
                        workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom(),
                        reasonCode,
                        workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer(),
                        product,
                        size,
                        requestedGrade,
                        (workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer() != null),
                        0, 0, quantity,
                        workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseOrderNumber(),
                        getSession().getWorkstationCode());
                receiveInStockHistory.setSupplierDelNoteNumber(referenceImmediateIssue);
                receiveInStockHistory.setPurchaseOrderLine(workOrderLine.getPurchaseOrderLine());
                pdReceiveInStockHistory.create(receiveInStockHistory);
            }

            if (fromUniqueStock) {
                if (wearerInventory.getProduct().isRecordPassiveStock()) {

                    // When no unique item was set earlier, for example on a non-unique pass, the
                    // item is reloaded by its ID code. Its current stock room location is then
                    // taken as the old location.
                    if (uniqueItem == null || uniqueItem.getUniqueItemFixedInfo() == null) {
                        uniqueItem = (UniqueItemNonPool)getUniqueItemForIssue(idCode);
                        oldSrl = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
                    }
                    uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(oldSrl);
                    if (oldProduct == null) {
                        oldProduct = workOrderLine.getProduct();
                        unfinishedSDef = workOrderLine.getSizeDefinition();
                    }

                    // moveItemsIntoTransit stays 0 when neither the PO split nor the shipment list
                    // module is active, and also when the stock room lookup fails.
                    int moveItemsIntoTransit = 0;
                    try {
                        boolean hasPOSplitModule = systemSettingsAndModulesMgr.hasModule(ABSModules.POSPLIT);
                        boolean hasShipmentListModule = systemSettingsAndModulesMgr.hasModule(ABSModules.SHIPMENTLIST);
                        if (hasPOSplitModule || hasShipmentListModule) {
                            moveItemsIntoTransit = (int)HelperService.
                                    getIDByCode
                                            ("stockRoom", "stockRoom_ID", "MoveItemsIntoTransit",
                                                    oldSrl.getStockRoom().getID());
                        }
                    } catch (ServerArchipelException e) {
                        moveItemsIntoTransit = 0;
                    }
                    updateUniqueStockWO(uniqueItem, unfinishedSDef, fromModifiedStock, oldQualityGradeID,
                            workOrderLineID, oldCustomerOwned, oldCustomerRelated, qualityGradeID, workOrderID,
                            calledFromReceiveItemsFromPO, substProduct, reasonCodeID, (calledFromReceiveItemsFromPO
                            && workOrderLine.getPurchaseOrderLine() != null) ? workOrderLine.getPurchaseOrderLine().getID() : -1,
                            false, oldProduct, !isWorkOrderLineLinkedToPickList, fromPLBasedIssue, moveItemsIntoTransit, referenceImmediateIssue);

                    long poLineID = scanProcedures.determinePurchaseOrderLineForFIFOUniqueItem(
                            uniqueItem.getUniqueItemFixedInfo(),
                            uniqueItem.getProduct().getID(),
                            uniqueItem.getSizeDefinition().getID(),
                            oldQualityGradeID);
                    // The FIFO purchase order line is written only when one was found, meaning an
                    // ID greater than 0.
                    if (poLineID > 0) {
                        HashMap<String, Object> uniqueItemUpdatableFields = new HashMap<String, Object>();
                        uniqueItemUpdatableFields.put("purchaseorderline_id", poLineID);
                        helperService.updateColumns("UniqueItemFixedInfo", "UNIQUEITEM_ID", uniqueItem.getUniqueItemFixedInfo().getID(),
                                uniqueItemUpdatableFields);
                    }
                }
            } else {
                boolean hasPOSplitModule = systemSettingsAndModulesMgr.hasModule(ABSModules.POSPLIT);
                boolean hasShipmentListModule = systemSettingsAndModulesMgr.hasModule(ABSModules.SHIPMENTLIST);
                int moveItemsIntoTransit = 0;
                if (hasPOSplitModule || hasShipmentListModule) {
                    moveItemsIntoTransit = pdWorkOrder.getStockMoveItemsIntoTransit(workOrderID);
                }

                Hashtable htable = null;
                if (wearerInventory.getProduct().isRecordPassiveStock()) {
                    if ((substProduct == null)) {
                        if (reservations != null && !reservations.isEmpty()) {
                            htable = updateNonUniqueStockWOAndReservations(quantity, workOrderLineID, workOrderID,
                                    oldCustomerOwned, calledFromReceiveItemsFromPO, reasonCodeID, (workOrderLine.getPurchaseOrderLine() != null)
                                            ? workOrderLine.getPurchaseOrderLine().getID() : -1, reservations, true, quantDirect,
                                    fromPLBasedIssue, moveItemsIntoTransit, referenceImmediateIssue, (quantity != 1), false);
                        } else {
                            htable = updateNonUniqueStockWO(quantity, workOrderLineID, workOrderID, oldCustomerOwned,
                                    calledFromReceiveItemsFromPO, reasonCodeID, (workOrderLine.getPurchaseOrderLine() != null)
                                    ? workOrderLine.getPurchaseOrderLine().getID() : -1, !isWorkOrderLineLinkedToPickList, quantDirect, -1, fromPLBasedIssue, moveItemsIntoTransit, referenceImmediateIssue, (quantity != 1));
                        }
                    }
                }
                // A substitute product updates non-unique stock without a work order, and only
                // when the substitute itself records passive stock.
                if (substProduct != null && substProduct.getProduct().isRecordPassiveStock()) {
                    updateNonUniqueStockNoWO(reservations, false, reasonCodeID, pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()));
                }
                int stilltoIssue = qtyToIssue;

                // Issued quantity is spread over the stock rooms the stock update returned, and
                // stilltoIssue shrinks with each room. For example, quantity 3 with rooms holding
                // 2 and 0 gives totalQty 2, so 1 piece is issued below without a stock room.
                if (htable != null) {
                    int totalQty = 0;
                    for (Enumeration iter = htable.keys(); iter.hasMoreElements(); ) {
                        StockRoom stockRoom = (StockRoom)iter.nextElement();
                        Long iQty = (Long)htable.get(stockRoom);
                        updateIssue(processBusinessUnit, wearerEmployment, wearerInventory, relatedCustomer, startRentFrom, deliveryDate, itemFreeOfCharge,
                                itemWillBeSold, qualityGrade, requestedGrade, reasonCode,
                                workOrderLine, iQty.intValue(), stockRoom, emblems, customerRelated, calledFromReceiveItemsFromPO, substProduct, substSize, genUniqueItems,
                                quantity, stilltoIssue);
                        totalQty += iQty.intValue();
                        stilltoIssue -= iQty.intValue();
                    }//for
                    if (totalQty != quantity) {
                        // issue the remaining quantity without a stock room
                        updateIssue(processBusinessUnit, wearerEmployment, wearerInventory, relatedCustomer, startRentFrom, deliveryDate, itemFreeOfCharge,
                                itemWillBeSold, qualityGrade, requestedGrade, reasonCode,
                                workOrderLine, quantity - totalQty, null, emblems, customerRelated, calledFromReceiveItemsFromPO, substProduct, substSize, genUniqueItems,
                                quantity, stilltoIssue);
                    }
                } else {
                    updateIssue(processBusinessUnit, wearerEmployment, wearerInventory, relatedCustomer, startRentFrom, deliveryDate, itemFreeOfCharge,
                            itemWillBeSold, qualityGrade, requestedGrade, reasonCode,
                            workOrderLine, quantity, null, emblems, customerRelated, calledFromReceiveItemsFromPO, substProduct, substSize, genUniqueItems,
                            quantity, qtyToIssue);
                }
            }
            // Once the work order ends up cancelled or completed, its reservations are released.
            if (newWorkOrderStatusID == appServerCache.getStatusID("WO", "40", getSession().getLocale()) ||
                    newWorkOrderStatusID == appServerCache.getStatusID("WO", "30", getSession().getLocale())) {
                pdWorkOrder.removeReservationsForCompletedOrders(workOrderID);
            }

            if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
                updateStockAndPurchaseOrderInfo(false, workOrderLine, quantity, reqQualityGradeID);

                //restore the purchase order line originally linked to the workorder line
                if (origPurchaseOrderLineIDforWorkOrderline > -1L) {
                    // The original purchase order line link is written straight to the column.
                    // This runs after updateStockAndPurchaseOrderInfo, which has already used the
                    // receiving line. The stored row then points back at the line it had before
                    // this receipt. The in-memory object still holds the receiving line.
                    pdWorkOrderLine.updateColumn("WorkOrderLine", "PurchaseOrderLine_ID", workOrderLine.getID(), origPurchaseOrderLineIDforWorkOrderline);
                }
                boolean hasTransferStock = systemSettingsAndModulesMgr.hasModule(ABSModules.TRANSFERSTOCK);
                if (hasTransferStock && workOrderLine.getPurchaseOrderLine() != null &&
                        workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() != null &&
                        workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseorderType() == 1) {
                    updateStockTranferObjectsIssuePO(fromUniqueStock, !fromUniqueStock, idCode,
                            workOrderLine.getProduct().getID(), workOrderLine.getSizeDefinition().getID(),
                            requestedGrade.getID(), -1, quantity, workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getID());
                }
            }
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET)) {
                pdWorkOrder.loadInfo(workOrderLine.getWorkOrder());
                Customer c = pdCustomer.getCustomerMinimalInfo(workOrderLine.getWorkOrder().getCustomer().getID());
                if (c.isWearerGarmentsBudget()) {
                    // Only the entries at index 1 and 2 of the actual budget are passed on. Each
                    // is narrowed to int.
                    long[] wearerActBudget = new long[4];
                    wearerActBudget = pdWearerEmployment.getWearerActualBudget(wearerEmploymentID,
                            new java.sql.Date(System.currentTimeMillis()), new java.sql.Date(System.currentTimeMillis()));
                    pdWearerBudgetTransaction.updateBudgetForIssue(workOrderLine.getWorkOrder().getWearerEmployment().getID(),
                            workOrderLine.getProduct().getID(),workOrderLine.getWorkOrder().getWorkOrderNumber(),
                            workOrderLine.getWearerGarmentBudgetValue(), (int) wearerActBudget[1], (int) wearerActBudget[2], quantity, issueUnique);

                }
            }
            // Pick-list-based issue requires both a pick list ID and a pick list line origin ID
            // greater than 0.
            if(fromPLBasedIssue){
                // update the issued quantity of the pick list line and create the stock corrections
                pdPickListLineOrigin.updatePLIssuedQuantityFromPLBasedIssue(quantity, pickListId, pickListLineOriginId, workOrderID);
                // The grade of the issued item before the issue is used when one was read;
                // otherwise the grade used for the issue is passed.
                createStockCorrectionsForPL(pll, quantity, workOrder.getReasonCode().getID(),hasHtsStockTransactions,
                        oldUniqueItem, workOrder.getProcessingStockRoom().getID(),
                        ((oldQualityGradeID >= 0)? oldQualityGradeID : qualityGrade.getID()), fromModifiedStock, reference);

            }
            // if the previous poid is not equal to the current poid, recreate approval for previous poid
            if ((purchaseOrderLineID != -1) && (origPurchaseOrderLineIDforWorkOrderline != purchaseOrderLineID)) {
                pdWorkOrder.updateForPurchaseOrderApproval(origPurchaseOrderLineIDforWorkOrderline, false);
            }
            return valuesToReturn;
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
            return new ArrayList();
        }
    }


    public void updateMbyoChargeAfterDate(long workOrderID,WorkOrderLine workOrderLine) throws ServerArchipelException
    {
        // Charge-after dates are only updated when the merchandise buyout charge module is active.
        if(systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE))
        {
            pdUniqueItemMBYO.updateChargeAfterDate(workOrderID);
            pdNonUniqueItemMBYO.updateChargeAfterDate(workOrderLine.getID());
        }
    }

    /**
     * An id code already given is kept; otherwise one is generated per process business unit when
     * both customer and unit are known.
     */
    private String determinePrimaryIDWhenNotFromUniqueStock(String idCode,Customer customer,BusinessUnit processBU) throws ServerArchipelException
    {
        //If idcode already assigned, return it
        if(idCode!=null && !idCode.isEmpty())
            return idCode;
        else	//otherwise
        {
            if(customer!=null && processBU!=null)
            {
            	//Generate the id code for the process BU
            	return generateIdCodeBU(1,processBU.getID(),processBU.getCode());
            }
            else
            {
                return generateIdCode(1);
            }
        }
    }

    /**
     * Rebuilds the active stock deliveries of a driving list from its packing note lines and
     * returns those that still have something to deliver or have quit mats.
     */
    public ArrayList generateActiveStockDelivery(long routeControlID,boolean quitMatsAlso)
    throws ServerArchipelException
    {
        ArrayList all=new ArrayList();

        //step 1: empty the quantities for this driving list
        pdActiveStockDelivery.updateQuantityRequested(routeControlID);

        //step 2: get all packing note lines related to that stock delivery
        if(quitMatsAlso)
        {
            // Must run before the lines are read so that quit mats without a line are included in
            // the loop.
            insertPackingNotesForActiveOutscan(routeControlID);
        }
        ArrayList pnLines=pdPackingNoteLine.getLinesForActiveStockDelivery(routeControlID);		//here each line, even if it has the same product and sizedefinition!
        String[] fieldNames={"ROUTECONTROL_ID","PACKINGNOTELINE_ID","PRODUCT_LINK_ID","SIZEDEFINITION_LINK_ID","FINISHINGMETHOD_ID","DELIVERFROM"};
        if(pnLines!=null)
        {		
            //step 3: loop through all lines and create or update their active stock deliveries
            Iterator it=pnLines.iterator();
            while(it.hasNext())
            {
                PackingNoteLine pnl=(PackingNoteLine)it.next();
                ActiveStockDelivery asd=new ActiveStockDelivery();

                //let's see if we already have an ASDelivery for this pnline
                Object[] values={routeControlID,pnl.getID(),pnl.getProduct().getID(),pnl.getSizeDefinition().getID(),pnl.getFinishingMethod().getID(),1
                };

                long id=0;
                try
                {
                    // Looks up an existing delivery for the same route control, line, product,
                    // size, finishing method and deliver-from 1; a missing row throws, and the
                    // empty catch leaves id at 0 so a new one is created.
                    id=HelperService.getIDByCode("ACTIVESTOCKDELIVERY","ACTIVESTOCKDELIVERY_ID",6,fieldNames,values);
                }
                catch(ExhaustedResultSetException ers)
                {
                }
                //Customer relation
                ProductListPerCustomer plpc=pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()),pnl.getPackingNote().getCustomer().getID(),pnl.getProduct().getID(),pnl.getSizeDefinition().getID(),pnl.getFinishingMethod().getID());
                // Falls back to an older product list entry when none is valid today; plpc may
                // still be null.
                if(plpc==null)
                    plpc=pdProductListPerCustomer.getOldProductListPerCustomer(new Date(System.currentTimeMillis()),pnl.getPackingNote().getCustomer().getID(),pnl.getProduct().getID(),pnl.getSizeDefinition().getID(),pnl.getFinishingMethod().getID());

                if(id>0)
                {
                    asd.setID(id);
                    pdActiveStockDelivery.load(asd);
                    if(quitMatsAlso)
                        asd.setAllQuitMats(pdActiveStockDeliveryDetail.loadAll(asd.getID(),true));
                    asd.setProduct(pnl.getProduct());
                    asd.setSizeDefinition(pnl.getSizeDefinition());
                    asd.setCustomer(pdCustomer.getCustomerMinimalInfo(asd.getCustomer().getID()));
                    if(asd.getRelatedCustomer()!=null)
                        asd.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(asd.getRelatedCustomer().getID()));
                    asd.setStopNumber(pnl.getPackingNote().getStopNumber());

                    // Adds this line's standard and variation amount to the quantity that was
                    // reset to zero at the start.
                    asd.setQuantityRequested(asd.getQuantityRequested()+pnl.getStandardAmount()+pnl.getVariationAmount());		
                    pdActiveStockDelivery.store(asd);
                }
                else
                {
                    asd.setBusinessUnit(getSession().getCurrentBusinessUnit());
                    asd.setRouteControl(new RouteControl(routeControlID));
                    asd.setStopNumber(pnl.getPackingNote().getStopNumber());
                    asd.setPackingNoteLine(pnl);
                    asd.setCustomer(pnl.getPackingNote().getCustomer());
                    Customer customer=pnl.getPackingNote().getCustomer();
                    boolean allowCommonCustomer=false;
                    // Common customer as the related customer is only allowed with these modules
                    // or for this company.
                    allowCommonCustomer=systemSettingsAndModulesMgr.hasModule(ABSModules.BDE)
                            ||systemSettingsAndModulesMgr.hasModule(ABSModules.BUSINESSINTELLIGENCE)
                            ||CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());

                    if(plpc!=null&&plpc.isCustomerRelated())
                    {
                        //determine the related customer from the customer's relation type
                        switch (customer.getCustomerRelated())
                        {
                            case 1:
                                asd.setRelatedCustomer(customer);
                                break;
                            case 2:
                                asd.setRelatedCustomer(customer.getDebtor());
                                break;
                            case 3:
                                asd.setRelatedCustomer(customer.getMasterAccount());
                                break;
                            case 4:
                                if(allowCommonCustomer)
                                    asd.setRelatedCustomer(customer.getCommonCustomer());
                                break;
                            case 5:
                                asd.setRelatedCustomer(customer.getOtherCustomer());
                                break;
                        }
                    }
                    asd.setProduct(pnl.getProduct());
                    asd.setSizeDefinition(pnl.getSizeDefinition());
                    asd.setFinishingMethod(pnl.getFinishingMethod());

                    asd.setDeliverFrom(1);		
                    asd.setQuantityRequested(pnl.getStandardAmount()+pnl.getVariationAmount());						

                    asd.setID(pdActiveStockDelivery.create(asd));		//db
                }
                if(quitMatsAlso)
                {
                    ArrayList quitMats=pdUniqueItem.getQuitMatUniqueItemsForActiveOutscan(routeControlID,pnl.getProduct().getID(),pnl.getSizeDefinition().getID(),pnl.getPackingNote().getCustomer().getID());
                    if(quitMats!=null)
                    {
                        ArrayList all2=new ArrayList();
                        Iterator it2=quitMats.iterator();
                        while(it2.hasNext())
                        {
                            UniqueItem ui=(UniqueItem)it2.next();
                            ActiveStockDeliveryDetail asdd=new ActiveStockDeliveryDetail();
                            asdd.setActiveStockDelivery(asd);
                            asdd.setUniqueID(ui.getPrimaryID());
                            asdd.setActiveStockLocation(ui.getActiveStockLocation());
                            // Detail info 6 is written for every quit mat detail created here.
                            asdd.setDetailInfo(6);

                            pdActiveStockDeliveryDetail.create(asdd);

                            all2.add(asdd);
                        }
                        asd.setAllQuitMats(all2);
                    }
                }				
                if(asd.getQuantityRequested()-asd.getQuantityDelivered()>0||asd.hasQuitMats())
                {
                    // Relies on ActiveStockDelivery equality, so a delivery already in the list is
                    // replaced by its newer state rather than added twice.
                    int i=all.indexOf(asd);
                    //replace an equal entry that is already in the list
                    if(i>=0)
                    {
                        all.remove(i);
                    }
                    all.add(asd);
                }

                String matStorageModuleValue = systemSettingsAndModulesMgr.getModuleValue(ABSModules.MATSTORAGE);
                // Deliver-from 3 entries are only built under this mat storage setting, and only
                // for uniquely coded merchandise pool items that are not customer related with
                // put-up type 1.
                if(matStorageModuleValue.equals(CustomerCode.HUE.getCode()))
                {
                    if(pnl.getProduct().getTypeOfMerchandise()==1&&pnl.getProduct().isUniquePoolItem()		//Only for merchandise unique pool items
                            &&plpc!=null&&plpc.isCodeUniquely()&&!plpc.isCustomerRelated()&&pnl.getPutUpType()==1
                    )
                    {
                        asd=new ActiveStockDelivery();
                        Object[] values2={routeControlID,pnl.getID(),pnl.getProduct().getID(),pnl.getSizeDefinition().getID(),pnl.getFinishingMethod().getID(),3
                        };
                        id=0;
                        try
                        {
                            id=HelperService.getIDByCode("ACTIVESTOCKDELIVERY","ACTIVESTOCKDELIVERY_ID",6,fieldNames,values2);
                        }
                        catch(ExhaustedResultSetException ers)
                        {

                        }

                        if(id>0)
                        {
                            asd.setID(id);
                            pdActiveStockDelivery.load(asd);

                            asd.setProduct(pnl.getProduct());
                            asd.setSizeDefinition(pnl.getSizeDefinition());
                            asd.setCustomer(pdCustomer.getCustomerMinimalInfo(asd.getCustomer().getID()));

                            asd.setStopNumber(pnl.getPackingNote().getStopNumber());

                            asd.setQuantityRequested(asd.getQuantityRequested()+pnl.getStandardAmount()+pnl.getVariationAmount());
                            pdActiveStockDelivery.store(asd);
                        }
                        else
                        {
                            asd.setBusinessUnit(getSession().getCurrentBusinessUnit());
                            asd.setRouteControl(new RouteControl(routeControlID));
                            asd.setStopNumber(pnl.getPackingNote().getStopNumber());
                            asd.setPackingNoteLine(pnl);
                            asd.setCustomer(pnl.getPackingNote().getCustomer());

                            asd.setProduct(pnl.getProduct());
                            asd.setSizeDefinition(pnl.getSizeDefinition());
                            asd.setFinishingMethod(pnl.getFinishingMethod());

                            asd.setDeliverFrom(3);

                            asd.setQuantityRequested(pnl.getStandardAmount()+pnl.getVariationAmount());

                            asd.setID(pdActiveStockDelivery.create(asd));		//db
                        }		
                        // Unlike the deliver-from 1 entry, quit mats are not considered here; only
                        // an open quantity adds the entry.
                        if(asd.getQuantityRequested()-asd.getQuantityDelivered()>0)
                        {
                            int i=all.indexOf(asd);
                            //replace an equal entry that is already in the list
                            if(i>=0)
                            {
                                all.remove(i);
                            }
                            all.add(asd);
                        }
                    }
                }
            }
        }
        // Deliveries whose quantity stayed zero after the reset, such as those whose lines are
        // gone, are removed at the end.
        pdActiveStockDelivery.removeAllZeroQuantities(routeControlID);
        return all;																		
    }

    /**
     * Makes sure every quit mat for the driving list has a packing note and a packing note line,
     * so generateActiveStockDelivery can find them as packing note lines.
     */
    public void insertPackingNotesForActiveOutscan(long routeControlID) throws ServerArchipelException
    {
        ArrayList quitMats=pdUniqueItem.getQuitMatUniqueItemsForActiveOutscan(routeControlID);

        //step 1
        if(quitMats!=null&&!quitMats.isEmpty())
        {
            RouteControl rc=new RouteControl(routeControlID);
            pdRouteControl.loadInfo(rc);
            //step 2: loop through the quits
            Iterator it=quitMats.iterator();
            long prevCustomerID=0;
            long prevProductID=0;
            long prevSizeID=0;
            long prevPNID=0;
            // When the workstation has no plant department, the first department of the current
            // plant is used; it can stay null if the plant has none.
            PlantDepartment pd=getSession().getWorkstation().getPlantDepartment();
            if(pd==null)
            {
                List<PlantDepartment> a=getSession().getCurrentBusinessUnit().getPlant().getAllPlantDepartments();
                if(a!=null&&!a.isEmpty())
                    pd=a.get(0);
            }
            while(it.hasNext())
            {
                ArrayList obj=(ArrayList)it.next();

                UniqueItem ui=(UniqueItem)obj.get(0);			//the unique item
                // Quits arrive grouped by related customer, product and size; only the first item
                // of each new combination can create lines, so the order of the query result
                // matters.
                if(ui.getRelatedCustomer().getID()!=prevCustomerID||ui.getProduct().getID()!=prevProductID||ui.getSizeDefinition().getID()!=prevSizeID)
                {
                    long pnID=((Long)obj.get(1)).longValue();		//PackingNote_ID
                    long pnlID=((Long)obj.get(2)).longValue();		//pnL_ID
                    // A quit that already has a packing note line needs no new one; prev values
                    // are not updated here, so the next item of the same group is checked again.
                    if(pnlID>0)	//only items without a packing note line are processed
                    {
                        continue;
                    }

                    RouteStop rs=pdRouteStop.getRouteStopForCustomerForRouteActiveOnDate(ui.getRelatedCustomer().getID(),rc.getRoute().getID(),rc.getDrivingDate());
                    pdRouteStop.load(rs);
                    long dpID=0;
                    if(rs.getDeliveryPoint()!=null)
                        dpID=rs.getDeliveryPoint().getID();
                    DistributionPoint dip=pdDistributionPoint.getFirstDistributionPointOfCustomer(ui.getRelatedCustomer().getID(),false,dpID);				
                    pdDepartment.loadInfo(dip.getDepartment());

                    PackingNote pn=null;
                    PackingNoteLine pnl=null;
                    if(pnlID==0)
                    {
                        // A new packing note is created only for the first group of a new customer
                        // that has none yet; later groups of the same customer reuse prevPNID
                        // below.
                        if(pnID==0&&ui.getRelatedCustomer().getID()!=prevCustomerID)
                        {
                            pn=new PackingNote();
                            pn.setProductionDate(new Date(System.currentTimeMillis()));
                            pn.setDeliveryDate(rc.getDrivingDate());
                            pn.setStatus(new Status(appServerCache.getStatusID("PN","20",getSession().getLocale())));

                            pn.setRemark(dip.getRemarkOnPackingNote());
                            pn.setDistributionPoint(dip);
                            pn.setDeliveryPoint(dip.getDeliveryPoint());
                            pn.setPlantDepartment(pd);
                            pn.setTransportArticle((TransportArticle)pdTransportArticle.getDefaultTransportArticle());
                            pn.setProcessBU(getSession().getCurrentBusinessUnit());
                            pn.setRoute(rc.getRoute());
                            pn.setStop(billingService.getStopForRouteControlAndCustomer(ui.getRelatedCustomer(),rc,rs));
                            pn.setSequenceNumber((byte)1);
                            pn.setOccupancy(dip.getDepartment().getOccupancy());

                            pn.setInvoiceBU(pdProduct.getInvoiceBusinessUnit(ui.getRelatedCustomer().getID(),ui.getProduct().getID()));
                            pn.setOrigin(2);
                            pn.setRouteControl(rc);
                            pn.setOriginalDate(rc.getDrivingDate());
                            pn.setStopNumber(rs.getStopNumber());	//as derived from the route stop

                            pn.setDayNumber(ABSDateUtils.getABSDayOfWeek(rc.getDrivingDate()));

                            pn.setID(pdPackingNote.create(pn));

                            pnID=pn.getID();
                            prevPNID=pnID;
                        }
                        else
                        {
                            // An existing packing note id from the query takes precedence over the
                            // note created earlier in this loop.
                            if(pnID!=0)
                                pn=new PackingNote(pnID);
                            else
                                if(prevPNID!=0)
                                    pn=new PackingNote(prevPNID);
                            if(pn!=null)
                                pdPackingNote.loadInfo(pn);
                        }
                        if(pn!=null)
                        {
                            ProductListPerCustomer plpc=null;
                            if(ui.getCustomer()!=null)
                                plpc=pdProductListPerCustomer.getPLPCWithFirstFinishingMethod(ui.getCustomer().getID(),ui.getProduct().getID(),ui.getSizeDefinition().getID());

                            // -1 means the distribution point has no finishing method for this
                            // product and size, so the customer's first finishing method is used
                            // when one exists.
                            long finMethodID=pdProductListPerDistributionPoint.getFirstFinishingMethod(pn.getDistributionPoint().getID(),ui.getProduct().getID(),ui.getSizeDefinition().getID());

                            pnl=new PackingNoteLine();
                            pnl.setPackingNote(pn);
                            pnl.setPackingSequence(ui.getProduct().getPackingSequence());
                            pnl.setProduct(ui.getProduct());

                            pnl.setSizeDefinition(ui.getSizeDefinition());
                            if(finMethodID!=-1)
                                pnl.setFinishingMethod(new FinishingMethod(finMethodID));
                            else
                                if(plpc!=null)
                                    pnl.setFinishingMethod(plpc.getFinishingMethod());
                            if(plpc!=null)
                            {
                                pnl.setCustomDesc(plpc.getCustomDescription());
                                pnl.setCustomCode(plpc.getCustomCode());
                            }
                            pnl.setOrigin(2);
                            pnl.setID(pdPackingNoteLine.create(pnl));

                            pnlID=pnl.getID();
                        }

                    }
                    prevCustomerID=ui.getRelatedCustomer().getID();
                    prevProductID=ui.getProduct().getID();
                    prevSizeID=ui.getSizeDefinition().getID();
                }
            }
        }
    }

    /**
     * Price used for the residual value per wearer report: the contract price on the given date
     * first, then optionally the customer's product list price.
     */
    public double determinePriceForResValueWearerReport(long customerID,Product product,SizeDefinition sizeDefinition,FinishingMethod finishingMethod,long lresValueDate,boolean useGeneralPriceList)
    throws ServerArchipelException
    {
        ProductListPerCustomer plpc=new ProductListPerCustomer();
        // -999 marks "no contract price found"; a real price of -999 would be taken for a missing
        // one and looked up again.
        double price=-999;
        try
        {
            plpc.setCustomer(new Customer(customerID));
            plpc.setProduct(product);
            plpc.setSizeDefinition(sizeDefinition);
            plpc.setFinishingMethod(finishingMethod);
            GenericPrice genPrice=contractService.findPrice(3,plpc,ABSDateUtils.fromLongToDate(lresValueDate));
            price=(genPrice!=null)?genPrice.getPrice():-999;
        }
        catch(Exception e)
        {
            // Any failure in the contract lookup is only logged and treated as "no price", so the
            // fallback below still runs.
            ExceptionHandlerServer.addToLogOnly(new Timestamp(System.currentTimeMillis())+"--getReportParamsForResValuePerWearerReport, linearDepreciation=true--"+e.getMessage());
            price=-999;
        }
        // The general price list is only used when the caller allows it; otherwise a missing price
        // becomes 0.
        if(price==-999)
        {
            if(useGeneralPriceList)
                price=pdProductListPerCustomer.determinePriceForResValueWearerReport(customerID,product,sizeDefinition,finishingMethod,lresValueDate,useGeneralPriceList);
            else
                price=0;
        }
        return price;
    }

	/**
	 * Returns a whole percentage from 0 to 100 of the item's value still remaining on
	 * resValueDate; it never returns a negative value.
	 */
	public long getResidualValueWithLinearDepreciation(UniqueItem ui,Date resValueDate) 
	{
		Date cDate=resValueDate;
		long percentage=0;
		
		// A negative compare result means the full rent end date lies before the valuation date.
		if(ABSDateUtils.compareSQLDates(ui.getUniqueItemFixedInfo().getEndDateFullRent(),cDate)<0)	
			//full rent period already ended: no residual value left
			percentage=0;
		else
		{
			// Weeks since first issue, counted up to the valuation date and rounded up, so a
			// partial week counts as a whole week (10 days gives 10/7=1.43, rounded up to 2).
			double d1=ABSDateUtils.getNoDaysInBetween(cDate,ui.getUniqueItemFixedInfo().getFirstIssueDate());
			d1=d1/7;
			double issueWeeks=ABSNumberUtils.roundUp(d1);

			// Length of the full rent period in weeks, also rounded up; a period of under one day
			// rounds to 0 and is handled by the zero check below.
			d1=ABSDateUtils.getNoDaysInBetween(ui.getUniqueItemFixedInfo().getEndDateFullRent(),ui.getUniqueItemFixedInfo().getFirstIssueDate());
			d1=d1/7;
			double rentWeeks=ABSNumberUtils.roundUp(d1);
			//avoid division by zero
			if(rentWeeks!=0)
			{
				// Residual percentage falls linearly over the rent period. Example: rentWeeks 52
				// and issueWeeks 13 give 100-100*(13/52)=75; issueWeeks above rentWeeks would go
				// negative, so it is clamped to 0 below.
				d1=100-100*(issueWeeks/rentWeeks);
				percentage=(long)ABSNumberUtils.round(d1,0);
				if(percentage<0)
					percentage=0;
			}
			else
				percentage=0;
		}
		return percentage;
	}			


	/**
	 * Performs a buyout for the UniqueItems from a productListPerCustomer or a
	 * wearerInventory The percentage used will be the residual value saved for each
	 * UniqueItem in a productListPerCustomer or the residual value saved for a
	 * WearerInventory The buyout will set the sizedefinition properly
	 * 
	 * @param proxyPL           Progress listener
	 * @param productListPerCus The productListPerCustomer of the buyout
	 * @param wearerInventory   The wearerInventory of the buyout
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings("rawtypes")
	public void buyOut(ProxyCallbackProgressListener proxyPL,
			ProductListPerCustomer productListPerCus, WearerInventory wearerInventory) throws ServerArchipelException {

		// Status IDs are looked up by code: "20" is compared against the item status as in
		// circulation, and "10" as in stock.
		long statusUICirc = appServerCache.getStatusID("UI", "20", getSession().getLocale());
		long statusUIStock = appServerCache.getStatusID("UI", "10", getSession().getLocale());

		long productID = -1;
		long customerID = -1;
		java.util.Date currentDate = new java.util.Date(System.currentTimeMillis());

		try {
			ArrayList uniqueItems = pdUniqueItem.getUniqueItemsForBuyOut(productListPerCus, wearerInventory);
			// An empty or null selection ends the buyout silently, without touching the progress
			// bar.
			if (uniqueItems == null || uniqueItems.size() < 1)
				return;

			proxyPL.setNoOfSubunitsBar(uniqueItems.size());

			OutOfCirculationHistory outOfCircHistory = new OutOfCirculationHistory();
			// The product and customer come from the product list when one is given; otherwise the
			// wearer inventory is dereferenced and must be non-null, together with its employment
			// chain up to the customer.
			if (productListPerCus != null) {
				productID = productListPerCus.getProduct().getID();
				customerID = productListPerCus.getCustomer().getID();
			} else {
				productID = wearerInventory.getProduct().getID();
				customerID = wearerInventory.getWearerEmployment().getDistributionPoint().getDepartment().getCustomer()
						.getID();
			}
			outOfCircHistory.setProduct(new Product(productID));
			outOfCircHistory.setCustomer(new Customer(customerID));
			// Fixed values for a buyout row: status 5 and charge type 4. The comment on the emblem
			// rows lists charge type 4 as an invoice.
			outOfCircHistory.setStatus(5);
			outOfCircHistory.setChargeType(4);
			outOfCircHistory.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
			// Each unique item is written as its own history row with a quantity of 1.
			outOfCircHistory.setQuantity(1);
			outOfCircHistory.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(currentDate));
			outOfCircHistory.setOutOfCircWeek(ABSDateUtils.getWeekNumber(currentDate));
			outOfCircHistory.setOutOfCircDay(ABSDateUtils.getABSDayOfWeek(currentDate));
			outOfCircHistory.setNormLifeTime(0);
			outOfCircHistory.setInvoiceNumber(0L);
			outOfCircHistory.setEnteredPercentage(0.0);
			outOfCircHistory.setWorkstationCode(getSession().getWorkstationCode());

			// These placeholder objects are created once so the loop can set only their IDs for
			// each item.
			outOfCircHistory.setForBusinessUnit(new BusinessUnit());
			outOfCircHistory.setReasonCode(new ReasonCode());
			outOfCircHistory.setDistributionPoint(new DistributionPoint());
			WearerEmployment we = new WearerEmployment();
			DistributionPoint dip = new DistributionPoint();

			outOfCircHistory.setCurrency(new Currency());
			outOfCircHistory.setSizeDefinition(new SizeDefinition());

			for (Iterator it = uniqueItems.iterator(); it.hasNext();) {
				UniqueItem ui = (UniqueItem) it.next();

				// The history object is built once before the loop and reused for every unique
				// item, so every per-item field must be set again here. Only the
				// out-of-circulation date is a fresh timestamp per row; the year, week and day
				// come from the single currentDate taken at the start.
				outOfCircHistory.setOutOfCircDate(new Timestamp(System.currentTimeMillis()));

				outOfCircHistory.setResidualValue(ui.getResidualValueAmount());
				outOfCircHistory.setAmount(ui.getResidualValueAmount());

				outOfCircHistory.getForBusinessUnit().setID(ui.getBusinessUnit().getID());

				outOfCircHistory.setInCircDate(ui.getUniqueItemFixedInfo().getLastIssueDate());
				outOfCircHistory.getReasonCode().setID(ui.getUniqueItemFixedInfo().getReasonCode().getID());

				// Weeks in use of the previous issue, rounded up
				outOfCircHistory
						.setWeeksInUsePrevIssue((int) ABSNumberUtils.roundUp(ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7.0));

				// Reset to 0 for every item, because the shared history object would otherwise
				// carry the previous item's weeks into a pool item or a non-circulating item.
				outOfCircHistory.setWeeksInUseThisIssue(0);

				// Link to unique item
				UniqueItem newUI;
				// Pool or Non pool
				if (ui instanceof UniqueItemNonPool) {
					// Weeks in this issue are counted only for non-pool items that are still in
					// circulation. The value is rounded to the nearest week, for example 10 days
					// gives 10/7 = 1.43, which becomes 1. The previous-issue weeks above are
					// rounded up instead, so 10 days there gives 2.
					if (ui.getStatus().getID() == statusUICirc)
						outOfCircHistory.setWeeksInUseThisIssue((int) ABSNumberUtils.round(
								ABSDateUtils.getDaysBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(),
										new Date(currentDate.getTime())) / 7.0, 0));

					// Only an ID-only copy of the item is linked to the history row, not the
					// loaded instance.
					newUI = new UniqueItemNonPool(ui.getID());
					// The same WearerEmployment and DistributionPoint instances are reused for
					// every item and only get new IDs each pass. This keeps working only because
					// each history row is created before the next iteration overwrites them.
					we.setID(((UniqueItemNonPool) ui).getWearerEmployment().getID());
					we.setDistributionPoint(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint());
					outOfCircHistory.setWearerEmployment(we);

					dip.setID(we.getDistributionPoint().getID());
					outOfCircHistory.setDistributionPoint(dip);
					// Inverse link
					((UniqueItemNonPool) ui).getWearerEmployment().setWearer(new Wearer());
					((UniqueItemNonPool) ui).getWearerEmployment().getWearer().setCustomer(new Customer(customerID));
				} else {
					newUI = new UniqueItemPool(ui.getID());
					// Pool items have no wearer, so the employment is cleared explicitly.
					// Otherwise the one set for an earlier non-pool item in the loop would remain.
					outOfCircHistory.setWearerEmployment(null);
					dip.setID(((UniqueItemPool) ui).getDistributionPoint().getID());
					outOfCircHistory.setDistributionPoint(dip);
				}
				// We can create a link for each UI, so this variable can be a
				// 'global' variable in the for loop
				outOfCircHistory.setUniqueItem(newUI);

				outOfCircHistory.setPrimaryID(ui.getPrimaryID());
				outOfCircHistory.setCustomerOwned(ui.isCustomerOwned());
				outOfCircHistory.setCustomerRelated(ui.getRelatedCustomer() != null);
				outOfCircHistory.getCurrency().setID(ui.getUniqueItemFixedInfo().getCurrency().getID());
				outOfCircHistory.setTheoreticalPercentage(ui.getResidualValue());

				ArrayList resValues = null;
				// hier wordt uitgegaan van de restwaarde bepalingsmethode
				if (productListPerCus != null)
					resValues = getScanProcedures().determineResidualValue(ui,
							new Date(currentDate.getTime()), productListPerCus);
				else
					resValues = getScanProcedures().determineResidualValue(ui,
							new Date(currentDate.getTime()));
				// Index 1 of the residual value result is read as a Double for the percentage to
				// be charged. The list must therefore hold at least two entries, with a Double at
				// position 1.
				outOfCircHistory.setToBeChargePercentage(((Double) resValues.get(1)).doubleValue());
				outOfCircHistory.setEndDateFullRent(ui.getUniqueItemFixedInfo().getEndDateFullRent());
				// The stock room is only overwritten when the item has a location with a room. An
				// item without one keeps the previous item's stock room on the reused history
				// object.
				if (ui.getUniqueItemFixedInfo().getStockRoomLocation() != null && ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom() != null)
					outOfCircHistory.setStockRoom(new StockRoom(ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID()));

				outOfCircHistory.getSizeDefinition().setID(ui.getSizeDefinition().getID());

				// The history row is written before the unique item is reset. It must be created
				// first, because it records the residual amount that the lines below set to zero.
				pdOutOfCirculationHistory.create(outOfCircHistory);

				// Now update UniqueItem, residual value will be reset
				ui.setLeaseWeeks(null);
				ui.setResidualValueAmount(0.0);
				ui.setResidualValue(0.0);
				ui.setCustomerOwned(true);

				pdUniqueItem.updateResidualValueForLease(ui);

				// Only items still in stock (status "10") are moved between stock kinds, and only
				// when the MAG module is present. Circulating items keep their position.
				if (ui.getStatus().getID() == statusUIStock && systemSettingsAndModulesMgr.hasModule(ABSModules.MAG)) {
					stockRoomService.moveUIFromCustomerRelatedStockToCustomerOwnedStock(ui, customerID);
				}

				proxyPL.setMessage(getResourceBundle().getString("msgBuyOut") + " " + ui.getPrimaryID());
				proxyPL.incrementSubUnitsBar();
			}
		} catch (Exception e) {
			// Any failure stops the loop at the current item. Rows already written for earlier
			// items are not rolled back here; the error goes to the progress listener and the
			// exception handler.
			proxyPL.setErrorMessage(getResourceBundle().getString("msgFailed_buy_out") + e.getMessage());
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Detach of emblem for unique item and pool code
	 * 
	 * @param uniqueitem Uniqueitem
	 * @param embl       ItemEmblem
	 * @param ragReason  RAG reason
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings("unused")
	public void detachUniqueEmblem(UniqueItem uniqueitem, UniqueItemEmblem embl, RagReason ragReason)
			throws ServerArchipelException {
		if (!embl.isDetach())
			return;
		// Transaction type 15 is used here for return to stock, in the stock transaction and its
		// update below.
		long transactionTypeID = 15;// transactiontare 15 is return to
																// stock

		Date today = new Date(System.currentTimeMillis());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		// A pool flag of 1 means a pool item, and the code below then casts to UniqueItemPool. In
		// the non-pool branch, a value of 2 means the item is cast to UniqueItemNonPool; any other
		// value falls back to the last links.
		boolean pool = uniqueitem.getPoolItem() == 1;
		// The quality grade is the one whose PRIORITY is 1. Every returned emblem is booked at
		// that grade.
		long qualitygradeID = HelperService.getIDByCode("QUALITYGRADE", "PRIORITY", "QUALITYGRADE_ID",
				Integer.valueOf(1));

		if (embl.getProduct() != null) { // emblem must have a product
			if (embl.isReturnToStock()) {
				OutOfCirculationHistory oh = new OutOfCirculationHistory();
				oh.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
				oh.setForBusinessUnit(uniqueitem.getBusinessUnit());
				oh.setOutOfCircDate(timestamp);
				oh.setReasonCode(embl.getReturnReason());
				oh.setQuantity((int) embl.getQuantity());

				oh.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(today));
				oh.setOutOfCircWeek(ABSDateUtils.getWeekNumber(today));
				oh.setOutOfCircDay(ABSDateUtils.getABSDayOfWeek(today));

				oh.setRagReason(ragReason);

				// The customer is resolved in order: the item's own customer for non-pool items,
				// then the pool's distribution point, then the last distribution point link, then
				// the related customer. It may still be null here.
				if (!pool)
					oh.setCustomer(uniqueitem.getCustomer());
				else if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
					oh.setCustomer(((UniqueItemPool) uniqueitem).getDistributionPoint().getDepartment().getCustomer());
				} else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null)
					oh.setCustomer(((UniqueItemPool) uniqueitem).getLastDistributionPointLink().getDepartmentLink()
							.getCustomerLink().getCustomer());
				else
					oh.setCustomer(uniqueitem.getRelatedCustomer());
				oh.setStatus(1);
				if (!pool) {
					if (uniqueitem.getPoolItem() == 2) {
						oh.setWearerEmployment(((UniqueItemNonPool) uniqueitem).getWearerEmployment());
						oh.setDistributionPoint(
								((UniqueItemNonPool) uniqueitem).getWearerEmployment().getDistributionPoint());
					} else if (uniqueitem.getLastWearerEmpLink() != null) {
						WearerEmployment we = new WearerEmployment(uniqueitem.getLastWearerEmpLink().getID());
						pdWearerEmployment.loadWithoutWearerInventories(we);
						oh.setWearerEmployment(we);
						oh.setDistributionPoint(we.getDistributionPoint());
						// The customer is only filled from the loaded employment or distribution
						// point when the earlier lookup left it null.
						if (oh.getCustomer() == null)
							oh.setCustomer(we.getDistributionPoint().getDepartment().getCustomer());
					} else if (uniqueitem.getLastDistributionPoint() != null) {
						DistributionPoint dp = uniqueitem.getLastDistributionPoint();
						pdDistributionPoint.loadRelatedInfo(dp);
						oh.setDistributionPoint(dp);
						if (oh.getCustomer() == null)
							oh.setCustomer(dp.getDepartment().getCustomer());
					}
				} else {
					oh.setWearerEmployment(null);
					if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
						oh.setDistributionPoint(((UniqueItemPool) uniqueitem).getDistributionPoint());
					} else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null) {
						oh.setDistributionPoint(
								((UniqueItemPool) uniqueitem).getLastDistributionPointLink().getDistributionPoint());
					} else if (uniqueitem.getRelatedCustomer() != null)
						oh.setDistributionPoint(new DistributionPoint(
								pdCustomer.getLastDistibutionOfLastDepartment(uniqueitem.getRelatedCustomer().getID())));
				}
				oh.setProduct(embl.getProduct());
				oh.setSizeDefinition(embl.getSizeDefinition());
				oh.setWorkstationCode(getSession().getWorkstationCode());
				oh.setCustomerOwned(false);
				oh.setCustomerRelated(false);
				oh.setQualityGrade(new QualityGrade(qualitygradeID));
				oh.setStockRoom(embl.getReturnStockRoom());
				oh.setChargeType(1);// 0) no charge, 1) rental charge, 2)
														// percentage charge, 3) purchase
														// charge, 4) invoice
				if (oh.getCustomer() != null) { // emblem must have a
																					// customer
					pdOutOfCirculationHistory.create(oh);
				}
			}

		}

		// Stock is only booked for products that record passive stock. This is independent of
		// whether a history row was written above.
		if (embl.isDetach() && embl.isReturnToStock() && embl.getProduct() != null
				&& embl.getProduct().isRecordPassiveStock()) {
			long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(
					embl.getReturnStockRoom().getID(), embl.getProduct().getID(), embl.getSizeDefinition().getID(), 0,
					false, true, pdProduct.getSupplierInfo(embl.getProduct().getID()).getID());

			long stockReservationPerGradeID = stockRoomService
					.createOrGetStockReservationPerGrade(stockDefinitionPerItemID, qualitygradeID, true);

			// With a location, the quantity is booked on that location. Without one, it goes onto
			// the reservation-per-grade total instead.
			if (embl.getStockRoomLocation() != null) {
				StockRoomLocation srl = null;
				srl = embl.getStockRoomLocation();

				pdStockQuantity.getOrCreateStockQuantityPerLocation(srl.getID(), stockReservationPerGradeID);
				pdStockQuantity.updateQtyNONUniqueSQ(stockReservationPerGradeID, (int) embl.getQuantity(), srl.getID(),
						true);
			} else {
				StockReservationPerGrade srpg = new StockReservationPerGrade(stockReservationPerGradeID);
				pdStockReservationPerGrade.loadInfo(srpg);
				srpg.setQtyNonUnique(srpg.getQtyNonUnique() + embl.getQuantity());
				pdStockReservationPerGrade.storeInfo(srpg);
			}

			long stockTransactionID = stockRoomService.createOrStoreStockTransaction(stockReservationPerGradeID,
					embl.getReturnReason().getID(), embl.getQuantity(), false, transactionTypeID, false, today,
					timestamp, -1L, embl.getStockRoomLocation() != null ? embl.getStockRoomLocation().getID() : -1L, -1L,
					"");

			pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID,
					stockReservationPerGradeID);

			// A standard location is looked up only when the emblem has no location. Then the
			// first match gets a stock quantity record of 0 added, so that the location exists.
			ArrayList locations = new ArrayList();
			if (embl.getStockRoomLocation() == null) {
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("stockRoom", 1, Long.valueOf(embl.getReturnStockRoom().getID()), 9);
				sc.addCondition("customer", 1, Long.valueOf(0), 9);
				sc.addCondition("product", 1, Long.valueOf(embl.getProduct().getID()), 9);
				sc.addCondition("customerOwned", 1, "N", 9);
				locations = pdStandardLocationPerProduct.getCollection(sc);
			}

			if (locations != null && !locations.isEmpty()) {
				StockRoomLocation srl = ((StandardLocationPerProduct) locations.get(0)).getStockRoomLocation();
				stockRoomService.createOrStoreStockQuantity(stockReservationPerGradeID, srl.getID(), 0, false);
			}
		}

		// Now remove the emblem
		pdUniqueItemEmblem.remove(embl.getID());
	}

	/**
	 * Detach emblem for non unique item
	 * 
	 * @param embl
	 * @param dto
	 * @param ragReason
	 * @throws ServerArchipelException
	 */
	public void detachNonUniqueEmblem(EmblemTemplateLine embl, ReturnToStockNonUIPO dto, RagReason ragReason)
			throws ServerArchipelException {
		if (!embl.isDetach())
			return;

		Date today = new Date(System.currentTimeMillis());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		long transactionTypeID = 15;// transactiontare 15 is return to
																// stock
		long qualitygradeID = HelperService.getIDByCode("QUALITYGRADE", "PRIORITY", "QUALITYGRADE_ID",
				Integer.valueOf(1));

		if (embl.getProduct() != null && embl.isReturnToStock()) {
			OutOfCirculationHistory oh = new OutOfCirculationHistory();
			oh.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());

			oh.setForBusinessUnit(getSession().getCurrentBusinessUnit());
			oh.setOutOfCircDate(timestamp);
			oh.setReasonCode(embl.getReturnReason());
			// The quantity is the emblems per garment times the garments returned, for example 2
			// per garment × 5 garments = 10. The same product is used for the stock booking.
			oh.setQuantity(embl.getQtyPerGarment() * dto.getQuantity());

			oh.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(today));
			oh.setOutOfCircWeek(ABSDateUtils.getWeekNumber(today));
			oh.setOutOfCircDay(ABSDateUtils.getABSDayOfWeek(today));

			oh.setRagReason(ragReason);

			oh.setCustomer(new Customer(dto.getCustomerID()));
			oh.setStatus(1);
			oh.setWearerEmployment(new WearerEmployment(dto.getwEmplID()));
			oh.setDistributionPoint(new DistributionPoint(dto.getDipID()));
			oh.setProduct(embl.getProduct());
			oh.setSizeDefinition(embl.getSizeDefinition());
			oh.setWorkstationCode(getSession().getWorkstationCode());

			oh.setCustomerOwned(false);
			oh.setCustomerRelated(false);
			oh.setQualityGrade(new QualityGrade(qualitygradeID));
			oh.setStockRoom(embl.getReturnStockRoom());
			oh.setChargeType(1);// 0) no charge, 1) rental charge, 2)
													// percentage charge, 3) purchase
													// charge, 4) invoice

			pdOutOfCirculationHistory.create(oh);

		}

		if (embl.isDetach() && embl.isReturnToStock() && embl.getProduct() != null
				&& embl.getProduct().isRecordPassiveStock()) {
			long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(
					embl.getReturnStockRoom().getID(), embl.getProduct().getID(), embl.getSizeDefinition().getID(), 0,
					false, true, pdProduct.getSupplierInfo(embl.getProduct().getID()).getID());

			long stockReservationPerGradeID = stockRoomService
					.createOrGetStockReservationPerGrade(stockDefinitionPerItemID, qualitygradeID, true);

			if (embl.getStockRoomLocation() != null) {
				StockRoomLocation srl = null;
				srl = embl.getStockRoomLocation();

				pdStockQuantity.getOrCreateStockQuantityPerLocation(srl.getID(), stockReservationPerGradeID);
				pdStockQuantity.updateQtyNONUniqueSQ(stockReservationPerGradeID,
						embl.getQtyPerGarment() * dto.getQuantity(), srl.getID(), true);
			} else {
				StockReservationPerGrade srpg = new StockReservationPerGrade(stockReservationPerGradeID);
				pdStockReservationPerGrade.loadInfo(srpg);
				srpg.setQtyNonUnique(srpg.getQtyNonUnique() + embl.getQtyPerGarment() * dto.getQuantity());
				pdStockReservationPerGrade.storeInfo(srpg);
			}

			long stockTransactionID = stockRoomService.createOrStoreStockTransaction(stockReservationPerGradeID,
					embl.getReturnReason().getID(), ((long) embl.getQtyPerGarment()) * dto.getQuantity(), false,
					transactionTypeID, false, today, timestamp, -1L,
					embl.getStockRoomLocation() != null ? embl.getStockRoomLocation().getID() : -1L, -1L, "");

			pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID,
					stockReservationPerGradeID);

			ArrayList locations = new ArrayList();
			if (embl.getStockRoomLocation() == null) {
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("stockRoom", 1, Long.valueOf(embl.getReturnStockRoom().getID()), 9);
				sc.addCondition("customer", 1, Long.valueOf(0), 9);
				sc.addCondition("product", 1, Long.valueOf(embl.getProduct().getID()), 9);
				sc.addCondition("customerOwned", 1, "N", 9);
				locations = pdStandardLocationPerProduct.getCollection(sc);
			}
			if (locations != null && !locations.isEmpty()) {
				StockRoomLocation srl = ((StandardLocationPerProduct) locations.get(0)).getStockRoomLocation();
				stockRoomService.createOrStoreStockQuantity(stockReservationPerGradeID, srl.getID(), 0, false);
			}
		}
	}

	/**
	 * Calls undoOutscanSortBatch of ScanProcedures with outscan delivery 0.
	 * 
	 * @param outscanNo the outscan code
	 * @return int returnCode
	 */
	public int undoOutscanSortBatch(String outscanNo) throws ServerArchipelException {
		// A delivery number of 0 is passed when the caller gives none.
		return getScanProcedures().undoOutscanSortBatch(outscanNo, 0);
	}

	/**
	 * Calls undoOutscanSortBatch of ScanProcedures.
	 * 
	 * @param outscanNo         the outscan code
	 * @param outscanNoDelivery the outscan delivery
	 * @return int returnCode
	 */
	public int undoOutscanSortBatch(String outscanNo, int outscanNoDelivery) throws ServerArchipelException {
		return getScanProcedures().undoOutscanSortBatch(outscanNo, outscanNoDelivery);
	}

	/**
	 * Undoes the RAG residual value history of a {@link UniqueItem}; delegates to
	 * the overload with a trailing argument of 1.
	 * 
	 * @param uniqueItem                          The {@link UniqueItem}.
	 * @param productListPerCustomer              The product list per customer.
	 * @param outOfCircHistRequest                The {@link OutOfCirculationHistory}.
	 * @param residualValueHistoryTransactionType The transaction type.
	 * @param enteredDTO                          The entered {@link ResidualValueAmtPerc}.
	 * @param calculatedRV                        The calculated residual value.
	 * @throws ServerArchipelException
	 */
	public void undoRagResidualValueHistory(UniqueItem uniqueItem,
																					ProductListPerCustomer productListPerCustomer,
																					OutOfCirculationHistory outOfCircHistRequest,
																					int residualValueHistoryTransactionType,
																					ResidualValueAmtPerc enteredDTO,
																					double calculatedRV)
			throws ServerArchipelException {
		undoRagResidualValueHistory(uniqueItem, productListPerCustomer, outOfCircHistRequest,
				residualValueHistoryTransactionType, enteredDTO, calculatedRV, 1);
	}

	
	public void undoRagResidualValueHistory(UniqueItem uniqueItem, 
			ProductListPerCustomer plpc, OutOfCirculationHistory history,
			int residualValueHistoryTransactionType, ResidualValueAmtPerc enteredPercentage, double calculatedPercentage, int resValueCharge) throws ServerArchipelException {
		
		// Without a product list entry there is no scheme or reset rule to apply, so nothing is
		// recorded.
		if (plpc == null)
			return;
	
		boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);
		
		int cogRuleReissuedRaggedItem = 0;
		try {
			// If the setting cannot be read, only a log line is written and the rule stays 0, so
			// the amount is recomputed from the stored percentage.
			cogRuleReissuedRaggedItem = systemSettingsAndModulesMgr.getIntSettingValue("COGRULEREISSUEDRAGGEDITEM");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("System setting COGRULEREISSUEDRAGGEDITEM not found !");
		}
		
	
		Timestamp now = new Timestamp(System.currentTimeMillis());
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
		
		if (hasResidualValueHistory) {
			
			double replacementPrice = 0;
			
			GenericPrice price = contractService.findReplacementPriceForResidualValueDisplay(plpc, currentDate);
			if (price != null) {
				replacementPrice = price.getPrice();
			}
			
			ResidualValueHistory rvh = null;
			
			//search for existing history
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueItem.getID()), 9);
			ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(sc);
			
			// A new history record is built unless the transaction type is 7 and one already
			// exists for this unique item. Type 7 with an existing record only re-stamps and
			// recalculates the first record found; every other type always inserts a fresh record.
			if (list == null || list.isEmpty() || residualValueHistoryTransactionType != 7) { //new history
				rvh = new ResidualValueHistory();
				rvh.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID())); //must always be set
				if (uniqueItem.getCustomer() != null) {
					rvh.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
				}
				if (uniqueItem.getDepartment() != null) {
					rvh.setDepartmentLink(new DepartmentLink(uniqueItem.getDepartment().getID()));
				}
				rvh.setDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPointID()));
				if (uniqueItem instanceof UniqueItemNonPool){
					WearerEmployment we = ((UniqueItemNonPool)uniqueItem).getWearerEmployment();
					if (we != null) {
						rvh.setWearerEmploymentLink(new WearerEmploymentLink(we.getID()));
					}
				}
				if (uniqueItem.getProduct() != null) {
					rvh.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
				}
				if (uniqueItem.getSizeDefinition() != null) {
					rvh.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
				}
				rvh.setFinishingMethod(uniqueItem.getFinishingMethod());
				rvh.setCalculationDate(now);
				rvh.setYear(ABSDateUtils.getYearNumberOfWeek(currentDate));
				rvh.setWeek(ABSDateUtils.getWeekNumber(currentDate));
				
				ResidualValueScheme rvs = plpc.getResidualValueScheme();
				ArrayList residualValue = null;
				
				if (rvs != null) {
					rvh.setResidualValueScheme(rvs);
					pdResidualValueScheme.load(rvs);
					rvh.setResidualValueSchemeCode(rvs.getCode());
					rvh.setBaseCalculationWeeks(rvs.getCalculationWeeks());
					rvh.setReplacementPriceType((byte)rvs.getReplacementPriceType());
					
					//calculate the residual value from the actual weeks in use if needed
					if (residualValueHistoryTransactionType != 7) {
						if (rvs.getCalculationBasis() == 3) {
							residualValue = getScanProcedures().calculateResidualValueActualWeeksInUse(rvs, uniqueItem, replacementPrice, null,
									true, true, null);
						}
					}
					
					rvh.setCalculationBasis(rvs.getCalculationBasis());
					
					// The item's age selects which scheme definition range applies; with no
					// matching definition the range and percentage fields stay unset.
					int age = returnToStockService.getItemAgeAtDate(rvs, uniqueItem, null);
					ResValSchemeDefinition def = rvs.getProperDefinition(age);
					if (def != null) {
						rvh.setResValSchemeDefinition(def);
						rvh.setDefinitionType((byte)def.getDefinitionType());
						rvh.setStartRange(def.getRangeStart());
						rvh.setEndRange(def.getRangeEnd());
						rvh.setStartPercentage(def.getStartPercentage());
						rvh.setEndPercentage(def.getEndPercentage());
						rvh.setFixedPercentage(def.getFixedPercentage());
					}
					rvh.setReplacementPrice(replacementPrice);
					
					// The item is given the same replacement price as its history so later
					// calculations use the same base.
					uniqueItem.setReplacementPrice(replacementPrice);
				}
				
				
				// Amount, transaction type and passive-stock flag are only set when the item has
				// no lease weeks; a leased item keeps the record's default transaction type and
				// amount unless type 7 overrides them below.
				if (uniqueItem.getLeaseWeeks() == null) {
				
					if (residualValueHistoryTransactionType==7)
						rvh.setTransactionType(7);
					else
						rvh.setTransactionType(2);
				
					if (enteredPercentage.isCustomAmount()) {
						rvh.setResidualValueAmount(enteredPercentage.getAmount());
					}
					else {
						// On reset-upon-reissue the item's own amount is cleared here, and the
						// record's amount and percentage are zeroed further down.
						if (plpc.getResetRvUponReissue()==1) {
							uniqueItem.setResidualValueAmount(0);
						}
						else {
							// Actual-weeks calculation returns a list holding the amount at index
							// 0 and the matching percentage of the replacement price at index 1.
							if (rvs != null && rvs.getCalculationBasis() == 3 && residualValue != null) {
								rvh.setResidualValueAmount((Double)residualValue.get(0)); //amount
							}
							else {
								// Percentage-based amount, e.g. 30% of a replacement price of
								// 50.00 gives 15.00. With no replacement price found it is 0.
								rvh.setResidualValueAmount(calculatedPercentage * replacementPrice / 100);
							}
						}
					}
				
					rvh.setOnPassiveStock((byte)1);
					
				}

				if (enteredPercentage.isCustomAmount()) {
					rvh.setResidualValuePercentage(enteredPercentage.getPercentage(replacementPrice));
				}
				else {
					if (rvs != null && rvs.getCalculationBasis() == 3 && residualValue != null) {
						rvh.setResidualValuePercentage((Double)residualValue.get(1)); //corresponding amount in percentage of replacement price
					}
					else {
						rvh.setResidualValuePercentage(enteredPercentage.getPercentage());
					}
					//amount and percentage are reset when reset rv upon reissue
					if (plpc.getResetRvUponReissue()==1) {
						rvh.setResidualValueAmount(0);
						rvh.setResidualValuePercentage(0);
					}
				}
				
				rvh.setCurrency(uniqueItem.getUniqueItemFixedInfo().getCurrency());
				
				if (residualValueHistoryTransactionType==7) {
					// Days are turned into whole weeks rounded up, e.g. 10 days gives 2 weeks. For
					// type 7 the record copies the item's current amount, percentage and
					// replacement price, overriding the values computed above.
					rvh.setCalculationWeeks((int)ABSNumberUtils.roundUp(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()/7d));
					rvh.setWeeksInCirc((int)ABSNumberUtils.roundUp(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()/7d));
					rvh.setResidualValueAmount(uniqueItem.getResidualValueAmount());
					rvh.setResidualValuePercentage(uniqueItem.getResidualValue());
					rvh.setReplacementPrice(uniqueItem.getReplacementPrice());
				}
				else {
					rvh.setCalculationWeeks(history.getWeeksInUsePrevIssue()+history.getWeeksInUseThisIssue());
					rvh.setWeeksInCirc(history.getWeeksInUsePrevIssue()+history.getWeeksInUseThisIssue()); //yes, identical
				}
					
					rvh.setWeeksOnStock((int)ABSNumberUtils.roundUp(uniqueItem.getUniqueItemFixedInfo().getDaysInStockPrevious()/7d));
					rvh.setWashes(uniqueItem.getWashesTotal());
				
			}
			else {
				if (residualValueHistoryTransactionType==7) {
					rvh = list.get(0);
					rvh.setCalculationDate(now);
					rvh.setTransactionType(7); 
					rvh.setYear(ABSDateUtils.getYearNumberOfWeek(currentDate));
					rvh.setWeek(ABSDateUtils.getWeekNumber(currentDate));
					
					//apply setting
					if (cogRuleReissuedRaggedItem==0) {
						// With COGRULEREISSUEDRAGGEDITEM at 0, the amount is always recomputed
						// from the stored percentage and replacement price, e.g. 40% of 25.00
						// gives 10.00. Otherwise resValueCharge decides between recomputing and
						// zeroing both amount and percentage.
						rvh.setResidualValueAmount(rvh.getResidualValuePercentage() * rvh.getReplacementPrice() /100);
					}
					else {
						if (resValueCharge==0) {
							rvh.setResidualValueAmount(rvh.getResidualValuePercentage() * rvh.getReplacementPrice() /100);
						}
						else {
							rvh.setResidualValueAmount(0);
							rvh.setResidualValuePercentage(0);
						}
					}
				}
			}
			
			try {
				pdResidualValueHistory.create(rvh);
			}
			catch (Exception ex) {
				if (ex instanceof SQLException) {
					// A create that fails on a duplicate index falls back to store, so an existing
					// history for the same key is updated rather than duplicated. Any other
					// exception, including an SQLException with a different error code, is
					// swallowed here and nothing is written.
					if (((SQLException)ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
						pdResidualValueHistory.store(rvh);
					}
				}
			}
		}
	}
	
	public int doMultiReadProcedureUnattended(long multiReadScanBatchID, int subBatchNumber) throws ServerArchipelException {
		return pdMultiReadScanBatch.doMultiReadProcedureUnattended(multiReadScanBatchID, subBatchNumber);  
	}
	
	public int doMultiReadProcedure(int screenType, long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, Map<String, String> params) throws ServerArchipelException {
		return pdMultiReadScanBatch.doMultiReadProcedure(screenType, multiReadScanBatchID, subBatchNumber, operationOnIDCodes, params);
	}
	
	// The processing of this type of scan is joined with the regular outscan process it uses.
	public PackingNoteLine processDeliveryNote_UniqueItemMultiRead_createPnl(ABSResourceBundle delNoteRes, long customerID, PackingNote pn, 
			UniqueItemScanInfoMultiReadProduct uisi, Status pnStatusInProgress, ArrayList outscanShowFlagsOptions
			, boolean settingCheckOnSiteInvLimit, boolean settingCheckOnSiteInvLimit3
			, int settingAllowOverDeliveryMultiRead, Flag autoFlagMaxWashes
			) throws ServerArchipelException, ScanException {
		
		PackingNoteLine pnl = null;
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
		boolean sizeLoaded = false;
		boolean isSalesOrder = (pn.getOrigin() == 11 || pn.getOrigin() == 12);

		long packingNoteLineID = pdPackingNoteLine.getPackingNoteLine(pn.getID(), uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID());
	
		// No line yet for this product, size and finishing method on the note: a new line is
		// created with one delivered piece. Otherwise the existing line is loaded and incremented
		// by one.
		if (packingNoteLineID <= 0) {
			boolean addCog = false;
			boolean addAll = true;

			// A failed season or COG lookup is only logged; the piece is then charged normally and
			// not counted as COG.
			try {
				addAll = this.pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(currentDate, customerID, 
						uisi.getProductID(), uisi.getSizeID(), -1L, ABSDateUtils.getWeekNumber(pn.getDeliveryDate()));
				if (uisi.isCustomerOwned()){
					addCog = this.pdProductListPerCustomer.isProductChargeWashOnlyForCog(pn.getDeliveryDate(), customerID,
							uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID());
				}
			}
			catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}

			pnl = new PackingNoteLine(0L); 
			pnl.setDbFlag('I');
			pnl.setDeliveredAmount(1);
			if (!addAll) {
				pnl.setNoChargeActiveSeason(1);
			}
			if (addCog) {
				pnl.setDeliveredCogQty(1);
			}
			pnl.setProduct(new Product(uisi.getProductID()));
			pnl.setSizeDefinition(new SizeDefinition(uisi.getSizeID()));
			pnl.setFinishingMethod(new FinishingMethod(uisi.getFinishingMethodID()));
			pnl.setPackingNote(pn);
			pnl.setOrigin(1);
			pnl.setToBeDeliveredAmount(1);
			pnl.setSystemUserID(getSession().getSysUserProfile().getID());
			pnl.setTimestamp(new Timestamp(System.currentTimeMillis()));
			pnl.setPackingSequence(1);
			pnl.setFreeOfChargeReason(pn.getFreeOfChargeReason());
			pnl.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
			pnl.setCreationSystemUserId(getSession().getSysUserProfile().getID());
			// The on-site inventory check runs before the line is written, so a rejected scan
			// creates no line.
			if (!isSalesOrder) { //no check on stock availability for sales orders
				checkOnSiteInventoryForMultiScan(customerID, pn.getDeliveryDate(), pnl, 1, delNoteRes, settingCheckOnSiteInvLimit, settingCheckOnSiteInvLimit3);
			}
			packingNoteLineID = this.pdPackingNoteLine.create(pnl);
			pnl.setID(packingNoteLineID);
			pnl.updateSystemUserAndTimestampFromPOUpdateInfo(PersistenceDelegate.getPOUpdateInfo("PACKINGNOTELINE", packingNoteLineID));
		}
		else {
			pnl = new PackingNoteLine(packingNoteLineID); 
			this.pdPackingNoteLine.loadInfo(pnl);
			
			if (!isSalesOrder) {
				// The existing line is checked with its current delivered amount, before this
				// scan's increment.
				checkOnSiteInventoryForMultiScan(customerID, pn.getDeliveryDate(), pnl, pnl.getDeliveredAmount(), delNoteRes, settingCheckOnSiteInvLimit, settingCheckOnSiteInvLimit3);
			}
			
			// One line holds at most 9999 non-COG pieces; the check runs before the increment, so
			// a line already at that count rejects further scans.
			if (pnl.getDeliveredAmount()-pnl.getDeliveredCogQty() >= 9999) {
				throw new ServerArchipelException(delNoteRes.getString("msgMaximum_number"));
			}
			
			boolean addCog = false;
			boolean addAll = true;

			try {
				addAll = this.pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(currentDate, customerID, 
						uisi.getProductID(), uisi.getSizeID(), -1L, ABSDateUtils.getWeekNumber(pn.getDeliveryDate()));
				if (uisi.isCustomerOwned()){
					addCog = this.pdProductListPerCustomer.isProductChargeWashOnlyForCog(pn.getDeliveryDate(), customerID,
							uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID());
				}
			}
			catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}

			if (!addAll){
				pnl.setNoChargeActiveSeason(pnl.getNoChargeActiveSeason()+1);
			}
			if (addCog){
				pnl.setDeliveredCogQty(pnl.getDeliveredCogQty()+1);
			}
			pnl.setDeliveredAmount(pnl.getDeliveredAmount()+1);
			
			//load the size so its description can be shown in the message
			if (pnl.getDeliveredAmount() > pnl.getToBeDeliveredAmount() && settingAllowOverDeliveryMultiRead == 2){ 
				pdSizeDefinition.load(pnl.getSizeDefinition());
				sizeLoaded = true;
				String sizeDescription = null;
				if (pnl.getSizeDefinition() != null && pnl.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null){
					sizeDescription = pnl.getSizeDefinition().getDescription(getSession().getCurrentLanguage()).getDescription();
				}
				String message = delNoteRes.getString("msgMultiScanExceeded1") + " "
					+ pnl.getProduct().getCode() + " " + delNoteRes.getString("msgMultiScanExceeded2") + 
					" " + sizeDescription;
				throw new ServerArchipelException(message);
			}
		}
		
		//load info used by the outscan
		this.pdProduct.loadInfo(pnl.getProduct());
		this.pdFinishingMethod.load(pnl.getFinishingMethod());
		if (!sizeLoaded){
			pdSizeDefinition.load(pnl.getSizeDefinition());
		}
		
		//auto-flagging of maximum washes
		if (autoFlagMaxWashes != null) {
			boolean maxXXWashesFlagAttached = getScanProcedures().attachMaxXXWashesFlag(uisi.getId(), 11); 
			if (maxXXWashesFlagAttached) {
				uisi.setFlags(getScanProcedures().getAndRefreshUniqueItemFlagsPerDialogWithinTrans(uisi.getId(), 15));
			}
		}
		
		pnl.setPackingNote(pn);
		boolean statusChanged = false;
		
		// A note still in status "10" moves to the in-progress status on its first outscan, and
		// the outscan call is told the status changed.
		if (pnl.getPackingNote().getStatus().getCode().equals("10")){
			pn.setStatus(pnStatusInProgress);
			pnl.getPackingNote().setStatus(pnStatusInProgress);
			statusChanged = true;
		}
		
		List scanFlags = this.makeScanFlags(outscanShowFlagsOptions, uisi.getFlags());
		long pnlID = -1;
		
		HashMap<Long, ArrayList<PrintQueue>> hm = getScanProcedures().processOutScanOnDeliveryNote(uisi.getId(), scanFlags, true, customerID, pnl, statusChanged, 2L, true , null
				, null, null, null, pn, true);
		// Only the key of the last entry is kept, and it is not used after the loop.
		Iterator iter = hm.entrySet().iterator();
		while (iter.hasNext()){
			Map.Entry<Long, ArrayList> entry = (Map.Entry) iter.next();
			pnlID = entry.getKey().longValue();
		}
		
		return pnl;	
	}

	/**
	 * Runs the on-site inventory limit check and the circulating inventory limit check
	 * independently, each only when its setting is on.
	 */
	public void checkOnSiteInventoryForMultiScan(long customerId, Date deliveryDate, PackingNoteLine pnl, int quantity, ABSResourceBundle delNoteRes
			, boolean settingCheckOnSiteInvLimit, boolean settingCheckOnSiteInvLimit3) throws ServerArchipelException {
		
		if (settingCheckOnSiteInvLimit) {
			try {
				this.deliveryService.checkOnSiteInvLimit(customerId, pnl.getProduct().getID(), 
						pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), quantity, deliveryDate); 
			}
			catch (Exception e) {
				// The inventory check signals a breach by an exception whose message is the number
				// of pieces still possible; a positive number is shown to the user, zero or less
				// gives the plain limit message. A non-numeric message makes parseInt throw
				// NumberFormatException.
				int qty = Integer.parseInt(e.getMessage());
				if (qty > 0) {
					throw new ServerArchipelException(delNoteRes.getString("msgExceedOnSiteInv2") + " " + qty + " " + delNoteRes.getString("msgPiecesPossible"));
				}
				else {
					throw new ServerArchipelException(delNoteRes.getString("msgExceedOnSiteInv"));
				}
			}
		}
		
		if (settingCheckOnSiteInvLimit3) {
			try {
				this.deliveryService.checkOnSiteInvLimitCircInventory(customerId, pnl.getProduct().getID(), 
						pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), quantity, deliveryDate); 
			}
			catch (Exception e) {
				int qty = Integer.parseInt(e.getMessage());
				if (qty > 0) {
					throw new ServerArchipelException(delNoteRes.getString("msgExceedOnSiteInvCircInv2") + " " + qty + " " + delNoteRes.getString("msgPiecesPossible"));
				}
				else {
					throw new ServerArchipelException(delNoteRes.getString("msgExceedOnSiteInvCircInv"));
				}
			}
		}
	}

	
	/**
	 * Checks a scanned ID code for a packing note. It returns the item info, or throws a warning
	 * if the item belongs to another customer, is not on a customer packing note, or was already
	 * scanned for this packing note. A non-positive customerID is passed on as -1 so the lookup
	 * ignores the customer.
	 */
	public UniqueItemScanInfo validateDeliveryNote_UniqueItemWithinTrans(String IDCode, long customerID, long debtorID, long masterAccountID, int customerRelatedTo, long packingNoteID, int type) throws ServerArchipelException {
		UniqueItemScanInfo uisi = null;

		try {
			uisi = getScanProcedures().getUniqueItemInfoForScan(IDCode, type, -1L, customerID > 0 ? customerID : -1L);
		} catch (Exception ex) {
			// Any failure of the lookup becomes an ExhaustedResultSetException. uisi is always
			// still null here, so a failure that carries an original message always gets the VD3
			// text appended.
			if (ex instanceof ServerArchipelException && ((ServerArchipelException) ex).getOriginalMessage() != null) {
				if (uisi == null) {
					throw new ExhaustedResultSetException(((ServerArchipelException) ex).getOriginalMessage() + "\n" + getResourceBundle().getString("msgScan_not_accepted_VD3"));
				}
				throw new ExhaustedResultSetException(ex.getMessage() + "\n" + ((ServerArchipelException) ex).getOriginalMessage());
				
			}
			throw new ExhaustedResultSetException(ex.getMessage());
		}

		// For type 27 the customer, packing note and duplicate checks are all skipped, and the
		// item info is returned as found.
		if (uisi != null && type != 27) {
			// Rejects only when the item has a related customer, the caller gave a customer and
			// the two differ. customerRelatedTo 2 or 3 still accepts the item when it matches the
			// debtor or the master account. A value of 1 or less means only a direct customer
			// match is accepted.
			if (uisi.getRelatedCustomerID() > 0 && (customerID != uisi.getRelatedCustomerID() && customerID > 0 && (customerRelatedTo <= 1 || (customerRelatedTo == 2 && debtorID != uisi.getRelatedCustomerID()) || (customerRelatedTo == 3 && masterAccountID != uisi.getRelatedCustomerID())))) { //Understand if scanned code is for the same customer on the packingnote
				throw new WarningException(getResourceBundle().getString("msgScan_not_accepted_VD"), "");
			}

			// Origin is read from the PACKINGNOTE row. A missing row surfaces as the lookup's
			// exception and no warning is raised.
			int pnOrigin = (int) HelperService.getIDByCode("PACKINGNOTE", "PACKINGNOTE_ID", "ORIGIN", Long.valueOf(packingNoteID));
			if (pnOrigin == 16) { //If origin for customer packingNote, then validate item if exists on packing note
				long pnlId = pdPackingNoteLine.existsPackingNoteLineForPNAndUI(packingNoteID, uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID());
				if (pnlId <= 0) {
					throw new WarningException(getResourceBundle().getString("msgScanNotAcceptedOnCustomerPackingNote"), "");
				}
			}

			// Runs last, so a foreign or unlisted item gets its own warning before the duplicate
			// check.
			checkIfIdCodeWasAlreadyScanned(packingNoteID, uisi);
		}

		return uisi;
	}
	
	/**
	 * Throws a warning when a DELIVERYSCAN row already links this unique item to this packing
	 * note. A missing row is treated as "not scanned".
	 */
	private void checkIfIdCodeWasAlreadyScanned(long packingNoteID, UniqueItemScanInfo uisi) throws ServerArchipelException {
		long existingID = -1;
		try {
			existingID = HelperService.getIDByCode("DELIVERYSCAN", "BUSINESSUNIT_ID","UNIQUEITEM_LINK_ID", Long.valueOf(uisi.getId()),"PACKINGNOTE_ID", Long.valueOf(packingNoteID));
		} catch (ExhaustedResultSetException e) {
			existingID = 0;
		}
		if (existingID > 0) {
			throw new WarningException(getResourceBundle().getString("msgScan_not_accepted_VD2"), "");
		}
	}
	
	/**
	 * Delegates to IssueStockDeliveryProcessing, which is looked up per call rather than injected.
	 */
	public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String IDCode, int quantity, boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct,
			ArrayList<StockReservationPerGrade> reservations, boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, String referenceImmediateIssue) throws ServerArchipelException {
		return Main.getBean(IssueStockDeliveryProcessing.class).issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, IDCode, quantity, calledFromReceiveItemsFromPO,
				substProduct, reservations, isGeneratedQty, pickListId, pickListLineOriginId, pll, reference, referenceImmediateIssue);
	}

	/**
	 * Same as the overload above, with the extra issueFromBackOrders flag passed through.
	 */
	public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String idCode, int quantity, boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct,
			ArrayList<StockReservationPerGrade> reservations, boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, String referenceImmediateIssue, boolean issueFromBackOrders) throws ServerArchipelException {
		return Main.getBean(IssueStockDeliveryProcessing.class).issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, idCode, quantity, calledFromReceiveItemsFromPO,
				substProduct, reservations, isGeneratedQty, pickListId, pickListLineOriginId, pll, reference, referenceImmediateIssue, issueFromBackOrders);
	}

	/**
	 * Records issued stock on an open (not accepted) stock transfer for the work order. It finds
	 * or creates the header, then finds and updates or creates the line(s), and adds a unique item
	 * row for a unique ID code. It returns the header ID.
	 */
	public long createOrStoreStockTransferObjects(WorkOrderLine wol, long issuedGradeID, String IDCode, int qtyIssued, long uiID, ArrayList reservations, boolean issueFromBackOrders) throws ServerArchipelException {
		PurchaseOrderHeader poh = null;
		long stockTransferHeaderID = 0;
		long stockTransferHeaderAcceptedID = 0;
		long stockTransferLineID = 0;

		WorkOrder wo = wol.getWorkOrder();
		// An empty or null IDCode means a non-unique issue. The quantity is then taken from
		// qtyIssued or the reservations.
		boolean issueUnique = IDCode != null && !"".equals(IDCode);
		long currencyCountryID = -1;
		Customer cust = null;
		
		//Look for the stock transfer header
		try {
			// The default currency of the current plant's country prices every new line. If this
			// lookup fails, the catch below also drops the header search, so a new header is
			// created.
			currencyCountryID = HelperService.getIDByCode("COUNTRY", "COUNTRY_ID", "DEFAULTCURRENCY_ID", Long.valueOf(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID()));
			
			// Origin 8 work orders transfer against an internal purchase order. Other origins
			// transfer to the work order's customer.
			if (wo.getOrigin() == 8) {
				//Get the purchase order header
				poh = pdPurchaseOrderHeader.getPOHForStockTransHeader(wo);
				//DB fields to use in search
				String[] fieldNames = { 
						"STOCKDELIVERYWORKORDER_ID",
						"INTERNALPURCHASEORDERHEADER_ID",
						"ACCEPTED"
				};
				//Values for DB fields to use in search 
				Object[] values = { 
						wo.getID(),
						poh.getID(), "Y"
				};
				try {
					//try to recover old stock transfer having 'accepted=yes'
					stockTransferHeaderAcceptedID = HelperService.getIDByCode("STOCKTRANSFERHEADER", "STOCKTRANSFERHEADER_ID", 3, fieldNames, values);
				} catch (Exception e) {
					stockTransferHeaderAcceptedID = 0;
				}
				// An accepted header for this work order and PO is reopened by setting it back to
				// not accepted. The search below then finds that same header again, and it is
				// reused.
				if (stockTransferHeaderAcceptedID > 0) {
					//Set fields to accept 'no' for the old one before creating one with accept 'no'
					StockTransferHeader sthAccepted = new StockTransferHeader(stockTransferHeaderAcceptedID);
					pdStockTransferHeader.loadInfo(sthAccepted);
					sthAccepted.setAccepted(false);
					pdStockTransferHeader.store(sthAccepted);
				}
				//DB fields to use in search
				String[] fieldNamesNA = { 
						"STOCKDELIVERYWORKORDER_ID",
						"INTERNALPURCHASEORDERHEADER_ID",
						"ACCEPTED"
				};
				//Values for DB fields to use in search 
				Object[] valuesNA = { 
						wo.getID(),
						poh.getID(),
						"N"
				};
				//recover the old one having 'accepted=no' if there is one
				stockTransferHeaderID = HelperService.getIDByCode("STOCKTRANSFERHEADER", "STOCKTRANSFERHEADER_ID", 3, fieldNamesNA, valuesNA);
			} else {
				cust = pdCustomer.getCustomerMinimalInfo(wo.getCustomer().getID());
				//DB fields to use in search
				String[] fieldNames = {
						"STOCKDELIVERYWORKORDER_ID",
						"ACCEPTED"
				};
				//Values for DB fields to use in search 
				Object[] values = {
						wo.getID(), "N"
				};
				// Any lookup failure, including "no row", leaves stockTransferHeaderID at 0 so a
				// header is created.
				stockTransferHeaderID = HelperService.getIDByCode("STOCKTRANSFERHEADER", "STOCKTRANSFERHEADER_ID", 2, fieldNames, values);
			}
		} catch (ServerArchipelException ex) {
			stockTransferHeaderID = 0;
		}
		
		//Not found - create object
		if (stockTransferHeaderID <= 0) {
			StockTransferHeader sth = new StockTransferHeader();
			sth.setStockDeliveryWorkOrder(wo);
			sth.setInternalPurchaseOrderHeader(poh);
			sth.setSourceStockroom(wo.getProcessingStockRoom());
			sth.setSourceBusinessUnit(wo.getBusinessUnit());
			// The target comes from the PO when there is one, else from the customer. Both are
			// null only if the customer lookup returned null.
			sth.setTargetStockroom(poh != null ? poh.getStockRoom() : cust != null ? cust.getOrderingStockRoom() : null);
			sth.setTargetBusinessUnit(poh != null ? poh.getBusinessUnit() : cust != null ? cust.getDefaultBU() : null);
			sth.setTransferType(2L);
			sth.setAccepted(false);
			sth.setDateCreated(new Date(System.currentTimeMillis()));
			// The max date marks the cancelled, accepted, delivered and rejected dates as not yet
			// set.
			sth.setDateCancelled(ABSDateUtils.getABSMaxDate());
			sth.setDateAccepted(ABSDateUtils.getABSMaxDate());
			sth.setDateDelivered(ABSDateUtils.getABSMaxDate());
			sth.setDateRejected(ABSDateUtils.getABSMaxDate());
			sth.setTimestamp(new Timestamp(System.currentTimeMillis()));
			sth.setCreationUser(getSession().getSysUserProfile());
			sth.setSystemUserID(getSession().getSysUserProfile().getID());

			//Create new object
			stockTransferHeaderID = pdStockTransferHeader.create(sth, true);
		}
		Long uniquelyCoded = 0L;
		boolean createSTUI = false;

		//DB fields to use in search
		String[] fieldNames = { 
				"STOCKTRANSFERHEADER_ID",
				"PRODUCT_LINK_ID", 
				"SIZEDEFINITION_LINK_ID",
				"QUALITYGRADE_ID",
				"CUSTOMER_LINK_ID", 
				"CUSTOMEROWNED",
				"UNIQUELYCODED"
		};
		
		try{
			if(issueUnique){
				// 2 marks lines holding uniquely coded items. Non-unique issues search and create
				// with 0.
				uniquelyCoded = 2L;

				// A unique code always stands for one piece, whatever quantity was passed in.
				qtyIssued = 1;
								
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("stocktransferheader_id", 1, Long.valueOf(stockTransferHeaderID), 9);
				sc.addCondition("primary_id", 1, IDCode, 9);
				ArrayList<StockTransferUniqueItem> rs = pdStockTransferUniqueItem.getCollection(sc);
				
				// If this code is already on the header with a line, that line is updated below
				// and no second unique item row is made.
				if(rs != null && !rs.isEmpty()){
					StockTransferLine ss = rs.get(0).getStockTransferLine();
					if(ss != null){
						stockTransferLineID = ss.getID();
					}else{
						createSTUI = true;
					}
				}else{
					createSTUI = true;
				}
			}
			
			// Unique items are grouped on one line per header, product, size, grade and customer.
			if(stockTransferLineID <= 0 && issueUnique){
				if (wo.getOrigin() == 8) {
					//Values for DB fields to use in search 
					Object[] values = { stockTransferHeaderID,
							wol.getProduct().getID(),
							wol.getSizeDefinition().getID(), 
							issuedGradeID,
							poh.getCustomer() != null ? Long.valueOf(poh.getCustomer().getID()) : null,
							"N",
							uniquelyCoded
					};
					stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", 7, fieldNames, values);
				} else {
					//Values for DB fields to use in search 
					Object[] values = { stockTransferHeaderID, 
							wol.getProduct().getID(),
							wol.getSizeDefinition().getID(), 
							issuedGradeID, null, "N",
							uniquelyCoded
					};
					stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", 7, fieldNames, values);
				}
			}			
		} catch (ServerArchipelException ex) {
			stockTransferLineID = 0;
		}		
		// When no line was found, the reservations decide the grouping: one line per reserved
		// grade. The line is created or increased by the reserved quantity, not by qtyIssued.
		if (stockTransferLineID <= 0) {
			if(reservations != null && !reservations.isEmpty()){
				Iterator it = reservations.iterator();
				while(it.hasNext()){
					StockReservationPerGrade srg = (StockReservationPerGrade)it.next();
					try{
						if (wo.getOrigin() == 8) {
							//Values for DB fields to use in search 
							Object[] values = { stockTransferHeaderID,
									wol.getProduct().getID(),
									wol.getSizeDefinition().getID(), 
									srg.getQualityGrade().getID(),
									poh != null && poh.getCustomer() != null ? Long.valueOf(poh.getCustomer().getID()) : null,
									"N",
									uniquelyCoded
							};
							stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", 7, fieldNames, values);
						} else {
							//Values for DB fields to use in search 
							Object[] values = { stockTransferHeaderID,
									wol.getProduct().getID(),
									wol.getSizeDefinition().getID(), 
									srg.getQualityGrade().getID(),
									null,
									"N",
									uniquelyCoded
							};
							stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", 7, fieldNames, values);
						}
					}catch (ServerArchipelException ex) {
						stockTransferLineID = 0;
					}
					if (stockTransferLineID <= 0) {
						//Create object
						StockTransferLine stl = new StockTransferLine();
						stl.setStockTransferHeader(new StockTransferHeader(stockTransferHeaderID));
						stl.setProductLink(wol.getProduct());
						stl.setSizeDefinitionLink(wol.getSizeDefinition());
						stl.setQualityGrade(srg.getQualityGrade());
						stl.setCustomerLink(poh != null ? poh.getCustomer() : null);
						stl.setCustomerOwned(false);
						stl.setUniquelyCoded(uniquelyCoded.intValue());
						stl.setPieceValue(0.0);
						// Non-unique ordered quantity wins when positive, else the unique ordered
						// quantity is used. For example, 0 non-unique and 3 unique ships 3.
						stl.setQtyShipped(srg.getQtyNonUniqueOrdered() >0 ? (double) srg.getQtyNonUniqueOrdered() : srg.getQtyUniqueOrdered());
						stl.setTimestamp(new Timestamp(System.currentTimeMillis()));
						stl.setSystemUserID(getSession().getSysUserProfile().getID());
						stl.setShippingUser(getSession().getSysUserProfile());
						
						Currency cc = new Currency(currencyCountryID);
						stl.setPieceValueCurrency(cc);
	
						//Create new object
						stockTransferLineID = pdStockTransferLine.create(stl);
					} else {
						// We must update the line
						StockTransferLine stl = new StockTransferLine(stockTransferLineID); //Create object
						pdStockTransferLine.load(stl);							
						stl.setQtyShipped(stl.getQtyShipped() + (srg.getQtyNonUniqueOrdered() > 0 ? srg.getQtyNonUniqueOrdered() : srg.getQtyUniqueOrdered()));
						stl.setTimestamp(new Timestamp(System.currentTimeMillis()));
						stl.setSystemUserID(getSession().getSysUserProfile().getID());
						
						//Store object
						pdStockTransferLine.store(stl);
					}
				}
				
			}else {
				// For back orders an existing line is matched on the requested grade, but a new
				// line is created with the issued grade.
				if (issueFromBackOrders) {
					try {
						if (wo.getOrigin() == 8) {
							//Values for DB fields to use in search 
							Object[] values = { stockTransferHeaderID, 
									wol.getProduct().getID(),
									wol.getSizeDefinition().getID(), 
									wol.getRequestedGrade().getID(),
									poh != null && poh.getCustomer() != null ? Long.valueOf(poh.getCustomer().getID()) : null,
									"N",
									uniquelyCoded
							};
							stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", 7, fieldNames, values);
						} else {
							//Values for DB fields to use in search 
							Object[] values = { stockTransferHeaderID,
									wol.getProduct().getID(),
									wol.getSizeDefinition().getID(), 
									wol.getRequestedGrade().getID(),
									null,
									"N",
									uniquelyCoded
							};
							stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", 7, fieldNames, values);
						}
					} catch (ServerArchipelException e) {
						stockTransferLineID = 0;
					}					
					
					if (stockTransferLineID <= 0) {
						// Create Object
						StockTransferLine stl = new StockTransferLine();
						stl.setStockTransferHeader(new StockTransferHeader(stockTransferHeaderID));
						stl.setProductLink(wol.getProduct());
						stl.setSizeDefinitionLink(wol.getSizeDefinition());
						stl.setQualityGrade(new QualityGrade(issuedGradeID));
						stl.setCustomerLink(poh != null ? poh.getCustomer() : null);
						stl.setCustomerOwned(false);
						stl.setUniquelyCoded(uniquelyCoded.intValue());
						stl.setPieceValue(0.0);
						stl.setQtyShipped(qtyIssued);
						stl.setTimestamp(new Timestamp(System.currentTimeMillis()));
						stl.setSystemUserID(getSession().getSysUserProfile().getID());
						stl.setShippingUser(getSession().getSysUserProfile());
						
						Currency cc = new Currency(currencyCountryID);
						stl.setPieceValueCurrency(cc);
	
						//Create new object
						stockTransferLineID = pdStockTransferLine.create(stl);
					} else {
						// We must update the line
						StockTransferLine stl = new StockTransferLine(stockTransferLineID); //Create object
						pdStockTransferLine.load(stl);							
						stl.setQtyShipped(stl.getQtyShipped() + qtyIssued);
						stl.setTimestamp(new Timestamp(System.currentTimeMillis()));
						stl.setSystemUserID(getSession().getSysUserProfile().getID());
						
						//Store object
						pdStockTransferLine.store(stl);
					}
				}
				
				// Could not find A transfer line for DB fields used in search, so create one
				if (stockTransferLineID <= 0) {
					//Create object
					StockTransferLine stl = new StockTransferLine();
					stl.setStockTransferHeader(new StockTransferHeader(stockTransferHeaderID));
					stl.setProductLink(wol.getProduct());
					stl.setSizeDefinitionLink(wol.getSizeDefinition());
					stl.setQualityGrade(new QualityGrade(issuedGradeID));
					stl.setCustomerLink(poh != null ? poh.getCustomer() : null);
					stl.setCustomerOwned(false);
					stl.setUniquelyCoded(uniquelyCoded.intValue());
					stl.setPieceValue(0.0);
					stl.setQtyShipped(qtyIssued);
					stl.setTimestamp(new Timestamp(System.currentTimeMillis()));
					stl.setSystemUserID(getSession().getSysUserProfile().getID());
					stl.setShippingUser(getSession().getSysUserProfile());
					
					Currency cc = new Currency(currencyCountryID);
					stl.setPieceValueCurrency(cc);
					//Create new object
					stockTransferLineID = pdStockTransferLine.create(stl);
				} 
			}
			//A unique item record is needed for the issued ID code
			if(issueUnique){
				createSTUI = true;
			}

		} else {
			// We must update the line
			StockTransferLine stl = new StockTransferLine(stockTransferLineID); //Create object
			pdStockTransferLine.load(stl);							
			stl.setQtyShipped(stl.getQtyShipped() + qtyIssued);
			stl.setTimestamp(new Timestamp(System.currentTimeMillis()));
			stl.setSystemUserID(getSession().getSysUserProfile().getID());
			
			//Store object
			pdStockTransferLine.store(stl);
		}

		// The unique item row ties the code to both the header and the line chosen above. It needs
		// the line ID to be set first.
		if(createSTUI){
			StockTransferUniqueItem stui = new StockTransferUniqueItem();
			stui.setStockTransferHeader(new StockTransferHeader(stockTransferHeaderID));
			stui.setStockTransferLine(new StockTransferLine(stockTransferLineID));
			stui.setUniqueItemLink(new UniqueItemPool(uiID));
			stui.setPrimaryId(IDCode);
			stui.setTimestamp(new Timestamp(System.currentTimeMillis()));
			stui.setSystemUserID(getSession().getSysUserProfile().getID());
			pdStockTransferUniqueItem.create(stui);
		}

		return stockTransferHeaderID;
	}

	/**
	 * Generates an id code for the given package type and business unit from the matching sequence,
	 * left-padded with zeros to the configured length.
	 * @param packageType package type
	 * @param buID business unit id
	 * @param codeBU business unit code
	 * @return id code
	 * @throws ServerArchipelException
	 */
	public String generateIdCodeBU(int packageType, long buID, String codeBU) throws ServerArchipelException {
		// Each business unit code and package type pair has its own sequence. For example, codeBU
		// "A1" and type 3 give SEQ_UNIQUEITEM_A1_3.
		String seqName = "SEQ_UNIQUEITEM_" + codeBU + "_" + packageType;
		// get id uniqueIdConfiguration id for defined package type and business unit
		UniqueIdConfiguration configuration = pdUniqueIdConfiguration.getGenerateConfigurationBU(packageType, buID);
		
		try {
			// A null configuration makes getLength() throw the NullPointerException handled below.
			return ABSStringUtils.LeftPad(pdUniqueItem.getStringSequenceNextVal(seqName), configuration.getLength(), '0');
		} catch (SequenceNotFound snf) {
			ExceptionHandlerServer.handle(snf, getResourceBundle().getString("msgConfigurationNotExist"));
		}catch(NullPointerException e){
			//No configuration found for this package type and business unit
			ExceptionHandlerServer.handle(e, getResourceBundle().getString("msgConfigurationNotExist"));
		}catch(SeqNextValFailure snvf){
			//An error may occur when obtaining the next value of the sequence in case of exceeding the maximum
			ExceptionHandlerServer.handle(snvf, getResourceBundle().getString("msgMaxCodeReached"));
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		// Reached only when the handler does not rethrow. Callers then receive an empty code.
		return "";
	}


	public void updateStockTranferObjectsIssuePO(boolean forUnique, boolean isGenerate, 
			String primaryID, long productID,	long sizeDefinitionID,
			long qualityGradeID, long customerRelatedID, int quantity, long purchaseOrderID) 
			throws ServerArchipelException {
		try {
			PurchaseOrderHeader po = new PurchaseOrderHeader(purchaseOrderID);
			pdPurchaseOrderHeader.loadInfo(po);
			boolean isBillToCustomerRelated = false;
			StockTransferHelper sth = Main.getBean(StockTransferHelper.class);
			String sqlSTH = " select STOCKTRANSFERHEADER_ID  from STOCKTRANSFERHEADER STH where STH.INTERNALPURCHASEORDERHEADER_ID = "
									+ purchaseOrderID
									+ " and STH.ACCEPTED='N' ";
			// A missing or non-numeric result becomes 0, which means no open (ACCEPTED='N')
			// transfer header exists for this purchase order; that case is only logged, not
			// raised.
			long stockTransferHeaderID = ABSNumberUtils.toInt(pdStockTransferHeader.selectOneColumnGeneric(sqlSTH),0);
			if (stockTransferHeaderID!= 0) {
				boolean result = sth.updateTransferStock(quantity, customerRelatedID,
						productID,  sizeDefinitionID,
						qualityGradeID, stockTransferHeaderID, primaryID, forUnique,
						isBillToCustomerRelated, isGenerate, primaryID != null && primaryID.length()>0);
				// A false result is turned into a user-facing error naming the purchase order, but
				// the surrounding catch passes it to ExceptionHandlerServer rather than letting it
				// propagate directly.
				if (!result) {
					ABSResourceBundle res2 = null;
					res2 = ABSResourceBundle.getBundle("ReceiveItemsInStock_Res",getSession().getLocale()); 
					throw new ServerArchipelException(res2.getString("msgSelectedItem")+res2.getString("msgSelectedGradeBelongsWO2")+" "+po.getPurchaseOrderNumber());
				}
			} else 
				ExceptionHandlerServer.addToLog("TransferHeader not found, for purchaseOrderID : "+purchaseOrderID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Issues each scanned item to the work order and stock transfer: one work order line unit, one
	 * transfer line unit and one transfer unique item per item, then a scan and a stock decrease.
	 * Returns -1 in every case, including for null or empty input.
	 */
	public long issuePushOrderProcessing(List scannedItems, WorkOrder workOrder, StockTransferHeader sth, boolean complete)
		throws ServerArchipelException {
		if (scannedItems==null || scannedItems.isEmpty())
			return -1;
		{
			// One timestamp is taken for the whole batch so every item and stock transaction from
			// this call carries the same time.
			long time = System.currentTimeMillis();
			long prevFinMethID = -1;
			long srlID = -1;
			UniqueItem ui;
			for (Iterator it = scannedItems.iterator(); it.hasNext(); ) {
				ui = (UniqueItem) it.next();
				// each item decreases stock only from its own location
				srlID = -1;
				long productID = ui.getProduct().getID();
				long sizeID = ui.getSizeDefinition().getID();			
				long finMethID = (ui.getFinishingMethod() != null) ? 
					ui.getFinishingMethod().getID() : -1;
				long gradeID = (ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getQualityGrade() != null) ?  
					ui.getUniqueItemFixedInfo().getQualityGrade().getID() : -1;
				// create WorkOrderLine
				WorkOrderLine wol = pdWorkOrderLine.createOrUpdateWOLForPushOrder(workOrder, 1, productID, sizeID, 
						finMethID, gradeID, true, -1);
				// create StockTransferLine + StockTransferUniqueItem
				StockTransferLine stl = pdStockTransferLine.createOrUpdateStockTransferlineForPushOrder(sth.getID(),
						1, productID, sizeID, gradeID);
				StockTransferUniqueItem stui = new StockTransferUniqueItem();
				stui.setStockTransferHeader(new StockTransferHeader(sth.getID()));
				stui.setStockTransferLine(new StockTransferLine(stl.getID()));
				stui.setUniqueItemLink(new UniqueItemPool(ui.getID()));
				stui.setPrimaryId(ui.getPrimaryID());
				pdStockTransferUniqueItem.create(stui);
				ui.setPrevStatus(ui.getStatus());
				ui.setStatus(new Status(
						appServerCache.getStatusID("UI", "35", getSession().getLocale())));
				ui.setStatusChangeDate(new Timestamp(time));
				ui.setPrevStay(ui.getStay());
				ui.setStay(new Stay(appServerCache.getStayID(1, 26, getSession().getLocale())));
				ui.setStayChangeDate(new Timestamp(time));
				ui.setPoolItem(0);
				ui.setStartRentFrom(0);
				ui.setLastScanDate(new Timestamp(time));
				ui.setItemInfoUpdateDate(new java.sql.Date(time));			
				// The stock room location must be read before it is cleared on the next line; the
				// stock decrease below depends on this value.
				if (ui.getUniqueItemFixedInfo() != null) {
					ui.getUniqueItemFixedInfo().setIssuedByWorkOrder(workOrder);
					srlID = ui.getUniqueItemFixedInfo().getStockRoomLocation().getID();
					ui.getUniqueItemFixedInfo().setStockRoomLocation(null);
					ui.getUniqueItemFixedInfo().setReasonCode(wol.getReasonCode());	
					// Days in stock accumulate: the days since the last on-stock date are added to
					// the previous total, e.g. 10 previous plus 5 more gives 15.
					ui.getUniqueItemFixedInfo().setDaysInStockPrevious(ui.getUniqueItemFixedInfo().getDaysInStockPrevious()+ ABSDateUtils.getDaysBetween(ui.getUniqueItemFixedInfo().getLastOnStockDate(),new Date(time)));
				} else {
					ExceptionHandlerServer.addToLog("Unique item with code " +
							ui.getPrimaryID() + " has no uniqueitemfixedinfo linked. Stock will not decrease!" );
				}
				pdUniqueItem.store(ui);
				//create Scan				
				long transactionTypeID = 409;
				Scan scan = ui.makeScan(getSession().toUserSession(), 	transactionTypeID);
				scan.setSecondaryID(null);
				scan.setCustomerLink(new CustomerLink(workOrder.getCustomer().getID()));
				scan.setCustomerOwned(ui.isCustomerOwned());
				pdScan.create(scan);
				long sdiID = stockRoomService.createOrGetStockDefinitionPerItem(
						workOrder.getProcessingStockRoom().getID(), productID, sizeID, -1, false, true);
				long srgID = stockRoomService.createOrGetStockReservationPerGrade(sdiID, gradeID, true);

				// Any modification that is not stock with standard size marks the item as coming
				// from modified stock; the loop stops at the first such one.
				boolean fromModifiedStock = false;
				ArrayList modificatons = pdUniqueItem.loadAllModifications(ui.getID());
				if (modificatons != null && !modificatons.isEmpty()) {
					Iterator itModif = modificatons.iterator();
					while (itModif.hasNext() && !fromModifiedStock) {
						Modification m = (Modification) itModif.next();
						if (m != null && ! m.isStockWithStandardSize())
							fromModifiedStock = true;
					}
				}
				// Stock is only decreased when a location was found, that is when the item had
				// fixed info.
				if (srlID != -1) {
					long stockTransactionID = -1;
					// The -1 quantity removes one unit from this grade and location; the last flag
					// tells standard stock apart from modified stock.
					stockRoomService.createOrStoreStockQuantity(srgID, srlID, -1, !fromModifiedStock);
					stockTransactionID = stockRoomService.createOrStoreStockTransaction(srgID, 
							workOrder.getReasonCode().getID(), -1, true, 
							transactionTypeID, 
							false, new Date(time),  new Timestamp(time), srlID, -1, 0, 0, null, 0, 0, 
							ui.getID(), -1, "");
					int documentType = 9; // 9 => work order
					pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srgID, 
							workOrder.getWorkOrderNumber(), documentType);
					stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionID, wol.getID(), -1);
				}
				Status statusNew = new Status(
						appServerCache.getStatusID("WO", "10", getSession().getLocale()));
				// The work order is reloaded for every item so the status check sees changes
				// stored for earlier items.
				pdWorkOrder.loadInfo(workOrder);
				// Without completion, a work order still in status 10 moves to 20 on its first
				// issued item and later items leave it unchanged; with completion it is marked
				// completed for each item.
				if (!complete) {
					if (workOrder.getStatus().getID() == statusNew.getID()) {
						Status statusInProgress = new Status(
								appServerCache.getStatusID("WO", "20", getSession().getLocale()));
						workOrder.setStatus(statusInProgress);
						pdWorkOrder.storeInfo(workOrder);
					}
				} else {
					pdWorkOrder.updateWorkOrderStatusToCompleted(workOrder.getID());
				}
			}//for
		}
		return -1;
	}
	
	
	
	/**
	 * Returns null when flags is null. Each flag must be present in showFlagsOptions, since
	 * indexOf returning -1 makes the get call throw; only flags whose option asks for confirmation
	 * are turned into scan flags marked "Y".
	 */
	private ArrayList makeScanFlags(ArrayList showFlagsOptions, List flags) {
		ArrayList list = null;		
		if (flags == null) {
			return list;
		}
		list = new ArrayList();
		for( int i=0; i<flags.size();i++) {
			Flag flag = (Flag)flags.get(i);
			int foIndex = showFlagsOptions.indexOf(flag);
			FlagOptions options = (FlagOptions)showFlagsOptions.get(foIndex);	
			if (options.isConfirm()) {
				ScanFlag sf = new ScanFlag(flag, "Y"); 				
				list.add(sf.createVO());
			}
		}
		return list;
	}
	
	public void removeUniqueItemFlagForPLPC(long customer_ID, long prodID, long fmID, long sdID)
			throws ServerArchipelException {
		// The star size is stored as -1, so passing the star size ID targets the same rows as -1.
		long sizeStarID = pdSizeDefinition.getSizeStarID();
		if (sizeStarID == sdID) {
			sdID =-1;
		}
		pdUniqueItemFlag.removeUniqueItemFlagForPLPC(customer_ID, prodID, fmID, sdID);
	}

	public void createOrUpdateUniqueItemFlagForPLPC(long customer_ID, long prodID, long fmID, long sdID, Date flagStartDate) throws ServerArchipelException {
		long sizeStarID = pdSizeDefinition.getSizeStarID();
		if (sizeStarID == sdID) {
			sdID =-1;
		}
		Main.getBean(UniqueItemProcessor.class)
				.createOrUpdateUniqueItemFlagForPLPC(customer_ID, prodID, fmID, sdID, flagStartDate);
	}

	/**
	 * Unlike the plain flag methods, the size ID is passed through without mapping the star size
	 * to -1.
	 */
	public void removeUniqueItemServiceFlagForPLPC(long customerID, long prodID, long fmID, long sdID)
			throws ServerArchipelException {
		pdUniqueItemFlag.removeUniqueItemServiceFlagForPLPC(customerID, prodID, fmID, sdID);
	}

	public void createOrUpdateUniqueItemServiceFlagForPLPC(long customerID, long prodID, long fmID, long sdID, Date flagStartDate) throws ServerArchipelException {
		Main.getBean(UniqueItemProcessor.class)
				.createOrUpdateUniqueItemServiceFlagForPLPC(customerID, prodID, fmID, sdID, flagStartDate);
	}


	/**
	 * Synchronizes the sorting colors, creates the batch job content and CPL
	 * and returns the last sorting color.
	 * @throws ServerArchipelException 
	 */
	public SortingColor createBatchJobContentAndCpl(Department dep, Date date)
	throws ServerArchipelException
	{
		// Sorting colors are synchronized first so the batch job content and CPL are built from
		// current colors; the returned color is read after both steps.
		getScanProcedures().synchronizeSortingColorsForBatchJob();
		getScanProcedures().createBatchJobContentAndCpl(dep, date);
		return getScanProcedures().getLastSortingColor();
	}

	public void createNewTransactionWithStatusCancelled(UniqueItem uniqueItem, String batchNumber) throws ServerArchipelException {
		try {
			// Transaction type 0 is used for the cancelled transaction; the batch number is kept
			// from the scan unless one is given.
			Scan scan =  uniqueItem.makeScan(getSession().toUserSession(), 0);
			if (batchNumber != null)
				scan.setBatchnumber(batchNumber);
			pdScan.create(scan);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} 
	}

	/**
	 * The list holds two values in fixed order: first whether the product is in an active season
	 * with charged washings, then whether charge washing applies only to customer-owned goods. The
	 * second is always false for items not customer owned. When a lookup fails, the error is only
	 * logged and the list may hold fewer than two values.
	 */
	public ArrayList<Boolean> validateDeliveryNote(UniqueItemScanInfo uisi, Customer cust, PackingNote pn, boolean useFM) throws ServerArchipelException {
		
		ArrayList<Boolean> listBool = new ArrayList<Boolean>();
		try {

			//Check active charge washings
			boolean addAll = pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(pn.getDeliveryDate(), cust.getID(), uisi.getProductID(), uisi.getSizeID(), useFM ? uisi.getFinishingMethodID():-1, ABSDateUtils.getWeekNumber(pn.getDeliveryDate()));
			listBool.add(addAll);

			//Check Cog only charge washings
			boolean addCog = false;
			if (uisi.isCustomerOwned()) {
				addCog = pdProductListPerCustomer.isProductChargeWashOnlyForCog(pn.getDeliveryDate(),cust.getID(), uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID());
			}
			listBool.add(addCog);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}		
		return listBool;
	}

	public boolean uniqueItemExists(String idCode, long businessUnitID, boolean considerOverAllDBSetting) throws ServerArchipelException {
		return pdUniqueItem.uniqueItemExists(idCode, businessUnitID, considerOverAllDBSetting);
	}

	public boolean isValidForStockTransfer(long purchaseOrderId, String idCode) throws ServerArchipelException {
		return pdUniqueItem.isValidForStockTransfer(purchaseOrderId, idCode);
	}

	/**
	 *  check if scanned item is already received.
	 * 
	 * */
	public boolean isIDCodeAlreadyReceivedForPOLine(long  purchaseOrderLineId, String idCode) throws ServerArchipelException{
		return pdReceiveInStockHistory.isIDCodeAlreadyReceivedForPOLine(purchaseOrderLineId, idCode);
	}

	public ProductListPerCustomer getProductListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) 
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, 
				productID, sizeDefinitionID, finishingMethodID);
		if (plpc != null) {
			if (plpc.getResidualValueScheme() != null) {
				pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
			}
			// The size definition is loaded without a null check, so a matched entry is expected
			// to carry one.
			pdSizeDefinition.loadInfo(plpc.getSizeDefinition());
		}
		return plpc;
	}
	
	public ProductListPerCustomer getProductListPerCustomerForCPL(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) 
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, 
				productID, sizeDefinitionID, finishingMethodID,-1, true, true, false, true);
		if (plpc != null) {
			if (plpc.getResidualValueScheme() != null) {
				pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
			}
			pdSizeDefinition.loadInfo(plpc.getSizeDefinition());
		}
		return plpc;
	}
	
	public ProductListPerCustomer getProductListPerCustomerForResidualValueScheme(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		// The trailing false changes the lookup; only the residual value scheme is loaded, not the
		// size definition.
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, 
				productID, sizeDefinitionID, finishingMethodID, false);
		if (plpc != null && plpc.getResidualValueScheme() != null) 
			pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
		return plpc;
	}


	/**
	 * Issues one or more items against a work order line and updates the work order, stock,
	 * purchase order, pick list and rental records that depend on it. Unique items are handled one
	 * per loop pass; fungible items are booked as a single issue history with the full quantity.
	 * The returned list holds the new work order status at index 0, followed by any print queues
	 * produced for unique items. On any exception the error is handed to ExceptionHandlerServer
	 * and an empty list is returned, so callers must not assume index 0 exists.
	 */
	public ArrayList issuePoolItem(boolean loadWorkOrderData, boolean isUniqueItem, boolean isDirectIssue, boolean isGenerate, int quantity, long workOrderID,
							  long workOrderLineID, long customerID, long productID, long sizeDefID, long finMethodID,
							  long reasonCodeID, long requestedQualityGradeID, long issuedQualityGradeID,
							  String primaryID, long codeLabelLayoutID, ArrayList emblemTemplateLines,
							  long lendDateFullRent, boolean isCustomerOwnedStock, boolean isCustomerRelatedStock,
							  long uniqueItemID, boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem,
							  double replacementPrice, boolean putMissingFlag, long lmissingFlagDate, String missingFlagRemark,
							  boolean itemWillBeSold,
							  ArrayList reservations, int quantDirect, boolean fromUniqueStock, WorkOrder wo, WorkOrderLine wol, long pickListId, long pickListLineOriginId,
							  boolean isWorkOrderLineLinkedToPickList, PickListLine pll, int reference, long purchaseOrderLineId, String secondaryID, String referenceImmediateIssue, long[] fabricCharges)
			
		 throws ServerArchipelException {
		
		
		
		Date endDateFullRent = ABSDateUtils.fromLongToDate(lendDateFullRent);
		Date missingFlagDate = ABSDateUtils.fromLongToDate(lmissingFlagDate);
		
		boolean customerOwned = false;
		Customer customerRelated = null;
		
		ArrayList valueToReturn = new ArrayList();
		
		// A pick list based issue needs both the pick list and the origin line id to be positive;
		// one of them alone does not trigger the pick list updates at the end.
		boolean fromPLBasedIssue = pickListId > 0 && pickListLineOriginId > 0;
		boolean fromModifiedStock = false;
		
		boolean hasTransferStock = systemSettingsAndModulesMgr.hasModule(ABSModules.TRANSFERSTOCK);
		
		try {
			// An existing unique item (uniqueItemID > 0, not generated) always counts as exactly
			// one piece, whatever quantity was passed. Generated items keep the requested
			// quantity, e.g. quantity 3 with isGenerate creates three new codes.
			int qty = ((uniqueItemID > 0) && !isGenerate ) ? 1 : quantity;
			long oldQualityGrade = -1;
			StockRoomLocation oldSrl = null;
			
			WorkOrderLine workOrderLine = null;
			WorkOrder workOrder = null;
			
			if (loadWorkOrderData) {
				// Get work order line
				workOrderLine = new WorkOrderLine(workOrderLineID);
				workOrder = new WorkOrder(workOrderID);
				// The work order line is locked before it is loaded, so its quantity cannot change
				// between this read and updateQuantity below.
				pdWorkOrderLine.lockAndGetUpdateInfo(workOrderLine);
				pdWorkOrderLine.loadInfo(workOrderLine);
				pdWorkOrder.loadInfo(workOrder);
				
				workOrderLine.setWorkOrder(workOrder);
				
				// A sale without a distribution point is bound to the customer's first active one,
				// since later steps (rental adjustment, sales history) read the department from
				// it.
				if ((itemWillBeSold) && workOrder.getDistributionPoint() == null && workOrder.getCustomer() != null) {
					// We have a sales order --> we take the first active DP for the customer
					workOrder.setDistributionPoint(pdDistributionPoint.getFirstActiveDistrbutionPoints(workOrder.getCustomer().getID()));
				}
				
				if (workOrder.getDistributionPoint() != null) {
					pdDistributionPoint.loadInfo(workOrder.getDistributionPoint());
					pdDepartment.loadInfo(workOrder.getDistributionPoint().getDepartment());
				}
			} else {
				workOrder = wo;
				workOrderLine = wol;
			}
			if (uniqueItemID > 0) {
				oldSrl = pdStockRoomLocation.getStockRoomLocationForUI(uniqueItemID);
			}
			
			Date today = new Date(System.currentTimeMillis());
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		
			// Load the purchase order line if necessary
			if (calledFromReceiveItemsFromPO) {
				workOrderLine.setPurchaseOrderLine(new PurchaseOrderLine(purchaseOrderLineId));
				if (workOrderLine.getPurchaseOrderLine() != null && purchaseOrderLineId > 0 ) {
					pdPurchaseOrderLine.loadInfo(workOrderLine.getPurchaseOrderLine());
					pdPurchaseOrderHeader.loadInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
					// Both the line and its header are locked because receiving updates purchase
					// order quantities later in this call.
					pdPurchaseOrderLine.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine());
					pdPurchaseOrderHeader.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
				}
			}
			
			BusinessUnit bu = getSession().getCurrentBusinessUnit();
			// The processing business unit can be overridden per customer and product; -1 from the
			// lookup keeps the session's unit.
			if (customerID != -1 && productID != -1) {
				long buID = pdCustomerActivities.getProcessBUForProduct(customerID, productID);
				if (buID != -1) {
					bu = new BusinessUnit(buID);
				}
			}
			// Get the code label layout and the printer out of it, if it exists
			long codeLabelPrinterID = scanService.getConfiguredLabelPrinterID(codeLabelLayoutID);
			
			// Get the supplier info
			Supplier supplier = null;
			
			if (hasAdvancedPurchasing()) {
				supplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(bu.getID());
			}
			
			// The product's own supplier is used whenever advanced purchasing is off or gives no
			// default supplier.
			if (supplier == null) {
				supplier = pdProduct.getSupplierInfo(productID);
			}
			
			UniqueItem currentUI = null;
			UniqueItem oldUniqueItem = null;
			
			// The immediate issue reference is only kept for purchase orders of order type 0
			if (workOrderLine.getPurchaseOrderLine() == null || 
					workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() == null ||
					workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getOrdertype() != 0) {
				referenceImmediateIssue = null;
			}
			
			// When a purchase order line is present, its header's stock room wins over the work
			// order's processing stock room.
			StockRoom stockRoom = workOrderLine.getPurchaseOrderLine() != null ? workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom() : workOrder.getProcessingStockRoom();
			if (isUniqueItem) {
				
				if (!isGenerate ) {
					// Get the existing UI, for assigning the quality grade, supplier, cost price etc...
					qty = 1;
					currentUI = getScanProcedures().getCurrentUniqueItem(uniqueItemID);
					
					if (currentUI != null && currentUI.getUniqueItemFixedInfo() != null && currentUI.getUniqueItemFixedInfo().getQualityGrade() != null) {
						oldQualityGrade = currentUI.getUniqueItemFixedInfo().getQualityGrade().getID();
					}
					
					if (currentUI != null && currentUI.getUniqueItemFixedInfo() != null) {
						oldSrl = currentUI.getUniqueItemFixedInfo().getStockRoomLocation();
					}
					
					if (currentUI != null) {
						customerOwned = currentUI.isCustomerOwned();
						customerRelated = currentUI.getRelatedCustomer();
						// The deep copy keeps the item's state from before the issue; the pick
						// list stock corrections at the end use it.
						oldUniqueItem = (UniqueItem) currentUI.makeDeepCopy();
					}
					
					ArrayList modificatons = pdUniqueItem.loadAllModifications(uniqueItemID);
					if (modificatons != null && !modificatons.isEmpty()) {
						Iterator it = modificatons.iterator();
						// Scanning stops at the first modification that is not stock with a
						// standard size; one such modification is enough to mark the item as
						// modified stock.
						while (it.hasNext() && !fromModifiedStock) {
							Modification m = (Modification) it.next();
							if (m != null && !m.isStockWithStandardSize()) {
								fromModifiedStock = true;
							}
						}
					}
				}
				
				
				for (int i = 1; i <= qty; i++) {
					
					if (isGenerate) {
					 	primaryID = scanService.generateIdCode(1);
					}
					
					ArrayList processedEmblems = new ArrayList();
					if (emblemTemplateLines != null) {
						Iterator ite = emblemTemplateLines.iterator();
						while (ite.hasNext()) {
							UniqueItemEmblem uie = (UniqueItemEmblem) ite.next();
							UniqueItemEmblem uie1 = (UniqueItemEmblem) uie.makeCopy();
							// Each generated item gets an equal share of the template emblem
							// quantity. This is integer division, so 5 emblems over qty 2 gives 2
							// per item and the remainder is dropped.
							uie1.setQuantity(uie.getQuantity() / qty);
							processedEmblems.add(uie1);
						}
					}
					
					ArrayList uiAndPrintQueue = getScanProcedures().issuePoolItem(isDirectIssue, workOrderID, customerID,
																					productID, sizeDefID, finMethodID,
																					reasonCodeID, requestedQualityGradeID,
																					issuedQualityGradeID, primaryID, codeLabelLayoutID,
																					processedEmblems,
																					endDateFullRent,
																					isCustomerOwnedStock,
																					isCustomerRelatedStock,
																					bu, supplier, codeLabelPrinterID,
																					uniqueItemID, calledFromReceiveItemsFromPO,
																					workOrderLine.getPurchaseOrderLine(), issueAsLeaseItem, replacementPrice, putMissingFlag, missingFlagDate, missingFlagRemark, workOrderLine, workOrder.getDistributionPoint(), itemWillBeSold, secondaryID, fabricCharges);
					if (uiAndPrintQueue != null) {
						
						currentUI = (UniqueItem) uiAndPrintQueue.get(0);
						if (uiAndPrintQueue.size() == 2) {
							PrintQueue printQueue = (PrintQueue) uiAndPrintQueue.get(1);
							valueToReturn.add(printQueue);
						}							
					}
					
					if (calledFromReceiveItemsFromPO && currentUI != null) {
						PurchaseOrderLine polForRSH;
						if (workOrderLine.getPurchaseOrderLine() != null && workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() != null) {
							polForRSH = workOrderLine.getPurchaseOrderLine();
							if (polForRSH.getPurchaseOrderHeader().getStockRoom() == null || polForRSH.getPurchaseOrderHeader().getCustomer() == null) {
								pdPurchaseOrderHeader.load(polForRSH.getPurchaseOrderHeader());
							}
						} else {
							// Items received without a purchase order line get placeholder line
							// and header ids of -1, so the receive history can still be written
							// with the processing stock room.
							polForRSH = new PurchaseOrderLine(-1L);
							polForRSH.setPurchaseOrderHeader(new PurchaseOrderHeader(-1L));
						}
						
						if (polForRSH.getPurchaseOrderHeader().getStockRoom() == null) {
							polForRSH.getPurchaseOrderHeader().setStockRoom(workOrder.getProcessingStockRoom());
						}
						
						ReceiveInStockHistory receiveInStockHistory = currentUI.makeReceiveInStockHistory(getSession().toUserSession(), polForRSH, 0, referenceImmediateIssue);
						pdReceiveInStockHistory.create(receiveInStockHistory);
					}

					// The procedure-level unique item is released after each pass, before the next
					// item is generated.
					getScanProcedures().removeUI(currentUI);
				}
			
			} else {
				Product product = new Product(productID);
				SizeDefinition sizeDefinition = new SizeDefinition(sizeDefID);
				FinishingMethod finishingMethod = new FinishingMethod(finMethodID);
				
				if (workOrder.getCustomer() != null) {
					pdCustomer.loadInfo(workOrder.getCustomer());
				}
				/*
				 * Rental adjustments (for billing based on delivered items)
				 */
				
				if (!itemWillBeSold && workOrder.getDistributionPoint() != null) {
					
					// check if the product is present in PLPDP
					long pldpcID = -1;
					
					try {
						pldpcID = pdProductListPerDistributionPoint.getPLPDPID(workOrder.getDistributionPoint().getID(), productID, sizeDefID, finMethodID);
					} catch (Exception e) {
						// here wheneven something is wrong --> doesn't exist
						pldpcID = -1;
					}
					
					// -1 here covers both "not found" and any failure of the lookup, so a missing
					// product list entry is created on the fly.
					if (pldpcID == -1) {
						// we take the highest order number
						short maxCountSequence = 0;
						try {
							maxCountSequence = pdProductListPerDistributionPoint.getMaxCountSequence(workOrder.getDistributionPoint().getID());
						} catch (Exception exx) {
							ExceptionHandlerServer.handleWithLogOnly(exx, "");
							maxCountSequence = 0;
						}
						// A negative or failed maximum is treated as 0, so the first entry for a
						// distribution point gets count sequence 1 and later ones get max + 1.
						if (maxCountSequence < 0) {
							maxCountSequence = 0;
						}
						maxCountSequence++;
						
						// Create a PLPDP entry since it does not exist
						ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
						plpdp.setDistributionPoint(workOrder.getDistributionPoint());
						plpdp.setProduct(product);
						plpdp.setSizeDefinition(sizeDefinition);
						plpdp.setFinishingMethod(finishingMethod);
						plpdp.setCountSequence(maxCountSequence);
						plpdp.setOrderingMethod((byte) 2);
						plpdp.setHolydayUsageFactor(100);
						
						pldpcID = pdProductListPerDistributionPoint.create(plpdp);
						pdStandardDeliveryLine.createNotExistingSDL(pldpcID, plpdp.getProduct().getID(), plpdp.getSizeDefinition().getID(), plpdp.getFinishingMethod().getID());
	
						
					}
					
					RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
					rqa.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(pldpcID));
					rqa.setAdjustmentDate(today);
					rqa.setReasonCode(workOrder.getReasonCode());
					
					long rqaID = pdRentalQuantityAdjustment.getUnique(rqa);
					boolean sampleIssue = false;
					
					if (workOrder.getReasonCode() != null) {
						pdReasonCode.loadInfo(workOrder.getReasonCode());
						sampleIssue = workOrder.getReasonCode().isSampleIssue();
						
						rqa.setSampleItem(sampleIssue);
					}
					
					// One adjustment exists per product list entry, date and reason code. A repeat
					// issue on the same day adds to it, e.g. an existing 4 plus qty 2 stores 6,
					// rather than creating a second row.
					if (rqaID > 0) {
						rqa.setID(rqaID);
						pdRentalQuantityAdjustment.loadInfo(rqa);
						
						rqa.setQuantity(qty + rqa.getQuantity());
						
						rqa.setSampleItem(sampleIssue);
						
						pdRentalQuantityAdjustment.storeInfo(rqa);
					} else {
						rqa.setQuantity(qty);
						
						pdRentalQuantityAdjustment.create(rqa);
					}
					
					// then update the autosoil
					
					productService.updateAutosoilForPLPC(rqa.getProductListPerDistributionPoint().getID());
				}
				
				
				//  Create an issue history for fungibles without associating it with a unique item
				IssueHistory issueHistory = new IssueHistory();
				issueHistory.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
				issueHistory.setForBusinessUnit(bu);
				issueHistory.setUniqueItem(null);
				issueHistory.setReasonCode(new ReasonCode(reasonCodeID));
				issueHistory.setCustomer(workOrder.getCustomer());
				issueHistory.setWearerEmployment(null);
				issueHistory.setDistributionPoint(workOrder.getDistributionPoint());
				issueHistory.setProduct(product);
				issueHistory.setSizeDefinition(sizeDefinition);
				issueHistory.setAssignDate(timestamp);
				issueHistory.setAssignYear(ABSDateUtils.getYearNumberOfWeek(today));
				issueHistory.setAssignWeek(ABSDateUtils.getWeekNumber(today));
				issueHistory.setAssignDay(ABSDateUtils.getABSDayOfWeek(today));
				issueHistory.setInCircDate(today);
				issueHistory.setInCircYear(ABSDateUtils.getYearNumberOfWeek(today));
				issueHistory.setInCircWeek(ABSDateUtils.getWeekNumber(today));
				issueHistory.setInCircDay(ABSDateUtils.getABSDayOfWeek(today));
				// Status 1 is used only for a customer that is not charged in advance; precharged
				// customers and issues without a customer get 0.
				issueHistory.setIssueStatus(workOrder.getCustomer() != null && !workOrder.getCustomer().isChargePreCharge() ? 1 : 0);
				issueHistory.setInvoiceHeaderID(0L);
				issueHistory.setWorkstationCode(getSession().getWorkstationCode());
				issueHistory.setCustomerOwned(itemWillBeSold);
				issueHistory.setCustomerRelated(workOrder.getCustomer() != null);
				issueHistory.setIssueGrade(new QualityGrade(issuedQualityGradeID));
				issueHistory.setRequestedGrade(new QualityGrade(requestedQualityGradeID));
				issueHistory.setQuantity(qty);
				
				// A direct issue records no stock room unless the call comes from purchase order
				// receipt, in which case the purchase order stock room is used.
				StockRoom stockRoom2 = !isDirectIssue ? workOrder.getProcessingStockRoom() : null;
				issueHistory.setStockRoom(calledFromReceiveItemsFromPO ? stockRoom : stockRoom2);
				issueHistory.setWorkOrder(workOrder);
				if (issueHistory.getCustomer() != null) {
					issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(), issueHistory.getProduct().getID(), true, false));
				} else {
					issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(-1L, issueHistory.getProduct().getID(), true, false));
				}
				
				
				
				issueHistory.setOriginalGrade(new QualityGrade(issuedQualityGradeID));
				// For fungibles oldSrl is set only when a uniqueItemID was passed in.
				issueHistory.setStockRoomLocation(oldSrl);
				
				issueHistory.setFromNonUniqueStock(!isUniqueItem);
				
				pdIssueHistory.create(issueHistory);
				
				if (itemWillBeSold) {
					// also create a sales history
					pdDistributionPoint.loadInfo(workOrder.getDistributionPoint());
					
					// The sales history uses the opposite rule to the issue history above: the
					// processing stock room is set only for a direct issue.
					StockRoom stockRoom3 = isDirectIssue ? workOrder.getProcessingStockRoom() : null;
					getScanProcedures().createGarmentSalesHistory(null,
							workOrder.getCustomer(),
							workOrder.getDistributionPoint().getDepartment(),
							workOrder.getDistributionPoint(),
							null,
							product,
							sizeDefinition,
							new QualityGrade(requestedQualityGradeID),
							workOrder.getCustomer() != null,
							qty,
							0.0,
							calledFromReceiveItemsFromPO ? stockRoom : stockRoom3,
							workOrderLine,
							0,
							new ReasonCode(reasonCodeID));
					
				}
				
				if (calledFromReceiveItemsFromPO) {
					ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(getSession().getCurrentBusinessUnit(),
																							stockRoom,
																							new ReasonCode(reasonCodeID), 
																							workOrderLine.getPurchaseOrderLine() != null ? workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer() : null,
																							workOrderLine.getPurchaseOrderLine() != null ? workOrderLine.getPurchaseOrderLine().getProduct() : product,
																							workOrderLine.getPurchaseOrderLine() != null ? workOrderLine.getPurchaseOrderLine().getSizeDefinition() : sizeDefinition,
																							new QualityGrade(requestedQualityGradeID),
																							(workOrderLine.getPurchaseOrderLine() != null && workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer() != null),
																							0,
																							0,
																							qty,
																							workOrderLine.getPurchaseOrderLine() != null ? workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseOrderNumber() : -1L,
																							getSession().getWorkstationCode());
					
					receiveInStockHistory.setSupplierDelNoteNumber(referenceImmediateIssue);
					receiveInStockHistory.setPurchaseOrderLine(workOrderLine.getPurchaseOrderLine());
					pdReceiveInStockHistory.create(receiveInStockHistory);
				}
				
			
				
			}
			
			// Update the workorderline quantity
			pdWorkOrderLine.updateQuantity(workOrderLineID, qty);
			
			// Update the workorder status
			long newWorkOrderStatusID = pdWorkOrder.updateWorkOrderStatus(workOrderID);
			// The status goes in front of any print queues already added in the loop, keeping
			// index 0 reserved for it.
			valueToReturn.add(0, Long.valueOf(newWorkOrderStatusID));
			
			if (!isDirectIssue && pdProduct.isRecordPassiveStock(workOrderLine.getProduct().getID())) {
				
				// A scanned code with quantity 0 still stands for one piece in the passive stock
				// update. This changes only the local quantity; qty used for the work order line
				// is not affected.
				if (quantity == 0 && primaryID != null && !"".equals(primaryID) ) {
					quantity = 1;
				}
				
				if (fromUniqueStock) {
					
					// A unique item that lost its location during the issue gets back the location
					// it had before, so the stock update books it against the right place.
					if (currentUI != null && currentUI.getUniqueItemFixedInfo() != null && 
						currentUI.getUniqueItemFixedInfo().getStockRoomLocation() == null) {
						currentUI.getUniqueItemFixedInfo().setStockRoomLocation(oldSrl);
					}
					
					// If the loop above did not produce an item, such as a fungible issue from
					// unique stock, the existing item and its old grade, location and ownership
					// are loaded here.
					if (!isGenerate && currentUI == null) {
						currentUI = getScanProcedures().getCurrentUniqueItem(uniqueItemID);
						if (currentUI != null && currentUI.getUniqueItemFixedInfo() != null && currentUI.getUniqueItemFixedInfo().getQualityGrade() != null) {
							oldQualityGrade = currentUI.getUniqueItemFixedInfo().getQualityGrade().getID();
						}
						
						if (currentUI != null && currentUI.getUniqueItemFixedInfo() != null) {
							oldSrl = currentUI.getUniqueItemFixedInfo().getStockRoomLocation();
						}
						
						if (currentUI != null) {
							customerOwned = currentUI.isCustomerOwned();
							customerRelated = currentUI.getRelatedCustomer();
						}
						
					}
					
					if (currentUI != null) {
						currentUI.getUniqueItemFixedInfo().setStockRoomLocation(oldSrl != null ? oldSrl : currentUI.getUniqueItemFixedInfo().getStockRoomLocation());
						
						scanService.updateUniqueStockWO(currentUI, 
														currentUI.getSizeDefinition(), 
														false,
														oldQualityGrade,
														workOrderLineID,
														customerOwned,
														customerRelated,
														issuedQualityGradeID,
														workOrderID,
														calledFromReceiveItemsFromPO,
														null,
														reasonCodeID,
														calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null ? workOrderLine.getPurchaseOrderLine().getID() : 0L,
														false,
														currentUI.getProduct(),
														!isWorkOrderLineLinkedToPickList,
														fromPLBasedIssue, referenceImmediateIssue);
					}	
				} else if (reservations != null && !reservations.isEmpty()) {
					// call create reservation for barcode + quantity
					scanService.updateNonUniqueStockWOAndReservations(quantity, workOrderLineID, workOrderID, customerOwned, calledFromReceiveItemsFromPO, reasonCodeID, calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null ? workOrderLine.getPurchaseOrderLine().getID() : 0L, reservations, true /* from issue*/, quantDirect, fromPLBasedIssue, (quantDirect != 0 && (quantDirect <= 0 || (quantity == quantDirect)) ? 1 : 0), referenceImmediateIssue, isGenerate, true);
					
				} else {
					// just call the update - no reservation
					scanService.updateNonUniqueStockWO(quantity,
													   workOrderLineID,
													   workOrderID,
													   customerOwned,
													   calledFromReceiveItemsFromPO,
													   reasonCodeID,
													   workOrderLine.getPurchaseOrderLine() != null ? workOrderLine.getPurchaseOrderLine().getID() : -1L,
													   !isWorkOrderLineLinkedToPickList,
													   quantDirect, -1L, fromPLBasedIssue, (quantDirect != 0 && (quantDirect <= 0 || (quantity == quantDirect)) ? 1 : 0), referenceImmediateIssue, isGenerate);
				}
				
			} 
			
			if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
				//Update the stockroomlocation, stocklist lines, purchase order
				scanService.updateStockAndPurchaseOrderInfo(isDirectIssue, workOrderLine, qty, requestedQualityGradeID);
				
				// Stock transfer objects are updated only for purchase order type 1, and only when
				// the transfer stock module is active.
				if (hasTransferStock && workOrderLine.getPurchaseOrderLine() != null && 
						workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() != null &&
						workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseorderType() == 1) {
					
					scanService.updateStockTranferObjectsIssuePO(isUniqueItem, isGenerate, primaryID, productID, sizeDefID, issuedQualityGradeID, 
							customerRelated != null ? customerRelated.getID() : -1L, quantity, workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getID());
				}
				
			}
			
			if (fromPLBasedIssue) {
				// update the issued quantities in the PL
				pdPickListLineOrigin.updatePLIssuedQuantityFromPLBasedIssue(qty, pickListId, pickListLineOriginId, workOrderID);
				
				// create the stock corrections for the pick list
				boolean hasHtsStockTransactions = systemSettingsAndModulesMgr.hasModule(ABSModules.HTSSTOCKTRANSACTIONS);
				// When no earlier grade was read from the item, the issued grade is used for the
				// correction. The work order's reason code and processing stock room must be set
				// on this path.
				scanService.createStockCorrectionsForPL(pll, quantity, workOrder.getReasonCode().getID(), hasHtsStockTransactions, oldUniqueItem, workOrder.getProcessingStockRoom().getID(), oldQualityGrade > -1 ? oldQualityGrade : issuedQualityGradeID, fromModifiedStock, reference);
			}
			
			
			return valueToReturn;
		} catch (Exception ex) {
			// The exception is handled here and not rethrown, so a failure partway through leaves
			// any earlier writes to whatever ExceptionHandlerServer and the surrounding
			// transaction do.
			ExceptionHandlerServer.handle(ex);
			return new ArrayList();
		}

	}


	public CleanroomBatch createNewCleanroomBatchForTreatmentScan(PlantDepartment pd, Workstation creationWorkstation, String remark, TreatmentType treatmentType, long cleanroomBatchNumber)
			throws ServerArchipelException {

		CleanroomBatch batch = null;

		batch = new CleanroomBatch();

		// New batches start at status 0, the status hasClone searches for. The wash cycle number
		// stays null until completeCleanroomBatch stores one.
		batch.setBatchStatus(0);
		batch.setBusinessUnit(getSession().getCurrentBusinessUnit());
		batch.setCleanRoomBatchNumber(cleanroomBatchNumber);
		batch.setCreationDate(new Timestamp(System.currentTimeMillis()));
		batch.setPlantDepartment(pd);
		batch.setRemark(remark);
		batch.setTreatmentType(treatmentType);
		batch.setWorkstation(creationWorkstation);
		batch.setCreationUser(getSession().getSysUserProfile().getID());
		batch.setWashCycleNumber(null);

		pdCleanroomBatch.create(batch);

		return batch;
	}

	public void cloneBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		// The clone gets a fresh batch number. Plant department, workstation, remark and treatment
		// type are copied from the source batch.
		long cleanroomBatchNumber = getNextCleanroomBatchNumber();

		CleanroomBatch newCleanroomBatch = scanService.createNewCleanroomBatchForTreatmentScan(cleanroomBatch.getPlantDepartment(), cleanroomBatch.getWorkstation(),
				cleanroomBatch.getRemark(), cleanroomBatch.getTreatmentType(), cleanroomBatchNumber);

		Flag flag = pdFlag.getFlagForAutomaticFlagID(19);

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CLEANROOMBATCH", 1, cleanroomBatch.getID(), 9);
		List<CleanroomBatchContent> batchContents = pdCleanroomBatchContent.getCollection(sc);

		if (batchContents != null) {
			// Each content row is pointed at the new batch and created again, which attaches the
			// same unique items to the clone. The flag looked up above (automatic flag ID 19) is
			// then removed from each item. A null list from the lookup skips this loop.
			for (CleanroomBatchContent cbc : batchContents) {
				cbc.setCleanroomBatch(newCleanroomBatch);
				pdCleanroomBatchContent.create(cbc);
				// Throws NullPointerException if no flag exists for automatic flag ID 19.
				pdUniqueItemFlag.removeUniqueItemFlag(cbc.getUniqueItem().getID(), flag.getID());
			}
		}
	}

	public boolean hasClone(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CLEANROOMBATCH", 1, cleanroomBatch.getID(), 9);
		List<CleanroomBatchContent> cleanroomBatchContent = pdCleanroomBatchContent.getCollection(sc);
		if (cleanroomBatchContent != null && !cleanroomBatchContent.isEmpty()) {
			// Only the first content row is checked. The clone counts as present when that item's
			// primary ID has any batch with status 0, the status a new batch is created with.
			pdUniqueItem.load(cleanroomBatchContent.get(0).getUniqueItem());

			List<CleanroomBatch> batches = pdCleanroomBatch.findCleanroomBatchForUIAndStatus(0, cleanroomBatchContent.get(0).getUniqueItem().getPrimaryID());
			if (batches != null && !batches.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public void addTreatmentScanAndCharacteristics(CleanroomBatch cleanroomBatch, ArrayList<TreatmentScan> characteristics, boolean storeCharacteristics) throws ServerArchipelException {
		if (storeCharacteristics) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("CLEANROOMBATCH", 1, cleanroomBatch.getID(), 9);
			List<CleanroomBatchContent> batchContents = pdCleanroomBatchContent.getCollection(sc);

			if (batchContents != null) {
				for (CleanroomBatchContent cbc : batchContents) {
					pdUniqueItem.load(cbc.getUniqueItem());
					// One scan of transaction type 63 is created for each unique item in the
					// batch. The item is loaded first because makeScan builds the scan from it.
					createUniqueItemScanForTreatmentScan(cbc.getUniqueItem(), cleanroomBatch, 63L, characteristics);
				}
			}
		}
		// The document file name is written back whether or not characteristics are stored.
		changeTreatmentDocumentFileName(cleanroomBatch, cleanroomBatch.getCharacteristicsFile());
	}

	private void createUniqueItemScanForTreatmentScan(UniqueItem uniqueItem, CleanroomBatch cleanroomBatch, long transactionTypeID, ArrayList<TreatmentScan> characteristics)
			throws ServerArchipelException {
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);

		scan.setBatchnumber(String.valueOf(cleanroomBatch.getCleanRoomBatchNumber()));
		scan.setTreatmentType(new TreatmentType(cleanroomBatch.getTreatmentType().getID()));
		pdScan.create(scan);

		// Only the first TreatmentScan in the list is used as a template. Each item gets a new
		// TreatmentScan dated today, and the same characteristic objects are reattached to it and
		// created once per item.
		if (characteristics != null && !characteristics.isEmpty()) {
			TreatmentScan t = characteristics.get(0);
			List cha = t.getAllTreatmentScanCharacteristics();

			TreatmentScan ts = new TreatmentScan();
			ts.setNotes(t.getNotes());
			ts.setScan(scan);
			ts.setTreatmentType(new TreatmentType(cleanroomBatch.getTreatmentType().getID()));
			ts.setTreatmentDate(new Date(System.currentTimeMillis()));
			pdTreatmentScan.create(ts);
			if (cha != null && !cha.isEmpty()) {
				for (int i = 0; i < cha.size(); i++) {
					TreatmentScanCharacteristic tsc = (TreatmentScanCharacteristic) cha.get(i);
					tsc.setTreatmentScan(ts);
					pdTreatmentScanCharacteristic.create(tsc);
				}
			}
		}
	}

	public void rejectCleanroomBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException {

		// The rejection reason is read before the load because load replaces the object's fields
		// with the stored values. It is set again afterwards so the caller's reason is the one
		// stored.
		ReasonCode rejectionReasonCode = cleanroomBatch.getRejectionReasonCode();

		pdCleanroomBatch.load(cleanroomBatch);
		// Status 3 marks the batch as rejected. The completion date is set at rejection too.
		cleanroomBatch.setBatchStatus(3);
		cleanroomBatch.setRejectionReasonCode(rejectionReasonCode);
		pdCleanroomBatch.store(cleanroomBatch);
		pdCleanroomBatch.setCompletionDate(cleanroomBatch);

		Flag flag = pdFlag.getFlagForAutomaticFlagID(19);

		if (flag != null) {
			ArrayList<UniqueItemFlag> flags = new ArrayList<UniqueItemFlag>();
			UniqueItemFlag uif = new UniqueItemFlag(flag, new Date(System.currentTimeMillis()), null);
			// The 'I' db flag makes storeAll insert the flag. The same list is reused for every
			// item in the batch.
			uif.setDbFlag('I');
			flags.add(uif);

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("CLEANROOMBATCH", 1, cleanroomBatch.getID(), 9);
			List<CleanroomBatchContent> cleanroomBatchContent = pdCleanroomBatchContent.getCollection(sc);

			for (CleanroomBatchContent cbc : cleanroomBatchContent) {
				try {
					// A unique-constraint failure means the item already has this flag. It is
					// ignored so the remaining items still get flagged.
					pdUniqueItemFlag.storeAll(cbc.getUniqueItem().getID(), flags);
				} catch (UniqueConstrainedException e) {
				}
			}
			registerTreatmentScanAtCompleteOrReject(cleanroomBatch);
		} else {
			// Thrown after the batch has already been stored as rejected, so the status change is
			// not undone here.
			throw new ServerArchipelException("NO_REWASH_FLAG");
		}
	}

	private void registerTreatmentScanAtCompleteOrReject(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		// A treatment scan is recorded here only when the treatment type has no characteristics
		// template, and it is recorded without characteristics. Only the document file name is
		// updated in that case.
		if (cleanroomBatch.getTreatmentType().getCharacteristicsTemplate() == null) {
			addTreatmentScanAndCharacteristics(cleanroomBatch, null, false);
		}
	}

	/**
	 * 
	 * @param sc
	 * @return List of {@link CleanroomBatchContent} with their flags set. A
	 *         CHARGENUMBER condition is taken out of the criteria and instead
	 *         makes the sterilization run charge number get loaded.
	 * @throws ServerArchipelException
	 */
	public List<CleanroomBatchContent> getCleanroomBatchContents(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<CleanroomBatchContent> list = null;
		boolean loadSRChargeNumber = false;

		try {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("CHARGENUMBER");
			// A CHARGENUMBER condition is taken out of the criteria before the query runs. The
			// charge number is then filled in per item from the sterilization run below, rather
			// than used as a filter.
			if (co != null) {
				loadSRChargeNumber = true;
				sc.removeCondition(co);
			}
			list = pdCleanroomBatchContent.getCollectionForTreatmentBatchContent(sc);

			for (CleanroomBatchContent cbc : list) {
				cbc.setFlags(getFlagsForCleanroomBatchContents(cbc));
				if (loadSRChargeNumber) {
					// Only done when CHARGENUMBER was asked for; this assumes each content row
					// already holds a sterilization run object to set the number on.
					cbc.getSterilizationRun().setChargeNumber((pdSterilizationRun.getChargeNumberForUniqueItem(cbc.getUniqueItem().getID())));
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		// Stays null if the query throws SQLException and the handler returns, so callers must
		// allow for a null list as well as an empty one.
		return list;
	}

	public void closeCleanroomBatch(CleanroomBatch batch, int status, long timestamp) throws ServerArchipelException {
		batch.setBatchStatus(status);
		batch.setClosingEmployee(getSession().getSysUserProfile().getEmployee());
		batch.setClosingDate(new Timestamp(timestamp));
		pdCleanroomBatch.changeCleanroomBatchStatus(batch);
		pdCart.disconnectCartFromCleanroombatch(batch.getInternalCart() != null ? batch.getInternalCart().getID() : -1, batch.getID());
		// Runs after the status change and cart disconnect above, so the stored closing date
		// belongs to the batch as it ends up here. A batch without an internal cart passes -1 as
		// the cart ID.
		pdCleanroomBatch.setClosingDate(batch);
	}

	public void completeCleanroomBatch(long batchID, String washCycleNumber) throws ServerArchipelException {
		try {
			CleanroomBatch batch = new CleanroomBatch(batchID);
			// loadInfo must run first so the treatment type is present for the template check in
			// registerTreatmentScanAtCompleteOrReject.
			pdCleanroomBatch.loadInfo(batch);
			pdCleanroomBatch.setCompletionDate(batch);
			pdCleanroomBatch.storeWashCycleNumber(batchID, washCycleNumber);
			registerTreatmentScanAtCompleteOrReject(batch);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public List<TreatmentType> getActiveTreatmentTypesForBatch() throws ServerArchipelException {
		try {
			List<TreatmentType> treatmentTypes = pdTreatmentType.getAllActiveTreatmentTypes();
			for (TreatmentType tt : treatmentTypes) {
				pdTreatmentType.load(tt);
			}
			return treatmentTypes;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		// Reached only when the handler returns after an SQLException, giving an empty list
		// instead of null.
		return new ArrayList<TreatmentType>();
	}

	public ArrayList<CleanroomBatch> getAllCleanroomBatches(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<CleanroomBatch> list = pdCleanroomBatch.getCollection(sc);
		for (CleanroomBatch c : list) {
			if (c.getTreatmentType() != null) {
				pdTreatmentType.load(c.getTreatmentType());
			}
			// Unlike the other references, the plant department is loaded without a null check, so
			// every batch is expected to have one.
			pdPlantDepartment.loadInfo(c.getPlantDepartment());
			if (c.getWorkstation() != null) {
				pdWorkstation.loadInfo(c.getWorkstation());
			}
			if (c.getRejectionReasonCode() != null) {
				pdReasonCode.loadInfo(c.getRejectionReasonCode());
			}
			if (c.getClosingWorkstation() != null) {
				pdWorkstation.loadInfo(c.getClosingWorkstation());
			}
			if (c.getCompletionWorkstation() != null) {
				pdWorkstation.loadInfo(c.getCompletionWorkstation());
			}
		}
		return list;
	}

	public TreatmentScan findTreatmentScanForCleanroomBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		TreatmentScan ts = null;
		try {
			long treatmentScanID = pdCleanroomBatch.findTreatmentScanForCleanroomBatch(cleanroomBatch);
			// An ID of 0 or less means no treatment scan exists for the batch, and null is
			// returned.
			if (treatmentScanID > 0) {
				ts = new TreatmentScan(treatmentScanID);
				pdTreatmentScan.load(ts);
			}
			return ts;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	private void changeTreatmentDocumentFileName(CleanroomBatch batch, String fileName) throws ServerArchipelException {
		pdCleanroomBatch.changeTreatmentDocumentFileName(batch, fileName);
	}

	private List<Flag> getFlagsForCleanroomBatchContents(CleanroomBatchContent cbc) throws SQLException {
		return pdCleanroomBatchContent.getFlagsForCleanroomBatchContent(cbc);
	}

	public long getNextCleanroomBatchNumber() throws ServerArchipelException {
		try {
			// The next number is the current maximum plus one, e.g. a maximum of 41 gives 42. Two
			// callers running at the same time can get the same number. If the handler returns
			// after an SQLException, the result is -1.
			return pdCleanroomBatch.getMaxBatchNumber() + 1;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return -1;
	}

	/**
	 * 
	 * @param childPackingNoteNumber
	 * @return Returns the bulk {@link PackingNote} to which the given child
	 *         packing note is attached
	 * @throws ServerArchipelException
	 */
	public PackingNote getBulkPackingNoteForChild(long childPackingNoteNumber) throws ServerArchipelException {
		return pdPackingNote.getBulkPackingNoteForChild(childPackingNoteNumber);
	}

	/**
	 * 
	 * @param childPackingNoteNumber
	 * @return Returns all the child {@link PackingNote}s of the bulk packing note the given child belongs to, or null if it belongs to no bulk packing note
	 * @throws ServerArchipelException
	 */
	public List<PackingNote> findChildPackingNotesForBulkKnowingAChildPackingNoteInBulk(long childPackingNoteNumber) throws ServerArchipelException {
		PackingNote bulkPackingNote = pdPackingNote.getBulkPackingNoteForChild(childPackingNoteNumber);
		ArrayList<PackingNote> packingNotes = null;
		// When the child belongs to no bulk packing note, null is returned, not an empty list.
		if (bulkPackingNote != null) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("bulkpackingnote", 1, bulkPackingNote.getID(), 9);
			packingNotes = pdPackingNote.getCollection(sc);
		}
		return packingNotes;
	}

	public boolean createMultiReadScanBatchContentsForNonVirtualBundles(long multiReadScanBatchID, int subBatchNumber, String IDCode, String containerPrimaryId) {
		MultiReadScanBatchContents line = null;

		line = new MultiReadScanBatchContents();
		line.setMultiReadScanBatch(new MultiReadScanBatch(multiReadScanBatchID));
		line.setSubBatchNumber(subBatchNumber);
		line.setIDCode(IDCode);
		line.setSystemUserID(getSession().getSysUserProfile().getID());
		line.setTimestamp(new Timestamp(System.currentTimeMillis()));
		// The container ID is only set when one is given, so a null leaves the batch number field
		// at its default.
		if (containerPrimaryId != null) {
			line.setUniqueItemBatchNumber(containerPrimaryId);
		}

		// Any failure is logged and reported as false instead of thrown, so callers must check the
		// result.
		try {
			pdMultiReadScanBatchContents.create(line);
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog("Exception adding multiread scan batch contents ; multireadscanbatch_id: " + multiReadScanBatchID + "; " + "idcode: " + IDCode
					+ "; " + "systemuser_id: " + getSession().getSysUserProfile().getID() + "; " + "timestamp: " + System.currentTimeMillis());
		}
		return false;
	}

	
	public boolean createMultiReadScanBatchUnattended(long multiReadScanBatchID, int subBatchNumber, UniqueItemDTO unqueItem) {
		final MultiReadScanBatchContents line = new MultiReadScanBatchContents();

		line.setMultiReadScanBatch(new MultiReadScanBatch(multiReadScanBatchID));
		line.setSubBatchNumber(subBatchNumber);
		line.setIDCode(unqueItem.getIdCode());
		line.setSystemUserID(getSession().getSysUserProfile().getID());
		// Both timestamps come from the item read time, not from the server clock, unlike the
		// other create methods.
		line.setLastScanTimestamp(new Timestamp(unqueItem.getTimestamp()));
		line.setTimestamp(new Timestamp(unqueItem.getTimestamp()));

		try {
			pdMultiReadScanBatchContents.create(line);
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog("Exception adding multiread scan batch contents ; multireadscanbatch_id: " + multiReadScanBatchID + "; " + "idcode: "
					+ unqueItem.getIdCode() + "; " + "systemuser_id: " + getSession().getSysUserProfile().getID()+"; "+"unique item timestamp: " + unqueItem.getTimestamp()+"; " + "timestamp: " + System.currentTimeMillis());
		}
		return false;
	}

	
	public boolean createMultiReadScanBatchContentsForVirtualBundles(long multiReadScanBatchID, int subBatchNumber, String idCode) {
		MultiReadScanBatchContents line = null;

		line = new MultiReadScanBatchContents();
		line.setMultiReadScanBatch(new MultiReadScanBatch(multiReadScanBatchID));
		line.setSubBatchNumber(subBatchNumber);
		line.setIDCode(idCode);
		line.setSystemUserID(getSession().getSysUserProfile().getID());
		line.setTimestamp(new Timestamp(System.currentTimeMillis()));

		try {
			// Virtual bundles are created or updated rather than always inserted, so repeat reads
			// of the same code do not fail on insert.
			pdMultiReadScanBatchContents.createOrUpdateContentsForVirtualBundles(line);
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog("Exception adding multiread scan batch contents ; multireadscanbatch_id: " + multiReadScanBatchID + "; " + "idcode: " + idCode
					+ "; " + "systemuser_id: " + getSession().getSysUserProfile().getID() + "; " + "timestamp: " + System.currentTimeMillis());
		}
		return false;
	}

	public boolean createMultiReadScanBatchContentKnt(long multiReadScanBatchID, int subBatchNumber, String IDCode) {
		MultiReadScanBatchContKnt line = null;

		line = new MultiReadScanBatchContKnt();
		line.setMultiReadScanBatch(new MultiReadScanBatch(multiReadScanBatchID));
		line.setSubBatchNumber(subBatchNumber);
		line.setIDCode(IDCode);
		line.setSystemUserID(getSession().getSysUserProfile().getID());
		line.setTimestamp(new Timestamp(System.currentTimeMillis()));
		line.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
		try {
			pdMultiReadScanBatchContKnt.create(line);
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog("Exception adding multiread scan batch contents knt ; multireadscanbatch_id: " + multiReadScanBatchID + "; " + "idcode: "
					+ IDCode + "; " + "systemuser_id: " + getSession().getSysUserProfile().getID() + "; " + "timestamp: " + System.currentTimeMillis());
		}
		return false;

	}

	/**
	 * Add entry to the Map parameter map of TransactionType workstations that are
	 * unattended for the given TransactionType tt and plant; nothing is added if
	 * the number of workstations is 0
	 * 
	 * @param map
	 * @param tt
	 * @param plantID
	 * @throws ServerArchipelException
	 */
	public void defineWorkstationsByTransactionTypeForUHFMonitor(Map<TransactionType, List<MonitorWorkstationDTO>> map, TransactionType tt, long plantID)
			throws ServerArchipelException {
		List<Workstation> workstations = pdWorkstation.getWorkstationsByMultiReadTransactionType(tt.getID(), plantID);

		// Transaction types without workstations get no map entry at all, not an empty list.
		if (workstations.isEmpty())
			return;
		map.put(tt, createUnattendedWorkstations(workstations, plantID, tt.getID()));
	}

	/**
	 * Create items for UHF monitor
	 * 
	 * @param workstations
	 * @param plantID
	 * @param transactionTypeID
	 * @throws ServerArchipelException
	 */
	private List<MonitorWorkstationDTO> createUnattendedWorkstations(List<Workstation> workstations, long plantID, long transactionTypeID) throws ServerArchipelException {
		List<MonitorWorkstationDTO> monitorsDTO = new ArrayList<MonitorWorkstationDTO>();

		Map<Workstation, Integer> minutesScannedPerWorkstation;
		Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> graphPerWorkstation;

		// Production process scans are looked up separately from standard scans
		if (19L == transactionTypeID) {
			minutesScannedPerWorkstation = pdWorkstation.getTimeLastScanUhfMonitorProductionProcessScan(workstations, plantID);
			graphPerWorkstation = pdWorkstation.getUnattendedWorkstationScannedGraphValuesForProductionProcessScan(workstations, plantID);
		} else {
			minutesScannedPerWorkstation = pdWorkstation.getTimeLastScanUhfMonitorStandardScan(workstations, plantID, transactionTypeID);
			graphPerWorkstation = pdWorkstation.getUnattendedWorkstationScannedGraphValues(workstations, plantID, transactionTypeID);
		}

		for (Workstation w : workstations) {
			// A workstation missing from the minutes map is shown with 0 minutes. A missing graph
			// entry is passed on as null.
			monitorsDTO.add(createMonitorWorkstationDTO(w, plantID, minutesScannedPerWorkstation.get(w) != null ? minutesScannedPerWorkstation.get(w) : 0, graphPerWorkstation.get(w)));
		}

		return monitorsDTO;
	}


    private MonitorWorkstationDTO createMonitorWorkstationDTO(Workstation w, long plantID, int numberOfMinutesLastScanned, List<ReaderViewWorkstationGraphValueDTO> graphValues) throws ServerArchipelException {
        UHFReaderStatus status = pdUhfReaderStatus.getUHFReaderStatusForWorkstation(w.getID());

        MonitorWorkstationDTO mw = new MonitorWorkstationDTO();
        // The workstation passed in gets the given plant set on it before it is placed in the DTO.
        w.setPlant(new Plant(plantID));
        mw.setWorkstation(w);
        mw.setUhfStatus(status);
        mw.setNumberOfMinutesLastScanned(numberOfMinutesLastScanned);
        mw.setScanGraphValues(graphValues);
        mw.setConcentratorHostName(w.getUhfConcentrator().getHostName());
        mw.setConcentratorHTTPPort(w.getUhfConcentrator().getHttpPortNumber());
        mw.setAccessibleFromCentral(w.getUhfConcentrator().isAccessibleFromCentral());

        return mw;
    }


    /**
     * Each ragged content row is moved to the unique item with the same ID, and the rag row is
     * deleted only after the unique row has been created.
     */
    public void transferUniqueORPackRagContentToUniqueContent(long raggedItemID, long uiID) throws ServerArchipelException {
        ArrayList<UniqueORPackRagContents> uniqueORPackRagContents = pdUniqueORPackRagContents.getAllUniqueORPackRagContentsForRaggedItem(raggedItemID);
        for (UniqueORPackRagContents uprg : uniqueORPackRagContents) {
            UniqueORPackUniqueContents upuc = new UniqueORPackUniqueContents();
            upuc.setID(uprg.getUniqueORPackContents().getID());
            upuc.setUniqueItem(new UniqueItemPool(uiID));
            upuc.setUniqueORPackContents(uprg.getUniqueORPackContents());
            pdUniqueORPackUniqueContents.create(upuc);

            pdUniqueORPackRagContents.deleteORPackRagContentsForRaggedItem(uprg.getUniqueORPackContents().getID(), raggedItemID);
        }
    }

    public void createRepairHistoryForVariableServices(boolean recordAsRag,
                                                        OutOfCirculationHistory outOfCirculationHistory, boolean isCustomerOwned) throws ServerArchipelException {

        BUServiceChargeEvent buServiceChargeEvent = getBUServiceChargeForEventType(recordAsRag, outOfCirculationHistory, isCustomerOwned);

        if (buServiceChargeEvent != null) {
            RepairType repairType = buServiceChargeEvent.getVariableService();
            pdRepairType.loadInfo(repairType);
            RepairHistory repairHistory = pdRepairHistory.getRepairHistoryForOutOfCirculation(outOfCirculationHistory, repairType.getID(), outOfCirculationHistory.getUniqueItem() != null, isCustomerOwned);
            // An existing repair history for the same out-of-circulation record, repair type,
            // unique flag and ownership gets its quantity raised by one instead of getting a
            // second row.
            if (repairHistory != null) {
                repairHistory.setQuantity(repairHistory.getQuantity() + 1);
                pdRepairHistory.store(repairHistory);
            } else {
                repairHistory = new RepairHistory();

                repairHistory.setSupplier(null);
                repairHistory.setCurrency(null);

                repairHistory.setCustomer(outOfCirculationHistory.getCustomer());
                repairHistory.setDistributionPoint(outOfCirculationHistory.getDistributionPoint());
                repairHistory.setWearerEmployment(outOfCirculationHistory.getWearerEmployment());
                repairHistory.setProduct(outOfCirculationHistory.getProduct());
                repairHistory.setRepairType(repairType);
                repairHistory.setUniqueItem(outOfCirculationHistory.getUniqueItem());
                repairHistory.setRepairDate(new Timestamp(System.currentTimeMillis()));
                repairHistory.setYear(outOfCirculationHistory.getOutOfCircYear());
                repairHistory.setWeek(outOfCirculationHistory.getOutOfCircWeek());
                repairHistory.setDay(outOfCirculationHistory.getOutOfCircDay());
                repairHistory.setPool(outOfCirculationHistory.getUniqueItem() != null && outOfCirculationHistory.getUniqueItem().getPoolItem() == 1);
                repairHistory.setStatus(computeRepairHistoryStatus(outOfCirculationHistory.getCustomer().getVariableServices(), outOfCirculationHistory.getReasonCode()));
                // When the repair type has an activity, the business unit that invoices that
                // activity for the customer is used; otherwise the processing business unit is
                // invoiced.
                if (repairType.getActivity() != null) {
                    repairHistory.setInvoicedBusinessUnit(new BusinessUnit(pdCustomerActivities.getInvoiceBUForActivity(outOfCirculationHistory.getCustomer().getID(), repairType.getActivity().getID())));
                } else {
                    repairHistory.setInvoicedBusinessUnit(outOfCirculationHistory.getProcessBusinessUnit());
                }
                repairHistory.setBusinessUnit(outOfCirculationHistory.getProcessBusinessUnit());
                repairHistory.setPrimaryID(outOfCirculationHistory.getPrimaryID());
                // The amount is left at 0 and only the quantity and default minutes are recorded
                // at this point.
                repairHistory.setAmount(0d);
                repairHistory.setQuantity(1);
                repairHistory.setMinutes(repairType.getDefaultTime());
                repairHistory.setCustomerOwned(isCustomerOwned);
                pdRepairHistory.create(repairHistory);
            }
        }
    }

    private BUServiceChargeEvent getBUServiceChargeForEventType(boolean recordAsRag, OutOfCirculationHistory outOfCirculationHistory, boolean isCustomerOwned) throws ServerArchipelException {
        BUServiceChargeEvent buServiceChargeEvent = null;
        int customerVariableServices = pdCustomer.getVariableServicesForCustomer(outOfCirculationHistory.getCustomer().getID());
        // A setting of 0 means the customer is not charged for variable services, so no charge
        // event is looked up.
        if (customerVariableServices != 0) {//Charge for variable services
            long eventType = determineEventTypeForOutOfCirculation(recordAsRag, outOfCirculationHistory, isCustomerOwned);
            buServiceChargeEvent = pdBUServiceChargeEvent.getBUServiceCharge(outOfCirculationHistory.getProcessBusinessUnit().getID(), eventType);
            // with setting 2 the charge only applies when a price is defined for the service
            if (buServiceChargeEvent != null && customerVariableServices == 2) {
                if (!existsPriceDefinedForServiceCharge(outOfCirculationHistory, buServiceChargeEvent.getVariableService())) {
                    buServiceChargeEvent = null;
                }
            }
        }
        return buServiceChargeEvent;
    }

    /**
     * Event types: customer-owned items give 3 for rag and 6 otherwise; when neither the reason
     * code nor the rag reason charges residual value the result is 2 or 5; in every other case it
     * is 1 or 4.
     */
    private long determineEventTypeForOutOfCirculation(boolean recordAsRag, OutOfCirculationHistory outOfCirculationHistory, boolean isCustomerOwned) throws ServerArchipelException {
        long eventType = 0;
        if (isCustomerOwned) {
            eventType = recordAsRag ? 3L :
                    6L;
        } else {
            ReasonCode reasonCode = outOfCirculationHistory.getReasonCode();
            pdReasonCode.loadInfo(reasonCode);
            // A rag reason that is null does not block this branch; only a rag reason that charges
            // residual value moves the item to types 1 or 4.
            if (!reasonCode.isChargeResidualValue() && (outOfCirculationHistory.getRagReason() == null || !outOfCirculationHistory.getRagReason().isChargeResidualValue())) {
                eventType = recordAsRag ? 2L :
                        5L;
            } else {
                eventType = recordAsRag ? 1L :
                        4L;
            }
        }
        return eventType;
    }

    private boolean existsPriceDefinedForServiceCharge(OutOfCirculationHistory outOfCirculationHistory, RepairType repairType) throws ServerArchipelException {
        Date currentDate = new Date(System.currentTimeMillis());
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, outOfCirculationHistory.getCustomer().getID(),
                outOfCirculationHistory.getProduct().getID(), outOfCirculationHistory.getSizeDefinition().getID(),
                outOfCirculationHistory.getDummyFinishingMethodID() > 0 ? outOfCirculationHistory.getDummyFinishingMethodID() : -1);
        // When no entry exists for the exact size, the lookup is repeated with the generic
        // size-star definition.
        if (plpc == null) {
            plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, outOfCirculationHistory.getCustomer().getID(),
                    outOfCirculationHistory.getProduct().getID(), pdSizeDefinition.getSizeStarID(),
                    outOfCirculationHistory.getDummyFinishingMethodID() > 0 ? outOfCirculationHistory.getDummyFinishingMethodID() : -1);
        }
        IPricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
        List<PriceListPerCustomer> repairPriceLists = pricesPDHelper.getAllActivePriceLists(outOfCirculationHistory.getCustomer(),
                6, currentDate, PriceListPerCustomer.class);
        GenericRepairPrice currentPrice = pricesPDHelper.findRepairPrice(repairPriceLists, repairType, outOfCirculationHistory.getCustomer(), currentDate);
        // Price list type 6 is queried again with the general price list of the repair price, or
        // -1 when no repair price was found; the result is true only if such a list exists for the
        // customer today.
        return pdPriceListPerCustomer.getPriceListPerCustomer(outOfCirculationHistory.getCustomer().getID(),
                6, (currentPrice != null && currentPrice.getGeneralPriceList() != null ?
                        currentPrice.getGeneralPriceList().getID() : -1), new Date(System.currentTimeMillis())) != null;
    }

    public double getResidualValueForUniqueItem(UniqueItem uniqueItem) throws ServerArchipelException {
        double         residualValue    = uniqueItem.getResidualValueAmount();
        double         replacementPrice = uniqueItem.getReplacementPrice();
        Date           currentDate      = new Date(System.currentTimeMillis());
        double         calculatedValue  = uniqueItem.getResidualValue();
        try
        {
            long customerId        = 0;

            if (uniqueItem.getCustomer() != null)
                customerId = uniqueItem.getCustomer().getID();
            else if (uniqueItem.getLastCustomer() != null)
                customerId = uniqueItem.getLastCustomer().getID();
            else if (uniqueItem.getLastWearerEmpLink() != null)
                customerId = uniqueItem.getLastWearerEmpLink().getDistributionPoint().getDepartmentLink().getCustomerLink().getCustomer().getID();

            // No customer could be found through the item, its last customer or its last wearer; a
            // pool item then keeps its own residual amount and any other item is worth 0.
            if (customerId == 0)
            {
                if (uniqueItem.getPoolItem() == 1)
                    return uniqueItem.getResidualValueAmount();

                return 0;
            }
            Product prod       = uniqueItem.getProduct();
            SizeDefinition size       = uniqueItem.getSizeDefinition();
            FinishingMethod finMethod = uniqueItem.getFinishingMethod();

            ProductListPerCustomer plpc = getProductListPerCustomerForResidualValueScheme(customerId, prod.getID(), size.getID(), finMethod == null ? -1 : finMethod.getID(), ABSDateUtils.fromDateToLong(currentDate));

            // Without a product list entry there is no residual value scheme, so the item is
            // valued at 0.
            if (plpc == null)
            {
                return 0;
            }

            ResidualValueScheme rvs = plpc.getResidualValueScheme();
            pdResidualValueScheme.load(rvs);

            GenericPrice genPrice = contractService.findPrice(3, plpc, currentDate);
            replacementPrice = (genPrice!= null ? genPrice.getPrice(): 0.0);
            // A missing or zero contract price falls back to the price from the customer's product
            // list, so a replacement price of 0 is never kept if another source has one.
            if (replacementPrice == 0)
                replacementPrice = pdProductListPerCustomer.determinePriceForResValueWearerReport(customerId, prod, size, plpc.getFinishingMethod(), ABSDateUtils.fromDateToLong(currentDate), true);
            // A residual value already stored on the item is kept; age-based calculation only runs
            // when it is exactly 0.0, and then both the percentage and the amount are recomputed.
            if (calculatedValue == 0.0)
            {
                int age = returnToStockService.getItemAgeAtDate(rvs, uniqueItem, currentDate);
                calculatedValue = getResidualValueForAge(age, rvs);
                // Worked example: a replacement price of 40.0 and a calculated value of 25 give
                // 40.0 * 25 / 100 = 10.0.
                residualValue = (replacementPrice * calculatedValue) / 100.0;
            }

            // With the residual value history module the stored value is ignored and the value is
            // always recalculated from the scheme, overriding the result above.
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY))
            {
                // calculation basis 3 yields the value itself, the others a percentage
                if (rvs.getCalculationBasis() == 3)
                {
                    residualValue = (double) ((getScanProcedures().calculateResidualValueActualWeeksInUse(rvs, uniqueItem, replacementPrice, null, true).get(0)));
                }
                else
                {
                    int age = returnToStockService.getItemAgeAtDate(rvs, uniqueItem, currentDate);
                    residualValue = getResidualValueForAge(age, rvs);
                }
                // For basis 3 the value from calculateResidualValueActualWeeksInUse is already an
                // amount and is returned as is; every other basis yields a percentage that is
                // applied to the replacement price here.
                if (rvs.getCalculationBasis() != 3)
                {
                    residualValue = (replacementPrice * residualValue) / 100.0;
                }
            }
        }
        catch(Exception e)
        {
            ExceptionHandler.handle(e);
        }

        return residualValue;
    }

    private double getResidualValueForAge(int age, ResidualValueScheme rvs)
    {
        // An age of 0 or less counts as new and keeps the full 100 percent; a positive age with no
        // matching scheme definition drops to 0 percent.
        double resValue = 100.0;

        if (age > 0)
        {
            resValue = 0.0;
            ResValSchemeDefinition def = rvs.getProperDefinition(age);
            if (def != null)
            {
                resValue = def.getCalculatedValue(age);
            }
        }

        return resValue;
    }

    public List<DTOMissingUniqueItem> calculateUniqueItemsForReportMissingItems(DTOMissingItemsParameters parameters, CallbackObject progressBar) throws ServerArchipelException {
        ArrayList<UniqueItem> list = null;
        ArrayList<DTOMissingUniqueItem> missingItemsDTO = new ArrayList<>();
        ProxyCallbackProgressListener proxyPL = null;
        if (progressBar != null)
            proxyPL = new ProxyCallbackProgressListener(progressBar);
        try {
            if (proxyPL != null)
                proxyPL.startProcess();
            list = pdUniqueItem.getUniqueItemsForReportMissingItems(parameters);
            // The bar size is set only when there is at least one item to process.
            if (proxyPL != null) {
                int unitsBar = list.size();
                if (unitsBar > 0)
                    proxyPL.setNoOfUnitsBar(unitsBar);
            }

            for (UniqueItem ui : list) {
                double residualValue = getResidualValueForUniqueItem(ui);
                DTOMissingUniqueItem missingItemDTO = new DTOMissingUniqueItem();
                missingItemDTO.setID(ui.getID());
                missingItemDTO.setResidualValue(residualValue);
                missingItemsDTO.add(missingItemDTO);
                if (proxyPL != null)
                    proxyPL.incrementBar();
            }

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        } finally {
            // The progress process is always ended, even when loading or valuation fails, so a
            // caller is not left with an open progress bar.
            if (proxyPL != null)
                proxyPL.endProcess(getSession());
        }
        return missingItemsDTO;
    }

    public boolean hasAdvancedPurchasing() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
    }
    public void saveNewQuantitiesForBoxLabels(List<PackingNoteBoxQuantity> list) throws ServerArchipelException {
        int boxLabelUsage = systemSettingsAndModulesMgr.getIntSettingValue("BOXLABELSUSAGE");
        PackingNoteBoxQuantity previousQty = null;
        long updateQty = 0;

        for (int i = 0; i < list.size(); i++) {
            PackingNoteBoxQuantity boxQty = list.get(i);

            // A negative ID marks a box that is not yet saved; an existing box with the same
            // number on the packing note is reused instead of creating a duplicate.
            if (boxQty.getPackingNoteBox().getID() < 0) {
                long box_id = pdPackingNoteBox.existsBoxLabelWithNumber(boxQty.getPackingNoteBox().getPackingNote().getID(), boxQty.getPackingNoteBox().getBoxNumber());
                if (box_id == -1)
                    boxQty.getPackingNoteBox().setID(pdPackingNoteBox.create(boxQty.getPackingNoteBox()));
                else
                    boxQty.getPackingNoteBox().setID(box_id);
            }
            // New quantity rows add their full delivered quantity; existing rows add only the
            // difference to their stored value. For example, a change from 5 to 8 adds 3, and a
            // change from 8 to 5 adds -3.
            if (boxQty.getID() < 0) {
                boxQty.setID(pdPackingNoteBoxQuantity.create(boxQty));
                updateQty = boxQty.getDeliveredQuantity();
            } else {
                previousQty = new PackingNoteBoxQuantity(boxQty.getID());
                pdPackingNoteBoxQuantity.loadInfo(previousQty);
                updateQty = boxQty.getDeliveredQuantity() - previousQty.getDeliveredQuantity();
                previousQty.setDeliveredQuantity(boxQty.getDeliveredQuantity());
                pdPackingNoteBoxQuantity.store(previousQty);
            }

            // Only with box label usage 0 is the packing note line's delivered amount adjusted by
            // the change; the amount is narrowed to int before adding.
            if (boxLabelUsage == 0) {
                long previousDelivered = HelperService.getIDByCode("PACKINGNOTELINE", "PACKINGNOTELINE_ID", "DELIVEREDAMOUNT", Long.valueOf(boxQty.getPackingNoteLine().getID()));
                pdPackingNoteLine.updateDeliveredQty(true, (int) updateQty + (int) previousDelivered, boxQty.getPackingNoteLine().getID(), false);
            }

        }
    }


	/**
	 * Moves a rejected cleanroom batch onto a new batch: marks the rejected one, frees its
	 * internal cart, creates the clone, then copies every batch customer with its count and item
	 * contents. Returns the new batch ID, which the caller gets even when it is not positive.
	 */
	public long cloneCleanroomBatchFromRejected(CleanroomBatch rejectedCleanroomBatch,
			CleanroomBatch clonedCleanroomBatch) throws ServerArchipelException {

		// The rejected batch is updated before anything is copied, so it is marked even if a later
		// step throws partway through the clone.
		pdCleanroomBatch.updateRejectedCleanroomBatch(rejectedCleanroomBatch);

		// Without an internal cart on the rejected batch there is nothing to release.
		if (rejectedCleanroomBatch.getInternalCart() != null) {
			pdCleanroomBatch.clearInternalCartForCleanroomBatch(rejectedCleanroomBatch);

			// The cart is detached from the rejected batch before the clone exists, so connecting
			// it to the clone below never leaves one cart linked to two batches.
			pdCart.disconnectCartFromCleanroombatch(rejectedCleanroomBatch.getInternalCart().getID(), -1L);
		}

		long clonedCleanroomBatchID = pdCleanroomBatch.create(clonedCleanroomBatch);

		// The clone must carry an internal cart; if it has none this line throws after the clone
		// row was already created.
		pdCart.connectCartToCleanroombatch(clonedCleanroomBatchID, clonedCleanroomBatch.getInternalCart().getID());

		SelectionCriteria scCleanroomBatchCustomer = new SelectionCriteria();
		scCleanroomBatchCustomer.addCondition("CLEANROOMBATCH", 1,
				rejectedCleanroomBatch.getID(), 9);

		List<CleanroomBatchCustomer> cleanroomBatchCustomer = Collections.emptyList();
		cleanroomBatchCustomer = pdCleanroomBatchCustomer.getCollection(scCleanroomBatchCustomer);

		// Each customer row is re-created under the clone, but its old ID is read before create so
		// its child rows can still be looked up by the rejected parent.
		for (CleanroomBatchCustomer batchCustomer : cleanroomBatchCustomer) {
			long rejectedCustomerBatchId = batchCustomer.getID();
			batchCustomer.setCleanroomBatch(clonedCleanroomBatch);
			long cleanroomBatchCustomerID = pdCleanroomBatchCustomer.create(batchCustomer);
			// Child rows are copied only when create returned a positive ID; otherwise that
			// customer's counts and items stay with the rejected batch.
			if (cleanroomBatchCustomerID > 0) {

				// CLEANROOMBATCHCOUNTCONTENT
				cloneCleanroomBatchCountContents(cleanroomBatchCustomerID, rejectedCustomerBatchId);

				cloneCleanroomBatchContents(rejectedCleanroomBatch, clonedCleanroomBatch, cleanroomBatchCustomerID,
						rejectedCustomerBatchId);
			}
		}

		// UPDATE CLEANROOMBATCH_ID at DeliveryVariations
		if (clonedCleanroomBatchID > 0) {

			pdDeliveryVariations.updateColumn("DELIVERYVARIATIONS", "CLEANROOMBATCH_ID",
					rejectedCleanroomBatch.getID(), "CLEANROOMBATCH_ID", clonedCleanroomBatchID,
					1);

			// The batch number is stored as a number in the reference column, so it must parse as
			// a long or Long.valueOf throws.
			pdDeliveryVariations.updateColumn("DELIVERYVARIATIONS", "CLEANROOMBATCH_ID", clonedCleanroomBatchID,
					"REFERENCE", Long.valueOf(clonedCleanroomBatch.getCleanRoomBatchNumber()), 1);
		}
		return clonedCleanroomBatchID;
	}

	/**
	 * Copies the item contents that belong to both the rejected batch and the given rejected
	 * customer row, and points them at the clone and its new customer row.
	 */
	private void cloneCleanroomBatchContents(CleanroomBatch rejectedCleanroomBatch,
			CleanroomBatch clonedCleanroomBatch, long cloneCleanroomBatchCustomerID, long rejectedCleanroomBatchCustomerID)
			throws ServerArchipelException {

		SelectionCriteria scForBatchContent = new SelectionCriteria();
		scForBatchContent.addCondition("CLEANROOMBATCH", 1, rejectedCleanroomBatch.getID(),
				9);
		scForBatchContent.addCondition("CLEANROOMBATCHCUSTOMER", 1,
				rejectedCleanroomBatchCustomerID, 9);

		List<CleanroomBatchContent> cleanroomBatchContents = Collections.emptyList();
		cleanroomBatchContents = pdCleanroomBatchContent.getCollection(scForBatchContent);
		for (CleanroomBatchContent cbc : cleanroomBatchContents) {
			cbc.setCleanroomBatch(clonedCleanroomBatch);
			cbc.setCleanroomBatchCustomer(new CleanroomBatchCustomer(cloneCleanroomBatchCustomerID));
			pdCleanroomBatchContent.create(cbc);
			// The inscan record of each copied item gets the clone's batch number as text, so
			// scans read the new batch and not the rejected one.
			pdScan.updateBatchNumberForScan(cbc.getInscanRecord().getID(),
					String.valueOf(clonedCleanroomBatch.getCleanRoomBatchNumber()));

		}
	}

	/**
	 * Copies the count contents of one rejected customer row onto the new customer row; a null
	 * collection copies nothing.
	 */
	private void cloneCleanroomBatchCountContents(long cloneCleanroomBatchCustomerID,
			long rejectedCleanroomBatchCustomerID) throws ServerArchipelException {

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CLEANROOMBATCHCUSTOMER_ID", 1, rejectedCleanroomBatchCustomerID,
				9);

		List<CleanroomBatchCountContent> cleanroomBatchCountContents = pdCleanroomBatchCountContent.getCollection(sc);
		if (cleanroomBatchCountContents != null) {

			for (CleanroomBatchCountContent cbcount : cleanroomBatchCountContents) {
				cbcount.setCleanroomBatchCustomer(new CleanroomBatchCustomer(cloneCleanroomBatchCustomerID));
				pdCleanroomBatchCountContent.create(cbcount);

			}
		}

	}

	/**
	 * Looks up route and date in falling order of precision: exact item match, then same product,
	 * size and FM, then count contents, then batch customer. Only the first non-null result is
	 * used; null comes back if all four miss.
	 */
	public Map<java.sql.Date, Long> getRouteAndDateForUniqueItemOutscan(long cleanroomBatchID, UniqueItem uniqueItem)
			throws ServerArchipelException {

		Map<java.sql.Date, Long> result = pdCleanroomBatchContent.getRouteAndDateForUniqueItem(cleanroomBatchID,
				uniqueItem);
		if (result == null) {
			result = pdCleanroomBatchContent.getRouteAndDateForUniqueItemWithSameProductSizeFM(cleanroomBatchID,
					uniqueItem);
		}

		if (result == null) {
			result = pdCleanroomBatchCountContent.getRouteAndDateForUniqueItem(cleanroomBatchID, uniqueItem);
		}

		if (result == null) {
			result = pdCleanroomBatchCustomer.getRouteAndDateForUniqueItem(cleanroomBatchID, uniqueItem);
		}
		return result;

	}

	/**
	 * For each batch holding the rag, a status 2 batch keeps its content rows and only relinks
	 * them to the given unique item. Any other status drops the rag's content rows.
	 */
	public void updateCleanroomBatchContentForRaggedItem(long uniqueitemID, RaggedItem rag)
			throws ServerArchipelException {

		List<CleanroomBatch> cleanroomBatchList = pdCleanroomBatch.getCleanroomBatchForRaggedItem(rag.getID());

		for (CleanroomBatch cleanroomBatch : cleanroomBatchList) {
			if (cleanroomBatch.getBatchStatus() == 2) {
				pdCleanroomBatchContent.updateCleanroomBatchContentForRaggedItem(uniqueitemID, rag.getID(),
						cleanroomBatch.getID());
			} else {
				// The affected customer IDs are read before the delete; after it they could no
				// longer be found by the rag.
				List<Long> cleanroomBatchCustomerList = pdCleanroomBatchContent
						.getCleanroomBatchCustomerForRaggedItem(rag.getID(), cleanroomBatch.getID());

				pdCleanroomBatchContent.deleteCleanroomBatchContentForRaggedItem(rag.getID(), cleanroomBatch.getID());

				for (long cleanroomBatchCustomerId : cleanroomBatchCustomerList) {

					boolean areStillCountsConnectedToCustomer = pdCleanroomBatchCountContent
							.areStillRecordsForCleanroomBatchCustomer(cleanroomBatchCustomerId);
					boolean areStillUniqueItemsConnectedToCustomer = pdCleanroomBatchContent
							.areStillRecordsForCleanroomBatchCustomer(cleanroomBatchCustomerId);

					// A batch customer is removed only when neither count rows nor item rows refer
					// to it any more, so a customer with counts alone is kept.
					if (!areStillCountsConnectedToCustomer && !areStillUniqueItemsConnectedToCustomer) {
						pdCleanroomBatchCustomer.remove(cleanroomBatchCustomerId);
					}
				}

			}
		}
	}

	/**
	 * Returns null when the ID code matches no ragged item, which the lookup signals with -1.
	 */
	private RaggedItem getRaggedItem(String idCodeStr, boolean loadBUInfo) throws ServerArchipelException {

		RaggedItem raggedItem = null;
		long itemID = pdRaggedItem.getUniqueItemID(idCodeStr);

		if (itemID != -1) {
			raggedItem = new RaggedItem(itemID);

			pdRaggedItem.load(raggedItem);

			if (systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGEVIEWER)) {
				// Get the number of images for the raggeditem
				raggedItem.setNumberOfImages(pdUniqueItemImage.getNumberOfImages(raggedItem.getID()));
			}

			// The business unit is swapped for a lighter code and description copy only on request
			// and only when one is set.
			if (loadBUInfo && raggedItem.getBusinessUnit() != null) {
				raggedItem.setBusinessUnit(
						pdBusinessUnit.getBusinessUnitCodeAndDesc(raggedItem.getBusinessUnit().getID()));
			}
		}
		return raggedItem;
	}

	/**
	 * Any failure is passed to the exception handler and not rethrown, so a lookup error can still
	 * return a partly loaded point or null.
	 */
	public DistributionPoint getDistributionPointForPrimaryOrSecondaryID(String idCode)
			throws ServerArchipelException {

		DistributionPoint distributionPoint = null;
		try {
			distributionPoint = pdDistributionPoint.getDistributionPointForPrimaryOrSecondaryID(idCode);

			if (distributionPoint != null) {
				pdDistributionPoint.loadInfo(distributionPoint);
				pdDepartment.loadInfo(distributionPoint.getDepartment());
				pdCustomer.loadInfo(distributionPoint.getDepartment().getCustomer());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return distributionPoint;
	}

	public MultiReadStackCheckStackGroupedContents getBatchContentsForStackCheck(long multiScanBatchID,
			int subBatchNumber, boolean grouped) throws ServerArchipelException {

		MultiReadStackCheckStackGroupedContents contents = new MultiReadStackCheckStackGroupedContents();

		// Grouped mode reads the whole batch and also loads exception lines; ungrouped reads one
		// sub batch with no exception lines.
		if (grouped) {
			contents.setContents(pdMultiReadScanBatchContents.getBatchContentsForStackCheckGrouped(multiScanBatchID));
			contents.setExceptions(pdMultiReadScanBatchContents.getExceptionLinesForStackCheckGrouped(multiScanBatchID));
		} else {
			contents.setContents(
					pdMultiReadScanBatchContents.getBatchContentsForStackCheck(multiScanBatchID, subBatchNumber));
		}
		return contents;
	}

	/**
	 * Records a stockroom shipping scan plus a matching scan row, and returns the work order line
	 * it was booked on. A substitute line on the item wins over the lookup.
	 */
	public long processStockroomShippingScan(UniqueItem uniqueItem, Workstation workstation, long workOrderID)
			throws ServerArchipelException {
		StockroomShippingScan stockroomShippingScan = new StockroomShippingScan();
		// Set Stockroom Shipping Scan
		stockroomShippingScan.setWorkstation(workstation);
		stockroomShippingScan.setUniqueItem(new UniqueItemLink(uniqueItem.getID()));
		if (uniqueItem.getSubstituteWorkOrderLine() != null) {
			stockroomShippingScan.setWorkOrderLine(uniqueItem.getSubstituteWorkOrderLine());
		} else {
			WorkOrderLine wol = pdWorkOrderLine.getWorkOrderLineForStockroomShippingScan(workOrderID,
					uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), workstation.getID());
			// When no open line fits the work order, product, size and workstation, this stops
			// with a localized message before anything is written.
			if (wol == null) {
				ABSResourceBundle res = ABSResourceBundle.getBundle("StockroomShipping_Res",
						getSession().getLocale());
				throw new ServerArchipelException(res.getString("msgNotRegisterStockroomShippingScan"));
			}
			stockroomShippingScan.setWorkOrderLine(wol);
		}
		pdStockroomShippingScan.create(stockroomShippingScan);

		// Create scan for stockroomshipping
		Scan scan = new Scan();
		scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
		scan.setBusinessUnit(uniqueItem.getBusinessUnit());
		scan.setPrimaryID(uniqueItem.getPrimaryID());
		scan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
		scan.setSecondaryID(uniqueItem.getSecondaryID());
		if (uniqueItem.getRelatedCustomer() != null) {
			scan.setCustomerLink(new CustomerLink(uniqueItem.getRelatedCustomer().getID()));
		}
		scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
		scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
		scan.setStay(uniqueItem.getStay());
		scan.setPrevStay(uniqueItem.getPrevStay());
		scan.setScanStation(workstation.getCode());
		scan.setStatus(uniqueItem.getStatus());
		scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
		// Week, year and day come from the same moment so a scan around midnight or new year stays
		// consistent with itself.
		scan.setTransactionType(new TransactionType(38L));
		if (uniqueItem.getUniqueItemRoute() != null) {
			scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
		}
		scan.setCustomerOwned(uniqueItem.isCustomerOwned());
		scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
		java.util.Date today = new java.util.Date(System.currentTimeMillis());
		scan.setYear(ABSDateUtils.getYearNumberOfWeek(today));
		scan.setWeek(ABSDateUtils.getWeekNumber(today));
		scan.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
		pdScan.create(scan);

		return stockroomShippingScan.getWorkOrderLine().getID();

	}

	public void registerOutscanForStockroomShippingScan(long workOrderID, long businessUnitID)
			throws ServerArchipelException, ScanException {

		ArrayList<String> uniqueItemIDCodes = pdUniqueItem.getAllUniqueItemsForOutscanStockroomShipping(workOrderID)
				.stream().collect(Collectors.toCollection(ArrayList::new));

		// Each item is loaded and out-scanned one by one, so an exception stops the loop with the
		// earlier items already out-scanned.
		for (String IDCode : uniqueItemIDCodes) {
			UniqueItem ui = getScanProcedures().getUniqueItemForOutScan(businessUnitID, IDCode);
			getScanProcedures().processOutScan(ui, null, true, false, 2L, 2);
		}

	}

	/**
	 * addSecondaryID reports an existing chip code by returning true; that case is turned into an
	 * exception with the same localized text twice.
	 */
	public void marryChipCodeToUniqueItem(UniqueItem uniqueItem, String newChipCode) throws ServerArchipelException {
		ABSResourceBundle stockroomShippingRes = ABSResourceBundle.getBundle("StockroomShipping_Res",
				getSession().getLocale());
		boolean alreadyExistingChip = pdUniqueItem.addSecondaryID(uniqueItem.getID(), newChipCode, null,
				uniqueItem.getBusinessUnit().getID());

		if (alreadyExistingChip) {
			throw new ServerArchipelException(stockroomShippingRes.getString("msgChipAlreadyExisting"),
					stockroomShippingRes.getString("msgChipAlreadyExisting"));
		}
	}

	/**
	 * A new ScanProcesses bean is taken and initialized on every call.
	 */
	public boolean processOnSiteScans(RALogFile log, ArrayList idCodes, long stopID, String mobileDeviceCode,
			double raVersion) throws ServerArchipelException {

		ScanProcesses scanProcesses = Main.getBean(ScanProcesses.class);
		scanProcesses.initialize(null);
		return scanProcesses.processOnSiteSoilScan(log, idCodes, stopID, mobileDeviceCode, raVersion);

	}

	/**
	 * Per stop, a PDF is made and then the mail is sent. A failure for one stop is only logged
	 * with level 3, and the loop goes on with the next stop.
	 */
	public void exportOnSiteScansPDFAndSendMail(RALogFile log, Map<Long, Integer> stops)
			throws ServerArchipelException {

		ScanProcesses scanProcesses = Main.getBean(ScanProcesses.class);
		String msg = "";
		for (Map.Entry<Long, Integer> entry : stops.entrySet()) {
			try {
				msg = "Error while creating PDF file." + "Please check ServerErrorLog file.";
				scanProcesses.onsiteScanListPDF(getSession().getCurrentBusinessUnit().getPlant(), entry.getKey(),
						entry.getValue());

				scanService.sendOnSiteScansEmail(log, entry.getKey());
			} catch (ServerArchipelException ex) {
				scanProcesses.writeInLog(log, msg, 3);
			} catch (Exception e) {
				scanProcesses.writeInLog(log, e.getMessage(), 3);
			}
		}
	}

	/**
	 * Sends the on-site scan report for one stop. Errors are written to the log and never thrown;
	 * if no sender bean exists nothing is sent.
	 */
	public void sendOnSiteScansEmail(RALogFile log, long stopID) {

		ScanProcesses scanProcesses = Main.getBean(ScanProcesses.class);

		try {
			SendOnSiteScansByEmail sendReportsByEmail = Main.getBean(SendOnSiteScansByEmail.class);
			if (sendReportsByEmail != null) {
				ArrayList<Long> stopIdL = new ArrayList<>(1);
				stopIdL.add(stopID);
				sendReportsByEmail.sendReportsByEmail(null, getSession().getCurrentBusinessUnit().getPlant(), null,
						stopIdL, log, false, false);

			}
		} catch (ServerArchipelException ex) {
			scanProcesses.writeInLog(log, ex.getMessage(), 3);
		} catch (Exception e) {
			scanProcesses.writeInLog(log, e.getMessage(), 3);
		}

	}

	public boolean hasModuleNoDeliveryReasons() {

		return systemSettingsAndModulesMgr.hasModule(ABSModules.NODELIVERYREASONS);
	}

	/**
	 * Loads the lines plus their emblems, changes, reserved and prepared-not-issued counts; a null
	 * or empty result gives an empty list and not null.
	 */
	public List<WorkOrderLine> getAllWorkOrderLineForIssueSDO(SelectionCriteria sc) throws ServerArchipelException {

		List<WorkOrderLine> woLines = pdWorkOrderLine.getCollection(sc);

		if (woLines != null && !woLines.isEmpty()) {
			for (WorkOrderLine workorderline : woLines) {
				workorderline.setAllEmblems(pdWorkOrderLineEmblem.loadAll(workorderline.getID()));
				workorderline.setAllWorkOrderLineModification(pdWorkOrderLine.loadAllModifications(workorderline.getID()));
				workorderline.setQtyReserved(pdWorkOrderLineReservation.getQuantityReservedPerWOL(workorderline.getID()));
				workorderline.setQtyPrepared(pdWorkOrderLinePreparation.getQuantityPreparedNotIssued(true,
						workorderline.getID()));
			}

			return woLines;
		}
		return Collections.emptyList();
	}

	/**
	 * Fails the content when the scanned item is not in status code 35, or when it is already in
	 * this transfer as accepted. Both checks use the same message key, and an item without status
	 * passes.
	 */
	public void validateIDCodeForTransferStock(long stockTransferHeaderID, String primaryID,
			MultiReadDirectIssuePoolBatchContents cont) throws ServerArchipelException {

		UniqueItem scannedUniqueItem = getUniqueItemForIssue(primaryID);
		if (scannedUniqueItem != null && scannedUniqueItem.getStatus() != null) {
			Status status = genericLoad(scannedUniqueItem.getStatus().getID(), Status.class);
			// ACCEPTED
			if (!"35".equals(status.getCode())) {
				cont.setValidatedOK(false);
				cont.setErrorMessage("msgUniqueItemNotAccepted");
			}
			// CREATED
			if (isCreatedStockTransferUniqueItem(stockTransferHeaderID, primaryID, true)) {
				cont.setValidatedOK(false);
				cont.setErrorMessage("msgUniqueItemNotAccepted");
			}
		}
	}

	/**
	 * Tells whether a stock transfer unique item with the given ID code and
	 * accepted flag exists for the stock transfer header; false on lookup errors.
	 */
	public boolean isCreatedStockTransferUniqueItem(long stockTransferHeaderId, String idCode, boolean accepted)
			throws ServerArchipelException {

		UniqueItem ui = null;
		long id = 0L;
		try {
			String[] fieldNames = { "STOCKTRANSFERHEADER_ID", "PRIMARY_ID", "ACCEPTED" };
			// Accepted is stored as a Y or N flag.
			Object[] values = new Object[] { stockTransferHeaderId, idCode, (accepted) ? "Y" : "N" };

			id = HelperService.getIDByCode("STOCKTRANSFERUNIQUEITEM", "STOCKTRANSFERUNIQUEITEM_ID",
					3, fieldNames, values);
			return (id > 0);
		} catch (ServerArchipelException e) {
			return false;
		}
	}


	
	/**
	 * Checks the automatic flag events 4, 7, 12 and 16.
	 * 
	 * @param af
	 * @return 1 if the event's flag does not prohibit delivery, or if a flag option or plant flag option
	 *         of the flag for one of the outscan dialogs is not shown or is removed; otherwise 0
	 * @throws ServerArchipelException
	 */
	public int validateAutomaticFlag(AutomaticFlag af) throws ServerArchipelException{
		int iResult = 0;
		if(af.getID() == 4 || af.getID() == 7 || af.getID() == 12 || af.getID() == 16){
			// Only an event flag with a positive ID is loaded; otherwise the result depends only
			// on the option checks below.
			long flagID = pdAutomaticFlag.getFlagIDForEventType((int)af.getID());
			if(flagID > 0){
				Flag flag = new Flag(flagID);
				pdFlag.load(flag);
				
				if(flag.isProhibitDelivery() == false){
					iResult = 1;
				}
			}
			
			// The options are looked up by the flag held on the event itself, not by the flag ID
			// resolved above.
			ArrayList<FlagOptions> alFlagOptions = pdFlagOptions.getFlagOptionsForFlag(af.getFlag().getID());
			FlagOptions fo;
			Dialogs dialogs;
			for(Iterator it = alFlagOptions.iterator(); it.hasNext() == true; ){
				fo = (FlagOptions)it.next();
				dialogs = fo.getDialogs();
				// Any single option that hides or removes the flag in one of these outscan dialogs
				// is enough to return 1, even if the flag prohibits delivery.
				if( dialogs != null 
						&& ("OutScan".equals(dialogs.getCode()) 
								|| "OutScanSortBatch".equals(dialogs.getCode()) 
								|| "DeliveryNote".equals(dialogs.getCode())
								|| "OutscanBulkPutUpByRoute".equals(dialogs.getCode())
								|| "BundleSortScan".equals(dialogs.getCode())
								|| "UniqueBundle".equals(dialogs.getCode())
								|| "OutscanMultiRead".equals(dialogs.getCode())
								)
						&& (fo.isShow() == false || fo.isRemove() == true) ){
					iResult = 1;
				}
			}
			
			ArrayList<PlantFlagOptions> alPlantFlagOptions = pdPlantFlagOptions.getPlantFlagOptionsForFlag(af.getFlag().getID());
			PlantFlagOptions pfo;
			for(Iterator it = alPlantFlagOptions.iterator(); it.hasNext() == true; ){
				pfo = (PlantFlagOptions)it.next();			
				dialogs = pfo.getDialogs();
				if( dialogs != null 
						&& ("OutScan".equals(dialogs.getCode()) 
								|| "OutScanSortBatch".equals(dialogs.getCode()) 
								|| "DeliveryNote".equals(dialogs.getCode())
								|| "OutscanBulkPutUpByRoute".equals(dialogs.getCode())
								|| "BundleSortScan".equals(dialogs.getCode())
								|| "UniqueBundle".equals(dialogs.getCode())
								|| "OutscanMultiRead".equals(dialogs.getCode())
								)
						&& (pfo.isShow() == false || pfo.isRemove() == true) ){
					iResult = 1;
				}
			}
		}
		return iResult;
	}
	
	public void putOrRemoveFlagForUniqueItemsPerFabricCharge(List<UniqueItemPool> uniqueItems, long flagID, String freeText, boolean putFlag) throws ServerArchipelException{
		UniqueItemFlag uif;
		// One UniqueItemFlag object is reused for every item, only its item ID changes between
		// creates.
		if(putFlag == true){
			Flag f = new Flag(flagID);	
			Date currentDate = new Date(System.currentTimeMillis());
			uif = new UniqueItemFlag(f,
					 currentDate,					// start date
					 freeText);						// free text	
			for(UniqueItemPool ui : uniqueItems){
				uif.setUniqueItemID(ui.getID());							// garment id
				try{
					// A unique-constraint violation means the item already has the flag; it is
					// ignored so the rest of the list is still flagged.
					pdUniqueItemFlag.create(uif, false);
				}catch(UniqueConstrainedException e){
					// item already has this flag
				}
			}
		}else{
			pdUniqueItemFlag.removeFlagForUniqueItemsPerFabricCharge(uniqueItems, flagID);
		}			
	}
	
	/**
	 * Assigns the flag to the unique items that do not have it yet and creates a flag scan for each of them.
	 * Within a cleanroom batch the item's outscan is cancelled or its batch content and delivery scan are removed,
	 * depending on the flag.
	 *
	 * @param flag
	 * @param freeText
	 * @param uniqueItemsToBeFlagged
	 * @param cleanroomBatch
	 * @throws ServerArchipelException
	 */
	public void processAssignFlag (Flag flag,
			String freeText,
			List<UniqueItem> uniqueItemsToBeFlagged,
			CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		
		// Nothing to do without a flag or items; a null cleanroom batch is allowed and only skips
		// the batch handling.
		if(flag==null || 
		   uniqueItemsToBeFlagged==null             || 
		   uniqueItemsToBeFlagged.isEmpty()==true){ 
			return;
		}
		
		UniqueItem uniqueItem;
		Date currentDate = new Date(System.currentTimeMillis());
		// Null when there is no batch, so the flag scan keeps whatever batch number makeScan set.
		String cleanroomBatchNumber = (cleanroomBatch!=null) ? String.valueOf(cleanroomBatch.getCleanRoomBatchNumber()) : null;
		// Read once for the whole loop instead of per item.
		char countWashesAt = getCountWashesAt();
		
		for(Iterator iterator = uniqueItemsToBeFlagged.iterator(); iterator.hasNext();){
			uniqueItem = (UniqueItem) iterator.next();
			
			// Items that already carry this flag are skipped entirely, so running the assignment
			// twice creates no second flag scan and adjusts no washes twice.
			if(createUniqueItemFlagIfNotExists(flag.getID(), 
												uniqueItem.getID(), 
												currentDate, 
												freeText) == false){
				continue;
			}
			
			createFlagScan(cleanroomBatchNumber, uniqueItem);
			
			if(cleanroomBatch != null){

				// The cancel branch takes precedence: a flag that both cancels scans and prohibits
				// delivery only cancels when an outscan record exists for this batch, otherwise it
				// falls through to the prohibit-delivery removal.
				if(flag.isAssignFlagCancelScan() == true 
					  &&
					pdCleanroomBatchContent.existsOutscanRecordForCurrentBatch(cleanroomBatch.getID(), uniqueItem.getID()) == true){
					
					// Must run before the transaction, delivery scan and item dates are reset, so
					// the batch content reflects the inscan state first.
					clearCleanroomBatchContentBasedOnInscan(cleanroomBatch, uniqueItem);
					
					createNewTransactionWithStatusCancelled(uniqueItem, cleanroomBatchNumber);
					
					pdDeliveryScan.deleteDeliveryScanForBatch(uniqueItem.getID(), cleanroomBatchNumber);
		
					pdUniqueItem.updateUniqueItemPreviousStayAndLastOutScanDate(uniqueItem);
					
					// Undoing the outscan takes back the wash that outscan counted.
					updateUniqueItemWashes(countWashesAt, uniqueItem, -1);						
					
					continue;
				}		
				else if(flag.isProhibitDelivery() == true){
					pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(uniqueItem.getID(), cleanroomBatch.getID());
					pdDeliveryScan.deleteDeliveryScanForBatch(uniqueItem.getID(), cleanroomBatchNumber);	
					// This branch adds one wash, the opposite of the cancel-scan branch above.
					updateUniqueItemWashes(countWashesAt, uniqueItem, 1);						
				}
			}			
		}		
	}
	
	public void createFlagScan(String cleanroomBatchNumber, UniqueItem uniqueItem) throws ServerArchipelException {
		pdUniqueItem.load(uniqueItem);
		// The item is loaded first so the scan is built from its stored state.
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(),
				 100L								// --- REASON CODE ---
				);				

		// The reason code given to makeScan is cleared again before the scan is saved.
		scan.setReasonCode( null);
		if(cleanroomBatchNumber != null){
			scan.setBatchnumber(cleanroomBatchNumber);
		}
		
		pdScan.create(scan);
	}
	
	public void clearCleanroomBatchContentBasedOnInscan(CleanroomBatch cleanroomBatch, UniqueItem uniqueItem) throws ServerArchipelException{		
		// If the item was inscanned in this batch only its outscan link is cleared and the record
		// kept; otherwise the whole content record is deleted.
		if(pdCleanroomBatchContent.existsInscanRecordForCurrentBatch(cleanroomBatch.getID(), uniqueItem.getID()) == true){
			pdCleanroomBatchContent.clearOutscanRecordIDForUniqueItem(uniqueItem.getID(), cleanroomBatch.getID());		
		}else{
			pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(uniqueItem.getID(), cleanroomBatch.getID());
		}
	}
		
	/**
	 * Returns false when the flag already exists for the item, which callers use to skip further
	 * processing.
	 */
	public boolean createUniqueItemFlagIfNotExists(long flagID, long uniqueItemID, Date startDate, String freeText)
			throws ServerArchipelException {
		
		try {
			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagID);
			uniqueItemFlag.setUniqueItemID(uniqueItemID);
			uniqueItemFlag.setStartDate(startDate);
			uniqueItemFlag.setFreeText(freeText);
			
			pdUniqueItemFlag.create(uniqueItemFlag);
		} catch (UniqueConstrainedException ex) {
			return false;
		}
		
		return true;
	}
	
	public void updateUniqueItemWashes(char countWashesAt, UniqueItem uniqueItem, int washesToAdd) throws ServerArchipelException{
		// Washes are only changed when they are counted at outscan ('O'), and never pushed below
		// zero; with 0 washes a -1 adjustment is skipped entirely.
		if( countWashesAt == 'O' 
								&& uniqueItem.getWashesTotal() + washesToAdd >= 0){
			pdUniqueItem.updateUniqueItemWashesTotal(uniqueItem.getID(), uniqueItem.getWashesTotal() + washesToAdd);
			// For pool item type 2 the per-issue wash counter is shifted by the same amount as the
			// total.
			if(uniqueItem.getPoolItem() == 2){
				pdUniqueItemNonPool.updateByAddingToWashesThisIssue(uniqueItem.getID(), washesToAdd);			
			}
		}
		
	}
	
	public char getCountWashesAt() throws ServerArchipelException{
		try{
			return systemSettingsAndModulesMgr.getStringSettingValue(getSession().getCurrentBusinessUnit().getPlant(),"COUNTWASHESAT").charAt(0);
		}catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			// Falls back to a space (char 32), which never equals 'O', so a missing or failing
			// setting means washes are never adjusted.
			return 32;
		}
	}


	/**
	 * Moves the given unique items from one wearer inventory to another, creating the destination
	 * inventory when destWearerInventoryID is 0 or less. uniqueItems holds Long IDs and
	 * pendingWorkorders holds WorkOrderLine objects sorted by work order. Returns false only when
	 * there is nothing to move; a ServerArchipelException is passed to the handler and the method
	 * still returns true.
	 */
	public boolean moveUniqueItems(final CallbackObject pl, final ArrayList uniqueItems, final long sourceWearerInventoryID, final long destCustomerID,
			final long destEmploymentID, final long destFinMethodID, final long destWearerInventoryID, final boolean increaseDestMaxInventory,
			final boolean decreaseSourceMaxInventory, final boolean makeSourceInventoryInactive, final boolean makeCustomerOwned, final long reasonCodeID,
			final long flagID, ArrayList pendingWorkorders) throws ServerArchipelException {
		final String TAB = "\t";
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
			proxyPL.startProcess();
		}
		try {
			if (uniqueItems == null || uniqueItems.isEmpty()) {
				if (proxyPL != null) {
					proxyPL.setErrorMessage(getResourceBundle().getString("moveUniqueItems_NothingToMove"));
				}
				return false;
			}
			final Date currentDate = new Date(ABSCalendar.getInstance().getTime().getTime()); //both source & dest.
			final int noOfMovedItems = uniqueItems.size();
			int freeOfChargeQty = 0;
			UniqueItemNonPool uinp = null;
			long id = -1;
			// First pass over the items only counts free extra garments; the items are loaded
			// again in the move loop below.
			Iterator it = uniqueItems.iterator();
			while (it.hasNext()) {
				id = (Long) it.next();
				uinp = new UniqueItemNonPool(id);
				pdUniqueItem.loadInfo(uinp);
				pdUniqueItemNonPool.loadInfo(uinp);
				if (uinp.isFreeExtraGarment()) {
					freeOfChargeQty++;
				}
			}
			// Free extra garments count only toward the free-of-charge quantity, so the
			// circulating quantity is the rest. Example: 5 items with 2 free gives
			// circInventoryQty 3 and freeOfChargeQty 2.
			final int circInventoryQty = noOfMovedItems - freeOfChargeQty;
			if (proxyPL != null) {
				// One bar step per item plus two for the work order and inventory phases. Example:
				// 4 items gives a bar of 6.
				proxyPL.setNoOfUnitsBar(noOfMovedItems + 2);
			}// for each unique item 1 step & for opening 2 steps
			if (proxyPL != null) {
				proxyPL.setMessage(" ");
			}

			final int chngPerWeekRelatedtoMax = systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX");
			final WearerInventory sourceWearerInventory = new WearerInventory(sourceWearerInventoryID);
			pdWearerInventory.loadInfo(sourceWearerInventory);
			final WearerEmployment destWE = pdWearerEmployment.getWearerEmploymentForMovingUniqueItems(destEmploymentID);
			final WearerEmployment sourceWE = pdWearerEmployment.getWearerEmploymentForMovingUniqueItems(sourceWearerInventory.getWearerEmployment().getID());
			final ReasonCode rc = new ReasonCode(reasonCodeID);
			// Descriptions are loaded and the summary is written only when progress is reported;
			// without a listener the reason code is never loaded here.
			if (proxyPL != null) {
				pdWearerInventory.loadAdditionalInfoForMoveUniqueItems(sourceWearerInventory);//to take the descriptions
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Source"));
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Customer") + " " + sourceWE.getWearer().getCustomer().getNumber() + " " + sourceWE.getWearer().getCustomer().getName());
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Wearer") + " " + sourceWE.getWearer().getWearerNumber() + " " + sourceWE.getWearer().getFullName());
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Employment") + " " + sourceWE.getSequenceNumber());
				String hlp = sourceWearerInventory.getProduct().getDescription(getSession().getCurrentLanguage()) != null ? sourceWearerInventory.getProduct().getDescription(getSession().getCurrentLanguage()).getDescription() : "";
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Product") + " " + sourceWearerInventory.getProduct().getCode() + " " + hlp);
				hlp = sourceWearerInventory.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null ? sourceWearerInventory.getSizeDefinition().getDescription(getSession().getCurrentLanguage()).getDescription() : "";
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Size") + " " + sourceWearerInventory.getSizeDefinition().getCode() + " " + hlp);
				hlp = sourceWearerInventory.getFinishingMethod().getDescription(getSession().getCurrentLanguage()) != null ? sourceWearerInventory.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription() : "";
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_FinMeth") + " " + sourceWearerInventory.getFinishingMethod().getCode() + " " + hlp);
				proxyPL.setMessage(" ");
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Destination"));
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Customer") + " " + destWE.getWearer().getCustomer().getNumber() + " " + destWE.getWearer().getCustomer().getName());
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Wearer") + " " + destWE.getWearer().getWearerNumber() + " " + destWE.getWearer().getFullName());
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Employment") + " " + destWE.getSequenceNumber());
				if (destFinMethodID > 0) {
					final FinishingMethod destFinM = genericLoad(destFinMethodID, FinishingMethod.class);
					hlp = destFinM.getDescription(getSession().getCurrentLanguage()) != null ? destFinM.getDescription(getSession().getCurrentLanguage()).getDescription() : "";
					proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_FinMeth") + " " + destFinM.getCode() + " " + hlp);
				}
				if (makeCustomerOwned) {
					proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_MakeCustomerOwned"));
				}
				pdReasonCode.loadInfo(rc);
				hlp = rc.getDescription(getSession().getCurrentLanguage()) != null ? rc.getDescription(getSession().getCurrentLanguage()).getDescription() : "";
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_ReasonCode") + " " + rc.getCode() + " " + hlp);
				if (flagID > 0) {
					final Flag flag = genericLoad(flagID, Flag.class);
					hlp = flag.getDescription(getSession().getCurrentLanguage()) != null ? flag.getDescription(getSession().getCurrentLanguage()).getDescription() : "";
					proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_PutFlag") + " " + flag.getCode() + " " + hlp);
				}
				proxyPL.setMessage(" ");
			}
			//progess: checking pending work orders
			it = null;
			if (pendingWorkorders != null && !pendingWorkorders.isEmpty()) {
				if (proxyPL != null) {
					proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_ProcessingWorkOrders"));
				}
				it = pendingWorkorders.iterator();
				final ArrayList workordersToCheck = new ArrayList();
				long prevWorkOrderID = -1;
				WorkOrder wo = null;
				WorkOrderLine wol = null;
				while (it.hasNext()) {
					wol = (WorkOrderLine) it.next();
					// A new work order is collected only when the ID changes from the previous
					// line, so lines of one order must be adjacent or the order is added and
					// checked twice.
					if (wol.getWorkOrder().getID() != prevWorkOrderID) {
						prevWorkOrderID = wol.getWorkOrder().getID();
						wo = new WorkOrder(prevWorkOrderID);
						workordersToCheck.add(wo);
					}
					pdWorkOrderLine.loadInfo(wol);
					// Cancels whatever is still open on the line. Example: 10 ordered, 6 filled
					// gives 4 cancelled.
					wol.setQuantityCancelled(wol.getQuantityOrdered() - wol.getQuantityFilled());
					garmentService.updateWorkOrderLine(wol);
				}
				if (workordersToCheck != null && !workordersToCheck.isEmpty()) {
					final long statusCancelledID = appServerCache.getStatusID("WO", "40", getSession().getLocale());
					it = workordersToCheck.iterator();
					while (it.hasNext()) {
						wo = (WorkOrder) it.next();
						pdWorkOrder.loadInfo(wo);
						wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(wo.getID()));
						// With one line or none, that line has just been cancelled, so the whole
						// work order gets status "40" of type "WO".
						if (wo.getAllWorkOrderLines() == null || wo.getAllWorkOrderLines().size() <= 1) {
							if (proxyPL != null) {
								proxyPL.setMessage(TAB + getResourceBundle().getString("moveUniqueItems_WorkOrder") + " " + wo.getWorkOrderNumber() + " " + getResourceBundle().getString("moveUniqueItems_WorkOrderCancelled"));
							}
							wo.setStatus(new Status(statusCancelledID));
							pdWorkOrder.store(wo);
						} else {//more than 1 line
							//set complete if all lines are completed.
							if (proxyPL != null) {
								proxyPL.setMessage(TAB + getResourceBundle().getString("moveUniqueItems_WorkOrder") + " " + wo.getWorkOrderNumber());
							}
							Iterator itLines = wo.getAllWorkOrderLines().iterator();
							boolean foundLineInProgress = false;
							// Stops at the first line whose ordered quantity differs from filled
							// plus cancelled; only when none does is the order marked completed.
							while (!foundLineInProgress && itLines.hasNext()) {
								wol = (WorkOrderLine) itLines.next();
								if (wol.getQuantityOrdered() != wol.getQuantityFilled() + wol.getQuantityCancelled()) {
									foundLineInProgress = true;
								}
							}
							if (!foundLineInProgress) {
								pdWorkOrder.updateWorkOrderStatusToCompleted(wo.getID());
							}
						}
					}
				}
			}
			pendingWorkorders = null;
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}

			//progess: changing wearer inventories
			if (proxyPL != null) {
				proxyPL.setMessage(" ");
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_ChangingWearerInventories"));
				proxyPL.setMessage(" ");
			}
			WearerInventory destWearerInventory = null;
			// A new destination inventory starts from a copy of the source and then has its
			// quantities, maximums, dates and loss charge reset, so nothing from the source's
			// counts carries over.
			if (destWearerInventoryID <= 0) {//create
				destWearerInventory = (WearerInventory) sourceWearerInventory.makeCopy();
				destWearerInventory.setWearerEmployment(new WearerEmployment(destEmploymentID));
				destWearerInventory.setFinishingMethod(new FinishingMethod(destFinMethodID));
				destWearerInventory.setCircInventory(circInventoryQty);
				destWearerInventory.setFreeOfChargeQty(freeOfChargeQty);
				destWearerInventory.setMaxInventory(circInventoryQty);
				destWearerInventory.setMaxFreeOfCharge(freeOfChargeQty);
				// Setting value 2 ties changes per week to the maximum inventory, which for a new
				// inventory equals the circulating quantity.
				if (chngPerWeekRelatedtoMax == 2) {
					destWearerInventory.setChangesPerWeek(circInventoryQty);
				}
				destWearerInventory.setDateActive(currentDate);
				destWearerInventory.setDateInActive(ABSDateUtils.getABSMaxDate());
				destWearerInventory.setReturnedQty(0);
				destWearerInventory.setQtyToBeReturnedReplacement(0);
				destWearerInventory.setQtyToBeReturnedDecreaseMax(0);
				destWearerInventory.setLossChargeDate(null);
				destWearerInventory.setLossChargeInvoiceLine(new InvoiceLineProduct(0L));
				// Emblem templates belong to a customer, so the copied template is dropped when
				// the items move to another customer.
				if (sourceWE.getWearer().getCustomer().getID() != destCustomerID) {
					destWearerInventory.setEmblemTemplate(null);
				}
				destWearerInventory.setID(pdWearerInventory.create(destWearerInventory));
				if (destWE.getGarmentDispenser() != null) {//create gd transactions for the wearer inventory creation
					pdWearerEmployment.setWearer(destWE.getWearer());
					pdWearerEmployment.createGDTransactionsProductWearerInventory(destWE, destWearerInventory, false);
				}
			} else {//modify
				destWearerInventory = new WearerInventory(destWearerInventoryID);
				pdWearerInventory.loadInfo(destWearerInventory);
				destWearerInventory.setCircInventory(destWearerInventory.getCircInventory() + circInventoryQty);
				destWearerInventory.setFreeOfChargeQty(destWearerInventory.getFreeOfChargeQty() + freeOfChargeQty);
				if (increaseDestMaxInventory) {
					// Decides which pair of values the progress message reports, old and new max
					// inventory or old and new max free of charge. The circulating inventory was
					// already raised above, so circInventoryQty is counted twice in this test.
					final boolean isCircInvIncreased = destWearerInventory.getCircInventory() + circInventoryQty > destWearerInventory.getMaxInventory();
					if (proxyPL != null) {
						proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_DestWI") + " " + (isCircInvIncreased ? destWearerInventory.getMaxInventory() : destWearerInventory.getMaxFreeOfCharge()) + " " + getResourceBundle().getString("To") + " " + (isCircInvIncreased ? destWearerInventory.getMaxInventory() + circInventoryQty : destWearerInventory.getMaxFreeOfCharge() + freeOfChargeQty));
					}
					destWearerInventory.setMaxInventory(destWearerInventory.getMaxInventory() + circInventoryQty);
					destWearerInventory.setMaxFreeOfCharge(destWearerInventory.getMaxFreeOfCharge() + freeOfChargeQty);
				}
				// Runs after the maximum may have been raised, so changes per week follows the new
				// maximum.
				if (chngPerWeekRelatedtoMax == 2) {
					destWearerInventory.setChangesPerWeek(destWearerInventory.getMaxInventory());
				}
				pdWearerInventory.store(destWearerInventory);
			}
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}
			//progess: moving unique items now
			uinp = null;
			UniqueItemFixedInfo uif = null;
			Scan scan = null;
			id = -1;
			it = uniqueItems.iterator();
			while (it.hasNext()) {
				id = (Long) it.next();
				uinp = new UniqueItemNonPool(id);
				pdUniqueItem.loadInfo(uinp);
				pdUniqueItemNonPool.loadInfo(uinp);
				pdUniqueItem.loadDetails(uinp);
				uif = uinp.getUniqueItemFixedInfo();
				uif.setReasonCode(rc);
				if (proxyPL != null) {
					proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_MoveItem") + " " + uinp.getPrimaryID());
				}
				uinp.setItemInfoUpdateDate(currentDate);
				uinp.setFinishingMethod(new FinishingMethod(destFinMethodID));
				if (makeCustomerOwned && !uinp.isCustomerOwned()) {
					uinp.getUniqueItemFixedInfo().setEndDateFullRent(currentDate);
					uinp.setCustomerOwned(true);
					if (uinp.getRelatedCustomer() == null) {
						uinp.setRelatedCustomer(pdCustomer.getCustomerRelatedInfo(destCustomerID));
					}
				}
				// Items leave a source garment dispenser before their employment changes; the
				// current dispenser is recorded as the previous one for that transaction.
				if (sourceWE.getGarmentDispenser() != null) {//removing from source gd
					pdWearerEmployment.setWearer(sourceWE.getWearer());
					sourceWE.setPrevGarmentDispenser(sourceWE.getGarmentDispenser());
					pdWearerEmployment.createGDTransactionsRagOrDisconnectUniqueItems(sourceWE, sourceWearerInventory, true, uinp);
				}
				// The sequence is requested with destWearerInventoryID as passed in, which is 0 or
				// less when the destination inventory was just created.
				uinp.setGarmentSequenceNumber(getNextSequenceWI(destWearerInventoryID));//this is updated on unique item level
				uinp.setWearerEmployment(destWE);
				uinp.setWearerInventory(destWearerInventory);
				// A chosen flag replaces all existing flags on the item: the list is emptied and
				// one new flag with database flag 'I' is added.
				if (flagID > 0) {//first delete all + then create the new one
					uinp.setAllUniqueItemFlags(new ArrayList<UniqueItemFlag>());
					UniqueItemFlag f = new UniqueItemFlag(flagID);
					f.setDbFlag('I');
					f.setStartDate(currentDate);
					f.setFreeText(null);
					uinp.getAllUniqueItemFlags().add(f);
				}
				// The item is stored before the dispenser issue transaction and the scan, so both
				// see the item already on the destination employment.
				pdUniqueItem.store(uinp);
				if (destWE.getGarmentDispenser() != null) {//create issue gd transaction.
					pdWearerEmployment.setWearer(destWE.getWearer());
					pdWearerEmployment.createGDTransactionsIssueUniqueItems(destWE, destWearerInventory, uinp);
				}
				scan = uinp.makeScan();
				scan.setBusinessUnit(uinp.getBusinessUnit());
				scan.setScanStation(getSession().getWorkstationCode());
				scan.setRoute(null);
				scan.setReasonCode(rc);
				// Every move is recorded as a scan with transaction type 94 and no route, followed
				// by a web service transaction of kind "U" that refers to the scan ID.
				scan.setTransactionType(new TransactionType(94L));
				pdScan.create(scan);
				pdUniqueItem.createWebServiceTransaction(uinp, "U", scan.getID());
				pdUniqueItem.updateBuWithProcessingBuOfCustomer(uinp.getID(), destCustomerID, uinp.getProduct().getID());
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
			// Emblem links to template lines are removed for all moved items at once, only when
			// the customer changes.
			if (sourceWE.getWearer().getCustomer().getID() != destCustomerID) {
				pdUniqueItemEmblem.removeEmblemTemplateLineLink(uniqueItems);
			}
			// The source inventory is updated last, after all items have moved.
			modifySourceWearerInventory(decreaseSourceMaxInventory, makeSourceInventoryInactive, currentDate, freeOfChargeQty, circInventoryQty, chngPerWeekRelatedtoMax, sourceWearerInventory);
		} catch (final ServerArchipelException e) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(e.getMessage());
			}
			ExceptionHandlerServer.handle(e);
			// The error is shown on the listener and handed to the handler, but the caller still
			// gets true.
			return true;
		} finally {
			if (proxyPL != null) {
				// The progress process is ended on every path, including the early return for an
				// empty list.
				proxyPL.endProcess(getSession());
			}
		}
		return true;
	}

	/**
	 * Subtracts the moved quantities from the source inventory; maximums drop only on request.
	 * Example: circulating 8 minus 3 moved leaves 5. No lower bound is enforced, so the values can
	 * go negative.
	 */
	private void modifySourceWearerInventory(final boolean decreaseSourceMaxInventory, final boolean makeSourceInventoryInactive, final Date currentDate, final int freeOfChargeQty, final int circInventoryQty, final int chngPerWeekRelatedtoMax, final WearerInventory sourceWearerInventory) throws ServerArchipelException {
		sourceWearerInventory.setCircInventory(sourceWearerInventory.getCircInventory() - circInventoryQty);
		sourceWearerInventory.setFreeOfChargeQty(sourceWearerInventory.getFreeOfChargeQty() - freeOfChargeQty);
		if (decreaseSourceMaxInventory) {
			sourceWearerInventory.setMaxInventory(sourceWearerInventory.getMaxInventory() - circInventoryQty);
			sourceWearerInventory.setMaxFreeOfCharge(sourceWearerInventory.getMaxFreeOfCharge() - freeOfChargeQty);
		}
		if (makeSourceInventoryInactive) {
			sourceWearerInventory.setDateInActive(currentDate);
		}
		// Done after any maximum decrease, so with setting value 2 changes per week follows the
		// reduced maximum.
		if (chngPerWeekRelatedtoMax == 2) {
			sourceWearerInventory.setChangesPerWeek(sourceWearerInventory.getMaxInventory());
		}
		pdWearerInventory.store(sourceWearerInventory);
	}

	/**
	 * Links the batch to the packing note first, so the stack check validation runs against the
	 * updated batch.
	 */
	public int doStackCheckAfterPackingNoteError(long multiReadScanBatchID, int stackSize, long packingNoteID) throws ServerArchipelException {
		pdMultiReadScanBatch.updateColumn("MULTIREADSCANBATCH", "PACKINGNOTE_ID", multiReadScanBatchID, packingNoteID);
		return pdMultiReadScanBatch.doStackCheckValidation(multiReadScanBatchID, stackSize);
	}

	/**
	 * Setting RECEIVESTOCKROOMSELECTION picks the rule: 0 for highest priority stockroom of the
	 * current business unit, 1 for the default stockroom serviced and managed by a business unit.
	 * Any other value, or any exception, gives null.
	 */
	public StockRoom getDefaultStockroomBasedOnPriority() throws ServerArchipelException {
		int receiveStockroomSelection = systemSettingsAndModulesMgr.getIntSettingValue("RECEIVESTOCKROOMSELECTION");
		try {
			if (receiveStockroomSelection == 0) {//based on priority
				return pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(getSession().getCurrentBusinessUnit().getID());
			} else if (receiveStockroomSelection == 1) {//based on bu of stockroom
				return pdStockRoomServicingBU.getDefaultStockroomServicingAndManagedBYBU();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		return null;
	}

	public void unlinkFlagIDFromAutomaticFlags(long flagID) throws ServerArchipelException {
		pdAutomaticFlag.unlinkFlag_idFromAutomaticFlags(flagID);
	}


	/**********************************************
	 * 		Return To Stock Methods
	 **********************************************/

	public ReturnToStockUIPO fillReturnToStockUiPoFromDTO(DTOUniqueItemReturnToStock uniqueitemDTO,
			long replacementWorkOrderID,
			int transactionType,
			boolean createWearerGarmBudgetTrans)
	{
		ReturnToStockUIPO dto = new ReturnToStockUIPO();

		dto.setUniqueItem(uniqueitemDTO.getUniqueItem());
		dto.setSize(uniqueitemDTO.getUniqueItem().getSizeDefinition());
		dto.setCalculatedPercentage(uniqueitemDTO.getResidualValuePercentage() > 0 ?
								uniqueitemDTO.getResidualValuePercentage() : uniqueitemDTO.getUniqueItem().getResidualValue());

		dto.setEnteredPercentage(new ResidualValueAmtPerc(uniqueitemDTO.getResidualValuePercentage() > 0 ?
											uniqueitemDTO.getResidualValuePercentage() : uniqueitemDTO.getUniqueItem().getResidualValue()));

		dto.setQualityGrade(uniqueitemDTO.getUniqueItem().getUniqueItemFixedInfo().getQualityGrade());

		dto.setAction(uniqueitemDTO.getReturnAction());

		dto.setPLPC(uniqueitemDTO.getResidualPlpc());

		dto.setReplacementWorkOrderID(replacementWorkOrderID);

		dto.setTransactionType(transactionType);

		dto.setCreateWearerGarmBudgetTrans(createWearerGarmBudgetTrans);

		return dto;
	}

	public ReturnToStockUIPO fillReturnToStockUiPo(ReasonCode reasonCode,
			int normLifeTime,
			double calculatedPercentage,
			boolean createGarmentBugetTrans,
			UniqueItem uniqueItem,
			SizeDefinition size,
			QualityGrade prevQuality)
	{
		ReturnToStockUIPO dto = new ReturnToStockUIPO();

		dto.setUniqueItem(uniqueItem);
		dto.setSize(size);
		dto.setCalculatedPercentage(calculatedPercentage);
		dto.setEnteredPercentage(new ResidualValueAmtPerc(calculatedPercentage));
		dto.setNormLifeTime(normLifeTime);
		dto.setReasonCode(reasonCode);
		dto.setQualityGrade(prevQuality);
		dto.setCreateWearerGarmBudgetTrans(createGarmentBugetTrans);
		dto.setTransactionType(2);

		return dto;
	}

	/**
	 * Sets a validation error when the ID code already exists, or when the caller's list holds
	 * items for it but the lookup found none. If neither applies, the batch contents are left
	 * untouched.
	 */
	public void validateIDCodeForReceiveItemsInStock(long stockRoomID,
			long businessUnitID,
			String primaryID,
			MultiReadDirectIssuePoolBatchContents batchContents,
			List<UniqueItem> uniqueItemList)
			throws ServerArchipelException
	{
		UniqueItem scannedUniqueItem = null;
		try
		{
			// A lookup failure is treated the same as a null result, and the code falls through to
			// the list check.
			scannedUniqueItem = getUniqueItemForIssue(primaryID);
		}
		catch (ServerArchipelException e)
		{
			// an unknown ID code is handled below as "not found"
		}

		if (scannedUniqueItem != null)
		{//ID code already exists in db
			// Status "10" is the in-stock status that the same-stockroom check compares against.
			long statusUniqueItemInStockID = appServerCache.getStatusID("UI", "10", Locale.getDefault());
			StockRoomLocation stockroomLocation = scannedUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
			StockRoom stockroomReceiveInStock = new StockRoom(stockRoomID);

			// The stockroom is loaded only for a positive ID. Otherwise the stockroom-specific
			// message can never be chosen.
			if (stockRoomID > 0)
				pdStockRoom.loadInfo(stockroomReceiveInStock);

			batchContents.setValidatedOK(false);

			// The specific message is used only for an in-stock item of the same business unit
			// that sits in a different stockroom than the target.
			if (scannedUniqueItem.getBusinessUnit().getID() == businessUnitID
						&& scannedUniqueItem.getStatus().getID() == statusUniqueItemInStockID
						&& stockroomLocation != null
						&& stockroomLocation.getStockRoom() != null
						&& stockRoomID > 0
						&& stockroomLocation.getStockRoom().getID() != stockroomReceiveInStock.getID())
			{
				batchContents.setErrorMessage("IDCodeAlreadyExistsForStockroom");
			}
			else
			{
				batchContents.setErrorMessage("IDCodeAlreadyExists");
			}
		}
		else if (!uniqueItemList.isEmpty())
		{
			batchContents.setValidatedOK(false);
			batchContents.setErrorMessage("IDCodeConnectedToAnotherBusinessUnit");
		}
	}

	public MultiReadDirectIssuePoolBatchContents validateUniqueItemForIssueFromStock(long workOrderLineID,
			long workOrderID,
			String idCode,
			UniqueItem uniqueItem,
			Customer customer)
	{
		MultiReadDirectIssuePoolBatchContents validatedItem = new MultiReadDirectIssuePoolBatchContents();
		validatedItem.setIDCode(idCode);

		if (uniqueItem == null)
		{
			validatedItem.setErrorMessage("IDCodeDoesNotExist");
			validatedItem.setValidatedOK(false);
			return validatedItem;
		}
		String errorMessage = checkValidIssueFromStock(workOrderLineID, workOrderID, uniqueItem, customer);
		if (errorMessage == null)
		{
			validatedItem.setValidatedOK(true);
		}
		else
		{
			validatedItem.setValidatedOK(false);
			validatedItem.setErrorMessage(errorMessage);
		}

		return validatedItem;
	}

	/**
	 * Checks run in order and the first failure wins, so size mismatch outranks the
	 * already-scanned and stock checks. Returns null when the item is accepted.
	 */
	private String checkValidIssueFromStock(long workOrderLineID, long workOrderID, UniqueItem uniqueItem, Customer customer)
	{
		String errorMessage = null;
		try
		{
			WorkOrderLine workOrderLine = new WorkOrderLine(workOrderLineID);
			WorkOrder workOrder = new WorkOrder(workOrderID);
			// The line is locked before loading, so concurrent issues to the same line are
			// serialised for this check.
			pdWorkOrderLine.lockAndGetUpdateInfo(workOrderLine);
			pdWorkOrderLine.loadInfo(workOrderLine);
			pdWorkOrder.load(workOrder);
			workOrderLine.setWorkOrder(workOrder);

			boolean isStockRoomRegisterPickingForStockDeliver =
							pdWorkOrder.isStockroomRegisterPickingFlag(workOrderID, "REGISTERPICKINGFORSTOCKDELIVER");
			int confirmPickNoScan = systemSettingsAndModulesMgr.getIntSettingValue("CONFIRMPICKNOSCAN");
			// Without a customer all IDs are -1, so any customer-owned or related-customer item
			// fails its ownership check.
			long customerID = customer != null ? customer.getID() : -1;
			long billToCustomerID = customer != null ? customer.getDebtor().getID() : -1;
			long masterAccountID = customer != null ? customer.getMasterAccount().getID() : -1;
			long commonCustomerID = customer != null ? getCommonCustomerID(customer) : -1;

			// Size is compared only when both sides have one. A missing size on either side is
			// accepted.
			if (uniqueItem.getSizeDefinition() != null
						&& workOrderLine.getSizeDefinition() != null
						&& uniqueItem.getSizeDefinition().getID() != workOrderLine.getSizeDefinition().getID())
			{
				errorMessage = "ItemNotAcceptedDifferentSize";
			}
			else if (pdWorkOrderStockTransaction.isUniqueItemScannedOnStockTransaction(uniqueItem.getID(), workOrderLineID))
			{
				errorMessage = "ItemNotAcceptedAlreadyScanned";
			}
			else if (!(isStockRoomRegisterPickingForStockDeliver && confirmPickNoScan != 1) &&
							uniqueItem.getStatus().getID() != appServerCache.getStatusID("UI", "10", Locale.getDefault()))
			{
				errorMessage = "ItemNotAcceptedIDCodeNotOnStock";
			}
			else if (uniqueItem.getLeaseWeeks() != null)
			{
				errorMessage = "ItemNotAcceptedItemIsLeaseItemShip";
			}
			else if (uniqueItem.isCustomerOwned() && uniqueItem instanceof UniqueItemNonPool)
			{
				errorMessage = checkValidCustomerOwned(uniqueItem, customerID, billToCustomerID, masterAccountID, commonCustomerID);
			}
			else if (uniqueItem.getRelatedCustomer() != null)
			{
				errorMessage = checkValidRelatedCustomer(uniqueItem, customerID, billToCustomerID, masterAccountID, commonCustomerID);
			}
			else if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
			{
				errorMessage = checkValidStockRoomLocation(uniqueItem, workOrder);
			}
		}
		catch (ServerArchipelException se)
		{
			errorMessage = "IDCodeDoesNotExist";
		}

		return errorMessage;
	}

	private String checkValidStockRoomLocation(UniqueItem uniqueItem, WorkOrder workOrder) throws ServerArchipelException
	{
		StockRoomLocation stockRoomLocation = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();

		LocationType locationType = stockRoomLocation.getLocationType();
		if (locationType == null)
		{
			// The location type is loaded lazily when the stock room location arrives without it.
			// If it is still absent, the item is accepted.
			pdStockRoomLocation.loadInfo(stockRoomLocation);
		}

		locationType = stockRoomLocation.getLocationType();
		if (locationType == null)
			return null;

		pdLocationType.loadInfo(locationType);

		// For work order origins 8 and 9 an item is accepted from any location, not only picking
		// locations.
		boolean acceptPicked = workOrder.getOrigin() == 8
						|| workOrder.getOrigin() == 9;

		if (!acceptPicked && !uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType().isPickingLocation())
		{
			return "ItemNotAcceptedItemNonPickingLocation";
		}
		return null;
	}

	/**
	 * The item is accepted when its related customer matches the customer, bill-to, master account
	 * or common customer.
	 */
	private String checkValidRelatedCustomer(UniqueItem uniqueItem, long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID) throws ServerArchipelException
	{
		pdCustomer.loadInfo(uniqueItem.getRelatedCustomer());
		if (uniqueItem.getRelatedCustomer().getID() != customerID
					&& uniqueItem.getRelatedCustomer().getID() != billToCustomerID
					&& uniqueItem.getRelatedCustomer().getID() != masterAccountID
					&& uniqueItem.getRelatedCustomer().getID() != commonCustomerID)
		{
			return "ItemNotAcceptedItemRelatedToAnotherCustomer";
		}
		return null;
	}

	private String checkValidCustomerOwned(UniqueItem uniqueItem, long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID) throws ServerArchipelException
	{
		UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
		pdWearerEmployment.loadInfo(uniqueItemNonPool.getWearerEmployment());
		if (uniqueItem.getCustomer().getID() != customerID && uniqueItem.getCustomer().getID() != billToCustomerID
					&& uniqueItem.getCustomer().getID() != masterAccountID && uniqueItem.getCustomer().getID() != commonCustomerID)
		{
			return "ItemNotAcceptedItemOwnedByAnotherCustomer";
		}
		return null;
	}

	/**
	 * Returns -1 when there is no common customer, which never matches a real ID.
	 */
	private long getCommonCustomerID(Customer customer)
	{
		return customer.getCommonCustomer() != null ? customer.getCommonCustomer().getID() : -1L;
	}


	/**
	 * Pool item 2 items are handed to the non-pool routine and return early, so the plain
	 * percentage/amount copy below applies only to other pool values.
	 */
	public void makeResidualValueForUniqueItem(UniqueItemPool uniqueItem, RaggedItem raggedItem) throws ServerArchipelException
	{
		if (raggedItem.getPoolItem() == 2)
		{
			makeResidualValueForUniqueItemNonPool(uniqueItem, raggedItem);
			return;//because we do no want for it to execute the code bellow
		}

		// The percentage is truncated to a whole number by the long cast, e.g. 37.8 becomes 37,
		// while the amount is copied unrounded.
		uniqueItem.setResidualValue((long) raggedItem.getResidualValuePercentage());
		uniqueItem.setResidualValueAmount(raggedItem.getResidualValue());
	}


	/**
	 * Only pool item 2 is handled here. The guard repeats the caller's check so that a direct call
	 * with any other value changes nothing.
	 */
	private void makeResidualValueForUniqueItemNonPool(UniqueItemPool uniqueItem, RaggedItem raggedItem) throws ServerArchipelException
	{
		if (raggedItem.getPoolItem() != 2)
			return;

		boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);
		int cogRuleReissuedRaggedItem = systemSettingsAndModulesMgr.getIntSettingValue("COGRULEREISSUEDRAGGEDITEM");

		WearerEmployment we = null;
		long distributionPointID = -1;

		// The current wearer employment link wins over the last one. The same precedence applies
		// to the distribution point below.
		if (raggedItem.getWearerEmploymentLink() != null)
			we = new WearerEmployment(raggedItem.getWearerEmploymentLink().getID());
		else if (raggedItem.getLastWearerEmpLink() != null)
			we = new WearerEmployment(raggedItem.getLastWearerEmpLink().getID());

		if (raggedItem.getDistributionPointLink() != null)
			distributionPointID = raggedItem.getDistributionPointLink().getID();
		else if (raggedItem.getLastDistributionPointLink() != null)
			distributionPointID = raggedItem.getLastDistributionPointLink().getID();

		// A customer is resolved first from the wearer and otherwise from the distribution point.
		// -1 means none was found.
		long customerID = getCustomerIDForMakeResidualValueForUniqueItemNonPool(we, distributionPointID);

		double replacementPrice = 0;

		// Without a resolved customer the replacement price stays 0 and no related customer is
		// set.
		if (customerID > 0)
		{
			replacementPrice = getScanProcedures().determineReplacementPriceForRaggedItem(raggedItem);
			uniqueItem.setRelatedCustomer(new Customer(customerID));
		}

		ResidualValueHistory rvh = null;
		if (hasResidualValueHistory)
		{
			// Only the first history row returned for this unique item is used. An empty or null
			// result leaves rvh null, and the ragged item values are used instead.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("UNIQUEITEM_LINK_ID", 1, uniqueItem.getID(), 9);
			ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(sc);
			if (list != null && !list.isEmpty())
			{
				rvh = list.get(0);
			}
		}

		// With setting 0 the values are always recomputed. Otherwise an item whose residual value
		// was already charged gets all three values zeroed.
		if (cogRuleReissuedRaggedItem == 0)
		{
			this.makeResidualValueAndValueAmountAndReplacementPrice(uniqueItem, raggedItem, hasResidualValueHistory, replacementPrice, rvh);
		}
		else
		{ //RAG BASED ON SS
			if (raggedItem.getResValueCharged() == 0)
			{
				this.makeResidualValueAndValueAmountAndReplacementPrice(uniqueItem, raggedItem, hasResidualValueHistory, replacementPrice, rvh);
			}
			else
			{
				uniqueItem.setResidualValue(0.0);
				uniqueItem.setReplacementPrice(0.0);
				uniqueItem.setResidualValueAmount(0.0);
			}
		}
	}

	/**
	 * A missing wearer employment, wearer or customer is raised as NoDataFoundException so that
	 * the distribution point fallback runs. If that also fails, a warning dialog is shown and -1
	 * is returned.
	 */
	private long getCustomerIDForMakeResidualValueForUniqueItemNonPool(WearerEmployment we, long distributionPointID) throws ServerArchipelException
	{
		long customerID = -1;
		try
		{
			if (we == null)
			{
				// Throwing here routes a null employment into the same fallback as a missing
				// customer.
				throw new NoDataFoundException(getResourceBundle().getString("msgWearerEmploymentNull"), "");
			}
			pdWearerEmployment.loadInfo(we);

			pdWearer.loadInfo(we.getWearer());

			if (we.getWearer() == null || we.getWearer().getCustomer() == null || we.getWearer().getCustomer().getID() <= 0)
			{
				throw new NoDataFoundException(getResourceBundle().getString("msgWearerOrCustomerNull"), "");
			}
			customerID = we.getWearer().getCustomer().getID();
		}
		catch (NoDataFoundException e)
		{
			try
			{
				// Without a distribution point the fallback finds nothing, and -1 is returned
				// silently without the warning.
				if (distributionPointID > 0)
				{
					Customer cust = (Customer) pdCustomer.getCustomerForDistributionPoint(distributionPointID);
					if (cust == null || cust.getID() <= 0)
					{
						throw new NoDataFoundException(getResourceBundle().getString("msgCustomerOnDistributionPointNull"), "");
					}
					customerID = cust.getID();
				}
			}
			catch (NoDataFoundException ex)
			{
				JOptionPane.showMessageDialog(null, getResourceBundle().getString("msgNoLastCustomerZeroReplacementPrice"), getResourceBundle().getString("msgWarning"),
							JOptionPane.WARNING_MESSAGE);
			}
		}
		return customerID;
	}

	/**
	 * Percentages are truncated to whole numbers by the long cast. With history, the amount is
	 * recomputed from the history row, e.g. 40 % of 25.00 gives 10.00.
	 */
	private void makeResidualValueAndValueAmountAndReplacementPrice(UniqueItemPool uniqueItem, RaggedItem raggedItem,
					boolean hasResidualValueHistory, double replacementPrice, ResidualValueHistory rvh)
	{
		if (!hasResidualValueHistory)
		{
			uniqueItem.setResidualValue((long) raggedItem.getResidualValuePercentage());
			uniqueItem.setResidualValueAmount(raggedItem.getResidualValue());
			uniqueItem.setReplacementPrice(replacementPrice);
		}
		else
		{//RAGGED HISTORY
			if (rvh != null)
			{
				uniqueItem.setResidualValue((long) rvh.getResidualValuePercentage());
				uniqueItem.setReplacementPrice(rvh.getReplacementPrice());
				// The amount uses the untruncated history percentage, so it can differ slightly
				// from the stored whole-number percentage.
				uniqueItem.setResidualValueAmount(rvh.getResidualValuePercentage() * rvh.getReplacementPrice() / 100);
			}
			else
			{
				uniqueItem.setResidualValue((long) raggedItem.getResidualValuePercentage());
				uniqueItem.setResidualValueAmount(raggedItem.getResidualValue());
				uniqueItem.setReplacementPrice(replacementPrice);
			}
		}
	}

	/**
	 * Records a scan with status "40" and stay 45, then stores the rag reason on the ragged item
	 * row.
	 */
	public void ragRaggedItem(RaggedItem raggedItem, RagReason ragReason) throws ServerArchipelException
	{
		long statusID = appServerCache.getStatusID("UI", "40", getSession().getLocale());
		long stayID = appServerCache.getStayID(1, 45, getSession().getLocale());

		Scan scan = raggedItem.makeScan(getSession().toUserSession(), 42L, statusID, stayID);

		pdScan.create(scan);

		pdRaggedItem.updateColumn("RAGGEDITEM", "RAGREASON_ID", raggedItem.getID(), ragReason.getID());
	}

	/**
	 * Builds a pool unique item from a ragged item and removes the ragged row. Null input returns
	 * null.
	 */
	public UniqueItem toStockRaggedItemFromRouteReturns(RaggedItem raggedItem) throws ServerArchipelException
	{

		if (raggedItem == null)
			return null;

		// Automatic to-stock items get status "20" and all others get "80".
		Status status = new Status(appServerCache.getStatusID("UI",
						isAutomaticToStock(raggedItem.getPrimaryID()) ? "20" : "80",
						getSession().getLocale()));
		Status prevStatus = new Status(appServerCache.getStatusID("UI", "40", getSession().getLocale()));
		Stay currentStay = new Stay(appServerCache.getStayID(1, 45, getSession().getLocale()));

		UniqueItemPool uniqueItem = raggedItem.makeUniqueItem(status, prevStatus,	currentStay, getSession().getCurrentBusinessUnit());
		uniqueItem.setPoolItem(1);

		makeResidualValueForUniqueItem(uniqueItem, raggedItem);

		UniqueItemFixedInfo uniqueItemFixedInfo = raggedItem.makeFixedInfo();

		uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);

		// The unique item is created before the secondary ID, link update and ragged removal.
		// Failures in those later steps are only handled and logged, so the created item remains.
		long id = pdUniqueItem.create(uniqueItem);

		try
		{
			if (raggedItem.getSecondaryID() != null)
			{
				pdUniqueItem.addSecondaryID(
								id,
								raggedItem.getSecondaryID(),
								raggedItem.getPrimaryID(),
								raggedItem.getBusinessUnit().getID());
			}

			pdUniqueItem.updateUniqueItemLinkOnRag(id);

			pdRaggedItem.remove(raggedItem.getID());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}

		return uniqueItem;
	}

	/**
	 * The automatic path needs DEFAULTROUTERETURNACTION set to 2. A 10-character ID with
	 * SMARTBARCODES enabled is excluded.
	 */
	private boolean isAutomaticToStock(String idCode) throws ServerArchipelException
	{
		if (idCode == null || idCode.isEmpty())
			return false;

		int ssDefaultRouteReturnAction = systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTROUTERETURNACTION");
		boolean hasSMARTBARCODES = systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES);

		// if hasSMARTBARCODES check if the ID is 10 digits
		boolean isSmartBarcode = hasSMARTBARCODES && idCode.length() == 10;

		return ssDefaultRouteReturnAction == 2 && !isSmartBarcode;
	}


	// for emblems
	public ArrayList<UniqueItemEmblem> getUniqueIemEmblemsToAttachWOL(long woLineID, long uniqueItemID) throws ServerArchipelException {
		final WorkOrderLine wol = new WorkOrderLine(woLineID);
		pdWorkOrderLine.loadInfo(wol);
		final List<WorkOrderLineEmblem> etLines = pdWorkOrderLineEmblem.loadAll(woLineID);
		// get all emblems already attached to the unique item
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueItemID), 9);
		final ArrayList<UniqueItemEmblem> uieLines = pdUniqueItemEmblem.getCollection(sc);
		// Lines for which no emblem is offered are skipped, so the result can be shorter than the
		// emblem line list.
		ArrayList<UniqueItemEmblem> result = new ArrayList<>(etLines.size());
		for (WorkOrderLineEmblem wole : etLines) {
			// The per-garment base is ordered minus cancelled; e.g. 10 ordered, 2 cancelled gives
			// 8.
			UniqueItemEmblem uie = getUniqueItemEmblemForWOLEToAttach((wol.getQuantityOrdered() - wol.getQuantityCancelled()),
					uieLines, wole);
			if (uie != null) {
				result.add(uie);
			}
		}
		return result;
	}

	public UniqueItemEmblem getUniqueItemEmblemForWOLEToAttach(int workOrderLineQtyRequested, ArrayList<UniqueItemEmblem> uieLines,
			WorkOrderLineEmblem wole) throws ServerArchipelException {
		// A work order line with nothing left after cancellations gets no emblem, which also keeps
		// the per-garment division below from dividing by zero or a negative count.
		if (workOrderLineQtyRequested <= 0) {
			return null;
		}
		// Declare parameters and counters
		long attachedBeforeQty = 0L;
		// -1 marks the returned emblem as new unless a matching product-less emblem is found
		// below.
		long uieID = -1L;
		int emblemType = 0;
		Product product = null;
		SizeDefinition sizeDefinition = null;

		// Initialize parameters with EMBLEM PRODUCT vs EMBLEM TEMPLATE info
		if (wole.getProduct() != null) {
			// 1) Emblem product without any related emblem template
			if (wole.getProduct().getEmblemProduct() == null) {
				// A product on the emblem line must carry emblem data, since the emblem type is
				// read from it.
				throw new ServerArchipelException("WRONG DATA: Emblem product without emblem part !!!");
			} else {
				emblemType = wole.getProduct().getEmblemProduct().getEmblemType();
				product = wole.getProduct();
				sizeDefinition = wole.getSizeDefinition();
			}
		} else {
			// 2) Emblem template without any related emblem product
			if (wole.getEmblemTemplateLine() == null) {
				// A line with neither product nor template line has no source for type, product or
				// size.
				throw new ServerArchipelException("WRONG DATA: Work Order Line without product and emblem line !!!");
			} else {
				emblemType = wole.getEmblemTemplateLine().getEmblemType();
				product = wole.getEmblemTemplateLine().getProduct();
				sizeDefinition = wole.getEmblemTemplateLine().getSizeDefinition();
			}
		}

		// Check if we find a unique item emblem with the same emblem product or same emblem type and property, from WOL emblem lines
		String description = null;
		if (wole.getEmblemTemplateLine() != null) {
			description = wole.getEmblemTemplateLine().getDescription();
		}

		// For every already-attached emblem matching this line's product, size, description and
		// type, its quantity is summed into attachedBeforeQty; when no template line exists the
		// emblem's own description is used, so description never blocks the match.
		for (UniqueItemEmblem uie : uieLines) {
			// Always check if emblem line already attached uses the same emblem, type and product
			final boolean sameProduct = uie.belongsTo(product, sizeDefinition,
					wole.getEmblemTemplateLine() == null ? uie.getDescription() : description, emblemType);
			if (sameProduct) {
				// Only product-less (template) emblems reuse an existing ID; with a product the
				// returned emblem keeps ID -1 and is a new line, even if a match was found.
				if (product == null) {
					// Without a product the existing emblem line is reused
					uieID = uie.getID();
				}
				// But always include in the count, use to always prevent offering more
				// than the requested qty
				attachedBeforeQty += uie.getQuantity();
			}
		}
		final UniqueItemEmblem uie = new UniqueItemEmblem(uieID);
		// Stays -999 only when the work order emblem line has no template line.
		uie.setEmblemTemplateLineID(-999L);
		if (wole.getEmblemTemplateLine() != null) {
			EmblemTemplateLine e = wole.getEmblemTemplateLine();
			uie.setEmblemTemplateLineID(e.getID());
			// Currently they can change the lettering info of the emblem line, so better use the
			// ones they assigned to the order, not the ones predefined
			e.setEmbroideryLettering(wole.isEmbroideryLettering());
			e.setEmbroideryLetteringLine1(wole.getEmbroideryLetteringLine1());
			e.setEmbroideryLetteringLine2(wole.getEmbroideryLetteringLine2());
			e.setEmbroideryLetteringLine3(wole.getEmbroideryLetteringLine3());
			uie.setEmblemTemplateLine(e);
		}
		uie.setWOEmblemLineID(wole.getID());

		// Requested qty per ordered garment, rounded up
		uie.setRequestedQty(ABSNumberUtils.roundUp((double) wole.getQtyRequested() / workOrderLineQtyRequested));
		// Already attached qty
		uie.setAttachedBeforeQty(attachedBeforeQty);
		// Quantity to attach now, starts at zero
		uie.setQuantity(0L);

		// Check here if it's possible use the emblem passive stock
		uie.setFromStock(wole.getProduct() != null && wole.getProduct().isRecordPassiveStock());
		uie.setEmblemType(emblemType);
		uie.setProduct(product);
		uie.setSizeDefinition(sizeDefinition);
		uie.setDescription(description);
		uie.setAttachDate(new Date(System.currentTimeMillis()));
		return uie;
	}

	/**
	 * Failures per line are only logged, so one bad line does not stop the others from being
	 * stored.
	 */
	public void updateOutOfCirculationHistoryPerCustomer(List<OutOfCirculationHistoryPerCustomer> list) {
		list.forEach((och) -> {
			try {
				OutOfCirculationHistory obj = garmentService.genericLoad(och.getID(), OutOfCirculationHistory.class);
				obj.setStatus(och.getStatus());
				obj.setAmount(och.getAmount());
				obj.setResidualValue(och.getResidualValue());
				obj.setToBeChargePercentage(och.getToBeChargePercentage());
				garmentService.genericStore(obj);
				// Extra info is written only when a residual value charge reason code is set.
				if (och.getExtraInfo().getRvChargeReasonCodeID() > 0)
					pdOutOfCircHistExtraInfo.createOrStore(och.getExtraInfo());
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		});
	}

	public void forgiveResValCharge(List<OutOfCirculationHistoryPerCustomer> selectedLines) {
		// Each line is handled on its own; a failure is logged and the remaining lines still run.
		selectedLines.forEach((och) -> {
			try {
				Currency c = pdCurrency.getCurrencyInfoBasedOnCustomerID(och.getCustomerLinkID());
				int decimals = c.getInvoiceAmountDecimals();
				double amt;
				if (och.getExtraInfo().isForgiveAmountSelected())
					amt = ABSNumberUtils.round((och.getAmount() - och.getExtraInfo().getForgivenessAmount()), decimals);
				else
					amt = ABSNumberUtils.round(((100.0 - och.getExtraInfo().getForgivenessPercentage()) / 100.0) * och.getAmount(),
							decimals);
				// Forgiveness larger than the amount is clamped to zero; e.g. amount 50, forgiven
				// 80 gives 0, not -30.
				och.setAmount((amt > 0.0) ? amt : 0.0);
				pdOutOfCirculationHistory.updateColumn("OUTOFCIRCULATIONHISTORY", "AMOUNT", och.getID(),
						Double.valueOf(och.getAmount()), 8);
				// The charge percentage is recomputed from the new amount, to three decimals; e.g.
				// 150.00 on a residual value of 300.00 gives 50.000. With no residual value it is
				// 0 to avoid dividing by zero.
				och.setToBeChargePercentage(
						(och.getResidualValue() > 0.0) ? ABSNumberUtils.round((och.getAmount() / och.getResidualValue()) * 100.0, 3)
								: 0.0);
				pdOutOfCirculationHistory.updateColumn("OUTOFCIRCULATIONHISTORY", "TOBECHARGEDPERCENTAGE", och.getID(),
						Double.valueOf(och.getToBeChargePercentage()), 8);
				pdOutOfCircHistExtraInfo.createOrStore(och.getExtraInfo());
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		});
	}

	public PersistentObject getUniqueItemForTS(String idCodeStr, boolean loadAll, boolean forBatchJobAndInternalCalc)
			throws ServerArchipelException {
		long itemID = -1;
		// The code is treated as ragged only when no unique item has it and a ragged item does, so
		// a unique item always wins a shared code.
		boolean isRaggedItem = isRaggedItemForTS(idCodeStr);
		if (isRaggedItem) {
			RaggedItem raggedItem = getRaggedItem(idCodeStr, false);
			if (raggedItem != null) {
				return raggedItem;
			}
		} else {
			itemID = pdUniqueItem.getUniqueItemID(idCodeStr, false);
		}
		String msg;
		if (itemID != -1) {
			return loadUniqueItem(loadAll, false, forBatchJobAndInternalCalc, itemID);
		} else {
			// Retries the ragged lookup once before reporting the code as not found.
			if (isRaggedItem) {
				RaggedItem raggedItem = getRaggedItem(idCodeStr, false);
				if (raggedItem != null) {
					return raggedItem;
				}
			}
			msg = getResourceBundle().getString("ID_Code") + " " + idCodeStr + " "
					+ getResourceBundle().getString("msghas_not_been_found_");
			throw new ServerArchipelException(msg, msg);
		}
	}

	private boolean isRaggedItemForTS(String idCodeStr) {
		long uniqueItemID = -1;
		// An empty code is never ragged; lookup failures are logged and also count as not ragged.
		if (idCodeStr.isEmpty()) {
			return false;
		}
		try {
			uniqueItemID = pdUniqueItem.getUniqueItemID(idCodeStr, false);
			if (uniqueItemID < 0) {
				return (pdRaggedItem.getRaggedItemIDByCode(idCodeStr) > 0);
			} else {
				return false;
			}
		} catch (ServerArchipelException e) {
			ExceptionHandler.handleWithLogOnly(e, getResourceBundle().getString("msgCouldNotDetermineItemType"));
			return false;
		}

	}

	public void processStockroomActionForUniqueItem(long uniqueItemScanInfoID, long stayID, long statusID)
			throws ServerArchipelException {
		// Status and stay are written to the database and to the loaded object, so the scan made
		// next reflects the new values.
		UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(uniqueItemScanInfoID);
		pdUniqueItem.updateStayAndStatusForUniqueItem(uniqueItem.getID(), stayID, statusID);
		uniqueItem.updateUniqueItemObjectStayAndStatus(stayID, statusID);
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 413);
		pdScan.create(scan);
	}

	public DTOOrderPriority validateUniqueItemForReceiveItemsFromPOMultiRead(String idCode, int purchaseOrderType,
			boolean isUniqueItemPOL) {
		// Purchase order type 1 is treated as internal; every other value as external.
		final boolean isInternalPurchaseOrderType = purchaseOrderType == 1;
		DTOOrderPriority validIdCodeAndMessage = new DTOOrderPriority(-1);
		if (!isInternalPurchaseOrderType) { // For external purchase order type
			try {
				if (!pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfigurationExternalPO(idCode, isUniqueItemPOL)) {
					setDTOOrderPriorityParameters(validIdCodeAndMessage, false, "msgIdCodeDoesNotMatch");
					return validIdCodeAndMessage;
				}
			} catch (ServerArchipelException e) {
				setDTOOrderPriorityParameters(validIdCodeAndMessage, false, "ID_Code_not_found_ ");
				return validIdCodeAndMessage;
			}
		} else { // For internal purchase order type
			boolean hasMatchInPrimaryId = false;
			boolean hasMatchInSecondaryId = false;
			UniqueItem uniqueItem = null;
			/**
			 * In this method we are trying to handle all the possible scenarios and return
			 * proper message code to the UI.
			 */
			try {
				hasMatchInPrimaryId = pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, true);
				hasMatchInSecondaryId = pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, false);
			} catch (ServerArchipelException e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
			try {
				uniqueItem = getUniqueItemForIssue(idCode);
			} catch (ServerArchipelException e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
			if (isUniqueItemPOL) {
				// In this case we have a match in Only secondary ID range configuration, and we
				// dont have this in the system so we show an error message.
				if (hasMatchInSecondaryId && uniqueItem == null) {
					setDTOOrderPriorityParameters(validIdCodeAndMessage, false, "msgErrorPrimaryIdCodeRange");
					return validIdCodeAndMessage;
				}
			} else { // Internal PO without unique item POL: the scanned ID must not match a secondary ID range.
				// Without unique item lines any secondary-range code is rejected, whether or not
				// the item exists.
				if (hasMatchInSecondaryId) {
					validIdCodeAndMessage.setActive(false);
					setDTOOrderPriorityParameters(validIdCodeAndMessage, false, "msgErrorPrimaryIdCodeRange");
					return validIdCodeAndMessage;
				}
				/*
				 * In this case we have a match in primary configuration range and we have also
				 * this Id code in our system, so we need to show an error to user showing that
				 * this Id already exists in the system.
				 */
				else if (hasMatchInPrimaryId && uniqueItem != null) {
					validIdCodeAndMessage.setActive(false);
					validIdCodeAndMessage.setDescription("msgIDCodeAlreadyExists");
					return validIdCodeAndMessage;
				}
			}

		}
		// If we have successfully handled all our scenarios we return the OK message
		setDTOOrderPriorityParameters(validIdCodeAndMessage, true, "lblApproved");
		return validIdCodeAndMessage;
	}

	private void setDTOOrderPriorityParameters(DTOOrderPriority validIDCodeAndMessage, boolean isValid, String errorMessage) {
		validIDCodeAndMessage.setActive(isValid);
		validIDCodeAndMessage.setDescription(errorMessage);
	}

	/**
	 * Mirrors the internal unique item line case of the validation above: a known secondary-range
	 * code is swapped for its item's primary ID, otherwise the scanned code is returned unchanged.
	 */
	public String getPrimaryIDForCode(String idCode, int purchaseOrderType, boolean isUniqueItemPOL) {
		// If scanned ID exists in secondary ID then we return the primary id
		if (purchaseOrderType == 1 && isUniqueItemPOL) {
			boolean hasMatchInSecondaryId = false;
			UniqueItem uniqueItem = null;
			try {
				hasMatchInSecondaryId = pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, false);
			} catch (ServerArchipelException e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
			try {
				uniqueItem = getUniqueItemForIssue(idCode);
			} catch (ServerArchipelException e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
			if (hasMatchInSecondaryId && uniqueItem != null) {
				return uniqueItem.getPrimaryID();
			}
		}
		return idCode;
	}

	public void createEnhancedCleanroomPackingDeliveryScan(PackingNote packingNote, String batchNo, UniqueItem uniqueItem,
			long customerID) throws ServerArchipelException {
		getScanProcedures().createEnhancedCleanroomPackingDeliveryScan(packingNote, batchNo, uniqueItem, customerID);
	}

	public void updateStatusAndDecreaseWIForRouteReturnedToStock(UniqueItem ui) throws ServerArchipelException {
		// Only non-pool items with wearer inventory are touched; pool items are left as they are.
		if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerInventory() != null) {
			// decrease WI
			WearerEmployment wearerEmployment = ((UniqueItemNonPool) ui).getWearerEmployment();
			if (wearerEmployment != null && wearerEmployment.getWearer() != null
					&& wearerEmployment.getWearer().getCustomer() != null) {
				long custID = wearerEmployment.getWearer().getCustomer().getID();
				Date currentDate = new Date(System.currentTimeMillis());
				// The price list entry is looked up for today, with -1 standing for no finishing
				// method.
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(currentDate, custID,
						ui.getProduct().getID(), ui.getSizeDefinition().getID(),
						ui.getFinishingMethod() == null ? -1L : ui.getFinishingMethod().getID());
				getScanProcedures().createOrUpdateWearerInvAndInvCredit(ui, plpc.getID(), -1, currentDate);
			}
			// Automatic to-stock items keep their status and flags here; toStockFromRouteReturns
			// returns them to stock instead.
			if (!isAutomaticToStock(ui.getPrimaryID())) {
				// update status
				pdUniqueItem.updateStatusForRouteReturnedToStock(ui.getID());
				// remove auto replacement flag
				Flag autoReplacementFlag = appServerCache.getAutoFlag(4);
				if (autoReplacementFlag != null) {
					pdUniqueItemFlag.removeUniqueItemFlag(ui.getID(), autoReplacementFlag.getID());
				}
			}
		}
	}

	/**
	 * Picks the first free location in the priority default stockroom and the configured to-stock
	 * reason code; fails when no location is free.
	 */
	private ReturnToStockUIPO fillReturnToStockUiPo(UniqueItem uniqueItem) throws ServerArchipelException {
		StockRoom defaultStockroomBasedOnPriority = getDefaultStockroomBasedOnPriority();
		StockRoomLocation srl = getDefaultStockRoomLocation(defaultStockroomBasedOnPriority.getID(), uniqueItem);
		srl.setStockRoom(defaultStockroomBasedOnPriority);
		uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(srl);
		uniqueItem.getUniqueItemFixedInfo().setReasonCode(getSsREASONCODEFORTOSTOCK());

		ReturnToStockUIPO dto = new ReturnToStockUIPO();
		dto.setUniqueItem(uniqueItem);
		dto.setSize(uniqueItem.getSizeDefinition());
		dto.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
		dto.setAction(1);
		dto.setReplacementWorkOrderID(-1);
		dto.setTransactionType(2);
		return dto;
	}

	protected StockRoomLocation getDefaultStockRoomLocation(long stockRoomID, UniqueItem uniqueItem)
			throws ServerArchipelException {
		StockRoomLocation result = null;
		SelectionCriteria sc = createSelectionCriteria(stockRoomID, uniqueItem);

		ArrayList<StockRoomLocation> locations = pdStockRoomLocation.getAvailableLocations(sc, true);
		if (locations.isEmpty()) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoStockLocationAvailable"));
		}
		// Only the first available location is used.
		result = locations.get(0);

		return result;
	}

	protected SelectionCriteria createSelectionCriteria(long stockRoomID, UniqueItem uniqueItem) {
		SelectionCriteria sc = new SelectionCriteria();
		// normal stockroom locations
		sc.addCondition("standardVSOverflow", 1, Boolean.valueOf(false), 9);
		// stockroom
		sc.addCondition("stockRoomID", 1, Long.valueOf(stockRoomID), 9);
		// product and size
		sc.addCondition("productID", 1, Long.valueOf(uniqueItem.getProduct().getID()), 9);
		sc.addCondition("productCode", 1, uniqueItem.getProduct().getCode(), 9);
		sc.addCondition("sizeDefinitionID", 1, Long.valueOf(uniqueItem.getSizeDefinition().getID()), 9);
		// related customer and debtor
		if (uniqueItem.getRelatedCustomer() != null) {
			sc.addCondition("customerRelatedID", 1, Long.valueOf(uniqueItem.getRelatedCustomer().getID()), 9);
			sc.addCondition("customerDebtorID", 1, Long.valueOf(
					uniqueItem.getRelatedCustomer().getDebtor() != null ? uniqueItem.getRelatedCustomer().getDebtor().getID() : -1L),
					9);
		}
		// customer owned item
		sc.addCondition("customerOwned", 1, Boolean.valueOf(uniqueItem.isCustomerOwned()), 9);
		// block and service stays
		sc.addCondition("noBlock", 2, Long.valueOf(11L), 9);
		sc.addCondition("noService", 2, Long.valueOf(8L), 9);
		return sc;
	}

	private ReasonCode getSsREASONCODEFORTOSTOCK() throws ServerArchipelException {
		// A missing setting yields a reason code with ID -1 rather than an error; only a failed
		// lookup throws.
		String reasonCodeCode = systemSettingsAndModulesMgr.getStringSettingValue("REASONCODEFORTOSTOCK");
		long reasonCodeID = -1;
		try {
			if (reasonCodeCode != null) {
				reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", reasonCodeCode);
			}
		} catch (Exception ex) {
			String errMsg = MessageFormat.format(getResourceBundle().getString("msgCouldNotDetermineDefaultReasonCode"),
					"REASONCODEFORTOSTOCK",
					ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getCode());
			throw new ServerArchipelException(errMsg);
		}
		return new ReasonCode(reasonCodeID);
	}

	public void toStockFromRouteReturns(UniqueItemNonPool uniqueItem, RaggedItem raggedItem, long routeTransactionID)
			throws ServerArchipelException {
		UniqueItem uiFromRaggedItem = null;
		// A ragged item is first turned into a unique item; an existing item only has its wearer
		// inventory reduced.
		if (uniqueItem == null && raggedItem != null) {// IF here we need to create the new Unique Item before return it to
														// stock
			uiFromRaggedItem = toStockRaggedItemFromRouteReturns(raggedItem);
		} else if (uniqueItem != null && uniqueItem.getWearerInventory() != null) {
			updateStatusAndDecreaseWIForRouteReturnedToStock(uniqueItem);
		}
		// update route transaction type
		if (routeTransactionID > 0) {
			pdRouteReturns.updateRouteTransactionForRouteReturns(routeTransactionID, 2);
		}

		UniqueItem ui = uiFromRaggedItem != null ? uiFromRaggedItem : uniqueItem;
		// Automatic return to stock requires the product to keep passive stock; otherwise no
		// location applies and the call fails.
		if (ui != null && isAutomaticToStock(ui.getPrimaryID())) {
			if (ui.getProduct().isRecordPassiveStock()) {
				getScanProcedures().returnToStockUniqueItem(fillReturnToStockUiPo(ui));
			} else {
				throw new ServerArchipelException(getResourceBundle().getString("msgNoStockLocationAvailable"));
			}
		}
	}
}
