/*
 * Finalizes delivery routes. For each route control it records a start time and cancels invoices
 * already generated for the customers of unassigned packing notes. Depending on settings it then
 * finalizes and assigns those notes, resets the route's invoice flags, regenerates invoices, sets
 * the route's tax or transfer status, and records an end time. The scheduled execute pulls routes
 * one at a time from a lookup that skips routes that already failed, while the web-service execute
 * handles one given route with its own log file. Database-changing steps go through
 * runThroughProxy so their AbsTransactional declaration of a new committed transaction applies,
 * letting each step commit on its own.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlFinalizationService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.invgen.InvoiceGeneratorDirectUS;
import obvatia.bl.invgen.InvoiceLogger;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDRouteControlFinalization;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import java.io.File;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * <b>ProcessRouteFinalization</b> is a job executed to generate invoices for routes.
 * It runs as a scheduled process and processes the routes waiting for finalization.
 * It can also be triggered by a web service call for a single route.
 */
@Service
public class ProcessRouteFinalization implements IScheduledProcessProcessor, MethodObject, IABSInjectable {
        
    public static final int MAX_NUMBER_OF_PROCESSING_BUS_FOR_CUSTOMER = 1;

    /**
     * Data-access objects and services used by the steps below; none of them is assigned anywhere
     * in this class.
     */
    private PDRouteControl pdRouteControl;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDPackingNote pdPackingNote;
    private PDBusinessUnit pdBusinessUnit;
    private PDRouteControlExtraInfo pdRouteControlExtraInfo;
    private PDRouteControlFinalization pdRouteControlFinalization;
    private BillingService billingService;
    private DeliveryService deliveryService;
    private HelperService helperService;
    private RouteControlFinalizationService routeControlFinalizationService;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    public ProcessRouteFinalization() {
        super();
    }

