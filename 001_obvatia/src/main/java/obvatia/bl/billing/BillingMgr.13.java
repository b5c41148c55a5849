package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.IApplicationAccessMgr;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.ExportRoutePlanningInfo;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.InvoiceGeneratorDeliveryNoteEU;
import obvatia.bl.invgen.InvoiceGeneratorSalesOrderFromDelNote;
import obvatia.bl.invgen.InvoiceParametersForDirectInvoiceEUDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDLedgerAccountsPerProduct;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.billing.IPDPlantTurnoverGroup;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dto.customer.DTOCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * manager responsible for: generating invoices, validate invoices, validate
 * credit notes, debtor transactions, customer financials
 * <p>
 * klasa zarzadzajaca odpowiedzialna za: generowanie faktur, walidacja faktur,
 * walidacja not uznaniowych, tranzakcje debytora, finanse klienta
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

    private IPDSpecialCharge pdSpecialCharge;

    private IPDRouteControl pdRouteControl;

    private IPDRouteStop pdRouteStop;

    private IPDPlantTurnoverGroup pdPlantTurnoverGroup;

    private IPDPlantInvoiceFrequency pdPlantInvoiceFrequency;

    private IPDInvoiceHeader pdInvoiceHeader;

    private IPDARTransaction pdARTransaction;

    private IPDStop pdStop;

    private IPDReasonCode pdReasonCode;

    private IPDBusinessUnit pdBusinessUnit;
    
    private IPDLedgerAccountsPerProduct pdLedgerAccntsPerProduct;
    
    /**
     * returns the corresponding invoice header from ARTransaction or Statement
     * (if record does not exists in ARTransaction)
     * 
     * @param lid
     *            - the invoice number/document number
     *            - numarul facturii/ al documentului
     * @param invoice
     *            - true in case invoice, false in case credit note
     *            - true in cazul facturii, false in cazul notei de credit
     * @return ARTransaction
     * @throws ServerArchipelException
     *             in case of error
     *             - in cazul unei erori
     */
    @Override
    public ARTransaction getInvoiceHeaderFromARTransactionForRemittance(long lid, boolean invoice, boolean loadArtrans,
            int filterForBU) throws ServerArchipelException {
        // Looks up the remittance header in ARTransaction for the session's current business unit;
        // the document type passed is 1 for an invoice and 2 for a credit note.
        ARTransaction ar = null;

        if (invoice) {
            ar = pdARTransaction.getInvoiceHeaderFromARTransactionForRemittance(lid, 1, getSession()
                    .getCurrentBusinessUnit().getID(), loadArtrans, filterForBU);
        } else {
            ar = pdARTransaction.getInvoiceHeaderFromARTransactionForRemittance(lid, 2, getSession()
                    .getCurrentBusinessUnit().getID(), loadArtrans, filterForBU);
        }
        // When ARTransaction has no record, the header is taken from the statement for the same
        // number and type, and the result is cast to ARTransaction.
        if (ar == null) {
            return (ARTransaction) this.getInvoiceHeaderStatementForRemittance(lid, invoice);
        } else {
            return ar;
        }
    }

    /**
     * method for generating EU invoice from PackingNote directly
     * - metoda pentru generarea directa de facturi EU din notele de livrare
     * 
     * @param linvoiceDate
     * @return false
     * @throws ServerArchipelException
     */
    @Override
    public boolean generateDirectEUInvoicesForDeliveryNotesNew(CallbackObject pl, boolean oneInvoiceForAll,
            BusinessUnit invoiceBU, ArrayList deliveryNotes, long linvoiceDate, String calledFromDialog, int tabNr,
            long debtorID) throws ServerArchipelException {

        // the generator depends on the dialog the method was called from
        if (calledFromDialog.equals("SalesOrder")
                || (calledFromDialog.equals("MaintainDeliveryNotes") && tabNr == 4)) {

            // This generator gets the delivery notes only as the doGenerate argument and is
            // flagged for sales orders; the other generator also receives them through the
            // parameter DTO.
            InvoiceGeneratorSalesOrderFromDelNote invGenSalesOrder = Main
                    .getBean(InvoiceGeneratorSalesOrderFromDelNote.class);
            InvoiceParametersForDirectInvoiceEUDTO invParamForSalesOrderDTO = new InvoiceParametersForDirectInvoiceEUDTO();
            invParamForSalesOrderDTO.setCallbackobject(pl);
            invParamForSalesOrderDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(linvoiceDate));
            invParamForSalesOrderDTO.setInvoiceBU(invoiceBU);
            invParamForSalesOrderDTO.setForSalesOrder(true);
            invParamForSalesOrderDTO.setDebtorID(debtorID);
            invParamForSalesOrderDTO.setOneInvoiceForAll(oneInvoiceForAll);
            invParamForSalesOrderDTO.setProcessingFileName("GenerateDirectInvoices");
            invGenSalesOrder.doGenerate(deliveryNotes, invParamForSalesOrderDTO);
        } else {
            InvoiceGeneratorDeliveryNoteEU invoiceGeneratorDN = Main.getBean(InvoiceGeneratorDeliveryNoteEU.class);
            InvoiceParametersForDirectInvoiceEUDTO invParamForInvGenDelNoteDTO = new InvoiceParametersForDirectInvoiceEUDTO();
            invParamForInvGenDelNoteDTO.setDeliveryNotes(deliveryNotes);
            invParamForInvGenDelNoteDTO.setCallbackobject(pl);
            invParamForInvGenDelNoteDTO.setDebtorID(debtorID);
            invParamForInvGenDelNoteDTO.setOneInvoiceForAll(oneInvoiceForAll);
            invParamForInvGenDelNoteDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(linvoiceDate));
            invParamForInvGenDelNoteDTO.setInvoiceBU(invoiceBU);
            invParamForInvGenDelNoteDTO.setProcessingFileName("GenerateDirectInvoices");
            invoiceGeneratorDN.doGenerate(deliveryNotes, invParamForInvGenDelNoteDTO);
        }

        // The result is false whichever generator runs, so callers cannot use it to tell success
        // from failure; errors arrive only as exceptions.
        return false;
    }

    /**
     * metoda pentru generarea directa de facturi EU din notele de livrare
     * Uses the invoice business unit of the first delivery note when it differs
     * from the given one
     * 
     * @param linvoiceDate
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public boolean generateDirectEUInvoicesForDeliveryNotes(CallbackObject pl, boolean oneInvoiceForAll,
            BusinessUnit invoiceBU, ArrayList deliveryNotes, long linvoiceDate, String calledFromDialog, int tabNr,
            long debtorID) throws ServerArchipelException {

        // Only the first delivery note is checked; all notes are assumed to share its invoice
        // business unit.
        Iterator<PackingNote> it = deliveryNotes.iterator();

        if (it.hasNext()) {
            PackingNote deliveryNote = (PackingNote) it.next();

            // When the invoice business unit of the first note differs from the one given, the
            // note's unit is loaded and replaces the given one before generation.
            if (invoiceBU.getID() != deliveryNote.getInvoiceBU().getID()) {
                pdBusinessUnit.load(deliveryNote.getInvoiceBU());

                // A session for the note's business unit is built and given the current user's
                // profile before generation continues.
                Session ds = billingService.makeDummySession(deliveryNote.getInvoiceBU());
                ds.setSysUserProfile(this.getSession().getSysUserProfile());

                invoiceBU = deliveryNote.getInvoiceBU();

                return generateDirectEUInvoicesForDeliveryNotesNew(pl, oneInvoiceForAll, invoiceBU, deliveryNotes,
                        linvoiceDate, calledFromDialog, tabNr, debtorID);
            }
        }

        // Reached with an empty list or when the business units already match, so the given unit
        // is used unchanged.
        return generateDirectEUInvoicesForDeliveryNotesNew(pl, oneInvoiceForAll, invoiceBU, deliveryNotes, linvoiceDate,
                calledFromDialog, tabNr, debtorID);
    }

    /**
     * renumbers the stops of the route as 1, 5, 10, 15, ...
     * 
     * @param routeID
     *            the route whose stops are renumbered
     * @throws ServerArchipelException
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void autoOrderRouteStops(long routeID) throws ServerArchipelException {

        List routeStops = pdRouteStop.loadAll(routeID);

        // A route without stops is left untouched, so nothing is written back to the route.
        if (routeStops == null || routeStops.isEmpty()) {
            return;
        }

        Iterator it = routeStops.iterator();
        ArrayList renumberredRouteStops = new ArrayList();
        int crtStopNr = 1;

        while (it.hasNext()) {
            RouteStop routeStop = (RouteStop) it.next();
            routeStop.setStopNumber(crtStopNr);
            // Marks each stop as updated so storeAll writes the new stop number instead of
            // treating the row as unchanged.
            routeStop.setDbFlag('U');
            renumberredRouteStops.add(routeStop);

            // Only the first step is special: going from 1 to 5 keeps later numbers on multiples
            // of five, where a plain += 5 from 1 would give 6, 11, 16.
            if (crtStopNr == 1) {
                crtStopNr = 5;
            } else {
                crtStopNr += 5;
            }
        }

        // All renumbered stops are stored in one call, inside the committing transaction of this
        // method.
        pdRouteStop.storeAll(routeID, renumberredRouteStops, true);
    }

    @Override
    public String getConsolidatedInvoiceLayout(long invoiceID) throws ServerArchipelException {
        return pdInvoiceHeader.getConsolidatedInvoiceLayout(invoiceID);
    }

    @Override
    public String getInvoiceLayout(long invoiceID) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceLayout(invoiceID);
    }

    @Override
    public boolean existsInvoice(SelectionCriteria sc) throws ServerArchipelException {
        return pdInvoiceHeader.existsInvoice(sc);
    }

    @Override
    public List<SpecialCharge> getAllSpecialChargesForClientInvoiceCategory(long lcategoryID)
            throws ServerArchipelException {

        return pdSpecialCharge.getAllSpecialChargesForClientInvoiceCategory(lcategoryID);
    }

    @Override
    public boolean hasEmployeeTurnOverGroup(long turnoverGroupID) throws ServerArchipelException {
        return pdPlantTurnoverGroup.hasEmployeeTurnOverGroup(turnoverGroupID);
    }

    /**
     * Export Invoices To Rotaform
     * 
     * @param pl
     * @param minDateL
     * @param maxDateL
     * @throws ServerArchipelException
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void exportInvoicesToRotaform(CallbackObject pl, long minDateL, long maxDateL) throws ServerArchipelException {
        try {
            Main.getBean(ExportInvoicesToRotaform.class).exportInvoices(pl, ABSDateUtils.fromLongToDate(minDateL),
                    ABSDateUtils.fromLongToDate(maxDateL));
        } catch (ProcessCancelledException pce) {
            // A cancel by the user is logged and rethrown so the caller sees the cancel; I/O and
            // server errors are passed to the handler and not rethrown.
            ExceptionHandlerServer.addToLog("Process ExportInvoicesToRotaform cancelled by user!");
            throw pce;
        } catch (ServerArchipelException | IOException e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Export invoices from the invoice id list
     * 
     * @param invoiceIDs
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void exportInvoicesToRotaform(ArrayList invoiceIDs, boolean createLog) throws ServerArchipelException {
        try {
            Main.getBean(ExportInvoicesToRotaform.class).exportInvoices(invoiceIDs, createLog);

        } catch (ProcessCancelledException pce) {
            // Same handling as the date-range export: a cancel is logged and rethrown, other
            // errors go to the handler.
            ExceptionHandlerServer.addToLog("Process ExportInvoicesToRotaform cancelled by user!");
            throw pce;
        } catch (IOException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    @Override
    public boolean isRouteControlNotImportedFromPocketPC(long routID) throws ServerArchipelException {
        return pdRouteControl.isRouteControlNotImportedFromPocketPC(routID);
    }

    @Override
    public ArrayList getAdditionalPwbDataForInvoiceAppendix(long salesRegLogId) throws ServerArchipelException {
        return billingService.getAdditionalPwbDataForInvoiceAppendix(salesRegLogId);
    }

    @Override
    public int getPaymenttypeForPayByCustomer(long customerID) throws ServerArchipelException {
        return pdInvoiceHeader.getPaymenttypeForPayByCustomer(customerID);
    }

    /**
     * returns the invoice info from the pay-by list for printing
     * 
     * @param minCustomerNo
     * @param maxCustomerNo
     * @param minInvoiceDate
     * @param maxInvoiceDate
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getInvoiceInfoFromPayByListForPrinting(long minCustomerNo, long maxCustomerNo,
            long minInvoiceDate, long maxInvoiceDate, String minBU, String maxBU) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceInfoFromPayByListForPrinting(minCustomerNo, maxCustomerNo,
                ABSDateUtils.fromLongToDate(minInvoiceDate), ABSDateUtils.fromLongToDate(maxInvoiceDate), minBU, maxBU);
    }

    /**
     * update invoice for paid amount
     * 
     * @param invoices
     * @throws ServerArchipelException
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void updateInvoicesForPaidAmount(ArrayList invoices) throws ServerArchipelException {
        pdInvoiceHeader.updateInvoicesForPaidAmount(invoices);
    }

    /**
     * Resend postings to Axapta
     * 
     * @param pl
     * @param minInvoiceNr
     * @param maxInvoiceNr
     * @param lminDate
     * @param lmaxDate
     * @throws ServerArchipelException
     */
    @Override
    public void resendPostingsToAxapta(CallbackObject pl, long minInvoiceNr, long maxInvoiceNr, long lminDate,
            long lmaxDate, boolean ballInvoices) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();

            // With all invoices selected, both invoice number bounds are set to -1 so only the
            // date range limits the selection.
            if (ballInvoices) {
                minInvoiceNr = -1;
                maxInvoiceNr = -1;
            }

            List<InvoiceHeader> invoiceList = pdInvoiceHeader.getExportResendPostingToAxapta(minInvoiceNr,
                    maxInvoiceNr, ABSDateUtils.fromLongToDate(lminDate), ABSDateUtils.fromLongToDate(lmaxDate));

            // With nothing to resend, the bar gets one unit and is filled, so the progress display
            // still reaches its end.
            if (invoiceList == null || invoiceList.isEmpty()) {
                proxyPL.setNoOfUnitsBar(1);
                proxyPL.incrementBar();
                return;
            }
            proxyPL.setMessage(getResourceBundle().getString("msgExportPostingsAxapta"));
            Iterator<InvoiceHeader> it = invoiceList.iterator();
            proxyPL.setNoOfUnitsBar(invoiceList.size());
            while (it.hasNext()) {
                InvoiceHeader ih = (InvoiceHeader) it.next();
                proxyPL.setMessage(getResourceBundle().getString("msgExportInvNumber") + " : "
                        + ih.getInvoiceNumber());
                pdInvoiceHeader.export_AxaptaDK(ih);
                proxyPL.incrementBar();
            }

        } catch (ProcessCancelledException e) {
            // do nothing
        } catch (Exception ex) {
            proxyPL.setErrorMessage(ex.getMessage());
        } finally {
            // endProcess always runs, so the client's progress display is closed on success,
            // cancel or error.
            proxyPL.endProcess(this.getSession());
        }
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void transferTransactionToBillTo(List<Long> arTransactionIDs, long newDebtorID, List<Long> invoiceheaderIDs, List<ARTransaction> previousARBillTo, long parentCustomerNumber)
            throws ServerArchipelException {
        // The transfer is written first, and the returned customer is the new bill-to whose number
        // appears in every log message.
        Customer c = pdARTransaction.updateForTransferBillTo(arTransactionIDs, newDebtorID, invoiceheaderIDs);
        IApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
        // One priority log message per moved transaction, naming the old bill-to taken from that
        // transaction's link and the amount still open.
        previousARBillTo.stream().forEach(arInv -> {
            try {
                applicationAccessMgr.createClientLogPriorityMessage(
                        "Customer " + parentCustomerNumber + " invoice " + arInv.getInvoiceNumber()
                        + " Transferred from Bill To " + arInv.getDTOBillToCustomerLinK().getNumber() + " to "
                        + c.getNumber() + " amount " + arInv.getAmountOpen(), "Transfer Bill To in Customer Financials");
            } catch (ServerArchipelException ex) {
                // A failing log message is only printed, so the transfer itself is kept and the
                // other messages are still written.
                ex.printStackTrace();
            }
        });
    }
    
    @Override
    @AbsTransactional(doCommit=true)
    public void automaticTransferTransactionToBillTo(DTOCustomer dtoDelToCustomer, DTOCustomer dtoBillToCustomer) throws ServerArchipelException {
        // Takes every open AR transaction of the delivery customer and moves it to the given
        // bill-to customer.
        List<ARTransaction> openARTransactionList = pdARTransaction.getOpenARTransactionsIdList(dtoDelToCustomer.getID());
        // The old bill-to link is set to the delivery customer, so the log messages show the
        // delivery customer as the previous bill-to.
        openARTransactionList.stream().forEach(arTransaction -> arTransaction.setBillToCustomerLinK(dtoDelToCustomer));
        List<Long> openARTransactionIDList = openARTransactionList.stream().mapToLong(pr -> pr.getID()).boxed().collect(Collectors.toList());
        // Transactions without an invoice header are skipped here, so this list can be shorter
        // than the transaction id list.
        List<Long> invoiceHeaderIDList = openARTransactionList.stream().filter(ar -> ar.getInvoiceHeader() != null).mapToLong(ar -> ar.getInvoiceHeader().getID()).boxed().collect(Collectors.toList());
        this.transferTransactionToBillTo(openARTransactionIDList, dtoBillToCustomer.getID(), invoiceHeaderIDList, openARTransactionList, dtoDelToCustomer.getNumber());
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void exportRoutePlanningInfo(CallbackObject pl, int year, int minWeek, int maxWeek)
            throws ServerArchipelException {

        Main.getBean(ExportRoutePlanningInfo.class).doExport(pl, year, minWeek, maxWeek);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void exportProducts(CallbackObject pl, boolean expProducts, boolean expWeighingCat, String minProduct,
            String maxProduct, String minWeighingCat, String maxWeighingCat, int select, boolean activeOnly) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            ExportToProteus exportToProteus = Main.getBean(ExportToProteus.class);
            exportToProteus.exportProductsAndWeighingCat(proxyPL, expProducts, expWeighingCat, minProduct, maxProduct, minWeighingCat, maxWeighingCat, select, activeOnly);

        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process ExportProducts cancelled by user!");
            throw pce;
        } finally {
            proxyPL.endProcess(this.getSession());
        }
    }

    @Override
    public void exportInvoicesToProteus(CallbackObject pl, Cluster cluster, long minCustomerNr, long maxCustomerNr, int year, int period, long invDate, boolean onlyNotExported)
            throws ServerArchipelException {
        Date invoiceDate = ABSDateUtils.fromLongToDate(invDate);
        ExportToProteus exportToProteus = Main.getBean(ExportToProteus.class);
        exportToProteus.exportInvoices(pl, cluster, minCustomerNr, maxCustomerNr, year, period, invoiceDate, onlyNotExported);
        
    }

    @Override
    public void exportMatSortInfo(CallbackObject pl, List<RouteControl> routes) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            ExportMatSortInfo exportMatSortInfo = Main.getBean(ExportMatSortInfo.class);

            exportMatSortInfo.exportMatSortInfo(proxyPL, routes);

        } catch (ProcessCancelledException e) {
            // cancelled by the user
        } finally {
            proxyPL.endProcess(this.getSession());
        }
    }

    @Override
    public void exportMatSortInfoPositek(CallbackObject pl, List<RouteControl> routes) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            ExportMatSortInfoPositek exportMatSortInfoPositek = Main.getBean(ExportMatSortInfoPositek.class);

            exportMatSortInfoPositek.exportMatSortInfoPositek(proxyPL, routes);

        } catch (ProcessCancelledException e) {
            // cancelled by the user
        } finally {
            proxyPL.endProcess(this.getSession());
        }
    }

    @Override
    public InvoiceHeader getPreviousGeneratedInvoice(long customerID) throws ServerArchipelException {
        // The fixed -1, null, false, -1 arguments take the latest generated invoice for the
        // customer without further filters.
        return pdInvoiceHeader.getPreviousGeneratedInvoice(customerID, -1, null, false, -1);
    }

    @Override
    public ArrayList getInvoiceFrequenciesForBDE(long buID) throws ServerArchipelException {
        return pdPlantInvoiceFrequency.getInvoiceFrequenciesForBDE(buID);
    }
    
    @Override
    @AbsTransactional(doCommit = true)
    public void deleteLedgerAccntsPerProductStock(long prodID, long stockID) throws ServerArchipelException{
        pdLedgerAccntsPerProduct.deleteLedgerAccntsPerProductStock(prodID, stockID);
    }
    
    @Override
    @AbsTransactional(doCommit = true)
    public void removeLedgerAccProduct(long accProdID, long accStockID, long accTypeID) throws ServerArchipelException {
        pdLedgerAccntsPerProduct.removeLedgerAccProduct(accProdID, accStockID, accTypeID);
    }
    
    @Override
    public ArrayList getAllLedgerAccPerProd(long productID) throws ServerArchipelException {
        return pdLedgerAccntsPerProduct.getAllLedgerAccPerProd(productID);
    }
    @Override
    public ArrayList getAllLedgerAccPerProdStock(long productId, long stockId, long accType) throws ServerArchipelException {
        return pdLedgerAccntsPerProduct.getAllLedgerAccPerProdStock(productId, stockId, accType);
    }
    @Override
    public boolean existLedgerAccPerProd(long productID, long ledAccTypeID) throws ServerArchipelException{
        return pdLedgerAccntsPerProduct.existLedgerAccPerProd(productID, ledAccTypeID);
    }
    @Override
    public boolean existLedgerAccPerProdStock(long productID, long stockID) throws ServerArchipelException {
        return pdLedgerAccntsPerProduct.existLedgerAccPerProdStock(productID, stockID);
    }
    @Override
    public ArrayList<String> getReasonGroupsForCombo() throws ServerArchipelException {
        return pdReasonCode.getReasonGroupsForCombo();
    }    

    @Override
    public ArrayList getStopsForVisits(SelectionCriteria sc,StandardDelivery sd,Customer cust,long stopID) throws ServerArchipelException {
        return pdStop.getStopsForVisits(sc,sd , cust,stopID);
    }
    @Override
    public Stop getStopAndInfo(long stopID) throws ServerArchipelException{
        // Used as the result when the stop lookup returns null; such a stop carries only its id.
        Stop stop = new Stop(stopID);
        // Calling the visits query with only a stop id narrows it to that stop.
        ArrayList data = pdStop.getStopsForVisits(null, null, null, stopID);
        // Only null is checked: an empty list makes get(0) throw IndexOutOfBoundsException, and
        // with several rows only the first is returned.
        if (data != null) {
            stop = (Stop)data.get(0);
        }

        return stop;
    }

}
