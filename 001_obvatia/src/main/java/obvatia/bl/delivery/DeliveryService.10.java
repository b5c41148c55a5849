package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.BatchJobContent;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDPlantDeptPerCustAct;
import obvatia.dal.customer.IPDPlantDeptPerCustActDept;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDWEBUserCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDCustomerProcessList;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {

	private IPDPackingNote pdPackingNote;
	private IPDRoute pdRoute;
	private IPDStop pdStop;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDRouteControl pdRouteControl;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDCustomerProcessList pdCustomerProcessList;
	private IPDBatchJobContent pdBatchJobContent;
	private IPDPlantDeptPerCustAct pdPlantDeptPerCustAct;
	private IPDPlantDeptPerCustActDept pdPlantDeptPerCustActDept;
	private IPDWEBUserCustomer pdWEBUserCustomer;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void checkForNegativeCircInventory(Date rqaDateCheck, boolean isAllowDNLinesWithoutRQA, PackingNoteLine pnl,
			ProductListPerCustomer plpc, long plpdpID) throws ServerArchipelException {
		ABSResourceBundle res  = ABSResourceBundle.getBundle("ServerMessages_Res", getSession().getLocale());
		// The check applies only when all of these hold: delivery without RQA is not allowed; the
		// delivered quantity exceeds the COG quantity; the merchandise type is 1, or type 2 with
		// at least one RQA line for this PLPDP; delayed even exchange is configured and the
		// customer's product list requires the check; and the line carries an RQA whose number is
		// 0.
		if (!isAllowDNLinesWithoutRQA && pnl.getDeliveredAmount() - pnl.getDeliveredCogQty() > 0
			&& (pnl.getProduct().getTypeOfMerchandise() == 1
				|| (pnl.getProduct().getTypeOfMerchandise() == 2
					&& 0 < pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdpID)))
			&& plpc != null && plpc.getDelayedEvenExchange() > 0 && plpc.shouldBeCheckedForAllowDelVarWithoutRQA()
			&& pnl.getDtoRQA() != null && pnl.getDtoRQA().getNumber() == 0) {
			// select sum of RQA; if zero, the delivered line has no RQA behind it
			int sumRQAAfterProcessing = deliveryService.getRentAmountPerPLPDip(pnl.getPackingNote().getDistributionPoint().getID(), pnl.getProduct().getID(),
				pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), rqaDateCheck);
			// A zero sum means the delivered excess has no rental adjustment behind it, so the
			// line is rejected. The message names the product, size and finishing method.
			if (sumRQAAfterProcessing == 0) {
				String msg = " " + res.getString("msgErrDVWithoutRQA") + " " + res.getString("msgProductCode")
						+ " " + pnl.getProduct().getCode() + ", " + res.getString("msgSizeCode") + " "
						+ pnl.getSizeDefinition().getCode() + ", " + res.getString("msgFinMethod") + " "
						+ pnl.getFinishingMethod().getCode();
				throw new ServerArchipelException(msg);
			}
		}
	}

	public ArrayList<Stop> getMovedInStopsForCustomerAndDate(long customerID, Date deliveryDate) throws ServerArchipelException{
		return pdStop.getAllMoveInStops(customerID, deliveryDate);
	}

	public Date getRouteControlDateFromMovedStop(Stop st) throws ServerArchipelException{
		return pdRouteControl.getRouteControlDateFromMovedStop(st.getID());
	}

	public RouteControl calculateRouteOnPackingNote(PackingNote pn) throws ServerArchipelException{
		RouteStop routeStop = null;
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		RouteControl rc = null;
		try{
			// The last argument is 0 here, whereas findRouteControl passes -1.
			routeStop = deliverySchemesProcedures.getRouteStopForCustomer(pn.getDeliveryDate(), pn.getCustomer().getID(), pn.getDeliveryPoint().getID(), pn.getProcessBU().getPlant(), 0);
			if(routeStop != null){
				// The route is set on the packing note before the lookup, because the lookup reads
				// the route ID back from the note.
				pn.setRoute(routeStop.getRoute());
				rc = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), pn.getDeliveryDate());
				if(rc != null){
					determineAndFillStop(null, pn, rc, false);
				}
			}
		}catch(Exception ex){
			// Errors are handled without rethrowing, so a failure returns null or a partly filled
			// result. The packing note's route may already have been changed.
			ExceptionHandlerServer.handle(ex, "", "", false, true);
		}
		return rc;
	}

	public List<String> getPnReferencesForCN(long customerID, long deliveryDate, int printCNAction) throws ServerArchipelException {
		Date dnDeliveryDate = ABSDateUtils.fromLongToDate(deliveryDate);
		// Action 1 returns packing-note references, 2 returns credit-note references, and any
		// other value returns an empty list.
		if(printCNAction == 1){
			return pdPackingNote.getPNReferenceListForCustomerAndDate(customerID, dnDeliveryDate);
		} else if(printCNAction == 2) {
			return pdPackingNote.getCNReferenceListForCustomerAndDate(customerID, dnDeliveryDate);
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Finds {@link RouteControl} according to Setting "DELIVERYDETERMINATION" delivery determination from Route Stop or Stop
	 *
	 */
	public RouteControl findRouteControl(Date deliveryDate, long customerID, long delPointID) throws ServerArchipelException {
		Route route = null;
		RouteStop routeStop = null;
		RouteControl rc = null;
		int ssDELIVERYDETERMINATION = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
		int ssSALESDNONINVOICEDROUTE = systemSettingsAndModulesMgr.getIntSettingValue("SALESDNONINVOICEDROUTE");
		boolean ssSETTLEMENTACTIVE = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
		// This call sits outside the try, so its exceptions reach the caller. Exceptions inside
		// the try are handled and logged, and the method then returns whatever rc held, possibly
		// null.
		routeStop = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, customerID, delPointID, getSession().getCurrentBusinessUnit().getPlant(), -1L);
		try{
			// A route stop, if one exists, takes precedence over stop-based lookup.
			if(routeStop != null){ //priority to Route Stops
				// A route stop moved out for this date counts only at customer-level determination
				// (setting 1). In that case the stop must have been moved in to exactly the same
				// driving date, compared by day via the long conversion. Otherwise no route
				// control is returned, instead of falling back to the original route.
				if (pdStop.isStopMovedOutForDrivingDate(routeStop.getID(), routeStop.getStopNumber(), deliveryDate) && ssDELIVERYDETERMINATION == 1) {
					Stop nextStopMovedIn = pdRoute.getNextDateFromMovedInStops(deliveryDate, null, customerID, delPointID);
					if (nextStopMovedIn != null && ABSDateUtils.fromDateToLong(nextStopMovedIn.getRouteControl().getDrivingDate()) == ABSDateUtils
							.fromDateToLong(deliveryDate)) {
						// Redirect the route stop to the route of the moved-in stop, so the route
						// control below is looked up on that route.
						routeStop.setRoute(nextStopMovedIn.getRouteControl().getRoute());
					} else {
					    return null;
                    }
				}
				route = routeStop.getRoute();
				// Completed route controls are left out only when settlement is active and
				// SALESDNONINVOICEDROUTE is not 2. A value of 3 additionally loads the route
				// control's download data.
				boolean excludeCompletedRouteControl = ssSALESDNONINVOICEDROUTE != 2 && ssSETTLEMENTACTIVE; 
				boolean loadRouteControlRADownload = ssSALESDNONINVOICEDROUTE == 3;
				rc = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate, excludeCompletedRouteControl, false, loadRouteControlRADownload);
			} else {
				rc = findRouteControlByStop(deliveryDate, customerID, delPointID, ssDELIVERYDETERMINATION);
			}
		} catch (ServerArchipelException ex ){
			ExceptionHandlerServer.handle(ex, "", "", false, true);
		}
		return rc;
	}

	private RouteControl findRouteControlByStop(Date deliveryDate, long customerID,
			long delPointID, int ssDELIVERYDETERMINATION) throws ServerArchipelException {
		RouteControl rc = null;
		Stop stop;
		// stop appears to be moved in
		if (ssDELIVERYDETERMINATION == 1) { //Customer Level
			stop = pdRoute.getNextDateFromMovedInStops(deliveryDate, null, customerID, delPointID);
			if (!isValidDeliveryPoint(stop, delPointID)) {
				stop = pdRoute.getNextDateFromMovedInOrManualStops(deliveryDate, null, customerID, delPointID, 0);
				if (isValidDeliveryPoint(stop, delPointID)) {
					rc = stop.getRouteControl();
				} else {
					throw new ServerArchipelException("Customer has no visit days!", "Customer has no visit days!"); //TODO: add bundle constant!?
				}
			} else {
				rc = stop.getRouteControl();
			}
		} else { //Route level Standard way
			// Try the exact delivery point first, then retry with -1 to accept a stop for any
			// delivery point of the customer.
			stop = pdStop.getStopForCustomerForDate(customerID, deliveryDate, false, delPointID, -1L);
			if (stop == null) {
				stop = pdStop.getStopForCustomerForDate(customerID, deliveryDate, false, -1L, -1L);
			}
			if(stop == null){
				throw new ServerArchipelException("Customer has no visit days!", "Customer has no visit days!"); //TODO: add bundle constant!?
			}
			rc = stop.getRouteControl();
		}
		return rc;
	}

	private boolean isValidDeliveryPoint(Stop stop, long delPointID) {
		// A stop with no delivery point is accepted for any requested point.
		return stop != null && (stop.getDeliveryPoint() == null || stop.getDeliveryPoint().getID() == delPointID);
	}

	public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls,
			ArrayList customers, ArrayList departments, ArrayList distributionPoints, long plantDepartmentID, ArrayList deliveryScans,
			BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processBU,
			String dialogCode, long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
			final int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId,
			int noOfColli, Date deliveryDate, Date deliveryScansReferenceDate) throws ServerArchipelException {
		ArrayList errors = null;
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		if(progress != null)
		{
			proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, dialogCode, "GenerateDeliveryNotes", getSession());
			proxyPL.startProcess();
		}

		// Batch-job content combined with the INTERNALCALC module takes the path that first checks
		// the internal plant department configuration.
		if(isFromOSB(bjc) && hasInternalCalc){
			errors = generateDeliveryNotesFromDeliveryScansForBatchJobAndInternalCalc(proxyPL,
					employeeID, routeControls, customers, departments, distributionPoints, plantDepartmentID,
					deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, dialogCode, internalBusinessUnitId,
					internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode,
					finalizePackingNotes, plantDepartmentSelection, deliveryPointsPerCustomerId, noOfColli, deliveryDate,
					deliveryScansReferenceDate);
		} else {
			errors = generateDeliveryNotesFromDeliveryScans(proxyPL,
					employeeID, routeControls, customers, departments, distributionPoints, deliveryDate, plantDepartmentID,
					deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, processBU, dialogCode, internalBusinessUnitId,
					internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode,
					finalizePackingNotes, plantDepartmentSelection, deliveryScansReferenceDate, deliveryPointsPerCustomerId, noOfColli);
		}
		// The progress listener is ended only on normal return. If generation throws, endProcess
		// is skipped.
		if(proxyPL != null) {
			proxyPL.endProcess(getSession());
		}
		// Post-processing runs only for saved batch content and only when generation reported no
		// errors. A null error list counts as success.
		if(bjc != null && bjc.getID() > 0 && (errors == null || errors.isEmpty())){
			actionsAfterDeliveryNoteGeneration(bjc);
		}
		return errors;
	}

	private void actionsAfterDeliveryNoteGeneration(BatchJobContent bjc) throws ServerArchipelException{
		bjc.setStatus(4);
		// mark the content as processed; close the batch job once no other content remains
		pdBatchJobContent.updateColumn("BATCHJOBCONTENT", "STATUS", bjc.getID(),  4, 2);
		// Status 3 appears to mark a closed batch job. The job is closed only once no other
		// content for it remains, so it stays open while any content is pending.
		if (bjc.getBatchJob() != null && bjc.getBatchJob().getStatus() != 3) {
			if (!pdBatchJobContent.hasAnotherBatchJobContent(bjc.getBatchJob().getID())) {
				pdBatchJobContent.updateColumn("BATCHJOB", "STATUS", bjc.getBatchJob().getID(),  3, 2);
			}
		}
		// The customer process list entries for this content are removed after the status updates.
		pdCustomerProcessList.deleteCPLForBatchJobContent(bjc.getID());
	}


	private ArrayList generateDeliveryNotesFromDeliveryScansForBatchJobAndInternalCalc(ProxyCallbackProgressListenerWithLogger proxyPL,
			long employeeID, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints, 
			long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, 
			String dialogCode, long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, 
			int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, 
			int noOfColli, Date deliveryDate, Date deliveryScansReferenceDate) throws ServerArchipelException {
		ArrayList allErrors = new ArrayList();
		// Only the first customer and the first department are used for this check, so both lists
		// must be non-empty.
		long customerID = ((CustomerLink)customers.get(0)).getID();
		// getProcessingBUForCustomer is expected to return a business unit, because its ID is read
		// immediately.
		BusinessUnit processingBU = pdCustomerActivities.getProcessingBUForCustomer(customerID, true);

		CollectionForPlantDeptValidation validationIDs = getPlantDepartmentValidationIDs(internalPlantDepartmentId, customerID, ((DepartmentLink)departments.get(0)).getID(), processingBU.getID(), internalBusinessUnitId);
		// generate only when the internal plant department is configured for this customer activity
		if(existsPlantDeptPerCustActConfig(validationIDs)) {
		    ArrayList errors = deliveryService.generateDeliveryNotesFromDeliveryScans(proxyPL,
							employeeID, routeControls, customers, departments, distributionPoints, deliveryDate, plantDepartmentID, 
							deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, processingBU.getID(), dialogCode, internalBusinessUnitId, 
							internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode,
							finalizePackingNotes, plantDepartmentSelection, deliveryScansReferenceDate, deliveryPointsPerCustomerId, 
							noOfColli);
			if(errors != null && !errors.isEmpty()){
				allErrors.addAll(errors);
			}
		 }
		return allErrors;
	}


	private CollectionForPlantDeptValidation getPlantDepartmentValidationIDs(long plantDepartmentID, long customerID,
			long departmentID, long processingBuID, long internalBuID){
		CollectionForPlantDeptValidation validationIDs = new CollectionForPlantDeptValidation();
		validationIDs.setPlantDepartmentID(plantDepartmentID);
		validationIDs.setCustomerID(customerID);
		validationIDs.setDepartmentID(departmentID);
		validationIDs.setProcessingBuID(processingBuID);
		validationIDs.setInternalBuID(internalBuID);
		return validationIDs;
	}


	private boolean isFromOSB(BatchJobContent bjc) {
		return bjc != null && bjc.getBatchJob() != null && bjc.getBatchJob().getID() > 0;
	}

	public void updateEmpWhenRequiredAtProcessDn(List<?> packingNotes, long employeeID) throws ServerArchipelException{
		int empIDRecordedAtProcessDN = systemSettingsAndModulesMgr.getIntSettingValue("EMPIDRECORDEDATPROCESSDN");
		if(employeeID > 0 && empIDRecordedAtProcessDN > 0){
			Iterator<?> it = packingNotes.iterator();
			PackingNote pn = null;
			while(it.hasNext()){
				pn = (PackingNote)it.next();
				// Setting 2 always overwrites the employee. Setting 1 fills it only when none is
				// recorded yet. The colli count is updated for every note whenever the setting is
				// positive and an employee is given.
				if (empIDRecordedAtProcessDN == 2 || (empIDRecordedAtProcessDN == 1 && pn.getEmployee() == null)){
					pdPackingNote.updateEmployeeID(List.of(pn.getID()), employeeID);
				}
				pdPackingNote.updateNumberOfColli(pn);
			}
		}
	}

	private boolean existsPlantDeptPerCustActConfig(CollectionForPlantDeptValidation validationIDs) throws ServerArchipelException{
		// Department-level exception entries take precedence. The customer-activity level entries
		// are consulted only when there are none.
		List<Long> plantDepartmentIDs = pdPlantDeptPerCustActDept.getInternalPlantDepartmentExceptionsIDs(validationIDs);
		if(plantDepartmentIDs.isEmpty()){
			plantDepartmentIDs = pdPlantDeptPerCustAct.getInternalPlantDepartmentIDs(validationIDs);
		}
		return plantDepartmentIDs.contains(validationIDs.getPlantDepartmentID());
	}

	public void printAllContainersPerStop(List<ContainersPerStop> ar) throws ServerArchipelException {
		PackingNoteOperations pnOp = Main.getBean(PackingNoteOperations.class);
		Iterator<ContainersPerStop> it = ar.iterator();
		while (it.hasNext()) {
			ContainersPerStop cps = it.next();
			// The container record is created first, so its generated ID is available when it is
			// linked to the packing notes.
			cps.setID(genericCreate(cps));
			List<PackingNote> pns = pdPackingNote.getPackingNotesForColliUpdate(cps.getStop().getID(), cps.getDistributionPoint().getID());
			pns.forEach(pn -> {
				try {
                    // A failure on one packing note is logged and skipped, so the remaining notes
                    // and stops are still processed.
                    pnOp.updateColliAndLinkContainerToPN(pn, cps, true);
				}catch (ServerArchipelException e) {
		            ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			});
		}
	}

    public boolean isSupervisorApprovalRequired(Department department, Customer customer, long webUserID)
            throws ServerArchipelException {
        // Operator precedence groups this as A || B || (C && D). Approval is required when the web
        // user's customer link demands it, or the department value is 1. If the department value
        // is anything except 2, the customer's internet option decides. A value of 2 therefore
        // overrides the customer option but not the web-user link.
        return pdWEBUserCustomer.isWorkorderApprovalRequired(customer.getID(), webUserID)
                || department.getWorkOrderSupApprovalReq() == 1
                || department.getWorkOrderSupApprovalReq() != 2
                   && customer.getCustomerInternetOptions().isWorkOrderSupApprovalReq();
    }

	public int getRentAmountPerPLPDip(long plpdId, Date checkRQADate) throws ServerArchipelException {
		return pdRentalQuantityAdjustment.getRentAmountPerPLPDip(plpdId, checkRQADate);
	}

	public List<Route> getAllRoutesFromRCAndCheckIsCustomerVisited(SelectionCriteria sc, long customerId, Date delDate) throws ServerArchipelException {
		List<Route> routes = pdRoute.getAllRoutesFromRouteControls(sc);
		// Visit flags are set only when both a customer and a date are given. Otherwise the routes
		// are returned with the flag untouched.
		if(customerId > 0 && delDate != null) {
			routes.forEach( route -> checkIsVisited(customerId, delDate, route));
		}
		return routes;
	}

	private void checkIsVisited(long customerId, Date delDate, Route route) {
		try {
			// A lookup failure is only logged, and that route keeps its previous visited flag.
			boolean isVisited = pdRoute.isRouteStopVisited(delDate, customerId, route.getID());
			route.setVisitedByCustomerOnDate(isVisited);
		}catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
}
