/*
 * Generates direct invoices for US route controls, one route control at a time. doGenerate marks
 * the route control as in progress, locks it and collects the route stops the current business
 * unit invoices. It then hands each stop to a customer-level generator, each stop in its own
 * nested session and transaction. Before any stop is processed, the route is checked for stops of
 * other business units; that result is kept per run in routeIdsWithCustomersFromOtherBU and later
 * decides both the final generation status and whether endOperations creates soil tickets.
 * startOperations and endOperations, hooks of the base class, run per-list steps: delivery notes
 * for last-minute scans, soil tickets, PDA transfer marking and automatic finalization, the last
 * three depending on modules. The class is a Spring prototype bean, so each lookup gets its own
 * instance with its own run state.
 */
package obvatia.bl.invgen;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorRouteControlUS;
import obvatia.bl.invgen.cust.SoilTicketGenetaror;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDatabaseConnectionException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceGeneratorDirectUS extends AbstractInvoiceGenerator<RouteControl> {

    /**
     * Driving date of the route control being processed; doGenerate sets it, and processStop uses
     * it as both start and end date of each customer's invoice period.
     */
    private Date invoiceDate;
    /**
     * When true, validateParameters rejects route controls for which
     * pdRouteControl.canInvoiceForBU fails for the current business unit.
     */
    private boolean invoices;
    /**
     * Route list flag read from the direct parameters DTO in initializeFixedData; when true, the
     * route list is marked printed after generation and also on the early exits for empty routes
     * or other-business-unit customers.
     */
    private boolean routeList;
    /**
     * IDs of route controls that have stops invoiced by another business unit. It is reset to null
     * per run in initializeFixedData and created lazily. A listed route gets status 1 instead of 3
     * in doGenerate's finally block and no soil tickets in endOperations.
     */
    private List<Long> routeIdsWithCustomersFromOtherBU;

    private ServerSessionMgr serverSessionMgr;
    private DeliveryService deliveryService;
    private HelperService helperService;
    private PDPlant pdPlant;

    public InvoiceGeneratorDirectUS() {
    }

    /**
     * Returns an empty list on every path; results go to the log and the route control. Under
     * AUSCUSTOM, a pending bulk put-up message skips the route before any status change or lock.
     * Otherwise the finally block recomputes and stores the generation status, also after early
     * returns and exceptions, unless a stop asked to keep the route in progress.
     */
    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public ArrayList doGenerate(RouteControl routeControl) throws ServerArchipelException {

        if (getInvoiceSettingAndModulesReader().hasModule(
            ABSModules.AUSCUSTOM)
            && hasBulkPutUpTimestampMessage(routeControl)) {
            return new ArrayList();
        }

        InvoiceLogger invoiceLog = getLogFileForInvoice();
        invoiceLog.setRouteControlID(routeControl.getID());

        // Committed in its own transaction through the proxy, so status 2 is stored even if the
        // rest of this run fails; the route control is then locked again for this transaction.
        runThroughProxy(this).doUpdateStatusOfPersistentObject(routeControl);
        pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");
        try {
            invoiceDate = routeControl.getDrivingDate();

            // With the TRADE module, the sales note customer list for the current business unit is
            // loaded onto the route control before stops are collected.
            if (getInvoiceSettingAndModulesReader().hasModule(ABSModules.TRADE)) {
                pdRouteControl.loadSalesNoteCustomerList(
                    routeControl, session.getCurrentBusinessUnit().getID());
            }

            List<RouteStop> routeStops = (List<RouteStop>) getInitialGlobalCollection(routeControl,
                GlobalCollection.ROUTESTOP, invoiceParametersForGlobalUseDTO);

            // False when there are no stops, when no stop belongs to this business unit, or when
            // UNFCUSTOM is active and other-business-unit stops with status 0 or 3 exist. With
            // VERTEXTAX the extra info then gets batch 0 and tax status 2. This return still
            // passes through the finally block below.
            if (!checkRouteStopsAndFilterOnInvoiceBU(routeStops, routeControl)) {
                if (getInvoiceSettingAndModulesReader().hasModule(ABSModules.VERTEXTAX)) {
                    updateOrCreateRouteControlExtraInfo(routeControl, 0, 2);
                }
                return new ArrayList();
            }

            // The check above filters only its own copy, so the list is narrowed here to stops
            // that this business unit invoices.
            routeStops = routeStops.stream()
                .filter(t -> t.isInvoiceBuThisBu())
                .collect(Collectors.toList());

            int noOfRouteStops = routeStops.size();
            setCurrentNoOfUnitsBar(0);
            setNoOfUnitsBar(noOfRouteStops);
            for (RouteStop routeStop : routeStops) {

                // Busy-resource and database-connection errors are logged and abort the whole
                // route. Any other ServerArchipelException is logged and the loop moves on without
                // incrementing the progress bar for that stop. The nested session is ended in
                // finally either way.
                try {
                    ServerSessionMgr.startNestedSession(
                        serverSessionMgr.createNewDummySessionFromSession(
                            ServerSessionMgr.getCurrentSession()
                        )
                    );
                    runThroughProxy(this).processRouteStop(routeStop, routeControl);
                    incrementProgressBar();
                } catch (ResourceBusyException | NoDatabaseConnectionException e) {
                    writeErrorLOG(e.getMessage());
                    throw e;
                } catch (ServerArchipelException ex) {
                    writeErrorLOG(ex.getMessage());
                } finally {
                    ServerSessionMgr.endNestedSession();
                }

            }

            // Any RuntimeException from the Vertex step propagates out of doGenerate once the
            // finally block has stored the status.
            processingForVertexTax(routeControl);

            if (routeList) {
                routeControl.setRouteListPrinted(true);
            }
        } finally {
            // Status 3 needs at least one matching invoice on the route and no stops from another
            // business unit; otherwise the status is 1. Example: invoices exist, but the route was
            // marked in checkRouteStopsAndFilterOnInvoiceBU, so it gets 1. A route flagged to stay
            // in progress keeps whatever status it holds.
            if (!routeControl.isKeepInProgressStatus()) {
                if (existsInvoiceOnRoute(routeControl)
                    && !areCustomersOnRouteFromOtherBU(routeControl.getID())) {
                    routeControl.setInvoicesGenStatus(3);
                } else {
                    routeControl.setInvoicesGenStatus(1);
                }
            }
            pdRouteControl.storeInfo(routeControl);
        }
        return new ArrayList();
    }

    /**
     * Acts only with VERTEXTAX. It throws a RuntimeException when another quotation batch already
     * holds an invoice of this route control, or when batch creation fails. Otherwise it records
     * the batch: a positive ID, for example 57, is stored with tax status 0, and an ID of 0 with
     * tax status 2.
     */
    private void processingForVertexTax(RouteControl routeControl)
        throws ServerArchipelException {
        if (getInvoiceSettingAndModulesReader().hasModule(ABSModules.VERTEXTAX)) {
            if (pdInvoiceHeader.
                existsInvoiceInQuotationVertexBatchControl(routeControl.getID())) {
                writeErrorLOG("Invoice found in a different quotation batch!");
                throw new RuntimeException("Vertex processing stopped " +
                    "Invoice Generation Status back to In Progress");
            }
            InvoiceLineUtilityBean utility = Main.getBean(InvoiceLineUtilityBean.class);
            long batchId = 0;
            try {
                batchId = utility.createVertexBatchAndLines(routeControl, 1, true, null);
            } catch (ServerArchipelException se) {
                writeErrorLOG(se.getMessage());
                throw new RuntimeException("Vertex processing stopped " +
                    "Invoice Generation Status back to In Progress");
            }
            if (batchId > 0) {
                writeMessageLOG("Created batch ID: " + batchId);
            }
            updateOrCreateRouteControlExtraInfo(routeControl, batchId, batchId > 0 ? 0 : 2);
        }
    }

    /**
     * True when a bulk put-up timestamp from a week earlier exists but this route control has no
     * first bulk put-up timestamp; the error is logged and the caller skips the route.
     */
    private boolean hasBulkPutUpTimestampMessage(RouteControl routeControl)
        throws ServerArchipelException {
        Timestamp tsBulkPutUpGenerated =
            pdRouteControl.getBulkPutUpTimestampOneWeekEarlier(routeControl);
        if (tsBulkPutUpGenerated != null
            && routeControl.getBulkPutUpFirstTimestamp() == null) {
            writeErrorLOG(res.getString("msgErrAusBulkPutUpDocsNotGenerated"));
            return true;
        }
        return false;
    }

    /**
     * Each PackingNote in the service result is logged as a created delivery note with customer,
     * department, distribution point and delivery date in dd-MM-yyyy form. Each String is logged
     * as an error, and other element types are ignored. The method passes the proxy logger from
     * invoiceLog, which must already be set.
     */
    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void generateDNForLastMinuteScans(RouteControl routeControl) throws ServerArchipelException {
        writeMessage(res.getString("msgStart_Garm_Delivery_Notes_last_minute_scans"));
        ArrayList result =
            deliveryService.processScheduledGenerateGarmentDeliveryNotesFromDeliveryScans(
                invoiceLog.getProxyPL(), routeControl, null);
        Iterator it = result.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof PackingNote) {
                PackingNote pn = (PackingNote) obj;
                writeMessage(
                    res2.getString("msgCreated_delivery_note") + " " + pn.getNoteNumber()
                        + " " + res2.getString("Customer") + " "
                        + pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " "
                        + res2.getString("department") + " "
                        + pn.getDistributionPoint().getDepartment().getNumber() + " "
                        + res2.getString("distribution_point") + " "
                        + pn.getDistributionPoint().getDistributionPointNumber() + " "
                        + res2.getString("Delivery_date") + " "
                        + new SimpleDateFormat("dd-MM-yyyy").format(pn.getDeliveryDate()) + ".");
            }
            if (obj instanceof String) {
                writeErrorLOG((String) obj);
            }
        }

        writeMessage(res.getString("msgFinish_Garm_Delivery_Notes_last_minute_scans"));
    }

    /**
     * Stops are limited to those invoiced by this business unit or linked to a stop. Each stop's
     * customer is checked in order for an invoice on this route control with type 2, 1 or 4 and a
     * status matching entry "1" or "2" of the invoice status map; the first hit returns true. A
     * ServerArchipelException is logged and counts as no invoice, which sends the route to status
     * 1.
     */
    private boolean existsInvoiceOnRoute(RouteControl routeControl) {
        List<RouteStop> routeStops = null;
        try {
            routeStops = pdRouteStop.
                getRouteStopsForChecksInInvoiceDirectUS(routeControl, routeControl.
                    getOriginalDrivingDate(),
                    session.getCurrentBusinessUnit(),
                    invoiceEntities.getDirectInvoiceFrequency());

            routeStops = routeStops.stream()
                .filter(rs -> rs.isInvoiceBuThisBu() ||
                    rs.isInvoiceLinkedToStop())
                .collect(Collectors.toList());

            if (routeStops == null || routeStops.isEmpty()) {
                return false;
            }

            for (RouteStop stop : routeStops) {
                SelectionCriteria sc = new SelectionCriteria();
                List<Integer> invoiceTypes = new ArrayList<>();
                invoiceTypes.add(2);
                invoiceTypes.add(1);
                invoiceTypes.add(4);

                List<Long> invoiceStatusList = new ArrayList<>();
                invoiceStatusList.add(
                    ((Status) invoiceEntities.getStatusInvoice().get("1")).getID());
                invoiceStatusList.add(
                    ((Status) invoiceEntities.getStatusInvoice().get("2")).getID());

                sc.addCondition("customer", 1, stop.getCustomer().getID(), 9);
                sc.addCondition("routeControl", 1, routeControl.getID(), 9);
                sc.addCondition("invoiceType", 17, invoiceTypes, 9);
                sc.addCondition("status", 17, invoiceStatusList, 9);

                boolean existsInvoice = pdInvoiceHeader.existsInvoice(sc);
                if (existsInvoice) {
                    return true;
                }
            }
        } catch (ServerArchipelException ex) {
            writeErrorLOG(ex.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Updates the existing extra info row by column name, stamping the current user and time, or
     * else creates a new row that carries only the tax status and batch ID.
     */
    private void updateOrCreateRouteControlExtraInfo(RouteControl routeControl,
        long batchId, int status) throws ServerArchipelException {

        if (pdRouteControlExtraInfo.existsRouteControlExtraInfo(routeControl.getID())) {
            HashMap<String, Object> updateColumns = new HashMap<>();

            updateColumns.put("TAXSTATUS", status);
            updateColumns.put("VERTEXQUOTEBATCHID", batchId);
            updateColumns.put("SYSTEMUSER_ID", session.getSysUserProfile().getID());
            updateColumns.put("TIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));

            helperService.updateColumns("ROUTECONTROLEXTRAINFO",
                "ROUTECONTROL_ID", routeControl.getID(), updateColumns);
        } else {
            RouteControlExtraInfo rcExtraInfo = new RouteControlExtraInfo(routeControl.getID());
            rcExtraInfo.setTaxStatus(status);
            rcExtraInfo.setVertexQuoteBatchId(batchId);
            pdRouteControlExtraInfo.create(rcExtraInfo);
        }
    }

    /**
     * Failures are logged and passed to ExceptionHandlerServer here rather than rethrown.
     */
    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void doGenerateAndExportSoilTickets(RouteControl routeControl) throws ServerArchipelException {
        SoilTicketGenetaror soilTicketGenerator =
            Main.getBean(SoilTicketGenetaror.class);
        try {
            soilTicketGenerator.doGenerate(this,
                routeControl, routeList, (InvoiceParametersForDirectDTO) invoiceParametersForGlobalUseDTO);
        } catch (ServerArchipelException ex) {
            writeMessageLOG("ERROR " + ex.getMessage());
            ExceptionHandlerServer.handle(ex, "Generate and Export Soil Tickets");
        }
    }

    /**
     * Locks the SEQ_CONSIGNMENT sequence of the current business unit.
     */
    @Override
    protected void lockSequences() throws ServerArchipelException {
        PlantService.lockBUSequence(
            session.getCurrentBusinessUnit(),
            "SEQ_CONSIGNMENT");
    }

    /**
     * Locks the customer, then skips the stop if this customer already has a generated invoice for
     * this route control in this business unit, or an invoice on the same driving date that
     * pdInvoiceHeader reports for another route. Otherwise a Stop is loaded, tied to the route
     * control and the customer, and validated before invoicing.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void processRouteStop(RouteStop routeStop, RouteControl routeControl) throws ServerArchipelException {
        pdCustomer.lockAndGetUpdateInfo(routeStop.getCustomer());

        if (checkIfExistAlreadyAnInvoiceForTheSameRoute(routeStop, routeControl)
            || checkIfExistAlreadyAnInvoiceForOtherRoute(routeStop, routeControl)) {
            return;
        }

        Stop stop = new Stop(routeStop.getSystemUserID());
        pdStop.loadInfo(stop);

        stop.setRouteControl(routeControl);
        stop.setCustomer(routeStop.getCustomer());
        routeStop.setRoute(routeControl.getRoute());

        if (!validateStopStatus(stop, routeStop)) {
            return;
        }

        // With budget protection, customers with garment insurance keep the route control in progress
        if (getInvoiceSettingAndModulesReader().isModuleBudgetProtection()
            && routeStop.getCustomer().getGarmentInsurance() > 0
            && routeStop.getCustomer().getGarmentInsurance() <= 7) {
            // Garment insurance values 1 through 7 take this branch, for example 3; values 0 or 8
            // go on to processStop. The stop is not invoiced, and the finally block in doGenerate
            // then leaves the route status unchanged.
            routeControl.setKeepInProgressStatus(true);
            writeModuleBudgetProtectionInLicenseAndGarmentInsuranceIsApplicable(routeStop);
            return;
        }
        processStop(routeStop, stop);
    }

    /**
     * Builds per-customer parameters and passes them, with the shared global DTO, to a
     * CustomerInvoiceGeneratorRouteControlUS bean that points back to this generator. Manual
     * invoices of the stop are then assigned to the route control.
     */
    private void processStop(RouteStop routeStop, Stop stop) throws ServerArchipelException {

        AbstractCustomerInvoiceGenerator<RouteStop> cig = Main.getBean(CustomerInvoiceGeneratorRouteControlUS.class);
        cig.setParentAbstractInvoiceGenerator(this);
        InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
        custParams.setCustomer(routeStop.getCustomer());
        custParams.setStop(stop);
        custParams.setRouteStop(routeStop);
        custParams.setRouteControl(stop.getRouteControl());
        custParams.setRoute(routeStop.getRoute());

        custParams.setStartDate(invoiceDate);
        custParams.setEndDate(invoiceDate);

        if (getInvoiceSettingAndModulesReader().hasModule(ABSModules.TRADE)) {
            invoiceParametersForGlobalUseDTO.setForSalesOrder(true);
        }

        // The shared DTO's invoice date is rewritten for every stop. For stop status 3 it is the
        // original driving date of the move-out stop's route control; otherwise it is the current
        // route's driving date.
        invoiceParametersForGlobalUseDTO.setInvoiceDate(
            stop.getStatus() != 3
                ? invoiceDate : stop.getMoveOutStop().getRouteControl().getOriginalDrivingDate());
        cig.setGlobalParam(invoiceParametersForGlobalUseDTO);
        cig.doGenerate(routeStop, invoiceEntities, custParams);
        pdRouteControl.assignManualInvoicesToRouteControl(stop.getRouteControl(), routeStop);
    }

    /**
     * A true result logs the stop and a warning, so the log shows why the stop was skipped.
     */
    private boolean checkIfExistAlreadyAnInvoiceForTheSameRoute(RouteStop routeStop,
        RouteControl routeControl) throws ServerArchipelException {
        if (pdInvoiceHeader.existsGeneratedInvoice(
            routeStop.getCustomer().getID(),
            session.getCurrentBusinessUnit().getID(),
            routeControl.getID())) {
            writeMessageLOG("Process Route Stop " + routeStop.getStopNumber() + ", Customer " +
                routeStop.getCustomer().getNumber());
            writeWarningLOG("\t\tCustomer " + routeStop.getCustomer().getNumber() + ": Invoice is "
                + "already generated");
            return true;
        }
        return false;
    }

    /**
     * Passes the customer, the driving date and this route control's ID to pdInvoiceHeader; a true
     * result is logged as a warning and skips the stop.
     */
    private boolean checkIfExistAlreadyAnInvoiceForOtherRoute(RouteStop routeStop,
        RouteControl routeControl) throws ServerArchipelException {
        if (pdInvoiceHeader.isCustomerAlreadyInvoicedOnDateOnDifferentRoute(
            routeStop.getCustomer().getID(),
            routeControl.getDrivingDate(), routeControl.getID())) {
            writeMessageLOG("Process Route Stop " + routeStop.getStopNumber() + ", Customer " +
                routeStop.getCustomer().getNumber());
            writeWarningLOG("\t\tCustomer " + routeStop.getCustomer().getNumber()
                + ": No invoice generated for this stop because there is an invoice already"
                + " generated for this customer and date on a different route");
            return true;
        }
        return false;
    }

    /**
     * Tells doGenerate whether to process stops. A null or empty list logs that no customers were
     * visited and returns false. No stop of this business unit logs, marks the route and returns
     * false. Example: stop A of this unit and stop B of another unit with status 3 mark the route
     * and keep it in progress, and the result is true unless UNFCUSTOM is active. Other-unit stops
     * with other statuses, such as 5, are ignored and the result is true.
     */
    private boolean checkRouteStopsAndFilterOnInvoiceBU(
        List<RouteStop> routeStops, RouteControl routeControl) {
        if (routeStops == null || routeStops.isEmpty()) {
            noCustomersOnRoute(routeControl);
            return false;
        }

        // Route stops invoiced by the current business unit
        List<RouteStop> routeStopsOnThisBU = routeStops.stream()
            .filter(t -> t.isInvoiceBuThisBu())
            .collect(Collectors.toList());

        if (routeStopsOnThisBU == null || routeStopsOnThisBU.isEmpty()) {
            allCustomersOnRouteFromOtherBU(routeControl);
            markRouteIdWithCustomersFromOtherBU(routeControl.getID());
            return false;
        }

        List<RouteStop> auxRouteStopsList = routeStops.stream()
            .filter(t -> !t.isInvoiceBuThisBu() &&
                (t.getStopStatus() == 0L
                    || t.getStopStatus() == 3L))
            .collect(Collectors.toList());

        if (!auxRouteStopsList.isEmpty()) {
            markRouteIdWithCustomersFromOtherBU(routeControl.getID());
            return customersFromOtherBUOnRoute(routeControl);
        }

        return true;
    }

    /**
     * The same ID may be added more than once; callers only use contains.
     */
    private void markRouteIdWithCustomersFromOtherBU(long routeId) {
        if (this.routeIdsWithCustomersFromOtherBU == null) {
            this.routeIdsWithCustomersFromOtherBU = new ArrayList<>();
        }
        this.routeIdsWithCustomersFromOtherBU.add(routeId);
    }

    private boolean areCustomersOnRouteFromOtherBU(long routeId) {
        return this.routeIdsWithCustomersFromOtherBU != null &&
            this.routeIdsWithCustomersFromOtherBU.contains(routeId);
    }

    /**
     * Keeps the route control in progress and logs why. It returns false only when UNFCUSTOM is
     * active, which stops invoicing of this unit's stops too.
     */
    private boolean customersFromOtherBUOnRoute(RouteControl routeControl) {
        if (routeList) {
            routeControl.setRouteListPrinted(true);
        }
        routeControl.setKeepInProgressStatus(true);
        writeErrorLOG("\t" + res.getString("customersFromOtherBUonRoute"));
        writeErrorLOG("\t" + res.getString("routeControlNotSetToComplete"));
        return !getInvoiceSettingAndModulesReader().hasModule(ABSModules.UNFCUSTOM);
    }

    /**
     * Logs that no customer was visited; the route list is still marked printed when requested.
     */
    private void noCustomersOnRoute(RouteControl routeControl) {
        writeMessageLOG("\t" + res.getString("noCustomerVisited"));
        if (routeList) {
            routeControl.setRouteListPrinted(true);
        }
    }

    /**
     * Logs that every customer belongs to another business unit and that the route control stays
     * incomplete.
     */
    private void allCustomersOnRouteFromOtherBU(RouteControl routeControl) {
        writeErrorLOG("\t" + res.getString("allCustomersFromOtherBUonRoute"));
        writeErrorLOG("\t" + res.getString("routeControlNotSetToComplete"));
        if (routeList) {
            routeControl.setRouteListPrinted(true);
        }
    }

    /**
     * With settlement active and delivery notes not in full use, packing status 2, 3 or 4 passes;
     * otherwise only 4 passes. Example: status 3 passes in the first case but fails in the second.
     */
    protected boolean validateRouteControlPackingStatus(RouteControl routeControl) {
        if (getInvoiceSettingAndModulesReader().isSettlementActive() &&
            !getInvoiceSettingAndModulesReader().isFullUseDeliveryNote()) {
            if (routeControl.getPackingstatus() != 2
                && routeControl.getPackingstatus() != 3
                && routeControl.getPackingstatus() != 4) {
                writeMessageLOG("\tPut up documents are neither printed nor in progress !");
                return false;
            }
        } else {
            if (routeControl.getPackingstatus() != 4) {
                writeMessageLOG("\tPut up documents are not completed !");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in order: business unit permission when the invoices flag is set, then status 3
     * (already generated), then packing status when PACKINGNOTEOBLIGATED is set. The first failure
     * logs and returns false.
     */
    @Override
    protected boolean validateParameters(RouteControl routeControl) throws ServerArchipelException {
        if ((invoices) && !pdRouteControl.canInvoiceForBU(
            routeControl.getID(), session.getCurrentBusinessUnit().getID())) {
            writeMessageLOG("Route Control has already Invoices of another Business Unit connected !");
            return false;
        }

        if (routeControl.getInvoicesGenStatus() == 3) {
            writeMessageLOG("\tInvoices are already generated !");
            return false;
        }

        boolean packingNoteObligated = getBooleanSystemSetting("PACKINGNOTEOBLIGATED");
        if (packingNoteObligated) {
            if (!validateRouteControlPackingStatus(routeControl)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the route list flag, which requires the global parameters to be an
     * InvoiceParametersForDirectDTO. It also resets the per-run set of other-business-unit routes
     * and throws when no route control was selected.
     */
    @Override
    protected void initializeFixedData(List<RouteControl> routeControl, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {

        routeList = ((InvoiceParametersForDirectDTO) invoiceParametersForGlobalUseDTO).isRoutelist();
        routeIdsWithCustomersFromOtherBU = null;

        if (inputPersistentObjects == null || inputPersistentObjects.isEmpty()) {
            writeMessageLOG("No Route Control selected !");
            throw new ServerArchipelException("No Route Control selected !");
        }
    }

    /**
     * Requires invoice line types, then loads the route control and its route and logs route
     * number, driving date and plant code.
     */
    @Override
    protected void initializeFixedDataPersistentObjectDependent(RouteControl routeControl) throws ServerArchipelException {
        if (invoiceEntities.getInvoiceLineTypes() == null) {
            throw new ServerArchipelException("InvoiceLineTypes not defined!");
        }
        pdRouteControl.loadInfo(routeControl);
        pdRoute.loadInfo(routeControl.getRoute());
        String plantCode = pdPlant.getPlantCodeByID(routeControl.getPlant().getID());
        writeMessageLOG("Process Route Control for Route "
            + routeControl.getRoute().getRouteNumber() + ", Date "
            + ABSDateUtils.getDefaultDateFormat().format(routeControl.getDrivingDate()));
        writeMessageLOG("Plant code " + plantCode);
    }

    /**
     * Only ROUTESTOP is supported, and any other name throws IllegalArgumentException. Sort type 1
     * is passed to the route stop query as true.
     */
    @Override
    protected List<?> collect(RouteControl routeControl,
        GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
        switch (name) {
            case ROUTESTOP:
                return pdRouteStop.getRouteStopsAtCustomersToInvoiceForDirectUS(
                    routeControl, routeControl.
                        getOriginalDrivingDate(), session.getCurrentBusinessUnit(),
                    invoiceEntities.getDirectInvoiceFrequency(),
                    ((InvoiceParametersForDirectDTO) param).getSorttype() == 1);

            default:
                throw new IllegalArgumentException("Collection " + name + " not implemented!!! Check " + getClass().getName() + ".collect method");
        }
    }

    /**
     * Sets status 2 under lock and commits it in its own transaction.
     */
    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void doUpdateStatusOfPersistentObject(RouteControl routeControl) throws ServerArchipelException {
        pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");
        routeControl.setInvoicesGenStatus(2);
        pdRouteControl.storeInfo(routeControl);
    }

    /**
     * Makes three independent passes over the inputs. Soil tickets are made only for route
     * controls at status 3 that are not marked as having other-business-unit customers. AUSCUSTOM
     * tries to mark every route for PDA transfer. UNFCUSTOM finalizes a route whose
     * AUTOMATICFINALIZATION flag is Y in any case, and a missing row counts as N.
     */
    @Override
    protected void endOperations(List<RouteControl> inputParams) throws ServerArchipelException {
        if (((InvoiceParametersForDirectDTO)invoiceParametersForGlobalUseDTO).isSoiltickets()) {
            for (RouteControl routeControl : inputParams) {
                if (routeControl.getInvoicesGenStatus() == 3
                    && !areCustomersOnRouteFromOtherBU(routeControl.getID())) {
                        runThroughProxy(this).doGenerateAndExportSoilTickets(routeControl);
                    }
                }
            }

        if (getInvoiceSettingAndModulesReader().hasModule(ABSModules.AUSCUSTOM)) {
            for (RouteControl obj : inputParams) {
                runThroughProxy(this).markReadyForPDA(obj);
            }
        }

        if (getInvoiceSettingAndModulesReader().hasModule(ABSModules.UNFCUSTOM)) {
            for (RouteControl rc : inputParams) {
                String automaticFinalization;
                try {
                    automaticFinalization = HelperService.getObjectByCode("ROUTEEXTRAINFO",
                        "AUTOMATICFINALIZATION", 1, new String[]{"ROUTE_ID"}, new Object[]{rc.
                        getRoute().getID()}, String.class);
                } catch (ExhaustedResultSetException e) {
                    automaticFinalization = "N";
                }
                if ("Y".equalsIgnoreCase(automaticFinalization)) {
                    runThroughProxy(this).autoFinalize(rc);
                }
            }
        }
    }

    /**
     * When the route is eligible, recalculates unlinked delivery notes, warns if some are
     * unassigned, then sets the transfer mark. Any exception is logged and not propagated.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void markReadyForPDA(RouteControl routeControl) {

        writeMessageLOG("\tCheck if route " + routeControl.getRoute().getRouteNumber()
            + " from " + routeControl.getDrivingDate() + " is eligible for transfer");

        if (isRouteEligible(routeControl)) {
            writeMessageLOG("\tMarking route " + routeControl.getRoute().getRouteNumber()
                + " for transfer");
            try {
                pdRouteControl.calculateDnNotLinkedForOneRoute(routeControl);
                if (routeControl.isDnNotAssigned()) {
                    writeWarningLOG("\tThere are unassigned delivery notes for routecontrol ="
                        + routeControl.getRoute().getRouteNumber());
                }

                pdRouteControl.
                    updateMarkTransfer(routeControl.getID(), 1,
                        getInvoiceSettingAndModulesReader().isPackingNoteObligated(),
                        routeControl.hasOnlyPickStops());

                writeMessageLOG("\tRoute " + routeControl.getRoute().getRouteNumber() + " "
                    + routeControl.getDrivingDate() + " succesfully marked for transfer to PDA");
            } catch (Exception e) {
                ExceptionHandlerServer.addToLog("Error in marking route control as ready to transfer with number = "
                    + routeControl.getRoute().getRouteNumber());
            }
        } else {
            writeMessageLOG("\tRoute " + routeControl.getRoute().getRouteNumber() + " from "
                + routeControl.getDrivingDate() + " is not eligible for transfer");
        }
    }

    /**
     * Eligible only when pocket PC status is 0, invoice status is 3 and the route's driver has a
     * mobile device. The driving date must also compare non-negative against today and have an ABS
     * day of week below SATURDAY (6). It must also equal today or lie no later than the date two
     * working days ahead from addWorkingDaysWithoutWeekend. Example: if that date is D, driving
     * dates from today through D qualify and later ones do not.
     */
    private boolean isRouteEligible(RouteControl routeControl) {

        final int SATURDAY = 6;
        Date currentDate = new Date(System.currentTimeMillis());
        int drivingDay = ABSDateUtils.getABSDayOfWeek(routeControl.getDrivingDate());
        LocalDate currentLocalDate = currentDate.toLocalDate();
        LocalDate localDrivingDate = routeControl.getDrivingDate().toLocalDate();
        LocalDate currentLocalDatePlusTwo =
            ABSDateUtils.addWorkingDaysWithoutWeekend(currentLocalDate, 2);

        if (routeControl.getPocketPCStatus() != 0) {
            return false;
        }
        if (routeControl.getInvoicesGenStatus() != 3) {
            return false;
        }
        if (routeControl.getRoute().getDriver() == null
            || routeControl.getRoute().getDriver().getMobileDevice() == null) {
            return false;
        }
        if (ABSDateUtils.compareSQLDates(routeControl.getDrivingDate(), currentDate) >= 0
            && drivingDay < SATURDAY) {
            return localDrivingDate.isEqual(currentLocalDate)
                || localDrivingDate.isBefore(currentLocalDatePlusTwo)
                || localDrivingDate.isEqual(currentLocalDatePlusTwo);
        }
        return false;
    }

    /**
     * Sets finalization status 2 in the extra info; errors are logged only.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void autoFinalize(RouteControl routeControl) {
        try {
            pdRouteControlExtraInfo.updateFinalizationStatus(
                routeControl.getID(),
                2);
            writeMessageLOG("\tRoute " + routeControl.getRoute().
                getRouteNumber() + " " + routeControl.getDrivingDate()
                + " automatically marked as finalized.");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e,
                "Error in automatically marking route control"
                    + " as finalized " + routeControl.getRoute().getRouteNumber());
        }
    }

    /**
     * Needs no general data and always reports success.
     */
    @Override
    public boolean initializeGeneralData(
        InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO)
        throws ServerArchipelException {
        return true;
    }

    /**
     * Passes the route control ID and the logger's process job ID.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void doGenerateDpCostSpecification(RouteControl routeControl)
        throws ServerArchipelException {
        pdInvoiceHeader.generateDpCostSpecification(
            routeControl.getID(), invoiceLog.getAbsLogProcessJobID());
    }

    /**
     * Creates last-minute-scan delivery notes only for route controls whose route has a positive
     * getDaysBeforeToGenerateGarmDelN, each in its own transaction.
     */
    @Override
    protected void startOperations(List<RouteControl> inputParams)
        throws ServerArchipelException {
        for (RouteControl routeControl : inputParams) {
            if (routeControl.getRoute().getDaysBeforeToGenerateGarmDelN() > 0) {
                runThroughProxy(this).generateDNForLastMinuteScans(routeControl);
            }
        }
    }

    /**
     * Replaces invoiceLog with a logger built from the given parameters; doGenerate reads it
     * through getLogFileForInvoice, and other methods read the field directly.
     */
    public void setLogFileForInvoice(InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO) {
        invoiceLog = initializeInvoiceLogger(invoiceParametersForGlobalUseDTO);
    }

    public InvoiceLogger getLogFileForInvoice() {
        return invoiceLog;
    }
}