    /**
     * Always returns true, so no plant setting can stop the scheduled run before execute.
     */
    @Override
    public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        return true;
    }

    /**
     * Scheduled entry point. It loops until the route lookup returns null. Routes that are skipped
     * or that throw are added to an exclusion list so the lookup does not return them again.
     * Routes processed without error are not added, so the loop ends only when the lookup itself
     * stops returning them.
     */
    @Override
    public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");
        
        addMessageLine(res.getString("startProcessRouteFinalization"), logFile);

        // Both entry points build the same parameters: sort type 1, invoices and soil tickets on,
        // route list off, and no route controls yet, since generateInvoices fills those in per
        // route.
        InvoiceParametersForDirectDTO invoiceParametersForDirectDTO = buildInvoiceParametersForDirectDTO(new CallbackObject("" + hashCode()), null, 1,
                true, true, false);
        invoiceParametersForDirectDTO.setRunFromInvoiceJob(true);
        // One generator and one invoice logger serve every route in this run; the logger is closed
        // only once, after the loop.
        InvoiceGeneratorDirectUS invoiceGeneratorDirectUS = Main.getBean(InvoiceGeneratorDirectUS.class);
        invoiceGeneratorDirectUS.setLogFileForInvoice(invoiceParametersForDirectDTO);
        InvoiceLogger invoiceLog = invoiceGeneratorDirectUS.getLogFileForInvoice();
        invoiceLog.setLoggingRouteControlId(true);
        // Route controls that failed are excluded from the next lookup
        List<Long> routeControlsWithErrors = new ArrayList<Long>();
        RouteControl routeControl = getRouteControl(logFile, plantProcess.getPlant().getID(), routeControlsWithErrors);
        while (routeControl != null) {
            // Tags the following job-log lines with the current route so they can be attributed to
            // it.
            logFile.setRouteControlID(routeControl.getID());
            try {
                // The && short-circuits, so the business unit is validated, and set on the
                // session, only when no finalization is active for this route.
                if (!isFinalizationInProgress(routeControl, logFile, res) && validateBusinessUnit(routeControl, plantProcess.getPlant(), logFile, res)) {
                    processRouteControl(routeControl, logFile, res, invoiceParametersForDirectDTO, invoiceGeneratorDirectUS, invoiceLog);
                } else {
                    // Either gate failing excludes the route from later lookups; without this the
                    // loop would fetch the same route again.
                    routeControlsWithErrors.add(routeControl.getID());
                }
            } catch (Exception ex) {
                // The overload taking the exclusion list is used here, so a route that throws is
                // also skipped by later lookups.
                handleException(logFile, res, invoiceLog, routeControl, ex, routeControlsWithErrors);
            }
            routeControl = getRouteControl(logFile, plantProcess.getPlant().getID(), routeControlsWithErrors);
        }
        invoiceLog.end();
        addMessageLine(res.getString("endProcessRouteFinalization"), logFile);
    }

    /**
     * Web-service entry point for one route. It builds its own log file linked to the web-service
     * log ID, and the in-progress check is the only gate before processing. Exceptions from
     * processing are logged and not rethrown.
     */
    public void execute(Plant plant, RouteControl routeControl, long webServiceLogId) throws ServerArchipelException {
        ScheduledProcessLogFile logFile = null;
        try {
            logFile = buildLogFile(plant, webServiceLogId, routeControl);
            ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");

            addMessageLine(res.getString("startProcessRouteFinalization"), logFile);

            InvoiceParametersForDirectDTO invoiceParametersForDirectDTO = buildInvoiceParametersForDirectDTO(new CallbackObject("" + hashCode()), null,
                    1, true, true, false);
            invoiceParametersForDirectDTO.setRunFromInvoiceJob(true);
            InvoiceGeneratorDirectUS invoiceGeneratorDirectUS = Main.getBean(InvoiceGeneratorDirectUS.class);
            invoiceGeneratorDirectUS.setLogFileForInvoice(invoiceParametersForDirectDTO);
            InvoiceLogger invoiceLog = invoiceGeneratorDirectUS.getLogFileForInvoice();
            invoiceLog.setLoggingRouteControlId(true);
            if (!isFinalizationInProgress(routeControl, logFile, res)) {
                try {
                    processRouteControl(routeControl, logFile, res, invoiceParametersForDirectDTO, invoiceGeneratorDirectUS, invoiceLog);
                } catch (Exception ex) {
                    handleException(logFile, res, invoiceLog, routeControl, ex);
                }
            }
            invoiceLog.end();
            addMessageLine(res.getString("endProcessRouteFinalization"), logFile);
        } finally {
            if (logFile != null) {
                // Closes the log file even when building the parameters or logging threw.
                logFile.end(true);
            }
        }
    }

    /**
     * Runs the finalization steps in a fixed order. The start time is written first, and the end
     * time last or from handleException on failure, so the finalization record is closed in both
     * cases. Cancellation runs before notes are finalized and assigned, and invoices are generated
     * only after the route's flags are reset, so regeneration works on the updated notes.
     */
    private void processRouteControl(RouteControl routeControl, ScheduledProcessLogFile logFile, ABSResourceBundle res, InvoiceParametersForDirectDTO invoiceParametersForDirectDTO, InvoiceGeneratorDirectUS invoiceGeneratorDirectUS,
            InvoiceLogger invoiceLog) throws ServerArchipelException {
        runThroughProxy(this).writeRouteFinalizationStartTime(routeControl);
        // Fetches the route's packing notes that are not yet assigned; the later steps act only on
        // this list.
        List<PackingNote> packingNotes = pdPackingNote.getNotAssignedDelNotes(routeControl, -1, true);
        if (!ABSCollectionsUtils.isEmpty(packingNotes)) {

            addMessageStartRoute(logFile, res, routeControl, packingNotes);

            runThroughProxy(this).cancelInvoicesForCustomersWithHotDeliveries(logFile, res, invoiceLog, routeControl, packingNotes);

            finalizeNotAssignedPackingNotes(packingNotes, invoiceLog, logFile);

            runThroughProxy(this).doAssignPackingNotesToRouteControl(routeControl, packingNotes, invoiceLog, logFile);

            runThroughProxy(this).resetRouteControlStatuses(routeControl);

            generateInvoices(logFile, res, invoiceParametersForDirectDTO, invoiceGeneratorDirectUS, routeControl);

            // The three outcomes are checked in order. New untaxed invoices lead to a tax status
            // update. Otherwise an invoice generation status of 3 marks the route ready. Any other
            // status only logs an error, and the route's finalization status stays unchanged.
            if (pdInvoiceHeader.hasNewUntaxedInvoices(routeControl.getID())) {
                runThroughProxy(this).updateTaxAndFinalizationStatus(res, routeControl, logFile);
            } else if (routeControl.getInvoicesGenStatus() == 3) {
                runThroughProxy(this).markReadyForTransferAndUpdateFinalizationStatus(routeControl, logFile);
            } else {
            	addErrorLine(MessageFormat.format(res.getString("msgErrorInvoicingForRoute"), routeControl.getRoute().getRouteNumber(), getFormattedDrivingDate(routeControl)), logFile);
            }
        } else {
            // With no unassigned notes, no invoices are cancelled or generated, and the route is
            // marked ready for transfer directly.
            runThroughProxy(this).markReadyForTransferAndUpdateFinalizationStatus(routeControl, logFile);
        }
        runThroughProxy(this).writeRouteFinalizationEndTime(routeControl);
    }

    /**
     * A non-null minute count means an active finalization exists. For example, 12 from the
     * service logs an error quoting 12 minutes and returns true.
     */
    private boolean isFinalizationInProgress(RouteControl routeControl, ScheduledProcessLogFile logFile, ABSResourceBundle res) throws ServerArchipelException {
        Long minutes = routeControlFinalizationService.getMinutesInProgressForActiveFinalization(routeControl.getID());
        if (minutes != null) {
            addErrorLine(MessageFormat.format(res.getString("msgErrorFinalizationInProgress"), routeControl.getRoute().getRouteNumber(), getFormattedDrivingDate(routeControl), minutes), logFile);
        }
        return minutes != null;
    }

    /**
     * A business unit ID of zero or below fails validation with an error line. A positive ID is
     * loaded and put on the session before true is returned.
     */
    private boolean validateBusinessUnit(RouteControl routeControl, Plant plant, ScheduledProcessLogFile logFile, ABSResourceBundle res) throws ServerArchipelException {
        long businessUnitId = pdBusinessUnit.getBusinessUnitIdForRouteControlAndPlant(routeControl.getID(), plant.getID(), true);
        if (businessUnitId <= 0) {
            addErrorLine(MessageFormat.format(res.getString("msqNoActiveStops"), routeControl.getRoute().getRouteNumber(), getFormattedDrivingDate(routeControl)), logFile);
            return false;
        } else {
            setBusinessUnitOnSession(businessUnitId, plant);
            return true;
        }
    }

    /**
     * Sets INVOICESGENERATED to 1 and SOILTICKETSPRINTED to N on the ROUTECONTROL row with this
     * ID, in its own committed transaction, before invoices are regenerated.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void resetRouteControlStatuses(RouteControl routeControl) throws ServerArchipelException {
        HashMap<String, Object> updateFields = new HashMap<>();
        updateFields.put("INVOICESGENERATED", 1);
        updateFields.put("SOILTICKETSPRINTED", "N");
        helperService.updateColumns("ROUTECONTROL", "ROUTECONTROL_ID", routeControl.getID(), updateFields);
    }

    /**
     * Scheduled-run variant: records the route in the exclusion list first, then does the shared
     * error handling.
     */
    private void handleException(ScheduledProcessLogFile logFile, ABSResourceBundle res, InvoiceLogger invoiceLog, RouteControl routeControl, Exception ex, List<Long> routeControlsWithErrors)
            throws ServerArchipelException {
        routeControlsWithErrors.add(routeControl.getID());
        handleException(logFile, res, invoiceLog, routeControl, ex);
    }

    private void handleException(ScheduledProcessLogFile logFile, ABSResourceBundle res, InvoiceLogger invoiceLog, RouteControl routeControl, Exception ex) throws ServerArchipelException {
        // The message arguments are the route number, the driving date in the session locale and
        // the exception text. The same message goes to the invoice log, the job log and the
        // exception log.
        String errorMessage = MessageFormat.format(res.getString("msgErrorProcessingRoute"), routeControl.getRoute().getRouteNumber(), getFormattedDrivingDate(routeControl), ex.getMessage());
        writeErrorMessageInInvoiceLog(errorMessage, invoiceLog);
        addErrorLine(errorMessage, logFile);
        ExceptionHandlerServer.writeExceptionToLog(ex, errorMessage);
        // Writes the end time so the finalization record is closed even when processing failed.
        runThroughProxy(this).writeRouteFinalizationEndTime(routeControl);
    }

    /**
     * The parameter object is shared across routes in a run, so each call overwrites its route
     * controls with a one-element list for the current route.
     */
    private static void generateInvoices(ScheduledProcessLogFile logFile, ABSResourceBundle res, InvoiceParametersForDirectDTO invoiceParametersForDirectDTO,
            InvoiceGeneratorDirectUS invoiceGeneratorDirectUS, RouteControl routeControl) throws ServerArchipelException {
        addMessageLine(res.getString("msgStartInvoiceGeneration"), logFile);
        List<RouteControl> routeControls = Arrays.asList(routeControl);
        invoiceParametersForDirectDTO.setRouteControls(routeControls);
        invoiceGeneratorDirectUS.doGenerate(routeControls, invoiceParametersForDirectDTO);
        addMessageLine(res.getString("msgEndInvoiceGeneration"), logFile);
    }

    /**
     * Marks the route ready for transfer through the billing service, then sets its finalization
     * status to 2, both inside one new committed transaction.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void markReadyForTransferAndUpdateFinalizationStatus(RouteControl routeControl, ScheduledProcessLogFile logFile) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");
        addMessageLine(res.getString("msgStartMarkReadyForTransfer"), logFile);
        addMessageLine(MessageFormat.format(res.getString("msgMarkRouteReadyForTransferToPDA"), routeControl.getRoute().getRouteNumber(), getFormattedDrivingDate(routeControl)), logFile);
        billingService.markReadyForTransferToPDA(routeControl);

        addMessageLine(MessageFormat.format(res.getString("msgUpdateFinalizationStatusForRoute"), routeControl.getRoute().getRouteNumber(), getFormattedDrivingDate(routeControl)), logFile);
        pdRouteControlExtraInfo.updateFinalizationStatus(routeControl.getID(), 2);
        addMessageLine(res.getString("msgEndMarkReadyForTransfer"), logFile);
    }

    /**
     * Delegates the tax and finalization status change for the route ID to the extra-info data
     * access, in its own committed transaction.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void updateTaxAndFinalizationStatus(ABSResourceBundle res, RouteControl routeControl, ScheduledProcessLogFile logFile) throws ServerArchipelException {
        addMessageLine(res.getString("msgUpdateTaxAndFinalizationStatus"), logFile);
        pdRouteControlExtraInfo.updateTaxAndFinalizationStatus(routeControl.getID());
    }

    /**
     * For each route in the session's current plant that has pending taxation, marks it ready and
     * updates its finalization status. A failure on one route goes only to the exception log, not
     * the job log, and the loop moves on to the next route.
     */
    public void processPendingTaxationForRouteFinalization(ScheduledProcessLogFile logFile) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");
        addMessageLine(res.getString("startProcessRouteFinalization"), logFile);        
        List<RouteControl> routeControlsWithPendingTaxation = pdRouteControl.getRouteControlsWithPendingTaxationStatus(getCurrentPlant().getID());
        if (!ABSCollectionsUtils.isEmpty(routeControlsWithPendingTaxation)) {
            for (RouteControl routeControl : routeControlsWithPendingTaxation) {
                try {
                    addMessageLine(MessageFormat.format(res.getString("msgProcessRoute"), routeControl.getRoute().getRouteNumber(), getFormattedDrivingDate(routeControl)), logFile);
                    runThroughProxy(this).markReadyForTransferAndUpdateFinalizationStatus(routeControl, logFile);
                    
                } catch (Exception ex) {
                    String errorMessage = MessageFormat.format(res.getString("msgErrorProcessingRoute"), routeControl.getRoute().getRouteNumber(), getFormattedDrivingDate(routeControl), ex.getMessage());
                    ExceptionHandlerServer.writeExceptionToLog(ex, errorMessage);
                }
            }
        }
        addMessageLine(res.getString("endProcessRouteFinalization"), logFile);
    }

    /**
     * For each packing note, finds invoices already generated for the note's delivery-point
     * customer on this route, stop and original driving date, and cancels each one. The count goes
     * to the job log and each invoice number with its customer number goes to the invoice log. All
     * cancellations for the route share one new transaction.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void cancelInvoicesForCustomersWithHotDeliveries(ScheduledProcessLogFile logFile, ABSResourceBundle res, InvoiceLogger invoiceLog, RouteControl routeControl, List<PackingNote> packingNotes)
            throws ServerArchipelException {
        addMessageLine(res.getString("msgStartInvoiceCancellation"), logFile);
        for (PackingNote packingNote : packingNotes) {
            List<InvoiceHeader> invoicesToCancel = pdInvoiceHeader.getGeneratedInvoicesForCustomer(packingNote.getDeliveryPoint().getCustomer().getID(), routeControl.getID(), packingNote.getStop().getID(),
                    routeControl.getOriginalDrivingDate());
            if (!invoicesToCancel.isEmpty()) {
                addMessageLine(MessageFormat.format(res.getString("msgNumberOfInvoicesToCancel"), invoicesToCancel.size()), logFile);
                writeMessageInInvoiceLog(res.getString("msgStartInvoiceCancellation"), invoiceLog);
                for (InvoiceHeader invoice : invoicesToCancel) {
                    writeMessageInInvoiceLog(MessageFormat.format(res.getString("msgLineCancellingInvoicesForCustomer"), invoice.getInvoiceNumber(), invoice.getCustomer().getNumber()), invoiceLog);
                    billingService.cancelInvoiceHeader(invoice);
                }
                writeMessageInInvoiceLog(res.getString("msgEndInvoiceCancellation"), invoiceLog);
            }
        }
        addMessageLine(res.getString("msgEndInvoiceCancellation"), logFile);
    }

    private void addMessageStartRoute(ScheduledProcessLogFile logFile, ABSResourceBundle res, RouteControl routeControl, List<PackingNote> packingNotes) throws ServerArchipelException {
        addMessageLine(MessageFormat.format(res.getString("msgProcessRouteWithAssignedNotLinked"), routeControl.getRoute().getRouteNumber(), getFormattedDrivingDate(routeControl), packingNotes.size()), logFile);
    }

    /**
     * Formats the route's driving date with the locale of the current language.
     */
    private String getFormattedDrivingDate(RouteControl routeControl) {
        return ABSStringUtils.getABSDateFormatted(getCurrentLanguage().getLocale(), routeControl.getDrivingDate());
    }

    /**
     * Runs only when setting AUTOMATICPUTUPDOCFINALISE equals 1. It is called directly, without
     * runThroughProxy. Errors from the packing note generator are logged and handled here, not
     * rethrown, so processing goes on to note assignment.
     */
    public void finalizeNotAssignedPackingNotes(List<PackingNote> packingNotes, InvoiceLogger invoiceLog, ScheduledProcessLogFile logFile) throws ServerArchipelException {
        if (systemSettingsAndModulesMgr.getIntSettingValue("AUTOMATICPUTUPDOCFINALISE") == 1) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");
            addMessageLine(res.getString("msgStartFinalizeNotAssignedPackingNotes"), logFile);
            try {
                Main.getBean(PackingNoteGenerator.class).processDeliveryNotes(null, packingNotes, getCurrentPlant(), false, null, -1L, -1L);
            } catch (Exception e) {
                String message = MessageFormat.format(res.getString("msgErrorFinalizingPackingNotes"), e.getMessage());
                writeErrorMessageInInvoiceLog(message, invoiceLog);
                addErrorLine(message, logFile);
                ExceptionHandlerServer.handle(e);
            }
            addMessageLine(res.getString("msgEndFinalizeNotAssignedPackingNotes"), logFile);
        }
    }

    /**
     * Runs only when setting AUTOASSIGNLATEPACKINGNOTE equals 1. Only notes whose route control is
     * null are handed to the delivery service. For example, if three notes were fetched and one
     * already has a route control, two are assigned and the log reports two.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void doAssignPackingNotesToRouteControl(RouteControl routeControl, List<PackingNote> packingNotes, InvoiceLogger invoiceLog, ScheduledProcessLogFile logFile) throws ServerArchipelException {
        if (systemSettingsAndModulesMgr.getIntSettingValue("AUTOASSIGNLATEPACKINGNOTE") == 1) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");
            List<PackingNote> packingNotesNotAssigned = packingNotes.stream().filter(pn -> pn.getRouteControl() == null).collect(Collectors.toList());
            addMessageLine(MessageFormat.format(res.getString("msgStartAssignedNotLinkedPackingNotes"), packingNotesNotAssigned.size()), logFile);
            deliveryService.assignPackingNotesToRC(routeControl, packingNotesNotAssigned, invoiceLog);
            addMessageLine(res.getString("msgEndAssignedNotLinkedPackingNotes"), logFile);
        }
    }

    /**
     * The unit must be set on the session before getCurrentBusinessUnit is called, because the
     * plant is then set on that session unit.
     */
    private void setBusinessUnitOnSession(long businessUnitId, Plant plant) throws ServerArchipelException {
        BusinessUnit businessUnit = new BusinessUnit(businessUnitId);
        pdBusinessUnit.loadInfo(businessUnit);
        ServerSessionMgr.getCurrentSession().setBusinessUnit(businessUnit);
        ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().setPlant(plant);
    }

    /**
     * The action argument is stored as the sort type. The soil-ticket export flag follows whether
     * the SOILCOUNTINTERFACE module is present, and a fixed string is used as both the dialog code
     * and the processing file name.
     */
    private InvoiceParametersForDirectDTO buildInvoiceParametersForDirectDTO(CallbackObject callbackObj, List<RouteControl> routeControls, int action, boolean invoices, boolean soilTickets, boolean routeList) {
        InvoiceParametersForDirectDTO invoiceParametersForDirectDTO = new InvoiceParametersForDirectDTO();
        invoiceParametersForDirectDTO.setCallbackobject(callbackObj);
        invoiceParametersForDirectDTO.setSorttype(action);
        invoiceParametersForDirectDTO.setInvoices(invoices);
        invoiceParametersForDirectDTO.setSoiltickets(soilTickets);
        invoiceParametersForDirectDTO.setRoutelist(routeList);
        invoiceParametersForDirectDTO.setRouteControls(routeControls);
        invoiceParametersForDirectDTO.setExportsoilticket(systemSettingsAndModulesMgr.hasModule(ABSModules.SOILCOUNTINTERFACE));
        invoiceParametersForDirectDTO.setDialogcode("GenerateInvoicesFromFinaliseRoutesProcess");
        invoiceParametersForDirectDTO.setProcessingFileName("GenerateInvoicesFromFinaliseRoutesProcess");
        return invoiceParametersForDirectDTO;
    }

    /**
     * A null log is skipped. A ServerArchipelException raised while writing the line is handled
     * here, so a logging failure does not stop route processing.
     */
    private static void addLineInLog(String message, int priority, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        try {
            if (logProcessing != null) {
                logProcessing.addMessageLinePlusNewLine(message, priority);
            }
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Normal messages are written with priority 1.
     */
    private static void addMessageLine(String message, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        addLineInLog(message, 1, logProcessing);
    }

    /**
     * Error messages are written with priority 3.
     */
    private static void addErrorLine(String message, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        addLineInLog(message, 3, logProcessing);
    }

    /**
     * Null-safe; writes a plain message to the invoice log.
     */
    private static void writeMessageInInvoiceLog(String message, InvoiceLogger invoiceLogger) {
        if (invoiceLogger != null) {
            invoiceLogger.writeMessage(message, false);
        }
    }

    /**
     * Null-safe; error text is stored with setErrorMessage rather than written as a plain message.
     */
    private static void writeErrorMessageInInvoiceLog(String message, InvoiceLogger invoiceLogger) {
        if (invoiceLogger != null) {
            invoiceLogger.setErrorMessage(message);
        }
    }

    /**
     * Returns the next route for finalization in the plant, skipping the listed IDs. A lookup
     * failure is logged and turned into null, which ends the scheduled loop.
     */
    public RouteControl getRouteControl(ScheduledProcessLogFile logProcessing, Long plantID, List<Long> routeControlsWithErrors) throws ServerArchipelException {
        try {
            return pdRouteControl.getRouteControlForRouteFinalizationProcess(plantID, routeControlsWithErrors);
        } catch (ServerArchipelException e) {
            addErrorLine(e.getMessage(), logProcessing);
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Builds the log file for a web-service run. A process-job record is created only when the
     * plant's log destination setting is above -1 and not 1; otherwise the job ID stays -1. Job
     * creation returning null also leaves the ID at -1.
     */
    private static ScheduledProcessLogFile buildLogFile(Plant plant, long webServiceLogId, RouteControl routeControl) throws ServerArchipelException {
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plant);
        long absLogProcessJobID = -1;
        AbsLogProcessJob absLogProcessJob = null;
        if (settingLogDestination > -1 && settingLogDestination != 1) {
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(webServiceLogId);
            absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            absLogProcessJobID = (absLogProcessJob != null) ? absLogProcessJob.getID() : -1;
        }
        // The timestamp has the form yyyyMMdd_HHhmm; for example, 14:05 gives a suffix ending in
        // _14h05.
        String timeStamp = DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now());
        String logName = "RouteFinalizationFromRestService";
        String folder = logName;
        // Prefixes the configured log folder only when it is non-empty; otherwise the bare log
        // name is used as a relative folder.
        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder() + File.separator + folder;
        }

        ScheduledProcessLogFile logFile = new ScheduledProcessLogFile(logName, timeStamp, absLogProcessJobID, settingLogDestination, folder);
        // Links the whole web-service log file to the one route it processes.
        logFile.setLoggingRouteControlId(true);
        logFile.setRouteControlID(routeControl.getID());

        return logFile;
    }

    /**
     * Creates the finalization record for this route ID in a new committed transaction.
     * isFinalizationInProgress later checks the same route ID for an active finalization.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void writeRouteFinalizationStartTime(RouteControl routeControl) throws ServerArchipelException {
        this.pdRouteControlFinalization.createRouteFinalization(routeControl.getID());
    }

    /**
     * Updates this route's finalization record in a new committed transaction; it is called on
     * both the success and the failure path.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void writeRouteFinalizationEndTime(RouteControl routeControl) throws ServerArchipelException {
        this.pdRouteControlFinalization.updateRouteFinalization(routeControl.getID());
    }

}
