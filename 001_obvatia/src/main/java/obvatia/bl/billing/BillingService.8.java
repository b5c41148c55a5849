package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.contract.IPDContractPrice;
import obvatia.dal.customer.IPDResValSchemeDefinition;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dto.DTOAccountsReceivable;
import obvatia.dto.unf.PriceApprovalDTO;
import obvatia.dto.webx.WorkOrderLineRouteCheckInDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {

	private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	private IPDRouteControl pdRouteControl;
	private IPDRouteStop pdRouteStop;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDStop pdStop;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDResValSchemeDefinition pdResValSchemeDefinition;
	private IPDContractPrice pdContractPrice;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	public ArrayList<Stop> getAllStopsForMaps(SelectionCriteria sc, long deliveredForRcID, boolean isSettlementActive) throws ServerArchipelException {
		if(!isFilterForRS(sc)){
			ArrayList<StopVO> stopsList = (ArrayList<StopVO>) pdStop.getCollection(sc, true, deliveredForRcID, isSettlementActive);
			return pdStop.getStopsForMaps(stopsList);
		}
		else {
			return pdRouteStop.getCollectionForMaps(sc);
		}
	}
	
	private boolean isFilterForRS(SelectionCriteria sc){
		if(sc == null)
			return false;
		
		// The fromRS condition is removed from the criteria before they are passed on, so the data
		// layer never sees this routing flag. Its value must be a Boolean.
		SelectionCriteria.ConditionObject co = sc.getConditionForField("fromRS");
		if(co != null){
			sc.removeCondition(co);
			return (Boolean)co.value;
		}
		return false;
	}
		
	public void updateWorkOrdersFromWebX(List<WorkOrderLineRouteCheckInDTO> linesChanged) throws ServerArchipelException{
        Map<WorkOrder, ArrayList<WorkOrderLineRouteCheckInDTO>> workOrdersAndLines = new HashMap<>();
        
        for (WorkOrderLineRouteCheckInDTO wol : linesChanged)
            fillWorkOrderMap(workOrdersAndLines, wol);
        
        int ssDefaultWorkOrderDelFrom = systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTWORKORDERDELFROM");
        int ssWorkOrderReservation = systemSettingsAndModulesMgr.getIntSettingValue("WORKORDERRESERVATION");

        for (Map.Entry<WorkOrder, ArrayList<WorkOrderLineRouteCheckInDTO>> entry : workOrdersAndLines.entrySet()) {
            if (!entry.getValue().isEmpty()) {
            	updateWorkOrderBasedOnSS(entry.getKey(), entry.getValue(), ssDefaultWorkOrderDelFrom, ssWorkOrderReservation);
                
                for (WorkOrderLineRouteCheckInDTO wol : entry.getValue())                    
                    updateReasonCodes(wol);
            }
        }
    }
	
	private void fillWorkOrderMap(Map<WorkOrder, ArrayList<WorkOrderLineRouteCheckInDTO>> workOrdersAndLines, WorkOrderLineRouteCheckInDTO wol) throws ServerArchipelException{
		try {
			// Lines are grouped per work order found by number within the current business unit.
			// Grouping relies on WorkOrder equality. A failed lookup skips only that line.
			workOrdersAndLines.computeIfAbsent(new WorkOrder(pdWorkOrder.findWOByNumberAndBusinessUnit(wol.getWorkOrderNumber(), getSession().getCurrentBusinessUnit().getID())), v -> new ArrayList<>()).add(wol);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}
	
	private void makeReservations(WorkOrderLineRouteCheckInDTO wol, int ssDefaultWorkOrderDelFrom) throws ServerArchipelException{
		try {
			// Reservations are made only when the default delivered-from setting is 1 or 2.
			if (ssDefaultWorkOrderDelFrom == 2 || ssDefaultWorkOrderDelFrom == 1)
        		garmentService.makeReservations(wol.getID(), ssDefaultWorkOrderDelFrom);
        } 
		catch (ServerArchipelException ex) {
        	 ExceptionHandlerServer.handle(ex);
        }        		
	}
	
	private void updateReasonCodes(WorkOrderLineRouteCheckInDTO wol) throws ServerArchipelException{
    	try {
    		pdWorkOrderLine.updateReasonCodeForWebX(wol);
        }
    	catch (ServerArchipelException ex) {
    		ExceptionHandlerServer.handle(ex);
        }
	}

	private void updateWorkOrderBasedOnSS(WorkOrder wol, ArrayList<WorkOrderLineRouteCheckInDTO> wols, int ssDefaultWorkOrderDelFrom, int ssWorkOrderReservation) throws ServerArchipelException {
		// The first line's approve or reject state decides the status of the whole work order: 1
		// approves and 2 rejects. Any other value leaves the order unchanged.
		if (wols.get(0).getStateApproveReject() == 1){
			// The reservation setting picks the approved status. A replacement goes to "10" under
			// setting 2. Any value other than 1 to 4 sets no status, but reservations are still
			// made.
			switch(ssWorkOrderReservation){
			case 1:
				updateWorkOrderStatus(wol, "10", false);
				break;
			case 2:
				if (wols.get(0).isReplacement())
					updateWorkOrderStatus(wol, "10", false);
				else
					updateWorkOrderStatus(wol, "05", false);
				break;
			case 3:
			case 4:
				updateWorkOrderStatus(wol, "05", false);
			}
			for (WorkOrderLineRouteCheckInDTO line : wols) 
    			makeReservations(line, ssDefaultWorkOrderDelFrom);
		}
		else
		if (wols.get(0).getStateApproveReject() == 2) 
    		updateWorkOrderStatus(wol, "40", true);
	}
	
	private void updateWorkOrderStatus(WorkOrder wol, String status, boolean rejectedRemark) throws ServerArchipelException {
		try {
    		pdWorkOrder.updateWorkOrderFromWebClientX(wol.getID(), status, rejectedRemark);
        } 
		catch (ServerArchipelException ex) {
        	 ExceptionHandlerServer.handle(ex);
        }       					    		
	}
	
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl routeControl, RouteStop routeStop) throws ServerArchipelException {
		return Main.getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(customer, routeControl, routeStop);
	}
	
	/**
	 * Removes the customer's special charge records and their connected charges.
	 * With the BillAssure module, updates the customer's loss charge and residual value
	 * when the special charge was enabled for BillAssure.
	 * @param customerID
	 * @param specialchargeID
	 * @throws ServerArchipelException
	 */
	public void deleteCustomerSpecialCharge(long customerID, long specialchargeID) throws ServerArchipelException {
		pdCustomerSpecialCharge.removeRecordsAndConnectedCharges(customerID, specialchargeID);
		
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLASSURE)) {
			// The special charge is loaded after its records were removed, so its BillAssure flag
			// must still be readable.
			SpecialCharge deletedCustomerSpecialCharge = genericLoadInfo(specialchargeID, SpecialCharge.class);
			if (deletedCustomerSpecialCharge.isEnableBillAssure())
				customerService.updateChargeLossChargeAndResidualValueForBillAssure(false, customerID);
		}
	}
	
	public boolean hasToUpdateProductListPerCustomerForProcessLossInvoiceLine(InvoiceLineProduct invoiceline, boolean isManualInvoice, InvoiceHeader creditInvoice) throws ServerArchipelException{
		int processLossManualInvoice = systemSettingsAndModulesMgr.getIntSettingValue("PROCESSLOSSMANUALINVOICE");
		// A line qualifies only as a plain line with no related product, outside a credit invoice.
		// With setting 1, a manual invoice line qualifies only once it has been credited. Other
		// setting values never qualify.
		return  invoiceline.getInvoiceLineSubType() == 0L &&
				invoiceline.getRelatedProduct() == 0 &&
				creditInvoice == null &&
				(processLossManualInvoice == 0 || 
				(processLossManualInvoice == 1 && (!isManualInvoice || pdInvoiceLine.isInvoiceLineCredited(invoiceline.getID()))));
	}
	
	public <T extends PersistentObject> String updateRouteControlForSelection(List<T> list, RouteControl rc, boolean checkInvoiceDate, boolean assignRoute) throws ServerArchipelException{
		if(list == null || list.isEmpty() || rc == null)
			return "";
		
		// The first element decides how the whole list is handled. Lists of any other type return
		// an empty string.
		T elem = list.get(0);
		if(elem instanceof InvoiceHeader){
			List msg = updateInvoiceHeaderRouteControl(list, rc, checkInvoiceDate, assignRoute);
			// Only the first message of the invoice update is returned.
			return (msg != null && !msg.isEmpty()) ? (String)msg.get(0) : "";
		}
		else if((Object)elem instanceof DTOWorkOrderSalesNotesTable){
			return updateWorkorderRouteControl(list, rc);
		}
		else
			return "";
	}
		
	private <T extends PersistentObject> String updateWorkorderRouteControl(List<T> list, RouteControl rc){
		for (T obj : list) {		
			try {
				DTOWorkOrderSalesNotesTable dto = (DTOWorkOrderSalesNotesTable)(Object)obj;
				Customer c = new Customer(dto.getCustomerID());
			    c.setNumber(dto.getCustomerNumber());
			    c.setName(dto.getCustomerName());
				Stop stop = Main.getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(c, rc, false);
				if(stop != null){
					String errorMsg = null;
					// A stop in status 1 or 2 aborts the loop with a message. Work orders already
					// updated stay updated. Status 2 names the route control the stop was moved
					// to, which must therefore exist.
					if(stop.getStatus() == 1)
						errorMsg = getResourceBundle().getString("msgWo10") + getResourceBundle().getString("msgBilling1");
					else if(stop.getStatus() == 2)
						errorMsg = getResourceBundle().getString("msgWo") + " " + dto.getWorkOrderNumber() + " "
										+ getResourceBundle().getString("msgNotAssigned") + " "
										+ getResourceBundle().getString("msgBilling2") + " "
										+ stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " " + stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " "
										+ getResourceBundle().getString("msgBilling3") + " "
										+ stop.getMoveToStop().getRouteControl().getDrivingDate() + " . "
										+ getResourceBundle().getString("msgWo8");
				
					if(errorMsg != null)
						return errorMsg;
				}
				updateWorkorder(obj.getID(), rc);
			}
			catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}		
		}
		// Null means every work order was processed. A failure on one order is only logged.
		return null;
	}
	
	private void updateWorkorder(long woID, RouteControl rc) throws ServerArchipelException{
		HashMap<String, Object> updatableFields = new HashMap<>();
		updatableFields.put("EXPECTEDCOMPLETEDATE", rc.getDrivingDate());
		// -1 is written when the route control has no route.
		updatableFields.put("ROUTE_ID", rc.getRoute() != null ? rc.getRoute().getID() : -1L);
		updatableFields.put("TIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
		updatableFields.put("SYSTEMUSER_ID", getSession().getSysUserProfile().getID());
		helperService.updateColumns("WORKORDER", "WORKORDER_ID", woID, updatableFields);
		pdWorkOrderLine.updateExpectedDateForAll(woID, rc.getDrivingDate());
	}
	
	public long completeSettlementForWebX(long routeControlID, String dialogCode) throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		
		long logId = -1;
        
        try{
        	proxyPL = new ProxyCallbackProgressListenerWithLogger(null, dialogCode, "CompleteSettlement", getSession(), true);
        	proxyPL.startProcess();
        	// The log id stays -1 if the progress listener could not start. Errors are written to
        	// the listener, and the process is always ended in finally.
        	logId = proxyPL.getAbsLogProcessJobID();            
        	
        	SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
			settlementAndSoilCountProcessing.completeSettlementWithCommit(proxyPL, routeControlID);
            
        }catch (Exception e) {
        	if(proxyPL != null) 
        		proxyPL.setMessage("Error: " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		}
		finally{
			if(proxyPL != null)
				proxyPL.endProcess(getSession());
		}
		return logId;
	}

	public void createRouteControl(RouteControl routeControl, boolean logUniqueConstrainedException) throws ServerArchipelException {
		// The new route control is set one week after the source's original driving date. The
		// driving date and the original date both take that value. The order matters, because the
		// second line still reads the unshifted original date.
		routeControl.setDrivingDate(ABSDateUtils.getDatePlusDays(routeControl.getOriginalDrivingDate(), 7));
		routeControl.setOriginalDrivingDate(ABSDateUtils.getDatePlusDays(routeControl.getOriginalDrivingDate(), 7));
		
		// Copies the route's current driver. The route must not be null.
		routeControl.setDriver(routeControl.getRoute().getDriver());
		
		// Every status, flag and total is reset so the copy starts as a fresh, unprocessed route
		// control and inherits nothing from the settled one it was made from.
		routeControl.setPackingstatus(1);
		routeControl.setSettlementstatus(1);
		routeControl.setSoilcountstatus(1);
		routeControl.setInvoicesGenStatus(1);
		
		routeControl.setSoilTicketPrinted(false);
		routeControl.setRouteListPrinted(false);
		routeControl.setStartTime(null);
		routeControl.setReturnDate(null);
		routeControl.setReturnTime(null);
		
		routeControl.setTotalChargePreBilled(0.0);
		routeControl.setTotalChargeMinusAdj(0.0);
		routeControl.setTotalChargePlusAdj(0.0);
		routeControl.setTotalChargeUndelivered(0.0);
		routeControl.setTotalChargePayThisAmnt(0.0);
		
		routeControl.setTotalCodPreBilled(0.0);
		routeControl.setTotalCodMinusAdj(0.0);
		routeControl.setTotalCodPlusAdj(0.0);
		routeControl.setTotalCodUndelivered(0.0);
		routeControl.setTotalCodPayThisAmnt(0.0);
		routeControl.setTotalCodDelayed(0.0);
		
		routeControl.setTotalCashCollected(0.0);

		routeControl.setVoucherAmount(0.0);
		routeControl.setOverageAmount(0.0);
		routeControl.setTotalChargeCollections(0.0);

		routeControl.setPocketPCStatus(0);
		routeControl.setStraightEvenReturnStatus(0);
		
		routeControl.setReturnStatus(1);
		
		pdRouteControl.create(routeControl, logUniqueConstrainedException);
	}

	public int generateRouteControlsSchedulledProcess(ScheduledProcessLogFile processingLog) throws ServerArchipelException {
		List<RouteControl> routeControls = pdRouteControl.getSettledRouteControlsForAutoGeneration();
		// The counter has to be mutable inside the lambda, so an AtomicInteger is used. It counts
		// only route controls that were actually created.
		AtomicInteger counter = new AtomicInteger();
		if(routeControls == null)
			return counter.intValue();
		
		// Each route control is created on its own. A unique constraint clash means one already
		// exists for that date and route, so it is logged as existing and not counted. Any other
		// failure is only logged, and the loop goes on.
		routeControls.forEach(routeControl -> {
			try {
				createRouteControl(routeControl, false);
				counter.addAndGet(1);
				processingLog.addMessageLinePlusNewLine(" ");
				processingLog.addMessageLinePlusNewLine(MessageFormat.format(getResourceBundle().getString("msgGenerateRCCreated"), 
									routeControl.getDrivingDate(), 
									routeControl.getRoute().getRouteNumber(), 
									routeControl.getRoute().getDescription()));
			} catch (UniqueConstrainedException e) {
				try {
					processingLog.addMessageLinePlusNewLine(MessageFormat.format(getResourceBundle().getString("msgGenerateRCAlreadyExists"), 
										routeControl.getDrivingDate(), 
										routeControl.getRoute().getRouteNumber(), 
										routeControl.getRoute().getDescription()));
				} catch (ServerArchipelException e1) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		});
		return counter.intValue();
	}

	public long updatePackingStatusFromRCoperations(RouteControl rc) throws ServerArchipelException{
		// The packing status is read before create, because create may change it. If it started at
		// 1 and create changed it, the changed value is written to the column again.
		int originalPackingStatus = rc.getPackingstatus();
		long id = pdRouteControl.create(rc);
		rc.setID(id);
		if(originalPackingStatus == 1 && rc.getPackingstatus() !=  originalPackingStatus) {
			pdRouteControl.updateColumn("ROUTECONTROL", "PACKINGSTATUS", id, rc.getPackingstatus(), 2);
		}
		
		// An internal business unit route control is created only with INTERNALCALC and without
		// SCRUTINY.
		if(!systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY) && systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) {
			pdRouteControl.createRouteControlInternalBU(rc.getID());
		}

		return id;
	}

	/**
	 * Deletes the current definitions and creates the new ones, based on the declining balance fields of the scheme.
	 * @param rvs
	 * @return the list of new/calculated definitions for the declining balance scheme.
	 * @throws ServerArchipelException
	 */
	public List<ResValSchemeDefinition> recalculateDefinitionsForDecliningBalance(ResidualValueScheme rvs) throws ServerArchipelException {
		List<ResValSchemeDefinition> newDefinitionList = new ArrayList<>();
		if(rvs == null)
			return newDefinitionList;
				
		// When fields other than the declining balance ones changed, the stored definitions are
		// returned as they are and nothing is deleted or recreated.
		if (rvs.isOtherThanDecliningBalanceInfoChanged()) {
			return rvs.getDefinitions();
		}
		
		
		int intervalWeeks = rvs.getDecliningBalanceInterval();
		double factor = rvs.getDecliningBalanceFactor();
		double minimum = rvs.getDecliningBalanceMinimum();

		// Existing definitions are deleted before the recalculate flag is checked. When the flag
		// is off, the scheme ends up with no stored definitions and an empty list is returned.
		pdResValSchemeDefinition.deleteAllForResidualValueScheme(rvs);
		
		if(!rvs.isDefinitionsToBeRecalculated())
			return newDefinitionList;
		
		double previous = 100;
		
		// Builds consecutive week ranges from 1 up to 999, each intervalWeeks long. With an
		// interval of 0 or below, i never advances and the loop does not end, so the scheme needs
		// a positive interval. Example: interval 4 and factor 10 give 1-4 at 100, 5-8 at 90, 9-12
		// at 81, and so on.
		for(int i = 1; i <= 999; i += intervalWeeks) {
			ResValSchemeDefinition resValSchemeDefinition = new ResValSchemeDefinition();
			resValSchemeDefinition.setResidualValueScheme(rvs);
			resValSchemeDefinition.setRangeStart(i);
			resValSchemeDefinition.setRangeEnd(i + intervalWeeks - 1 > 999 ? 999 : i + intervalWeeks - 1);
			// The first range always starts at 100 percent, and each later range is the previous
			// one reduced by factor percent. The reduction compounds and is not linear.
			resValSchemeDefinition.setFixedPercentage(i == 1 ? previous : previous * (1 - factor/100));
			resValSchemeDefinition.setDefinitionType(1);
			// The unclamped value is carried forward before the minimum check. Once the value
			// drops below the minimum, the loop ends on this pass anyway, so the carried value is
			// never reused.
			previous = resValSchemeDefinition.getFixedPercentage();
			
			// The first range that falls below the minimum is raised to the minimum and stretched
			// to week 999. It then becomes the last definition.
			if(resValSchemeDefinition.getFixedPercentage() < minimum) {
				resValSchemeDefinition.setFixedPercentage(minimum);
				resValSchemeDefinition.setRangeEnd(999);
			}

			pdResValSchemeDefinition.create(resValSchemeDefinition);
			newDefinitionList.add(resValSchemeDefinition);

			// A range ending at 999 closes the schedule, either because the minimum was reached or
			// because the last interval was clipped to 999.
			if(resValSchemeDefinition.getRangeEnd() == 999)
				break;
		}
		
		return newDefinitionList;
	}

	/**
	 * Updates the price record and makes its start date the current date.
	 * On a unique constraint violation the start date is incremented by 1 day and the
	 * update is repeated until it succeeds or every date before 30 days from now was tried.
	 * 
	 * @param tableName			version of target table i.e. CONTRACTPRICEDRAFT or CONTRACTPRICE
	 * @param recordId			recordID of the table above  
	 * @param timestamp			old timestamp of the record to be matched against current one
	 * @return					PriceApprovalDTO with the result of the approval
	 * @throws ServerArchipelException
	 */
	public PriceApprovalDTO approvePrice(String tableName, long recordId, long timestamp) throws ServerArchipelException{
		PriceApprovalDTO result = new PriceApprovalDTO();
		Timestamp timestampFromDatabase = null;
		try {
			// A missing record and a null timestamp are both reported as record not found.
			timestampFromDatabase = HelperService.getObjectByCode(tableName, "TIMESTAMP", 1, new String[]{ tableName + "_ID" }, new Object[]{ recordId }, Timestamp.class);
		}catch(ExhaustedResultSetException e) {
			result.setRecordFound(false);
			return result;
		}
		if(timestampFromDatabase == null) {
			result.setRecordFound(false);
			return result;
		}
		
		// Optimistic check: the record must still carry the timestamp the caller read, compared to
		// the second. Otherwise the approval is refused and nothing is written.
		if(ABSDateUtils.compareTimestampsBySeconds(timestampFromDatabase, ABSDateUtils.fromLongToTimestamp(timestamp)) != 0) {
			result.setTimestampMatch(false);
			return result;
		}

		java.sql.Date startDate = Date.valueOf(LocalDate.now()); 

		java.sql.Date dateIn30Days = Date.valueOf(LocalDate.now().plusDays(30));
		
		int rowsUpdated = 0;
		// Tries today first. Each unique constraint clash moves the start date one day later. The
		// loop ends on the first update that changes rows, or once the date reaches today plus 30,
		// so that date itself is never tried. An update that reports 0 rows without a clash keeps
		// the same date and retries until a clash or a change happens.
		do {
			try{
				rowsUpdated = pdContractPrice.updateStartDate(tableName, recordId, startDate);
			}catch(UniqueConstrainedException uce) {
				startDate = ABSDateUtils.getDatePlusDays(startDate, 1);
			}

		} while(rowsUpdated == 0 && ABSDateUtils.compareSQLDates(startDate, dateIn30Days) < 0);		

		result.setAllOk(rowsUpdated > 0);
		
		return result;
	}
	
	public List<DTOAccountsReceivable> getOpenDebitARTransactions(RouteControl rc) throws ServerArchipelException {
		List<DTOAccountsReceivable> arDebtList = new ArrayList<>();
		
		List<Stop> stops = pdStop.getStopsForRouteControlAndStatusNormalOrMovedIn(rc.getID());
		
		
		/*
		 * Init a map with all AR transactions for all customers
		 */
		Map<Long, List<ARTransaction>> custIdArTranssMap = new HashMap<Long, List<ARTransaction>>();
		// All AR transactions are loaded per customer before aging, so the two aging passes below
		// share one map.
		stops.stream().forEach(stop -> {
			this.updateCustIdArTransactionsMap(stop.getCustomer().getID(), custIdArTranssMap);
		});
		
		int rciArDebtDaysOverdue = systemSettingsAndModulesMgr.getIntSettingValue("RCIARDEBTDAYSOVERDUE");
		int arAgingMethod = systemSettingsAndModulesMgr.getIntSettingValue("ARAGINGMETHOD");
		
		for(Stop stop : stops) {
			LocalDate drivingDate = stop.getRouteControl().getDrivingDate().toLocalDate();
			Customer cust = stop.getCustomer();
			/*
			 * Calculate aging values based on rciArDebtDaysOverdue (RCIARDEBTDAYSOVERDUE) lower days
			 */
			DTOAccountsReceivable dtoARDebt = this.calculateAgingValues(stop, cust, drivingDate.minusDays(rciArDebtDaysOverdue), true, custIdArTranssMap);
			if(this.isOpenDebitArTransByAgingValues(arAgingMethod,dtoARDebt)) {
				/*
				 * If it is an open debit based on rciArDebtDaysOverdue (RCIARDEBTDAYSOVERDUE) days lower,
				 * calculate the aging values at the driving date
				 */
				dtoARDebt = this.calculateAgingValues(stop, cust, drivingDate, false, custIdArTranssMap);
				arDebtList.add(dtoARDebt);
			}
		}
		
		return arDebtList;
	}
}
