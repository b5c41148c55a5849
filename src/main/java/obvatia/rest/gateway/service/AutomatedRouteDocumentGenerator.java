/*
 * Spring service that runs three route-document jobs for one route control: packing-note
 * generation with optional delivery-note finalization, invoice generation, and route finalization.
 * Each job is a transactional entry point marked to commit. Each one first loads the business
 * unit, attaches the plant, and places both on the current server session, then sets the session
 * workstation. After that it hands off to the injected delivery, billing or finalization services.
 * Private helpers build the request DTOs from system settings and modules. Failures in
 * finalization, stop deletion and DTO building are logged instead of thrown.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ProcessRouteFinalization;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RCInvoicesProcessing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.StopVO;
import obvatia.bl.delivery.DTOGeneratePackingNote;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class AutomatedRouteDocumentGenerator implements MethodObject, IABSInjectable
{
    public static final int GET_ALL_UNASSIGNED_PACKING_OR_DELIVERY_NOTES = -1;
    
    public static final String ROUTE_FINALIZATION_FROM_RESTSERVICE = "RouteFinalizationFromRestService";
    
    /**
     * Passed as the process code to processDeliveryNotes when the delivery notes of the route are
     * finalized.
     */
    public static final String PROCESS_DELIVERYNOTES_FROM_RESTSERVICE = "ProcessDeliveryNotesFromRestService";
    
    /**
     * Used twice in the packing-note DTO, as the dialog code and as the processing file name.
     */
    public static final String GENERATE_PACKINGNOTES_FROM_RESTSERVICE = "GeneratePackingNotesFromRestService";
    
    private PDBusinessUnit pdBusinessUnit;
    
    private PDWorkstation pdWorkstation;
    
    /**
     * System settings and module flags are read from here on every call, since nothing in this
     * class keeps them between runs.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    /**
     * Used for three steps: generating packing notes, fetching the packing notes of a route, and
     * deleting not-visited stops.
     */
    private DeliveryService deliveryService;
    
    private BillingService billingService;
    
    private PlantService plantService;
    
    private ProcessRouteFinalization processRouteFinalization;
    
    private RCInvoicesProcessing rcInvoicesProcessing;
    
    /**
     * The transactional annotation asks for a commit, so generation and the optional finalization
     * that follows run in one committed call.
     */
    @AbsTransactional (doCommit = true)
    public void doRunForPutupDocsGeneration(long currentDefaultBusinessUnitID, Plant currentDefaultPlant, RouteControl routeControl, long webServiceLogID, String currentDefaultWorkstationCode) throws ServerArchipelException
    {
        // The business unit and workstation must be on the session first, because
        // fillGeneratePackingNoteDTO reads the workstation back from the session to pick the
        // department range.
        setBusinessUnitOnSession(currentDefaultBusinessUnitID, currentDefaultPlant);
        setWorkstationOnSession(currentDefaultWorkstationCode);
        
        // The callback object is named after this instance's hash code as a string. A null date is
        // passed, so the DTO gets no pack-deadline time, and its delivery and production dates
        // come from converting null.
        deliveryService.generatePackingNotes(new CallbackObject("" + hashCode()), fillGeneratePackingNoteDTO(currentDefaultPlant, routeControl, null, webServiceLogID));
        
        // Finalize the delivery notes of the route when the setting is active
        int ssAutomaticPutupDocsFinalize = systemSettingsAndModulesMgr.getIntSettingValue("AUTOMATICPUTUPDOCFINALISE");
        // Only the value 1 triggers finalization. Any other value, including 0, leaves the new
        // packing notes unfinalized.
        if( ssAutomaticPutupDocsFinalize == 1 )
        {
            // Runs after generation in the same call, so the packing notes it fetches for the
            // route are read after generatePackingNotes has returned.
            finalizeDeliveryNotes(currentDefaultPlant, routeControl, webServiceLogID);
        }
    }
    
    
    @AbsTransactional (doCommit = true)
    public void doRunForInvoiceGeneration(long currentDefaultBusinessUnitID, Plant currentDefaultPlant, RouteControl routeControl, long webServiceLogID, String currentDefaultWorkstationCode) throws ServerArchipelException
    {
        setBusinessUnitOnSession(currentDefaultBusinessUnitID, currentDefaultPlant);
        setWorkstationOnSession(currentDefaultWorkstationCode);
        
        // One callback object is shared by the stop deletion and the invoice parameters, so both
        // steps report through it.
        CallbackObject callbackObj = new CallbackObject("" + hashCode());
        //on generate Invoices delete NotVisitedStops
        deleteNotVisitedStop(callbackObj, currentDefaultPlant, routeControl);
        
        // The route control is wrapped in a one-element list. The arguments set sort type 1,
        // request invoices and soil tickets, and leave out the route list.
        InvoiceParametersForDirectDTO invoiceParametersForDirectDTO = buildInvoiceParametersForDirectDTO(callbackObj, Arrays.asList(routeControl), 1, true, true, false, webServiceLogID);
        rcInvoicesProcessing.generateRCInvoices(invoiceParametersForDirectDTO);
    }
    
    
    @AbsTransactional (doCommit = true)
    public void doRunForRouteFinalization(long currentDefaultBusinessUnitID, Plant currentDefaultPlant, RouteControl routeControl, long webServiceLogID, String currentDefaultWorkstationCode) throws ServerArchipelException
    {
        setBusinessUnitOnSession(currentDefaultBusinessUnitID, currentDefaultPlant);
        setWorkstationOnSession(currentDefaultWorkstationCode);
        processRouteFinalization.execute(currentDefaultPlant, routeControl, webServiceLogID);
    }
    
    
    private void setWorkstationOnSession(String currentDefaultWorkstationCode) throws ServerArchipelException
    {
        // The lookup result is cast to Workstation, so the session always holds a Workstation
        // instance after this call, replacing any earlier one.
        Workstation workstation = (Workstation) pdWorkstation.getWorkstation(currentDefaultWorkstationCode);
        ServerSessionMgr.getCurrentSession().setWorkstation(workstation);
    }
    
    
    private void setBusinessUnitOnSession(long currentDefaultBusinessUnitID, Plant currentDefaultPlant) throws ServerArchipelException
    {
        // Only the id is set before loadInfo fills in the rest of the business unit from
        // persistence.
        BusinessUnit businessUnit = new BusinessUnit(currentDefaultBusinessUnitID);
        pdBusinessUnit.loadInfo(businessUnit);
        ServerSessionMgr.getCurrentSession().setBusinessUnit(businessUnit);
        // The plant is attached after setBusinessUnit, through the session's current business
        // unit, so it lands on the unit that is now on the session.
        ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().setPlant(currentDefaultPlant);
    }
    
    
    private void finalizeDeliveryNotes(Plant currentDefaultPlant, RouteControl routeControl, long wsLogID) throws ServerArchipelException
    {
        // The bundle is loaded before the try so that the catch block can format its message.
        ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
        try
        {
            List<PackingNote> packingNotes = deliveryService.getPackingNotesForRouteControl(routeControl, null, null, false);
            
            CallbackObject callbackObj = new CallbackObject("" + hashCode());
            // The plant comes from the current workstation's business unit, not from the
            // currentDefaultPlant parameter. The parameter is only used in the log message.
            Main.getBean(PackingNoteGenerator.class).processDeliveryNotes(callbackObj, packingNotes, getCurrentWorkstation().getBusinessUnit().getPlant(), false, PROCESS_DELIVERYNOTES_FROM_RESTSERVICE, - 1, wsLogID);
        }
        catch (ProcessCancelledException pce)
        {
            // The message carries the route control id, the route number, the driving date in the
            // default locale's date format, and the plant code.
            ExceptionHandlerServer.writeExceptionToLog(pce, MessageFormat.format(res.getString("msgFinalizeDeliveryNotesProcessWasCancelledWithRCInfo"), String.valueOf(routeControl.getID()).replace(",", ""), routeControl.getRoute().getRouteNumber(), DateFormat.getDateInstance().format(routeControl.getDrivingDate()), currentDefaultPlant.getCode()));
        }
    }
    
    
    /**
     * The sort type comes from the action argument. Soil-ticket export is on only when the
     * SOILCOUNTINTERFACE module is present. The dialog code and processing file name are fixed
     * strings.
     */
    private InvoiceParametersForDirectDTO buildInvoiceParametersForDirectDTO(CallbackObject callbackObj, List<RouteControl> routeControls, int action, boolean invoices, boolean soilTickets, boolean routeList, long webServiceLogID)
    {
        InvoiceParametersForDirectDTO invoiceParametersForDirectDTO = new InvoiceParametersForDirectDTO();
        
        invoiceParametersForDirectDTO.setCallbackobject(callbackObj);
        invoiceParametersForDirectDTO.setSorttype(action);
        invoiceParametersForDirectDTO.setInvoices(invoices);
        invoiceParametersForDirectDTO.setSoiltickets(soilTickets);
        invoiceParametersForDirectDTO.setRoutelist(routeList);
        invoiceParametersForDirectDTO.setRouteControls(routeControls);
        invoiceParametersForDirectDTO.setExportsoilticket(systemSettingsAndModulesMgr.hasModule(ABSModules.SOILCOUNTINTERFACE));
        invoiceParametersForDirectDTO.setDialogcode("GenerateInvoicesFromWebService");
        invoiceParametersForDirectDTO.setProcessingFileName("GenerateInvoicesFromWebService");
        invoiceParametersForDirectDTO.setWebServiceLogID(webServiceLogID);
        
        return invoiceParametersForDirectDTO;
    }
    
    
    private void deleteNotVisitedStop(CallbackObject callbackObj, Plant plant, RouteControl routeControl) throws ServerArchipelException
    {
        ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
        try
        {
            int ssDeleteNotVisitedStops = systemSettingsAndModulesMgr.getIntSettingValue("DELETENOTVISITEDSTOPS");
            // Stops are deleted only when DELETENOTVISITEDSTOPS equals 3. Every other value skips
            // the lookup entirely.
            if( ssDeleteNotVisitedStops == 3 )
            {
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("routeStopType", 2, 1, 9);
                // The stops are selected for this single route control id, using the routeStopType
                // condition built above.
                List<StopVO> allStops = billingService.getStopsForRCList(sc, Arrays.asList(routeControl.getID()));
                if( allStops.isEmpty() == false )
                {
                    // The cast requires the returned list to be an ArrayList at runtime. Any
                    // exception here, including a ClassCastException, goes to the catch below and
                    // is only logged.
                    deliveryService.deleteNotVisitedStops(callbackObj, (ArrayList)allStops);
                }
            }
        }
        catch (Exception ex)
        {
            // Every Exception is caught, so a failure in this step never reaches the invoice
            // generation that follows it.
            ExceptionHandlerServer.writeExceptionToLog(ex, MessageFormat.format(res.getString("msgDeleteNotVisitedStopsWithRCInfo"), String.valueOf(routeControl.getID()).replace(",", ""), routeControl.getRoute().getRouteNumber(), DateFormat.getDateInstance().format(routeControl.getDrivingDate()), plant.getCode()));
        }
    }
    
    
    private DTOGeneratePackingNote fillGeneratePackingNoteDTO(Plant currentPlant, RouteControl routeControl, Date currentDate, long webServiceLogID)
    {
        try
        {
            int ssRestrictGeneratePN = systemSettingsAndModulesMgr.getIntSettingValue("RESTRICTGENERATEPN");
            int ssSplitByReference = systemSettingsAndModulesMgr.getIntSettingValue("PNSPLITBYDVREFERENCE");
            int ssSetDFWSPlant = systemSettingsAndModulesMgr.getIntSettingValue("SETDFWSPLANTDEPALLDIALOGS");
            boolean hasPackingNoteByReference = systemSettingsAndModulesMgr.hasModule(ABSModules.PACKINGNOTEBYREFERENCE);
            boolean hasLinenSmoothener = systemSettingsAndModulesMgr.hasModule(ABSModules.LINENSMOOTHENER);
            boolean hasLoadOptimizer = systemSettingsAndModulesMgr.hasModule(ABSModules.LOADOPTIMIZER);
            boolean hasInwatecCleanPacking = systemSettingsAndModulesMgr.hasModule(ABSModules.INWATECCLEANPACKING);
            boolean hasRelatedLoanBilling = systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
            
            String minDepartmentCode = null;
            String maxDepartmentCode = null;
            
            Workstation workstationSettings = ServerSessionMgr.getCurrentSession().getWorkstation();
            List<PlantDepartment> plantDepartments = plantService.getAllPlantDepartments(currentPlant.getID());
            // Sorting by code uses String order. For codes "B9", "B10" and "A5" the order is "A5",
            // "B10", "B9", so "B10" comes before "B9".
            plantDepartments = plantDepartments.stream().sorted(Comparator.comparing(PlantDepartment::getCode)).collect(Collectors.toList());
            
            if( plantDepartments != null && !plantDepartments.isEmpty() )
            {
                List<PlantDepartment> sortedPlantDepartmentList = plantDepartments.stream().sorted(Comparator.comparing(PlantDepartment::getCode)).collect(Collectors.toList());
                // The range bounds are the first and last codes in sorted order. In the example
                // above they are "A5" and "B9".
                minDepartmentCode = sortedPlantDepartmentList.get(0).getCode();
                maxDepartmentCode = sortedPlantDepartmentList.get(sortedPlantDepartmentList.size() - 1).getCode();
            }
            
            // When SETDFWSPLANTDEPALLDIALOGS is 1 and the session workstation has a plant
            // department, both bounds become that department's code. This narrows generation to a
            // single department.
            if( ssSetDFWSPlant == 1 && workstationSettings != null && workstationSettings.getPlantDepartment() != null )
            {
                minDepartmentCode = maxDepartmentCode = workstationSettings.getPlantDepartment().getCode();
            }
            
            // The route control is wrapped in a one-element list because the DTO takes a list of
            // route controls.
            ArrayList<RouteControl> routeControls = new ArrayList<RouteControl>(1);
            routeControls.add(routeControl);
            
            DTOGeneratePackingNote generatePackingNoteDTO = new DTOGeneratePackingNote();
            
            // Delivery date and production date get the same converted value of currentDate, which
            // is null when called from doRunForPutupDocsGeneration.
            generatePackingNoteDTO.setLdeliveryDate(ABSDateUtils.fromDateToLong(currentDate));
            generatePackingNoteDTO.setRouteControls(routeControls);
            generatePackingNoteDTO.setPlantCode(currentPlant.getCode());
            generatePackingNoteDTO.setMinPackingDepartmentCode(minDepartmentCode);
            generatePackingNoteDTO.setMaxPackingDepartmentCode(maxDepartmentCode);
            generatePackingNoteDTO.setLproductionDate(ABSDateUtils.fromDateToLong(currentDate));
            
            // The pack deadline is set only for a non-null date, and it takes just the time-of-day
            // part of that date's millisecond value.
            if( currentDate != null )
            {
                generatePackingNoteDTO.setLpackDeadlineDate(ABSDateUtils.fromTimeToLong(new Time(currentDate.getTime())));
            }
            
            generatePackingNoteDTO.setSkipDepartments(true);
            generatePackingNoteDTO.setSsRestrictGeneratePN(ssRestrictGeneratePN);
            generatePackingNoteDTO.setFromExchangeCart(false);
            // Splitting by reference needs both the module and a PNSPLITBYDVREFERENCE value of
            // exactly 1.
            generatePackingNoteDTO.setSplitByReference(hasPackingNoteByReference && ssSplitByReference == 1);
            // Pre-packing notes are generated only when the linen smoothener, load optimizer and
            // clean-packing modules are all present and related loan billing is absent.
            generatePackingNoteDTO.setGeneratePrePackingNotes(hasLinenSmoothener && !hasRelatedLoanBilling && hasLoadOptimizer && hasInwatecCleanPacking);
            generatePackingNoteDTO.setServicedPlantID(-1L);
            generatePackingNoteDTO.setDialogCode(GENERATE_PACKINGNOTES_FROM_RESTSERVICE);
            
            generatePackingNoteDTO.setProcessingFileName(GENERATE_PACKINGNOTES_FROM_RESTSERVICE);
            generatePackingNoteDTO.setWebServiceLogID(webServiceLogID);
            
            return generatePackingNoteDTO;
        }
        catch (Exception ex)
        {
            // Any exception while reading settings or building the DTO is logged with its own
            // message, and the method then returns null.
            ExceptionHandlerServer.writeExceptionToLog(ex, ex.getMessage());
        }
        return null;
    }
}
