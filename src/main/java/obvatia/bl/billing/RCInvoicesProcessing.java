/*
 * Generates invoices for a list of route controls in a fixed sequence. Previous-week route returns
 * are processed first when enabled by setting. Next the US direct invoice generator and its log
 * are set up, unassigned packing notes are optionally finalised and assigned per route control,
 * invoices are generated for the whole list, and a cost specification is generated per route
 * control. Failures for a single route control are logged and the others continue; a cancelled run
 * returns false, and the log is ended in every case.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.invgen.InvoiceGeneratorDirectUS;
import obvatia.bl.invgen.InvoiceLogger;
import obvatia.bl.scan.RouteReturnsProcedures;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;

import java.text.MessageFormat;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Used for automatic processing of route return and packing notes for
 * RC->Invoice process.
 */
@Service
public class RCInvoicesProcessing implements MethodObject, IABSInjectable {

    /**
     * Read for the ROUTERETURNITEMREDUCTION, AUTOASSIGNLATEPACKINGNOTE and
     * AUTOMATICPUTUPDOCFINALISE settings, each of which counts as on only when it equals 1.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDRouteControl pdRouteControl;
    private PDPackingNote pdPackingNote;
    private DeliveryService deliveryService;

    public RCInvoicesProcessing() {

    }

    /**
     * Generate Invoices from the list of route controls.
     */
    public boolean generateRCInvoices(InvoiceParametersForDirectDTO invoiceParametersForDirectDTO) throws ServerArchipelException {
        // Declared outside the try so the finally block can end it.
        InvoiceLogger invoiceLog = null;
        try {
            List<RouteControl> routeControls = invoiceParametersForDirectDTO.getRouteControls();
            // Runs before the generator is set up, so previous-week returns are processed before
            // any invoice is generated.
            processRouteCompleteForPreviousWeek(routeControls);
            /* Create DirectUS */
            InvoiceGeneratorDirectUS invoiceGeneratorDirectUS = Main.getBean(InvoiceGeneratorDirectUS.class);
            invoiceGeneratorDirectUS.setLogFileForInvoice(invoiceParametersForDirectDTO);
            invoiceLog = invoiceGeneratorDirectUS.getLogFileForInvoice();
            // The log can be null, and every later use checks for that.
            if (invoiceLog != null) {
                invoiceLog.setLoggingRouteControlId(true);
            }
            assignAndFinalizePackingNotes(routeControls, invoiceLog, invoiceParametersForDirectDTO);
            // Invoices are generated for the whole list at once, then cost specifications one at a
            // time, so one failing specification is logged without stopping the rest.
            invoiceGeneratorDirectUS.doGenerate(routeControls, invoiceParametersForDirectDTO);
            for (RouteControl routeControl : routeControls) {
                generateDpCostSpecification(invoiceGeneratorDirectUS, routeControl);
            }
            return true;
        } catch (ProcessCancelledException ce) {
            return false;
        } finally {
            // the run's log job ends however the run ends
            if (invoiceLog != null) {
                invoiceLog.end();
            }
        }
    }
    
