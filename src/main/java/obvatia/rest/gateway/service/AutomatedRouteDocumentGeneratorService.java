/*
 * Accepts REST requests to generate put-up documents, generate invoices, finalize a route, or
 * report a route control's statuses, each keyed by plant code, route number and driving date. Each
 * start method finds the route control, opens a nested dummy session for its plant, and runs that
 * process's validations, which raise RestWebServicesException codes with HTTP statuses. It then
 * resolves the business unit and hands the work to a single-thread executor, returning OK without
 * waiting. The worker thread starts the same dummy session again, calls the matching
 * AutomatedRouteDocumentGenerator method and logs any failure. The status method checks only that
 * the route control exists and recodes its stored statuses into the reported values.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlFinalizationService;
import obvatia.bl.delivery.RouteControlStatusDTO;
import obvatia.bl.plant.Plant;
import obvatia.bl.rest.RouteDocumentGeneratorGetStatusResponseDTO;
import obvatia.bl.rest.RouteDocumentGeneratorRequestDTO;
import obvatia.bl.rest.RouteDocumentGeneratorResponseDTO;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exceptions.gateway.RestWebServicesException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class AutomatedRouteDocumentGeneratorService extends GenericService {

    public static final int MAX_NUMBER_OF_PROCESSING_BUS_FOR_CUSTOMER = 1;

    /**
     * Finds route controls by plant code, route number and date, and reads the status columns used
     * by the status report.
     */
    private PDRouteControl pdRouteControl;

    private PDPlant pdPlant;

    /**
     * Resolves the business unit for a route control and plant; validateBusinessUnit treats a
     * result of zero or below as none found.
     */
    private PDBusinessUnit pdBusinessUnit;

    /**
     * Supplies the SETTLEMENTACTIVE, FULLUSEDELIVERYNOTE and PACKINGNOTEOBLIGATED flags read by
     * the invoice and finalization checks; the put-up flow reads none of them.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Only used to create the per-plant dummy session; starting and ending nested sessions go
     * through ServerSessionMgr's static methods.
     */
    private ServerSessionMgr serverSessionMgr;

    /**
     * Asked whether a finalization is already running for a route control before a new one is
     * allowed.
     */
    private RouteControlFinalizationService routeControlFinalizationService;

    /**
     * Validates the request and starts put-up document generation, returning as soon as the work
     * is queued. Only a missing route control (RSC017), an invoice status above 1 (RSC016) or a
     * missing business unit (RSC015) blocks it. No system settings are checked, and the business
     * unit is looked up with forInvoicing false.
     */
    public RouteDocumentGeneratorResponseDTO startPutUpDocsProcessService(RouteDocumentGeneratorRequestDTO request)
            throws RestWebServicesException, ServerArchipelException {
        final ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
        logRequestParams("PutUp Docs Generation", request);
        RouteDocumentGeneratorResponseDTO response = new RouteDocumentGeneratorResponseDTO();
        RouteControl routeControl = getRouteControl(request);
        // Runs before the try, so a missing route control throws RSC017 without a session being
        // opened or anything being logged. The catch blocks below build their log message from
        // routeControl, so they rely on it being non-null.
        checkIfRouteControlExists(routeControl);
        // Holds only the route control's plant ID at first; pdPlant.load is later called on this
        // same object before it is passed to the worker.
        Plant plant = new Plant(routeControl.getPlant().getID());
        try {
            Session dummySession = serverSessionMgr.createDummySession(plant);
            // The checks and lookups below run inside this nested session. The finally block ends
            // it on this thread even while the worker may still be running.
            ServerSessionMgr.startNestedSession(dummySession);
            checkIfRouteControlHasInvoicesAlreadyGenerated(routeControl);
            pdPlant.load(plant);
            long businessUnitId = validateBusinessUnit(request, routeControl.getID(), plant.getID(), false);
            // OK is set before the worker is started, so the caller gets OK once the checks pass,
            // whatever the later generation does.
            response.setErrorCode("OK");
            // The same dummySession object is handed to the worker thread, which starts it again
            // there.
            startPutUpDocsProcessServiceThread(request, response, routeControl, plant, businessUnitId, dummySession);

        } catch (RestWebServicesException e) {
            // Validation failures carry a code and an HTTP status, so they go to the caller
            // unlogged. This catch must stay ahead of the general Exception catch.
            throw e;
        } catch (Exception e) {
            // Any other failure is logged with the route control ID, route number, driving date in
            // the default locale's date format and plant code, then reported as ERROR instead of
            // thrown.
            ExceptionHandlerServer.writeExceptionToLog(e,
                    MessageFormat.format(res.getString("msgErrorWhenExecutingPutupDocsGenerationWithRCInfo"),
                            String.valueOf(routeControl.getID()).replace(",", ""),
                            routeControl.getRoute().getRouteNumber(),
                            DateFormat.getDateInstance().format(routeControl.getDrivingDate()),
                            plant.getCode()));
            response.setErrorCode("ERROR");
            return response;
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        return response;
    }

    private void startPutUpDocsProcessServiceThread(RouteDocumentGeneratorRequestDTO request,
                                                    RouteDocumentGeneratorResponseDTO response,
                                                    RouteControl routeControl, Plant plant,
                                                    long businessUnitId, Session dummySession) {
        // A new single-thread executor is made for each request. shutdown in the finally stops it
        // from accepting more tasks but lets the one submitted task run to the end, after which
        // its thread exits.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            executor.submit(() -> {
                doRunForPutupDocsGeneration(
                        request, response, routeControl, plant, businessUnitId, dummySession);
            });
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Runs on the executor thread. Its exceptions are caught and logged here, none stays in the
     * unread Future. The error code it sets goes into a response object the start method has
     * already returned.
     */
    private void doRunForPutupDocsGeneration(RouteDocumentGeneratorRequestDTO request,
                                             RouteDocumentGeneratorResponseDTO response, RouteControl routeControl,
                                             Plant plant, long businessUnitId, Session dummySession) {
        final ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
        // The generator bean is fetched through Main.getBean on every run rather than held in a
        // field.
        AutomatedRouteDocumentGenerator generator = Main.getBean(AutomatedRouteDocumentGenerator.class);
        try {
            // Starts the dummy session on this worker thread as well, so logThread and the
            // generator run under the request's plant session; the finally ends it on this thread.
            ServerSessionMgr.startNestedSession(dummySession);
            logThread("PutUp Docs Generation", request, businessUnitId);
            // The generator receives the resolved business unit and loaded plant together with the
            // request's web service log ID and workstation code.
            generator.doRunForPutupDocsGeneration(businessUnitId,
                    plant,
                    routeControl,
                    request.getWebServiceLogID(),
                    request.getWorkstationCode());
        } catch (ServerArchipelException | RuntimeException ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex,
                    MessageFormat.format(res.getString("msgErrorWhenGeneratingPutupDocsWithRCInfo"),
                            String.valueOf(routeControl.getID()).replace(",", ""),
                            routeControl.getRoute().getRouteNumber(),
                            DateFormat.getDateInstance().format(routeControl.getDrivingDate()),
                            plant.getCode()));
            response.setErrorCode("ERROR");
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

    /**
     * Follows the same flow as put-up generation but checks more, in this order: the three system
     * settings (RSC013), then invoice status, settlement and settings against the route control
     * (RSC016, RSC018, RSC019), then a business unit found with forInvoicing true (RSC015).
     */
    public RouteDocumentGeneratorResponseDTO startInvoiceProcessService(RouteDocumentGeneratorRequestDTO request)
            throws ServerArchipelException, RestWebServicesException {
        final ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
        logRequestParams("Invoice Generation", request);
        RouteDocumentGeneratorResponseDTO response = new RouteDocumentGeneratorResponseDTO();
        RouteControl routeControl = getRouteControl(request);
        checkIfRouteControlExists(routeControl);
        Plant plant = new Plant(routeControl.getPlant().getID());
        try {
            Session dummySession = serverSessionMgr.createDummySession(plant);
            ServerSessionMgr.startNestedSession(dummySession);
            validateSystemSettings();
            validateRouteControlForInvoiceProcess(routeControl);
            pdPlant.load(plant);
            long businessUnitId = validateBusinessUnit(request, routeControl.getID(), plant.getID(), true);
            response.setErrorCode("OK");
            startInvoiceProcessServiceThread(request, response, routeControl, plant, businessUnitId, dummySession);

        } catch (RestWebServicesException e) {
            throw e;
        } catch (Exception e) {
            ExceptionHandlerServer.writeExceptionToLog(e,
                    MessageFormat.format(res.getString("msgErrorWhenExecutingInvoiceGenerationWithRCInfo"),
                            String.valueOf(routeControl.getID()).replace(",", ""),
                            routeControl.getRoute().getRouteNumber(),
                            DateFormat.getDateInstance().format(routeControl.getDrivingDate()),
                            plant.getCode()));
            response.setErrorCode("ERROR");
            return response;
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        return response;
    }

    private void startInvoiceProcessServiceThread(RouteDocumentGeneratorRequestDTO request,
                                                  RouteDocumentGeneratorResponseDTO response,
                                                  RouteControl routeControl, Plant plant,
                                                  long businessUnitId, Session dummySession) {
        // Executor handling matches the put-up starter; only the submitted worker differs.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            executor.submit(() -> {
                doRunForInvoiceGeneration(
                        request, response, routeControl, plant, businessUnitId, dummySession);
            });
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Invoice worker with the same session handling and error logging as the put-up worker, but
     * its own message key and the generator's invoice method.
     */
    private void doRunForInvoiceGeneration(RouteDocumentGeneratorRequestDTO request,
                                           RouteDocumentGeneratorResponseDTO response, RouteControl routeControl,
                                           Plant plant, long businessUnitId, Session dummySession) {
        final ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
        AutomatedRouteDocumentGenerator generator = Main.getBean(AutomatedRouteDocumentGenerator.class);
        try {
            ServerSessionMgr.startNestedSession(dummySession);
            logThread("Invoice Generation", request, businessUnitId);
            generator.doRunForInvoiceGeneration(businessUnitId,
                    plant,
                    routeControl,
                    request.getWebServiceLogID(),
                    request.getWorkstationCode());
        } catch (ServerArchipelException | RuntimeException ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex,
                    MessageFormat.format(res.getString("msgErrorWhenGeneratingInvoicesWithRCInfo"),
                            String.valueOf(routeControl.getID()).replace(",", ""),
                            routeControl.getRoute().getRouteNumber(),
                            DateFormat.getDateInstance().format(routeControl.getDrivingDate()),
                            plant.getCode()));
            response.setErrorCode("ERROR");
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

    /**
     * Finalization checks the settings first, then the business unit with forInvoicing true, and
     * only then the route control. A missing business unit therefore yields RSC015 even for a
     * route control that would also fail one of RSC018 or RSC028 to RSC031.
     */
    public RouteDocumentGeneratorResponseDTO startRouteFinalizationProcessService(RouteDocumentGeneratorRequestDTO request)
            throws ServerArchipelException, RestWebServicesException {
        final ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
        logRequestParams("Route Finalization", request);
        RouteDocumentGeneratorResponseDTO response = new RouteDocumentGeneratorResponseDTO();
        RouteControl routeControl = getRouteControl(request);
        checkIfRouteControlExists(routeControl);
        Plant plant = new Plant(routeControl.getPlant().getID());
        try {
            Session dummySession = serverSessionMgr.createDummySession(plant);
            ServerSessionMgr.startNestedSession(dummySession);
            validateSystemSettings();
            long businessUnitId = validateBusinessUnit(request, routeControl.getID(), plant.getID(), true);
            validateRouteControlForRouteFinalizationProcess(routeControl);
            // Only in this flow is the plant loaded after every validation has passed.
            pdPlant.load(plant);
            response.setErrorCode("OK");
            startRouteFinalizationProcessServiceThread(request,
                    response,
                    routeControl,
                    plant,
                    businessUnitId,
                    dummySession);
        } catch (RestWebServicesException e) {
            throw e;
        } catch (Exception e) {
            ExceptionHandlerServer.writeExceptionToLog(e,
                    MessageFormat.format(res.getString("msgErrorWhenExecutingRouteFinalizationWithRCInfo"),
                            String.valueOf(routeControl.getID()).replace(",", ""),
                            routeControl.getRoute().getRouteNumber(),
                            DateFormat.getDateInstance().format(routeControl.getDrivingDate()),
                            plant.getCode()));
            response.setErrorCode("ERROR");
            return response;
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        return response;
    }

    private void startRouteFinalizationProcessServiceThread(RouteDocumentGeneratorRequestDTO request,
                                                            RouteDocumentGeneratorResponseDTO response,
                                                            RouteControl routeControl, Plant plant,
                                                            long businessUnitId, Session dummySession) {
        // Executor handling matches the other two starters; only the submitted worker differs.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            executor.submit(() -> {
                doRunForRouteFinalization(
                        request, response, routeControl, plant, businessUnitId, dummySession);
            });
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Finalization worker with the same session handling and error logging as the other workers,
     * calling the generator's finalization method.
     */
    private void doRunForRouteFinalization(RouteDocumentGeneratorRequestDTO request,
                                           RouteDocumentGeneratorResponseDTO response, RouteControl routeControl,
                                           Plant plant, long businessUnitId, Session dummySession) {
        final ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
        AutomatedRouteDocumentGenerator generator = Main.getBean(AutomatedRouteDocumentGenerator.class);
        try {
            ServerSessionMgr.startNestedSession(dummySession);
            logThread("Route Finalization", request, businessUnitId);
            generator.doRunForRouteFinalization(businessUnitId,
                    plant,
                    routeControl,
                    request.getWebServiceLogID(),
                    request.getWorkstationCode());
        } catch (ServerArchipelException | RuntimeException ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex,
                    MessageFormat.format(res.getString("msgErrorWhenFinalizingRouteWithRCInfo"),
                            String.valueOf(routeControl.getID()).replace(",", ""),
                            routeControl.getRoute().getRouteNumber(),
                            DateFormat.getDateInstance().format(routeControl.getDrivingDate()),
                            plant.getCode()));
            response.setErrorCode("ERROR");
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

    /**
     * Written at the start of each start method, before the route control lookup, so it also
     * appears for requests that later fail validation.
     */
    private void logRequestParams(String processName, RouteDocumentGeneratorRequestDTO request) {
        logger.debug("Request params " + processName
                + " : plant: " + request.getPlantCode()
                + "  route number: " + request.getRouteNumber()
                + "  driving date " + request.getDrivingDate()
                + " web service log " + request.getWebServiceLogID()
        );
    }

    /**
     * Only called from validateBusinessUnit after a positive business unit ID has been found.
     */
    private void logBusinessUnits(RouteDocumentGeneratorRequestDTO request, long routeControlId,
                                  long plantId, long businessUnitId) {
        logger.debug("For web service log "
                + request.getWebServiceLogID()
                + " route control " + routeControlId
                + " and plant " + plantId
                + ", there is bussines unit " + businessUnitId
        );
    }

    /**
     * Logs the worker thread's ID and name with the current session's UUID and identity hash code,
     * so log lines can be matched to one session object. It reads the current session three times,
     * so it is called only after startNestedSession.
     */
    private void logThread(String processName, RouteDocumentGeneratorRequestDTO request, long businessUnitId) {
        logger.debug("Start " + processName + " for web service log "
                + request.getWebServiceLogID() + " thread ["
                + Thread.currentThread().getId() + " - "
                + Thread.currentThread().getName()
                + "] business unit "
                + businessUnitId
                + " session ["
                + ServerSessionMgr.getCurrentSession().getSessionUUID()
                + " - " + System.identityHashCode(ServerSessionMgr.getCurrentSession())
                + "] with its bussines unit "
                + ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());
    }

    /**
     * Rejects with RSC013 (HTTP 412) only when all three flags are true. If any one is false the
     * check passes; for example, settlement on, full delivery note on and packing note off passes
     * here.
     */
    private void validateSystemSettings() throws ServerArchipelException, RestWebServicesException {
        boolean settingSettlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
        boolean settingFullUseDeliveryNote = systemSettingsAndModulesMgr.getBooleanSettingValue("FULLUSEDELIVERYNOTE");
        boolean settingPackingnoteObligated = systemSettingsAndModulesMgr.getBooleanSettingValue("PACKINGNOTEOBLIGATED");

        if (settingSettlementActive && settingFullUseDeliveryNote && settingPackingnoteObligated) {
            throw new RestWebServicesException("RSC013", HttpStatus.PRECONDITION_FAILED.value());
        }
    }

    private long validateBusinessUnit(RouteDocumentGeneratorRequestDTO request,
                                      long routeControlId, long plantId, boolean forInvoicing)
            throws RestWebServicesException, ServerArchipelException {
        long businessUnitId = pdBusinessUnit.getBusinessUnitIdForRouteControlAndPlant(routeControlId,
                plantId,
                forInvoicing);

        // Zero and negative IDs both mean no business unit was found for this route control and
        // plant.
        if (businessUnitId <= 0) {
            throw new RestWebServicesException("RSC015", HttpStatus.PRECONDITION_FAILED.value());
        }

        logBusinessUnits(request, routeControlId, plantId, businessUnitId);

        return businessUnitId;
    }

    /**
     * Invoice status values of 1 or below pass; any higher value, for example 2 or 3, gives RSC016
     * with HTTP 409 rather than 412. It repeats the null check, so it can also be called on its
     * own.
     */
    private static void checkIfRouteControlHasInvoicesAlreadyGenerated(RouteControl routeControl)
            throws RestWebServicesException {
        checkIfRouteControlExists(routeControl);
        if (routeControl.getInvoicesGenStatus() > 1) {
            throw new RestWebServicesException("RSC016", HttpStatus.CONFLICT.value());
        }
    }

    private void validateRouteControlForInvoiceProcess(RouteControl routeControl)
            throws ServerArchipelException, RestWebServicesException {
        // Before the settings test, the route control must have an invoice status of 1 or below
        // and a settlement status of exactly 1.
        checkIfRouteControlHasInvoicesAlreadyGenerated(routeControl);
        checkIfRouteControlIsSettled(routeControl);

        boolean settingSettlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
        boolean settingFullUseDeliveryNote = systemSettingsAndModulesMgr.getBooleanSettingValue("FULLUSEDELIVERYNOTE");
        boolean settingPackingnoteObligated = systemSettingsAndModulesMgr.getBooleanSettingValue("PACKINGNOTEOBLIGATED");

        // && binds tighter than ||, so this rejects with RSC019 when settlement is off, when
        // packing notes are obligated and the packing status is 1 or below, or whenever full
        // delivery note use is on. Example: settlement on, packing obligated, packing status 2 and
        // full use off passes; the same with packing status 1 fails. In the invoice flow, all
        // three flags on never reaches here, because validateSystemSettings throws RSC013 first.
        if (!settingSettlementActive
                || settingPackingnoteObligated && routeControl.getPackingstatus() <= 1
                || settingFullUseDeliveryNote) {
            throw new RestWebServicesException("RSC019", HttpStatus.PRECONDITION_FAILED.value());
        }
    }

    /**
     * Requires, in this order: settlement status 1 (RSC018), invoice status 3 with tax status 2
     * (RSC028), pocket PC status 0 (RSC029), finalization status 0 (RSC030), and no finalization
     * in progress according to routeControlFinalizationService (RSC031). The first failing check
     * decides the code.
     */
    private void validateRouteControlForRouteFinalizationProcess(RouteControl routeControl) throws
            RestWebServicesException, ServerArchipelException {
        checkIfRouteControlExists(routeControl);
        checkIfRouteControlIsSettled(routeControl);
        if (routeControl.getInvoicesGenStatus() != 3
                || routeControl.getRouteControlExtraInfo().getTaxStatus() != 2) {
            throw new RestWebServicesException("RSC028", HttpStatus.PRECONDITION_FAILED.value());
        }
        if (routeControl.getPocketPCStatus() != 0) {
            throw new RestWebServicesException("RSC029", HttpStatus.PRECONDITION_FAILED.value());
        }
        if (routeControl.getRouteControlExtraInfo().getFinalizationStatus() != 0) {
            throw new RestWebServicesException("RSC030", HttpStatus.PRECONDITION_FAILED.value());
        }
        if (routeControlFinalizationService.hasFinalizationInProgress(routeControl.getID())) {
            throw new RestWebServicesException("RSC031", HttpStatus.PRECONDITION_FAILED.value());
        }
    }

    /**
     * Only settlement status exactly 1 passes; any other value gives RSC018 with HTTP 412.
     */
    private static void checkIfRouteControlIsSettled(RouteControl routeControl) throws RestWebServicesException {
        if (routeControl.getSettlementstatus() != 1) {
            throw new RestWebServicesException("RSC018", HttpStatus.PRECONDITION_FAILED.value());
        }
    }

    /**
     * A null route control, which is what the lookup returns when nothing matches, gives RSC017
     * with HTTP 412.
     */
    public static void checkIfRouteControlExists(RouteControl routeControl) throws RestWebServicesException {
        if (routeControl == null) {
            throw new RestWebServicesException("RSC017", HttpStatus.PRECONDITION_FAILED.value());
        }
    }

    /**
     * Converts the request's numeric driving date through ABSDateUtils into a java.sql.Date, then
     * queries by plant code, route number and that date. The result may be null, and every caller
     * passes it to checkIfRouteControlExists.
     */
    public RouteControl getRouteControl(RouteDocumentGeneratorRequestDTO requestDTO) throws ServerArchipelException {
        Date drivingDate = Date.valueOf(ABSDateUtils.fromLongToLocaleDate(requestDTO.getDrivingDate()));
        return pdRouteControl.getRouteControlForRouteNumberAndDate(
                requestDTO.getPlantCode(), requestDTO.getRouteNumber(), drivingDate);
    }

    /**
     * Reports the stored statuses, with invoice, soil ticket and finalization values recoded by
     * the helpers below. A missing route control gives RSC017, as in the other services.
     */
    public RouteDocumentGeneratorGetStatusResponseDTO getRouteControlStatusService(
            RouteDocumentGeneratorRequestDTO request) throws ServerArchipelException {
        RouteControl routeControl = getRouteControl(request);
        checkIfRouteControlExists(routeControl);
        // The statuses are read again by route control ID into a separate DTO rather than taken
        // from the loaded route control.
        RouteControlStatusDTO routeControlStatusDTO =
                pdRouteControl.getPackingAndInvoiceGeneratedStatus(routeControl.getID());
        RouteDocumentGeneratorGetStatusResponseDTO response = new RouteDocumentGeneratorGetStatusResponseDTO();
        response.setErrorCode("OK");
        // Put-up and PDA statuses are copied as stored.
        response.setPutUpDocStatus(routeControlStatusDTO.getPackingStatus());
        response.setInvoiceGenerationStatus(computeInvoiceGenerationStatus(
                routeControlStatusDTO.getInvoicesGenerated(), routeControlStatusDTO.getTaxStatus()));
        response.setPdaStatus(routeControlStatusDTO.getPocketPcStatus());
        response.setSoilTicketsPrinted(computeSoilTicketPrinted(routeControlStatusDTO));
        response.setFinalizationStatus(computeFinalizationStatus(routeControlStatusDTO));
        return response;
    }

    /**
     * Example: a start time with no end time gives 3, whatever the stored status is. With both
     * times set, or with no start time, the stored finalization status is returned as is.
     */
    private static int computeFinalizationStatus(RouteControlStatusDTO routeControlStatusDTO) {
        // started but not yet ended
        if (routeControlStatusDTO.getRouteFinalizationStartTime() != null
                && routeControlStatusDTO.getRouteFinalizationEndTime() == null) {
            return 3;
        } else {
            return routeControlStatusDTO.getFinalizationStatus();
        }
    }

    /**
     * N gives 1. Y gives 3 when isExistSoilTicket is false and isPastSoilTicket is true, and 2
     * otherwise. The 3 test must come before the plain Y test or it would never be reached. Null
     * or any other value gives 0, and the equals calls on the constants keep null from throwing.
     */
    private static int computeSoilTicketPrinted(RouteControlStatusDTO routeControlStatusDTO) {
        final String soilTicketPrinted = routeControlStatusDTO.getSoilTicketPrinted();
        if ("N".equals(soilTicketPrinted)) {
            return 1;
        } else if ("Y".equals(soilTicketPrinted)
                && !routeControlStatusDTO.isExistSoilTicket()
                && routeControlStatusDTO.isPastSoilTicket()) {
            return 3;
        } else if ("Y".equals(soilTicketPrinted)) {
            return 2;
        }
        return 0;
    }

    /**
     * Stored invoice status 1 maps to 1, and both 2 and 4 map to 2. Status 3 defers to the tax
     * status, and any other value, including 0, keeps the default 0. Example: invoicesGenerated 3
     * with taxStatus 2 reports 5, the same pair that finalization requires on the route control.
     */
    private static int computeInvoiceGenerationStatus(int invoicesGenerated, int taxStatus) {
        int invoiceGenerationStatus = 0;
        switch (invoicesGenerated) {
            case 1:
                invoiceGenerationStatus = 1;
                break;
            case 2:
            case 4:
                invoiceGenerationStatus = 2;
                break;
            case 3:
                invoiceGenerationStatus = computeInvoiceGenerationStatusByTaxStatus(taxStatus);
                break;
        }
        return invoiceGenerationStatus;
    }

    // maps the tax status of generated invoices to the reported generation status
    private static int computeInvoiceGenerationStatusByTaxStatus(int taxStatus) {
        // Tax status 0, 1, 2 and 3 map to 3, 4, 5 and 10; any other value falls through to 0, the
        // same result as an unknown invoice status.
        switch (taxStatus) {
            case 0:
                return 3;
            case 1:
                return 4;
            case 2:
                return 5;
            case 3:
                return 10;
        }
        return 0;
    }
}
