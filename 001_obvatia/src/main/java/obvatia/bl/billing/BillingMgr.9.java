package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.RouteStop;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDRouteDocumentGenerationQ;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDLedgerAcctsPerTurnovergroup;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteControlExtraInfo;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.plant.IPDDepot;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.text.MessageFormat;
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
    
    private IPDRouteStop pdRouteStop;

    private IPDTurnoverGroup pdTurnoverGroup;

    private IPDInvoiceHeader pdInvoiceHeader;

    private IPDDepot pdDepot;

    private IPDLedgerAcctsPerTurnovergroup pdLedgerAcctsPerTurnovergroup;
  
    private IPDStop pdStop;    

    private IPDRoute pdRoute;
    
    private IPDRouteControlExtraInfo pdRouteControlExtraInfo; 
       
    private IPDRouteDocumentGenerationQ pdRouteDocumentGenerationQ;
    
    private RouteControlFinalizationService routeControlFinalizationService;
    
    private DatabaseSettingsCache databaseSettingsCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    /**
     * The printer is chosen by the company short name, compared case-insensitively. Any unmatched
     * name uses the default text printer.
     */
    public void printInvoices(CallbackObject pl, ArrayList invoiceIDList, boolean sortingType, boolean passIDs, String dialogCode) throws ServerArchipelException {
        String companyName = databaseSettingsCache.getCompanyShortName();
        if(CustomerCode.AMM.getCode().equalsIgnoreCase(companyName)){
            Main.getBean(PrintAmeriPrideInvoiceToTextFile.class).printInvoices(pl, invoiceIDList, sortingType, passIDs, dialogCode);
        }else if(CustomerCode.PCO.getCode().equalsIgnoreCase(companyName)){
            Main.getBean(PrintInvoiceToTextFileParis.class).printInvoices(pl, invoiceIDList, sortingType, passIDs, dialogCode);
        }else{
            Main.getBean(PrintInvoiceToTextFile.class).printInvoices(pl, invoiceIDList, sortingType, passIDs, dialogCode);
        }
    }

    /**
     * A user cancellation is logged and then rethrown, so the caller still sees it.
     */
    @AbsTransactional(doCommit = true)
    public void printRouteSettlement(CallbackObject pl, ArrayList routeControlIDList, boolean sortingType, String dialogCode) throws ServerArchipelException {
        try {
            RouteSettlementReportGenerator routeSettlementReportGenerator = Main.getBean(RouteSettlementReportGenerator.class);
            routeSettlementReportGenerator.printRouteSettlement(pl, routeControlIDList, dialogCode);
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process PrintRouteSettlement cancelled by user!");
            throw pce;
        }
    }    

    
    /**
     * Only the HUE printer ignores languageID.
     */
    public void printSoilTicket(CallbackObject pl, ArrayList soilTicketIDList, long languageID, String dialogCode) throws ServerArchipelException {
        String companyName = databaseSettingsCache.getCompanyShortName(); 
        if(CustomerCode.HUE.getCode().equalsIgnoreCase(companyName)){
            Main.getBean(PrintSoilTicketToTextFileHUE.class).printSoilTicket(pl, soilTicketIDList, dialogCode);
        }else{
            SoilTicketReportGenerator soilTicketReportGenerator = Main.getBean(SoilTicketReportGenerator.class);
            soilTicketReportGenerator.printSoilTicket(pl, soilTicketIDList, languageID, dialogCode);
        }
    }

    /**
     * The attachInvoices and printInvoiceDate parameters are not passed on. Only the list, sorting
     * type and dialog code reach the printer.
     */
    public void printStatements(CallbackObject pl, ArrayList statementNumberList, int sortingType, boolean attachInvoices, long printInvoiceDate, String dialogCode) throws ServerArchipelException {
        Main.getBean(PrintStatementToTextFile.class).printStatements(pl, statementNumberList, sortingType, dialogCode);
    }

    public List<StopVO> getStopsForRCList(SelectionCriteria sc, List<Long> rcIds) throws ServerArchipelException {
        return billingService.getStopsForRCList(sc, rcIds);
    }

    public ArrayList<Stop> getAllStopsForMaps(SelectionCriteria sc, long deliveredForRcID, boolean isSettlementActive) throws ServerArchipelException {
        return billingService.getAllStopsForMaps(sc, deliveredForRcID, isSettlementActive);
    }

    @AbsTransactional(doCommit = true)
    public void createSoilTickets(CallbackObject pl, List<RouteControl> routeControls, String dialogCode) throws ServerArchipelException {
        SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
        settlementAndSoilCountProcessing.createSoilTickets(pl, routeControls, dialogCode);
    }

    /**
     * Only active turnover groups are loaded, and each one is given the ledger accounts specific
     * to this country and market segment.
     */
    public ArrayList getAllTurnoverGroupsWithSpLedgerAcc(long countryID, long marketSegmentID) throws ServerArchipelException {
        ArrayList allTurnoverGroupsWithSpLedgerAcc = new ArrayList();
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("active", 1, "Y", 9);
        ArrayList allTurnoverGroups = pdTurnoverGroup.getCollection(sc, false);
        TurnoverGroup tg;
        for (Iterator it = allTurnoverGroups.iterator(); it.hasNext(); ) {
            tg = (TurnoverGroup) it.next();
            tg.setLedgerAccounts(pdLedgerAcctsPerTurnovergroup.loadAllSpecific(countryID, marketSegmentID, tg.getID()));
            allTurnoverGroupsWithSpLedgerAcc.add(tg);
        }
        return allTurnoverGroupsWithSpLedgerAcc;
    }

    @AbsTransactional(doCommit = true)
    public void storeAllSpecificLedgerAccounts(List specificLedgerAccounts) throws ServerArchipelException {
        pdLedgerAcctsPerTurnovergroup.storeAllSpecific(specificLedgerAccounts);
    }

    public TurnoverGroup getTurnoverGroupWithSpLedgerAcc(long countryID, long marketSegmentID, long turnoverGroupID) throws ServerArchipelException {
        TurnoverGroup tg = new TurnoverGroup(turnoverGroupID);
        pdTurnoverGroup.loadInfo(tg);
        tg.setLedgerAccounts(pdLedgerAcctsPerTurnovergroup.loadAllSpecific(countryID, marketSegmentID, tg.getID()));
        return tg;
    }

    /**
     * Errors from the cancellation loop are reported through the progress listener rather than
     * rethrown, and endProcess always runs. On such an error the returned count stays at 0.
     */
    @AbsTransactional(doCommit = true)
    public int cancelGeneratedInvoices(CallbackObject pl, List<RouteControl> routeControls, String dialogCode) throws ServerArchipelException {
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CancelGeneratedInvoices", getSession(), true);
        int countManualInvoices = 0;
        int cancelRedeliveryInvoice = 0;
        boolean hasModuleVertexTax = systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);
        boolean hasModuleCreditFlow = systemSettingsAndModulesMgr.hasModule(ABSModules.CREDITFLOW);
        boolean isSettlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
        // If the setting cannot be read, the error is logged and 0 is used, which means redelivery
        // invoices are not handled.
        try {
            cancelRedeliveryInvoice = systemSettingsAndModulesMgr.getIntSettingValue("CANCELREDELIVERYINVOICE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting CANCELREDELIVERYINVOICE");
            cancelRedeliveryInvoice = 0; //default value
        }
        try {
            proxyPL.startProcess();
            countManualInvoices = cancelGeneratedInvoicesTraitement(proxyPL, routeControls, countManualInvoices, cancelRedeliveryInvoice, hasModuleVertexTax, hasModuleCreditFlow, isSettlementActive);
        } catch (ResourceBusyException ex) {
            String message = "Error: Invoice Cancellation Process was already started" + (hasModuleVertexTax ? " or route is being processed by Vertex" : "") + ". ";
            proxyPL.setErrorMessage(message + ex.getMessage());
            ExceptionHandlerServer.handle(ex);
        } catch (ServerArchipelException e) {
            proxyPL.setMessage("Error: " + e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            proxyPL.endProcess(getSession());
        }
        return countManualInvoices;
    }

    /**
     * The countManualInvoices parameter is the starting value of the running total and the method
     * returns the updated total. An empty or null route control list returns -1, not 0, before
     * anything is locked.
     */
    public int cancelGeneratedInvoicesTraitement(ProxyCallbackProgressListenerWithLogger proxyPL, List<RouteControl> routeControls, int countManualInvoices, int cancelRedeliveryInvoice, boolean hasModuleVertexTax, boolean hasModuleCreditFlow, boolean isSettlementActive) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(routeControls)) {
            return -1;
        }
        boolean hasUnfCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
        proxyPL.setNoOfUnitsBar(routeControls.size());
        List<Long> routeControlIDList = routeControls.stream().map((rc) -> rc.getID()).collect(Collectors.toList());
        // All selected route controls are locked together before any of them is processed, so a
        // concurrent cancellation on one of them fails here with ResourceBusyException, which the
        // caller reports as "already started" instead of half-processing the list.
        pdRouteControl.lockRouteControls(routeControlIDList);
        for (RouteControl routeControl : routeControls) {
            proxyPL.setRouteControlID(routeControl.getID());
            // Under the UNFCUSTOM module, a route whose finalization is still running is skipped
            // with a message. It does not advance the progress bar, and its row is left unchanged.
            if (hasUnfCustom && routeControlFinalizationService.hasFinalizationInProgress(routeControl.getID())) {
                proxyPL.setErrorMessage(MessageFormat.format(getResourceBundle().getString("msgRouteSkippedCancellationFinalizationInProgress"), routeControl.getRoute().getRouteNumber(), routeControl.getDrivingDate().toString()));
                continue;
            }
            pdRoute.loadInfo(routeControl.getRoute());
            proxyPL.setMessage(getResourceBundle().getString("msgRoute_control_from_date") + " " + routeControl.getDrivingDate() + " " + getResourceBundle().getString("msgRoute") + " " + routeControl.getRoute().getRouteNumber());
            List<InvoiceHeader> generatedInvoices = null;
            List<InvoiceHeader> manualInvoices = null;
            List<InvoiceHeader> reDelivInvoices = null;
            // With a setting of 0, the driving date is not passed and redelivery invoices are
            // never loaded. Any nonzero value uses the date-bound queries, but only a positive
            // value loads redelivery invoices.
            if (cancelRedeliveryInvoice == 0) {
                generatedInvoices = pdInvoiceHeader.getGeneratedInvoiceHeaders(routeControl.getID());
                manualInvoices = pdInvoiceHeader.getManualInvoiceHeaders(routeControl.getID());
            } else {
                generatedInvoices = pdInvoiceHeader.getGeneratedInvoiceHeaders(routeControl.getID(), routeControl.getDrivingDate(), false);
                manualInvoices = pdInvoiceHeader.getManualInvoiceHeaders(routeControl.getID(), routeControl.getDrivingDate(), false);
                if (cancelRedeliveryInvoice > 0) {
                    reDelivInvoices = pdInvoiceHeader.getRedelivInvoiceHeaders(routeControl.getID(), routeControl.getDrivingDate());
                }
            }
            boolean existGeneratedInvoices = (generatedInvoices != null && !generatedInvoices.isEmpty());
            boolean existManualInvoices = manualInvoices != null && !manualInvoices.isEmpty();
            boolean existRedeliverInvoices = reDelivInvoices != null && !reDelivInvoices.isEmpty();

            // A route with nothing to cancel is still updated as cancelled, so running the process
            // again on it is harmless.
            if (!existGeneratedInvoices && !existManualInvoices && !existRedeliverInvoices) {
                proxyPL.setMessage("\t" + getResourceBundle().getString("msgNo_generated_invoices."));
                pdRouteControl.updateRouteControlAfterCancelInvoice(routeControl);
                proxyPL.incrementBar();
                continue;
            }
            int countInvoices = 0;
            if (existGeneratedInvoices) {
                countInvoices += generatedInvoices.size();
            }
            if (existManualInvoices) {
                countInvoices += manualInvoices.size();
                // The count includes every manual invoice found, even if its disconnect later
                // fails. Only the status-5 adjustment below lowers it.
                countManualInvoices += manualInvoices.size(); // manual invoice total, no matter if error or not
            }
            if (existRedeliverInvoices) {
                countInvoices += reDelivInvoices.size();
            }
            proxyPL.setNoOfSubunitsBar(countInvoices);
            boolean error = false;
            if (existManualInvoices) {
                try {

                    if (!hasModuleCreditFlow && !hasModuleVertexTax) {
                        disconnectInvoicesAndShowMessage(proxyPL, manualInvoices);
                    } else {
                        // With a credit or tax module active, invoices with tax status 5 are kept
                        // attached to the route. Only the rest are disconnected and, under the
                        // Vertex module, reset there.
                        List<InvoiceHeader> invoiceWithTaxStatusDifferentThanSuccessful = manualInvoices.parallelStream().filter(ih -> ih.getTaxStatus() != 5).collect(Collectors.toList());
                        if (!invoiceWithTaxStatusDifferentThanSuccessful.isEmpty()) {
                            disconnectInvoicesAndShowMessage(proxyPL, invoiceWithTaxStatusDifferentThanSuccessful);
                            if (hasModuleVertexTax) {
                                updateVertexBatchStatusAndVertexQuoteBatchID(invoiceWithTaxStatusDifferentThanSuccessful, routeControl.getID());
                            }
                        }
                        // Only manual invoices whose tax status is 5 stay attached, and they are
                        // taken back out of the count. For example, with 4 manual invoices of
                        // which 3 have status 5, the count rises by 4 and falls by 3, a net gain
                        // of 1.
                        countManualInvoices -= manualInvoices.size() - invoiceWithTaxStatusDifferentThanSuccessful.size(); // subtract those successfully taxed   
                    }
                } catch (Exception e) {
                    error = true;
                    proxyPL.setMessage(getResourceBundle().getString("msgFailed_to_disconnect_invoice") + " " + e.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailed_to_disconnect_invoice"));
                }
            }
            // Each generated invoice is cancelled in its own try block, so one failure marks the
            // route as failed but does not stop the remaining invoices.
            if (existGeneratedInvoices) {// invoice generate
                List<InvoiceHeader> invoiceHeadersToUpdateForVertex = new ArrayList<>();
                for (InvoiceHeader invoiceHeader : generatedInvoices) {
                    try {
                        billingService.cancelInvoiceHeader(invoiceHeader);
                        if (hasModuleVertexTax) {
                            invoiceHeadersToUpdateForVertex.add(invoiceHeader);
                        }
                        proxyPL.setMessage("\t" + getResourceBundle().getString("msgInvoice") + " " + invoiceHeader.getInvoiceNumber() + " " + getResourceBundle().getString("msgCancelled"));
                    } catch (Exception e) {
                        error = true;
                        proxyPL.setMessage(getResourceBundle().getString("msgFailed_to_cancel_invoice") + " " + invoiceHeader.getInvoiceNumber() + " " + e.getMessage());
                        ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailed_to_cancel_invoice"));
                    }
                    proxyPL.incrementSubUnitsBar();
                }
                // Vertex status is updated once per route, and only for invoices whose
                // cancellation succeeded.
                if (hasModuleVertexTax && !invoiceHeadersToUpdateForVertex.isEmpty()) {
                    updateVertexBatchStatusAndVertexQuoteBatchID(invoiceHeadersToUpdateForVertex, routeControl.getID());
                }
            }
            // A setting of 1 disconnects redelivery invoices. Any other positive value leaves them
            // untouched and only reports them as skipped, while still advancing the progress bar.
            if (existRedeliverInvoices && cancelRedeliveryInvoice > 0) {
                if (cancelRedeliveryInvoice == 1) {
                    try {
                        disconnectInvoicesAndShowMessage(proxyPL, reDelivInvoices);
                    } catch (Exception e) {
                        error = true;
                        proxyPL.setMessage(getResourceBundle().getString("msgFailed_to_disconnect_invoice") + " " + e.getMessage());
                        ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailed_to_disconnect_invoice"));
                    }
                } else {
                    printMessageForEachInvoiceHeader(proxyPL, reDelivInvoices, getResourceBundle().getString("msgSkipped"));
                }
            }
            // The route control is updated, the soil count start date is reset and the document
            // generation queue entry is removed only when every disconnect and cancel on this
            // route succeeded. After a partial failure the route control keeps its previous state.
            if (!error) {
                pdRouteControl.updateRouteControlAfterCancelInvoice(routeControl);                
                if (routeControl.getSoilcountstatus() != 1) {
                    pdStop.updateSoilCountStartDateByRouteControlId(routeControl.getID());
                }
                if(isSettlementActive){
                    pdRouteDocumentGenerationQ.deleteRouteAfterCancelInvoice(routeControl);
                }
            }
            proxyPL.incrementBar();
        }
        // Totals are recomputed for every route control in the list, including skipped and failed
        // ones.
        pdInvoiceHeader.updateRouteControlTotalAmountsFromInvoiceHeader(routeControls);
        return countManualInvoices;
    }

    public void printMessageForEachInvoiceHeader(ProxyCallbackProgressListenerWithLogger proxyPL, List<InvoiceHeader> invoices, String message) {
        for (InvoiceHeader ih : invoices) {
            proxyPL.setMessage("\t" + getResourceBundle().getString("msgInvoice") + " " + ih.getInvoiceNumber() + " " + message);
        }
        // The progress bar advances by the size of the whole list at once, after all messages have
        // been written.
        proxyPL.incrementSubUnitsBar(invoices.size());
    }

    public void disconnectInvoicesAndShowMessage(ProxyCallbackProgressListenerWithLogger proxyPL, List<InvoiceHeader> invoices) throws ServerArchipelException {
        printMessageForEachInvoiceHeader(proxyPL, invoices, getResourceBundle().getString("msgDisconnected"));
        // Messages are emitted before the disconnect, so they appear even when the disconnect call
        // then throws.
        pdInvoiceHeader.disconnectListOfIHFromRCAndStop(invoices.parallelStream().map(PersistentObject::getID).collect(Collectors.toList()), true);
    }

    public void updateVertexBatchStatusAndVertexQuoteBatchID(List<InvoiceHeader> invoiceHeadersList, long routeControlID) throws ServerArchipelException {
        int rowsUpdated = pdInvoiceHeader.updateVertexBatchStatus(invoiceHeadersList.parallelStream().map(InvoiceHeader::getInvoiceNumber).collect(Collectors.toList()));
        // The batch ID on the route control's extra info is cleared only if at least one invoice
        // row changed.
        if (rowsUpdated > 0) {
            pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", Long.valueOf(routeControlID), "VERTEXQUOTEBATCHID", null, 1);
        }
    }

    /**
     * Returns null when the customer has no stop on the route. Otherwise the stop is fully loaded,
     * and its depot too when one is set.
     */
    public RouteStop getFirstRouteStopForRouteAndCustomer(long customerID, long routeID) throws ServerArchipelException {
        RouteStop rs = pdRouteStop.getRouteStopForCustomerForRoute(customerID, routeID);
        if (rs != null) {
            pdRouteStop.load(rs);
            if (rs.getRoute().getDepot() != null) {
                pdDepot.loadInfo(rs.getRoute().getDepot());
            }
        }
        return rs;
    }

    /**
     * The wrapper only adapts the callback. Both extra flags passed to the overload are always
     * false here.
     */
    public ArrayList getConsolidatedInvoicesToPrint(CallbackObject pl, boolean onlyPrint, long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, boolean fillWeekStatistics
            , boolean downPaymentInvoices)
            throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        return getConsolidatedInvoicesToPrint(proxyPL, onlyPrint, linvoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, fromInvoiceNumber, toInvoiceNumber, lfromInvoiceDate, ltoInvoiceDate, excludeCustomersInCluster, lTestInvoicesDate, printInvoices, includeExternalInvoices, includePayByInvoices, fillWeekStatistics, false, false, downPaymentInvoices);
    }    
}
