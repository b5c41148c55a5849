package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.garment.IPDPickListLineOrigin;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDWearerBudgetTransaction;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineReplacement;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SessionCache;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@SuppressWarnings({"IfCanBeSwitch", "unchecked"})
@Service
public class ScanService extends GenericService {
    private IPDUniqueItem pdUniqueItem;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDWearerInventory pdWearerInventory;
    private IPDCustomer pdCustomer;
    private IPDNonUniqueItem pdNonUniqueItem;
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDProduct pdProduct;
    private IPDWorkOrder pdWorkOrder;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDReasonCode pdReasonCode;
    private IPDPurchaseOrderLine pdPurchaseOrderLine;
    private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
    private IPDReceiveInStockHistory pdReceiveInStockHistory;
    private IPDWearerBudgetTransaction pdWearerBudgetTransaction;
    private IPDWorkOrderLineReplacement pdWorkOrderLineReplacement;
    private IPDPickListLineOrigin pdPickListLineOrigin;
    private IPDCustomerActivities pdCustomerActivities;
    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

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
}