    public void generateDpCostSpecification(InvoiceGeneratorDirectUS invoiceGeneratorDirectUS, RouteControl routeControl){
        try{
            invoiceGeneratorDirectUS.doGenerateDpCostSpecification(routeControl);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    /**
     * Process the routeControls for the last week to get returns.
     */
    public void processRouteCompleteForPreviousWeek(List<RouteControl> routeControls) {
        // Stays 0 if the setting cannot be read, which leaves the feature off.
        int routeReturnItemReduction = 0;
        try {
            routeReturnItemReduction = systemSettingsAndModulesMgr.getIntSettingValue("ROUTERETURNITEMREDUCTION");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting ROUTERETURNITEMREDUCTION");
        }
        if (routeReturnItemReduction == 1) {
            for (RouteControl rc : routeControls) {
                try {
                    // -1 means there is no previous-week route control to process.
                    long previousRouteControlID = pdRouteControl.getRouteControlForPreviousWeek(rc.getID(), true, true, true);
                    if (previousRouteControlID != -1) {
                        Main.getBean(RouteReturnsProcedures.class).processRouteCompleteForRCInvoicing(previousRouteControlID);
                    }
                } catch (ServerArchipelException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
            }
        }
    }

    /**
     * When late packing note assignment is enabled, the not assigned packing
     * notes of each route control are finalized (if automatic finalisation is
     * enabled) and then assigned to the route control.
     */
    public void assignAndFinalizePackingNotes(List<RouteControl> routeControls, InvoiceLogger invoiceLog, InvoiceParametersForDirectDTO invoiceParametersForDirectDTO) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", getCurrentLocale());
        // Read outside the per-route try, so a failure here propagates and stops the whole run.
        if (systemSettingsAndModulesMgr.getIntSettingValue("AUTOASSIGNLATEPACKINGNOTE") == 1) {
            for (RouteControl routeControl : routeControls) {
                try {
                    List<PackingNote> packingNotes = pdPackingNote.getNotAssignedDelNotes(routeControl, -1);
                    if (!ABSCollectionsUtils.isEmpty(packingNotes)) {
                        // Finalisation needs its own setting and runs before assignment;
                        // assignment still follows when finalisation is off.
                        if (systemSettingsAndModulesMgr.getIntSettingValue("AUTOMATICPUTUPDOCFINALISE") == 1) {
                            finalizePackingNotesForRouteControl(routeControl, packingNotes, invoiceParametersForDirectDTO, invoiceLog, res);
                        }
                        // Assignment goes through runThroughProxy to a method declared
                        // REQUIRES_NEW with commit, so each route control's assignment commits in
                        // its own transaction.
                        runThroughProxy(this).assignPackingNotesToRouteControl(routeControl, packingNotes, invoiceLog, res);
                    }
                } catch (Exception ex) {
                    // The message carries the route number and the exception text; it is set on
                    // the log when there is one and written to the server log, and the loop
                    // continues.
                    String errorMessage = MessageFormat.format(
                            res.getString("msgErrorProcessingRoute"), routeControl.getRoute().getRouteNumber(), ex.getMessage()
                    );  
                    if (invoiceLog != null) {
                        invoiceLog.setErrorMessage(errorMessage);
                    }
                    ExceptionHandlerServer.writeExceptionToLog(ex, errorMessage);
                }
            }

        }
    }

    /**
     * Runs in a new transaction that commits on its own, separate from the caller's. The delivery
     * service receives a copy of the route control, not the caller's object.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void assignPackingNotesToRouteControl(RouteControl routeControl, List<PackingNote> packingNotes, InvoiceLogger invoiceLog, ABSResourceBundle res) throws ServerArchipelException {
        try {
            deliveryService.assignPackingNotesToRC((RouteControl) routeControl.makeCopy(), packingNotes, invoiceLog);
        } catch (Exception ex) {
            String errorMessage = MessageFormat.format(
                    res.getString("msgErrorAssignPNs"), routeControl.getRoute().getRouteNumber(), ex.getMessage()
            );
            if (invoiceLog != null) {
                invoiceLog.setErrorMessage(errorMessage);
            }
            // Like the finalisation handler, and unlike the others in this class, this one goes
            // through handle rather than only writing to the log.
            ExceptionHandlerServer.handle(ex, errorMessage);
        }
    }

    /**
     * Finalises the notes with the current plant and with the dialog code and web service log ID
     * from the DTO. Failures are reported with the route number and passed to the server handler.
     */
    public void finalizePackingNotesForRouteControl(RouteControl routeControl, List<PackingNote> packingNotes, InvoiceParametersForDirectDTO invoiceParametersForDirectDTO, InvoiceLogger invoiceLog, ABSResourceBundle res) throws ServerArchipelException {
        try {
            Main.getBean(PackingNoteGenerator.class).processDeliveryNotes(null, packingNotes, getCurrentPlant(), false, invoiceParametersForDirectDTO.getDialogcode(), -1L, invoiceParametersForDirectDTO.getWebServiceLogID());
        } catch (Exception ex) {
            String errorMessage = MessageFormat.format(
                    res.getString("msgErrorFinalizePNs"), routeControl.getRoute().getRouteNumber(), ex.getMessage()
            );
            if (invoiceLog != null) {
                invoiceLog.setErrorMessage(errorMessage);
            }
            ExceptionHandlerServer.handle(ex, errorMessage);
        }
    }

}
