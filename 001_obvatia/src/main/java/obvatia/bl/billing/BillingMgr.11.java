package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SendDeliveryNotesByEmail;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSafetyCheckPerTruck;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDProofOfVisitHistory;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

    private IPDCustomerSpecialCharge pdCustomerSpecialCharge;

    private IPDRouteControl pdRouteControl;
    private IPDRouteStop pdRouteStop;
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDInvoiceLine pdInvoiceLine;

    private IPDCustomer pdCustomer;

    private IPDStop pdStop;
    private IPDPlant pdPlant;
    private IPDRoute pdRoute;
    private IPDStraightEvenReturn pdStraightEvenReturn;
    private IPDPackingNote pdPackingNote;
    private IPDDeliveryScan pdDeliveryScan;
    private IPDUniqueItemRoute pdUniqueItemRoute;
    private IPDSafetyCheckPerTruck pdSafetyCheckPerTruck;
    private IPDContact pdContact;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDProofOfVisitHistory pdProofOfVisitHistory;
    
    private IPDWorkOrder pdWorkOrder;
    
    private IPDClientDeliveryNote pdClientDeliveryNote;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @AbsTransactional(doCommit = true)
    public List<Stop> cancelBringStopNoDelivery(List<RouteControl> routeControlList, String msgStop,
                            String msgForCustomer, String msg,
                            int settingActionForBringStops) throws ServerArchipelException {
        ArrayList<Stop> list = new ArrayList<>();
        // settingActionForBringStops == 1 is passed through to choose which set of bring stops is
        // loaded.
        List<Stop> stopList = pdRouteStop.getStopsSatusBring(routeControlList, settingActionForBringStops == 1);
        for (Iterator<Stop> it = stopList.iterator(); it.hasNext();) {
            Stop stop = it.next();

            // Stops that still have work orders or packing notes are left out. Only stops without
            // them are returned or canceled.
            boolean existStop = pdWorkOrder.existWorkOrdersAndPackNotesForCancelStop(stop);

            if (!existStop) {
                // With setting 3, each stop is only logged as a warning. It is neither canceled
                // nor deleted.
                if (settingActionForBringStops == 3) {
                    String msgWarning = msgStop + " "
                            + stop.getStopNumber()
                            + " " + msgForCustomer + " "
                            + stop.getCustomer().getNumber() + " " + msg;
                    ExceptionHandlerServer.writeMessageToDatabase(2, getSession().getSysUserProfile().getName(),
                            msgWarning, null, null);
                }
                list.add(stop);
            }
        }
        // With settings other than 1 or 2, or with nothing to process, the stops found are
        // returned without being changed. With 1 or 2 they are processed, and an empty list is
        // returned.
        if ((settingActionForBringStops != 1 && settingActionForBringStops != 2) || list.isEmpty()) {
            return list;
        }

        cancelOrDeleteStop(list, settingActionForBringStops == 1);

        return new ArrayList<>();
    }

    /**
     * cancelOrDelete true sets the stops to status 1. False deletes them, after contacts, invoice
     * headers, proof-of-visit records and soil-ticket links are first released from them.
     */
    @AbsTransactional(doCommit = true)
    public void cancelOrDeleteStop(ArrayList stopList, boolean cancelOrDelete)
            throws ServerArchipelException {

        int sysSettingDeliveryDateDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
        boolean hasPWBBasis = systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS);
        boolean ssPWBScanByRoute = systemSettingsAndModulesMgr.getBooleanSettingValue("PWBSCANBYROUTE");

        // Records that point to the stops are released first, for both cancel and delete. The
        // delete branch removes the stops only after these records no longer refer to them.
        pdStraightEvenReturn.updateRecordsForCancelStop(stopList);
        pdPackingNote.updatePackingNotesForCancelStop(stopList);
        // -1 is passed as the target, since the stops are being canceled, not moved to another
        // route.
        pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stopList, -1L);

        if (hasPWBBasis && ssPWBScanByRoute) {
            pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(stopList);
        }
        // Unique-item routes are released only when DELIVERYDETERMINATION is 1.
        if (sysSettingDeliveryDateDetermination == 1) {
            pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stopList, false, -1L, -1L, null, false);
        }
        pdWorkOrder.updateWorkOrdersForCancelStop(stopList);
        if (cancelOrDelete) {
            pdStop.updateStopsStatus(stopList, 1);
        } else {
            pdContact.updateContactForCancelStop(stopList);
            pdInvoiceHeader.updateInvoiceHeaderForCancelStop(stopList);
            pdProofOfVisitHistory.updateProofOfVisitForCancelStop(stopList);
            pdStop.unlinkFromStop(stopList, "SOILTICKET");
            pdStop.removeStops(stopList);
        }
    }

    @AbsTransactional(doCommit = true)
    public void reactivateStop(long stopID, long ldrivingDate) throws ServerArchipelException {
        Date drivingDate = ABSDateUtils.fromLongToDate(ldrivingDate);
        Stop stop = new Stop(stopID);
        pdStop.loadInfo(stop);
        // Status 0 sets the stop active again. The route stop and route control are then loaded,
        // because the plant used next is read from them.
        stop.setStatus(0);

        pdStop.store(stop);
        if (stop.getRouteStop() != null) {
            pdRouteStop.loadInfo(stop.getRouteStop());
        }
        pdRouteControl.loadInfo(stop.getRouteControl());
        
        // Returns are linked again to this stop for its customer, delivery point, plant and the
        // given driving date.
        pdStraightEvenReturn.updateRecordsForStop(stop.getCustomer().getID(), drivingDate, stop.getID(),
                stop.getDeliveryPoint(), (stop.getRouteControl().getPlant()).getID());
    }

    @AbsTransactional(doCommit = true)
    public void autoOrderStops(List stops) throws ServerArchipelException {
        if (stops == null || stops.isEmpty()) {
            return;
        }
        Collections.sort(stops, new StopComparator());

        // Sorted by stop number, so stops still numbered 0 come first and are taken one by one
        // here.
        for (int i = 0; i < stops.size(); i++) {
            Stop stop1 = (Stop) stops.get(i);
            // Only stops with number 0 are moved. Each one is placed after the last later stop of
            // the same customer.
            if (stop1.getStopNumber() == 0) {
                int found = 0;
                long dp1 = 0;
                long dp2 = 0;

                if (stop1.getDeliveryPoint() != null) {
                    dp1 = stop1.getDeliveryPoint().getID();
                }
                // The scan goes from the end back toward i. A match on customer and delivery point
                // always overwrites found. A match on customer alone sets found only while nothing
                // is set yet. So the lowest index with the same customer and delivery point wins,
                // else the highest index with the same customer.
                for (int j = stops.size() - 1; j > i; j--) {
                    Stop stop2 = (Stop) stops.get(j);
                    // dp2 is not reset when stop2 has no delivery point, so it keeps the ID of the
                    // last stop checked. A stop without a delivery point can therefore still count
                    // as a delivery-point match.
                    if (stop2.getDeliveryPoint() != null) {
                        dp2 = stop2.getDeliveryPoint().getID();
                    }
                    if (stop1.getCustomer().getID() == stop2.getCustomer().getID()
                            && dp1 == dp2) {
                        found = j + 1;
                    } else if (stop1.getCustomer().getID() == stop2.getCustomer().getID()
                            && found == 0) {
                        found = j + 1;
                    }
                }
                // found is j + 1 so the stop goes after the match. Because j > i, removing index i
                // after the insert leaves the inserted copy at found - 1. The i-- runs index i
                // again, since a new stop has moved into that place.
                if (found > 0) {
                    // -1 marks the stop as placed. Without it, the stop would still read 0 when
                    // the loop reaches it again, and it could be moved over and over.
                    stop1.setStopNumber(-1);
                    stops.add(found, stop1);
                    stops.remove(i);
                    i--;
                }
            }
        }
        int j = 0;
        // Final numbers go up in steps of 5 and start at 1: positions 0, 1, 2, 3 get 1, 5, 10, 15.
        // Math.max keeps the first stop from getting 0, the value that means "unnumbered".
        for (Iterator it = stops.iterator(); it.hasNext(); j++) {
            Stop stop = (Stop) it.next();
            stop.setStopNumber(Math.max(1, j * 5));
            pdStop.store(stop);
            //do work orders for the specified stop
            pdPackingNote.updatePackingNotesForStopNumber(stop.getID(), stop.getStopNumber());
            pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(stop.getID(), stop.getStopNumber());
            pdWorkOrder.updateWorkOrderForStopNumber(stop.getID(), stop.getStopNumber());
        }
    }

    /**
     * Orders stops by stop number, lowest first. Equal numbers compare as 0, so Collections.sort
     * keeps their input order.
     */
    private static class StopComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            Stop stop1 = (Stop) o1;
            Stop stop2 = (Stop) o2;
            if (stop1.getStopNumber() > stop2.getStopNumber()) {
                return 1;
            } else if (stop1.getStopNumber() < stop2.getStopNumber()) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    @AbsTransactional(doCommit = true)
    public void swapStops(Stop stop1, Stop stop2) throws ServerArchipelException {
        try {
            // Both numbers are read before either stop is changed. The second stop then gets the
            // first stop's old number, not the number it was just given.
            int stopnr1 = stop1.getStopNumber();
            int stopnr2 = stop2.getStopNumber();

            stop1.setStopNumber(stopnr2);
            pdStop.store(stop1);
            //do work orders for the specified stop
            pdPackingNote.updatePackingNotesForStopNumber(stop1.getID(), stopnr2);
            pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(stop1.getID(), stopnr2);
            pdWorkOrder.updateWorkOrderForStopNumber(stop1.getID(), stopnr2);

            stop2.setStopNumber(stopnr1);
            pdStop.store(stop2);
            pdPackingNote.updatePackingNotesForStopNumber(stop2.getID(), stopnr1);
            pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(stop2.getID(), stopnr1);
            pdWorkOrder.updateWorkOrderForStopNumber(stop2.getID(), stopnr1);

        } catch (RecordChangedException ex) {
            throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Stop_is_locked"));
        }
    }

    /**
     * Returns null when the customer has no route stop on that date. Returns RouteStop(0) when a
     * stop for that route stop has status 1 or 2. Returns RouteStop(-1) when stops exist for that
     * route stop, or for route-stop ID -1, but none of them has status 1 or 2. Returns the route
     * stop itself only when it has no stops yet.
     */
    public RouteStop getFirstRouteStopWithoutStop(long routeControlID,
            long visitDate, long customerID, long deliveryPointID, long routeID)
            throws ServerArchipelException {

        RouteStop emptyRs;

        DeliverySchemeProcedures deliverySchemesProcedures =
                Main.getBean(DeliverySchemeProcedures.class);

        RouteStop routeStop =
                deliverySchemesProcedures.getRouteStopForCustomer(ABSDateUtils.fromLongToDate(visitDate),
                        customerID, deliveryPointID, routeID);
        if (routeStop == null) {
            return null;
        }
        emptyRs = null;
        ArrayList stops =
                pdStop.getStopsPerRouteStop(routeStop.getID(),
                routeControlID, customerID);

        if (stops == null || stops.isEmpty()) {
            emptyRs = routeStop;
        } else {
            for (Iterator it2 = stops.iterator(); it2.hasNext();) {
                Stop stop = (Stop) it2.next();
                // One stop with status 1 or 2 is enough to give the 0 result, whatever the other
                // stops hold.
                if (stop.getStatus() == 1 || stop.getStatus() == 2) {
                    return new RouteStop(0);
                }

            }
        }

        // emptyRs is still null here only when stops were found and none had status 1 or 2. In
        // that case stops is never null or empty again, so the branch always ends with
        // RouteStop(-1).
        if (emptyRs == null) {
            stops = pdStop.getStopsPerRouteStop(-1, routeControlID, customerID);
            if (stops == null || stops.isEmpty()) {
                return emptyRs;
            }
            return new RouteStop(-1);
        }
        return emptyRs;
    }

    @AbsTransactional(doCommit = true)
    public void renumberStops(long routeControlID) throws ServerArchipelException {


        ArrayList<Stop> stops = pdStop.getCollectionToAutoOrder(routeControlID, false);
        if (stops == null || stops.isEmpty()) {
            return;
        }
        Iterator<Stop> it = stops.iterator();
        // Holds the numbers already in use. New numbers are added as they are handed out, so no
        // two stops in this pass get the same number.
        ArrayList stopsNr = new ArrayList();
        while (it.hasNext()) {
            Stop stop = it.next();
            if (stop.getStopNumber() > 0) {
                stopsNr.add(stop.getStopNumber());
            }
        }
        int prevStopNr = 0;
        for (it = stops.iterator(); it.hasNext();) {
            Stop stop = it.next();
            if (stop.getStopNumber() != 0) {
                continue;
            }
            prevStopNr++;
            // stopsNr holds Integer objects, and prevStopNr is boxed the same way, so contains
            // compares the values.
            while (stopsNr.contains(prevStopNr)) {
                prevStopNr++;
            }
            stop.setStopNumber(prevStopNr);
            stopsNr.add(prevStopNr);
            pdStop.store(stop);
            //do work orders fo the specifed stop
            pdPackingNote.updatePackingNotesForStopNumber(stop.getID(), prevStopNr);
            pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(stop.getID(), prevStopNr);
            pdWorkOrder.updateWorkOrderForStopNumber(stop.getID(), prevStopNr);
        }


    }

    public boolean checkAppendixGarmentCharges(long invHeaderID) throws ServerArchipelException {
        return billingService.checkAppendixGarmentCharges(invHeaderID);
    }

    public ArrayList checkAppendixGarmentCharges(long invHeaderID, String languageCode) throws ServerArchipelException {
        return billingService.checkAppendixGarmentCharges(invHeaderID, languageCode);
    }

    public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invHeaderId)
            throws ServerArchipelException {
        return billingService.checkAppendixToBeReturnedGarments(customerNumber, languageCode, invHeaderId);
    }

    public boolean checkAppendixInvoiceAdditions(long invHeaderID, String languageCode) throws ServerArchipelException {
        return billingService.checkAppendixInvoiceAdditions(invHeaderID, languageCode);
    }

    public void exportInvoicesToEDIFakt(CallbackObject pl, long masterAccountID, long lfromDate, long ltoDate) throws ServerArchipelException {

        Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

        try {
            proxyPL.startProcess();
            EDIFaktSystem ediFaktSystem = Main.getBean(EDIFaktSystem.class);
            ediFaktSystem.exportInvoicesToEDIFakt(proxyPL, masterAccountID,
                    ABSDateUtils.fromLongToDate(lfromDate), toDate);
        } catch (ProcessCancelledException e) {
            return;
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    public void exportInvoicesToEDIFaktOIO(CallbackObject pl, boolean exportedFromScheduledProcess, int ediMethod,
                    long newFromDate, long newToDate, long minDebtorNr, long maxDebtorNr,
                    long minPayByNr, long maxPayByNr, long minInvoiceFrequency,
                    long maxInvoiceFrequency, String minCluster, String maxCluster)
            throws ServerArchipelException {

        Date fromDate = ABSDateUtils.fromLongToDate(newFromDate);
        Date toDate = ABSDateUtils.fromLongToDate(newToDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

        try {
            proxyPL.startProcess();

            EDIFaktSystem ediFaktSystem = Main.getBean(EDIFaktSystem.class);

            // The scheduled-process flag is not passed on. null and -1 are passed in its place.
            ediFaktSystem.exportInvoicesToEDIFaktOIO(proxyPL, null, ediMethod,
                    fromDate, toDate, minDebtorNr, maxDebtorNr, minPayByNr,
                    maxPayByNr, minInvoiceFrequency, maxInvoiceFrequency,
                    minCluster, maxCluster, -1);
        } catch (ProcessCancelledException e) {
            return;
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    public void exportInvoicesToAvenance(CallbackObject pl, long masterAccountID, long lfromDate, long ltoDate) 
            throws ServerArchipelException {

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();

            ExportInvoicesToAvenance exportInvoicesToAvenance = Main.getBean(ExportInvoicesToAvenance.class);
            exportInvoicesToAvenance.exportInvoicesToAvenance(proxyPL, masterAccountID,
            							 ABSDateUtils.fromLongToDate(lfromDate),
                                         ABSDateUtils.fromLongToDate(ltoDate));
        } catch (ProcessCancelledException e) {
            return;
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    public InvoiceHeader getMinSplitupInvoice(long invoiceHeaderID) throws ServerArchipelException {
        InvoiceHeader minInvoice = new InvoiceHeader(invoiceHeaderID);
        pdInvoiceHeader.loadInfo(minInvoice);
        // Without a split-up code the invoice is not part of a split, so null is returned.
        if (minInvoice.getSplitUpCode() == null) {
            return null;
        }

        // From all split-up invoices that share customer, date, frequency and business unit, the
        // one with the lowest invoice number is kept. It is then loaded again with export details.
        ArrayList invoicesSplitUp = pdInvoiceHeader.getAddSplitUpInvoices(minInvoice.getID(),
                minInvoice.getCustomer().getID(),
                minInvoice.getInvoiceDate(),
                minInvoice.getInvoiceFrequency().getID(),
                minInvoice.getInvoiceBusinessUnit().getID());
        for (Iterator it = invoicesSplitUp.iterator(); it.hasNext();) {
            InvoiceHeader ih = (InvoiceHeader) it.next();
            if (ih.getInvoiceNumber() < minInvoice.getInvoiceNumber()) {
                minInvoice = ih;
            }
        }
        minInvoice = (InvoiceHeader) pdInvoiceHeader.getInvoiceInfoForExport(minInvoice);
        return minInvoice;

    }

    public ArrayList getAppendixesToPrintForInvoice(long invoiceID, boolean reprint, boolean exceptAcceptGiro)
            throws ServerArchipelException {
		return getAppendixesToPrintForInvoice(invoiceID, 0, reprint, exceptAcceptGiro);
	}

	public ArrayList getAppendixesToPrintForInvoice(long invoiceID, int appendixType,
                                                    boolean reprint, boolean exceptAcceptGiro)
            throws ServerArchipelException {
        return pdInvoiceHeader.getAppendixesToPrintForInvoice(invoiceID, appendixType, reprint, exceptAcceptGiro);
    }

    public ArrayList getAppendixesToPrintForInvoice(long invoiceID, boolean reprint, boolean exceptAcceptGiro, 
    		boolean onlyDirect)
            throws ServerArchipelException {
        return pdInvoiceHeader.getAppendixesToPrintForInvoice(invoiceID,0, reprint, exceptAcceptGiro, onlyDirect);
    }

    @AbsTransactional(doCommit = true)
    public void deleteSafetyCheckPerTruck(long parentID, long safetyCheckID) throws ServerArchipelException {
        pdSafetyCheckPerTruck.removeSafetyCheckPerTruck(parentID, safetyCheckID);
    }

    public int settleCreditCardTransactions(CallbackObject pl, HashMap<RemitBatch, List<Long>> cctsPerRB, long buID) 
    		throws ServerArchipelException {
        try {
            return ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction()
                    .settleTransactions(pl, cctsPerRB, buID, null, null);
        } catch (ProcessCancelledException e) {
            // 3 is the result returned when settlement is canceled.
            return 3;
        }
    }

    public ArrayList finalizeInvoice(InvoiceHeader invoiceHeader)
            throws ServerArchipelException {
        try {
            ArrayList oneInvoice = new ArrayList();
            oneInvoice.add(invoiceHeader.getID());
            InvoiceFinalization invoiceFinalization = Main.getBean(InvoiceFinalization.class);

            BusinessUnit invoiceBU = getSession().getCurrentBusinessUnit();
            // When the invoice belongs to a different business unit than the session's, that unit
            // and its plant are loaded, and it is used for finalization.
            if (invoiceHeader.getInvoiceBusinessUnit().getID() != getSession().getCurrentBusinessUnit().getID()) {
            	pdBusinessUnit.loadInfo(invoiceHeader.getInvoiceBusinessUnit());
            	pdPlant.loadInfo(invoiceHeader.getInvoiceBusinessUnit().getPlant());
            	invoiceBU = invoiceHeader.getInvoiceBusinessUnit();
            }
            return invoiceFinalization.finalizeInvoices(
                    null,
                    oneInvoice,
                    -1,
                    -1,
                    -1,
                    -1,
                    null,
                    true,
                    true,
                    false,
                    true,
                    null,
                    true,
                    false,
                    -1,
                    -1,
                    false,
                    false,
                    false,
                    -1,
                    invoiceBU,
                    false, false, false
                    );
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices");
        }
        return new ArrayList();

    }

    public CreditCardTransaction findCreditCardTransaction(long arTransactionID) 
    		throws ServerArchipelException {
        try {
            return billingService.findCreditCardTransaction(arTransactionID);
        } catch (ExhaustedResultSetException e) {
            return null;
        }
    }

    public boolean isLastGeneratedInvoice(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        return pdInvoiceHeader.isLastGeneratedInvoice(invoiceHeader);
    }

    public boolean isOpenCashApplication(long creditInvoiceID, InvoiceHeader originalInvoiceHeader)
            throws ServerArchipelException {
        return pdInvoiceHeader.isOpenCashApplication(creditInvoiceID, originalInvoiceHeader);
    }

    public boolean hasHouseRouteOnCurrentPlant() throws ServerArchipelException {
        return pdRoute.hasHouseRouteOnCurrentPlant();
    }

    public boolean hasSpecialInvoiceLineType(long customerID, long specialChargeID) throws ServerArchipelException {
        return pdCustomerSpecialCharge.hasSpecialInvoiceLineType(customerID, specialChargeID);
    }

    public boolean hasUnSettledInvoiceLine(String specialChargeCode) throws ServerArchipelException {
        return pdInvoiceLine.hasUnSettledInvoiceLine(specialChargeCode);
    }

    public InvoiceHeader getInvoiceHeaderByNumber(long nr) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceHeaderByNumber(nr);
    }

    @AbsTransactional(doCommit = true)
    public void updateColumn(String tableName, String columnName, long id, Object value, int sqlType)
            throws ServerArchipelException {
        pdCustomer.updateColumn(tableName, columnName, id, value, sqlType);
    }

    public void updateEmailStatusReadyToBeSent(long id) throws ServerArchipelException {
        SendDeliveryNotesByEmail sendReportsByEmail = Main.getBean(SendDeliveryNotesByEmail.class);
        sendReportsByEmail.updateEmailStatusForPackingNote(new PackingNote(id));
    }
}
