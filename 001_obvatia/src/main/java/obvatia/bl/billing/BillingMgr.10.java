package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDMiscellaneousCharge;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

    private IPDRouteControl pdRouteControl;
    private IPDInvoiceHeader pdInvoiceHeader;

    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDSoilCount pdSoilCount;
    private IPDSoilCountLine pdSoilCountLine;
    private IPDDeliveryHistory pdDeliveryHistory;
    private IPDStop pdStop;
    private IPDMiscellaneousCharge pdMiscellaneousCharge;
    private IPDStraightEvenReturn pdStraightEvenReturn;
    private IPDPackingNote pdPackingNote;
    private IPDDeliveryScan pdDeliveryScan;
    private IPDUniqueItemRoute pdUniqueItemRoute;
    private IPDWorkOrder pdWorkOrder;
    private IPDBagTag pdBagTag;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDClientDeliveryNote pdClientDeliveryNote;

    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    /**
     * With onlyPrint false, invoices are generated, and week statistics are filled only when both
     * the statistics and finalize flags are set and something was generated. With onlyPrint true,
     * existing invoices are looked up for reprinting, and null is returned when printInvoices is
     * false.
     */
    @Override
    public ArrayList getConsolidatedInvoicesToPrint(ProxyCallbackProgressListener proxyPL, boolean onlyPrint, long linvoiceDate, long clusterID,
                                                    long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber,
                                                    long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate,
                                                    boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, boolean fillWeekStatistics,
                                                    boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException {
        Date invoiceDate = ABSDateUtils.fromLongToDate(linvoiceDate);
        Date fromInvoiceDate = ABSDateUtils.fromLongToDate(lfromInvoiceDate);
        Date toInvoiceDate = ABSDateUtils.fromLongToDate(ltoInvoiceDate);
        Date testInvoicesDate = ABSDateUtils.fromLongToDate(lTestInvoicesDate);

        InvoiceConsolidatedGenerator invGenerator = Main.getBean(InvoiceConsolidatedGenerator.class);

        invGenerator.initializeInvoiceLineTypes();

        if (!onlyPrint) {
            //Normal processing for invoices is done here
            ArrayList genInvoices = invGenerator.generateInvoices(proxyPL, invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, excludeCustomersInCluster,
                    testInvoicesDate, printInvoices, includeExternalInvoices, includePayByInvoices,finalizeRevenueInvoices,postRevenueToLedger, fillWeekStatistics,
                    downPaymentInvoices);

            if (fillWeekStatistics && finalizeRevenueInvoices && genInvoices != null && !genInvoices.isEmpty()) {
                //the actual filling of the accumulation tables after the finalization of the invoices is done here
                runThroughProxy(this).fillWeekStatistics(genInvoices, finalizeRevenueInvoices);
            }
            return genInvoices;
        } else {
            //Re-Printing of invoices is done here

            if (!printInvoices) return null;

            try {
                // The reprint path may join a progress process that was already started by the
                // caller.
                if (!proxyPL.isProcessStarted()) {
                    proxyPL.startProcess();
                }

                invGenerator.writeSelections(proxyPL, invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, fromInvoiceNumber, toInvoiceNumber,
                        fromInvoiceDate, toInvoiceDate);

                proxyPL.setMessage(getResourceBundle().getString("msgFindInvoices"));
                proxyPL.setNoOfUnitsBar(1);
                // Only invoices with status ID "IN"/"2" for the session locale are selected.
                ArrayList data = pdInvoiceHeader.getConsolidatedInvoicesToPrint(invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, fromInvoiceNumber,
                        toInvoiceNumber, fromInvoiceDate, toInvoiceDate, appServerCache.getStatusID(
                                "IN", "2", getSession().getLocale()),
                        excludeCustomersInCluster, includeExternalInvoices, includePayByInvoices, finalizeRevenueInvoices);
                proxyPL.incrementBar();
                if (data == null || data.isEmpty()) {
                    proxyPL.setMessage(getResourceBundle().getString("msgNoInvoiceFound"));
                }
                return data;
            } finally {
                // When revenue invoices are being finalized, the progress process is left open and
                // the caller ends it. Otherwise it always ends here, even on failure.
                if (!finalizeRevenueInvoices)
                    proxyPL.endProcess(getSession());
            }
        }

    }

    @Override
    public ArrayList getConsolidatedInvoices(long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber,
                                             long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate,
                                             boolean excludeCustomersInCluster, boolean includeExternalInvoices, boolean includePayByInvoices,
                                             boolean finalizeRevenueInvoices, boolean emailInvoiceProcess, long invoiceBusinessUnitId) throws ServerArchipelException {
        Date fromInvoiceDate = ABSDateUtils.fromLongToDate(lfromInvoiceDate);
        Date toInvoiceDate = ABSDateUtils.fromLongToDate(ltoInvoiceDate);
        Date invoiceDate = ABSDateUtils.fromLongToDate(linvoiceDate);
        ArrayList data = null;
        data = pdInvoiceHeader.getConsolidatedInvoicesToPrint(invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, fromInvoiceNumber,
                toInvoiceNumber,
                fromInvoiceDate, toInvoiceDate, appServerCache.getStatusID(
                        "IN", "2", getSession().getLocale()),
                excludeCustomersInCluster, includeExternalInvoices, includePayByInvoices, finalizeRevenueInvoices,
                emailInvoiceProcess, invoiceBusinessUnitId);
        return data;

    }

    @Override
    @AbsTransactional(doCommit = true)
    public void cancelMiscellaneousCharge(long id) throws ServerArchipelException {
        // Canceling only sets the charge status to 1. The record itself is kept.
        pdMiscellaneousCharge.updateColumn("MISCELLANEOUSCHARGE", "CHARGESTATUS", id, 1);
    }


    @Override
    public PersistentObject getSoilCount(long id, boolean loadCirculatingInventory, boolean fromSoilCountEntryPerConsPoint,
                                         boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID) throws ServerArchipelException {
        SoilCount obj = new SoilCount(id);
        pdSoilCount.loadInfo(obj);
        ArrayList allLines = pdSoilCountLine.loadAll(obj.getID(), true, -1, obj.getDistributionPoint().getID(), obj.getCountDate(),
                false, calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, fromSoilCountEntryPerConsPoint);

        obj.setAllSoilLines(allLines);
        return obj;
    }

    @Override
    public List<Product> getProductsForSoilCount(long customerID, long ldate) throws ServerArchipelException {
        return pdProductListPerCustomer.getProductsForSoilCount(customerID, ABSDateUtils.fromLongToDate(ldate));
    }

    @Override
    public ArrayList getSizesForSoilCount(long customerID, long ldate, long productID) throws ServerArchipelException {
        return pdProductListPerCustomer.getSizesForSoilCount(customerID, ABSDateUtils.fromLongToDate(ldate), productID);
    }

    @Override
    public List<Product> getProductsForSoilCountFromWashPriceTable(long customerID, long ldate) throws ServerArchipelException {
        return pdProductListPerCustomer.getProductsForSoilCountFromWashPriceTable(customerID, ABSDateUtils.fromLongToDate(ldate));
    }

    @Override
    public ArrayList getSizesForSoilCountFromWashPriceTable(long customerID, long ldate, long productID) throws ServerArchipelException {
        return pdProductListPerCustomer.getSizesForSoilCountFromWashPriceTable(customerID, ABSDateUtils.fromLongToDate(ldate), productID);
    }

    @Override
    public SoilCount getSoilCount(long dipID, long customerID, long ldate, boolean loadCirculatingInventory) throws ServerArchipelException {

        // A missing company short name is treated as empty, so the case-insensitive comparison
        // never sees null.
        String companyShortName = databaseSettingsCache.getCompanyShortName();
        if (companyShortName == null)
            companyShortName = "";

        boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);

        SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);

        return settlementAndSoilCountProcessing.getSoilCount(dipID, customerID, ldate, loadCirculatingInventory, isBDE);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public SoilCount getOrCreateSoilCountForBagTagScan(long bagTagID, long distributionPointID) throws ServerArchipelException {
        return pdSoilCount.getOrCreateSoilCountForBagTagScan(bagTagID, distributionPointID);
    }

    /**
     * Saves the lines and then folds this scan's counts into the running totals before processing
     * the complete soil count. A value of -999 marks a total that has not been started yet.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void updateAndProcessSoilCountLinesForTs(SoilCount soilCount) throws ServerArchipelException {
        if (soilCount == null) return;
        // store all lines first
        for (Iterator it = soilCount.getAllSoilLines().iterator(); it.hasNext(); ) {
            SoilCountLine scl = (SoilCountLine) it.next();

            // Lines flagged 'I' are new. They must get their database ID before the column updates
            // below can address them.
            if (scl.getDbFlag() == 'I')
                scl.setID(pdSoilCountLine.create(scl));

            if (scl.getCounted() > 0)
                // update count keypad
                pdSoilCountLine.updateSoilCountLine(scl.getID(), 3, scl.getCounted());
            if (scl.getAbused() > 0)
                // update count abused
                pdSoilCountLine.updateSoilCountLine(scl.getID(), 4, scl.getAbused());
        }
        for (Iterator ite = soilCount.getAllSoilLines().iterator(); ite.hasNext(); ) {
            SoilLine stl = (SoilLine) ite.next();

            // An unset keypad total takes this scan's count as it is. Otherwise the count is
            // added, unless the count itself is -999. For example, 10 and 4 give 14.
            if (stl.getCountKeyPad() == -999) {
                stl.setCountKeyPad(stl.getCounted());
            } else if (stl.getCounted() != -999) {
                stl.setCountKeyPad(stl.getCountKeyPad() + stl.getCounted());
            }

            // Unlike the keypad total, an abused count of -999 is added as it is here.
            if (stl.getCountAbused() == -999) {
                stl.setCountAbused(stl.getAbused());
            } else {
                stl.setCountAbused(stl.getCountAbused() + stl.getAbused());
            }

            // Flagged for update, so the following processing stores the totals instead of
            // inserting the lines again.
            stl.setDbFlag('U');
        }

        billingService.processCompleteSoilCount(soilCount, false, false, -1, null, -1);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateAndProcessSoilCountLinesForTsBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException {

        billingService.calculateSoilCountLines(soilCount, customerID);
        billingService.processCompleteSoilCountBagTag(soilCount, customerID);

    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateSoilCountLinesForTsBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException {

        billingService.calculateSoilCountLines(soilCount, customerID);

        pdSoilCountLine.storeAll(soilCount.getID(), soilCount.getAllSoilLines());

        pdBagTag.updateSortedBagTag(soilCount.getBagTag().getID());
        pdStop.processScanBagTag(soilCount.getBagTag().getID());

        RouteControl rc = pdBagTag.getBagTagRouteControl(soilCount.getBagTag().getID());

        if (rc != null)
            pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", rc.getID(), 2);

    }

    @Override
    @AbsTransactional(doCommit = true)
    public SoilCountLine updateSoilCountLine(long slID, int col, int qty) throws ServerArchipelException {
        return pdSoilCountLine.updateSoilCountLine(slID, col, qty);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long addSoilCountLine(PersistentObject obj, boolean createContactRecord, boolean createSoilCountRecord)
            throws ServerArchipelException {
        // Without contact or soil count record creation, this is a plain generic create.
        if (!createContactRecord && !createSoilCountRecord)
            return genericCreate(obj);

        SoilCountLine scl = (SoilCountLine) obj;
        long id = -1;
        // The parent soil count is reused when one already exists. Otherwise it is created first,
        // so the line has a parent.
        if (createSoilCountRecord && scl.getSoilCount().getID() <= 0) {
            SoilCount soilCount = scl.getSoilCount();
            long scID = pdSoilCount.getUnique(soilCount);
            if (scID <= 0)
                pdSoilCount.create(soilCount);
            soilCount.setID(scID);
            scl.setSoilCount(soilCount);
        }

        id = pdSoilCountLine.create(scl);
        scl.setID(id);
        // A contact record is only created when the contact manager module is active and the
        // business unit's COG setting is 1 or 3. It is also skipped when the product, size and
        // finishing method are already in the customer's product list for the count date.
        if (createContactRecord) {
            // The quantity is read before scl is replaced by the contact manager version of the
            // line.
            int qty = scl.getCountKeyPad();
            BusinessUnit bu = getSession().getCurrentBusinessUnit();

            boolean hasCMgr = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTACTMANAGER);

            if (hasCMgr && (bu.getCreateContactCOG() == 1 || bu.getCreateContactCOG() == 3)) {
                // create new contact record for contact manager
                scl = pdSoilCountLine.getLineForContactManager(id);
                //check if exists
                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(scl.getSoilCount().getCountDate(),
                        scl.getSoilCount().getDistributionPoint().getDepartment().getCustomer().getID(), scl.getProduct().getID(),
                        scl.getSizeDefinition().getID(), scl.getFinishingMethod().getID(), -1, false);
                if (plpc == null) {
                    billingService.createContactForSoilCount(scl.getSoilCount().getDistributionPoint(), scl.getSoilCount().getCountDate(),
                            scl.getProduct().getCode(), scl.getSizeDefinition().getCode(), scl.getFinishingMethod().getCode(), qty, 0);
                }
            }
        }
        return id;
    }


    @Override
    @AbsTransactional(doCommit = true)
    public void updateRoutesReadyForMarkedTransfer(List<RouteControl> routes, int option, boolean packingNoteObligated) throws ServerArchipelException {
        // All affected route controls are locked before any of them is updated.
        List<Long> routeControlIDList = routes.stream().map(rc -> rc.getID()).collect(Collectors.toList());

        pdRouteControl.lockRouteControls(routeControlIDList);

        for (Iterator it = routes.iterator(); it.hasNext(); ) {
            RouteControl rc = (RouteControl) it.next();
            pdRouteControl.updateMarkTransfer(rc.getID(), option, packingNoteObligated, rc.hasOnlyPickStops());
        }
    }

    /**
     * Moves each stop to the route control of destRoute on the destination date by copying it. The
     * copy gets status 3 and no stop number, times or reason code. The source stop is kept with
     * status 2 and a link to its copy. The returned list always has two entries: index 0 holds the
     * packing note IDs and index 1 holds the work order data, both filled only when the washroom
     * module is active.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public ArrayList moveStops(List<Stop> stops, long ldestDate, Route destRoute, int originalRoutPackingStatus,
                               long originalRCDrivingDate, long sourceStockroomLocID, long targetStockroomLocID)
            throws ServerArchipelException {

        Date destDate = ABSDateUtils.fromLongToDate(ldestDate);
        boolean hasWashRoom = false;
        boolean hasPWBBasis = false;
        int sysSettingDeliveryDateDetermination = 0;
        int ssDelVarDateDetermination = 0;
        boolean ssPWBScanByRoute = false;

        ArrayList pnIDs = new ArrayList();
        ArrayList woIDs = new ArrayList();
        ArrayList idS = new ArrayList(2);

        hasWashRoom = systemSettingsAndModulesMgr.hasModule(ABSModules.WASHROOM);
        hasPWBBasis = systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS);
        sysSettingDeliveryDateDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
        ssDelVarDateDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELVARDATEDETERMINATION");
        ssPWBScanByRoute = systemSettingsAndModulesMgr.getBooleanSettingValue("PWBSCANBYROUTE");

        // Looked up once and shared by every moved stop, so all copies land on the same route
        // control. It is dereferenced for every stop, so a missing route control for that route
        // and date fails on the first stop.
        RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(destRoute.getID(), destDate);
        RouteControl originalRC = null;

        for (Iterator it = stops.iterator(); it.hasNext(); ) {
            Stop stop = (Stop) it.next();
            // The first stop's route control stands for the source route of the whole batch. Its
            // packing status and driving date are overwritten with the values the caller passed
            // in, and the checks after the loop rely on them.
            if (originalRC == null) {
                originalRC = stop.getRouteControl();
                originalRC.setPackingstatus(originalRoutPackingStatus);
                originalRC.setDrivingDate(ABSDateUtils.fromLongToDate(originalRCDrivingDate));
            }

            Stop newStop = (Stop) stop.makeCopy();

            newStop.setStatus(3);
            newStop.setRouteControl(rc);
            newStop.setStopNumber(0); // delete route order
            newStop.setArrivalTime(null);
            newStop.setDepartureTime(null);
            newStop.setReasonCode(null);
            newStop.setEmailStatusCNTUsageRpt(0);

            // The copy must be created first. Every update below needs both the old and the new
            // stop ID.
            newStop.setID(pdStop.create(newStop));

            stop.setMoveToStop(newStop);
            stop.setStatus(2);
            pdStop.store(stop);

            // update id of new stop in straightEvenReturn table
            pdStraightEvenReturn.updateRecordsForMoveStop(stop.getID(), newStop.getID());

            //update delivery history records for move stop
            ArrayList<Long> packingNotesUpdated = pdDeliveryHistory.updateDeliveryHistoryForRouteStop(stop.getID(),
                    destDate);

            // collect packing notes and work orders to move if the washroom module is active
            if (hasWashRoom) {
                // Reassigned on each pass, so only the last stop's packing notes and work orders
                // reach the post-processing after the loop.
                pnIDs = pdPackingNote.getPackingNotesToMove(stop.getID());
                woIDs = pdWorkOrder.updateMountingAndSalesOrdersToMove(stop.getRouteControl().getID(), stop.getID(), rc, newStop.getID());
            }

            // update processed delivery variations record for move stop
            pdDeliveryVariations.updateProcessedDeliveryVariationsForMoveStop(stop.getID(), destDate);

            // update packing note record for move stop
            pdPackingNote.updatePackingNotesForMoveStop(stop.getID(), newStop.getID(), rc, 0, destDate);

            // update delivery scan records for move stop
            pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stop.getID(), rc.getID());

            // update client delivery note records
            if (hasPWBBasis && ssPWBScanByRoute) {
                pdClientDeliveryNote.updateClientDeliveryNotesForMoveStop(stop.getID(), newStop.getID(), rc, 0, destDate);
            }


            // update unique item routes for move stop
            if (sysSettingDeliveryDateDetermination == 1) {
                pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stop.getID(), true, rc.getRoute().getID(), newStop.getID(), rc.getDrivingDate(), true);
                pdUniqueItemRoute.updateUniqueItemsForMoveStop(stop.getID(), -1, rc.getRoute().getID(), newStop.getID(), rc.getDrivingDate());
                if (packingNotesUpdated != null) {
                    for (Long pnId : packingNotesUpdated) {
                        pdUniqueItemRoute.updateUniqueItemsForMoveStop(stop.getID(), pnId, rc.getRoute().getID(), newStop.getID(), rc.getDrivingDate());
                    }
                }
            }

            // update not processed delivery variations records for move stop
            if (ssDelVarDateDetermination == 1) {
                // Not-processed delivery variations are only re-dated when the move actually
                // changes the driving date.
                if (ABSDateUtils.compareSQLDates(originalRC.getDrivingDate(), destDate) != 0)
                    pdDeliveryVariations.updateNotProcessedDeliveryVariationsForMoveStop(stop.getID(), destDate, originalRC.getDrivingDate());
            }

            // update bag tag
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS))
                pdBagTag.updateBagTagsForMoveStop(stop, newStop);
        }

        boolean updateRouteControl = false;

        DTORouteControlPackingStatus dtoPackingStatus = pdRouteControl.updateRouteControlPackingStatus(rc);

        // The destination is forced back to packing status 2 when all of these hold: the source
        // route was at 2, the recalculated status came back as 1 or -1, and no stops are in
        // progress or processed.
        if (originalRC != null && originalRC.getPackingstatus() == 2 &&
                dtoPackingStatus != null &&
                (dtoPackingStatus.getPackingStatusAfterUpdate() == 1
                        ||
                        dtoPackingStatus.getPackingStatusAfterUpdate() == -1)
                &&
                ((dtoPackingStatus.getCountStatusInProgress() +
                        dtoPackingStatus.getCountStatusProcessed()) == 0)) {
            pdRouteControl.updateColumn("ROUTECONTROL", "PACKINGSTATUS",
                    rc.getID(), 2, 2);
        }

        // The source route control's packing status is recalculated only after all stops have been
        // moved.
        if (originalRC != null) {
            pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(originalRC, false);
        }

        idS.add(0, pnIDs);
        idS.add(1, woIDs);

        // idS always holds two entries at this point, so only the washroom flag decides this
        // block.
        if (hasWashRoom && idS != null && !idS.isEmpty()) {

            // Each work order entry is a list of [Long ID, Integer origin]. The casts fail if the
            // data layer returns another shape.
            for (Iterator itWo = woIDs.iterator(); itWo.hasNext(); ) {
                // id and origin of the work order
                ArrayList woData = (ArrayList) itWo.next();
                long woID = (Long) woData.get(0);
                int origin = (Integer) woData.get(1);
                Main.getBean(BackOrderProcessing.class).processWorkOrderToMove(woID, origin,
                        sourceStockroomLocID, targetStockroomLocID, false, destDate);
            }

            for (Iterator itPn = pnIDs.iterator(); itPn.hasNext(); ) {
                long woID = (Long) itPn.next();
                // Packing notes are moved as work orders with the fixed origin 90 and the last
                // flag set to true, unlike the regular work orders above.
                Main.getBean(BackOrderProcessing.class).processWorkOrderToMove(woID, 90,
                        sourceStockroomLocID, targetStockroomLocID, true, destDate);
            }
        }
        return idS;

    }

    @Override
    @AbsTransactional(doCommit = true)
    public void cancelStop(long stopID, boolean reactivateStop) throws ServerArchipelException {
        billingService.cancelStop(stopID, reactivateStop);
    }

}
