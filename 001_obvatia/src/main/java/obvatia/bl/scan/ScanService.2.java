package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrder;
import obvatia.cache.UniqueItemScanInfoMultiReadCache;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueBundle;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemBufferInfo;
import obvatia.dal.scan.IPDUniqueItemImage;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import obvatia.util.SessionCache;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Service;

@Service
public class ScanService  extends GenericService  { 

    private IPDUniqueItem pdUniqueItem;

    private IPDUniqueItemNonPool pdUniqueItemNonPool;

    private IPDScan pdScan;

    private IPDWorkOrder pdWorkOrder;

    private IPDStockRoomLocation pdStockRoomLocation;

    private IPDStockRoom pdStockRoom;

    private IPDCurrency pdCurrency;

    private IPDBusinessUnit pdBusinessUnit;

    private IPDUniqueBundle pdUniqueBundle;

    private IPDUniqueItemImage pdUniqueItemImage;

    private IPDUniqueItemBufferInfo pdUniqueItemBufferInfo;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private UniqueItemLoadService uniqueItemLoadService;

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

}
