package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNoteProcessor;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.DeadlockException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject {

	private DeliveryService deliveryService;
	private IPDRouteControl pdRouteControl;
	private IPDRoute		pdRoute;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDRemitBatch		pdRemitBatch;
	private IPDInvoiceLineType pdInvoiceLineType;
	private IPDPackingNote pdPackingNote;
	private IPDBusinessUnit pdBusinessUnit;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	public boolean completeSettlementForOneInvoice(InvoiceHeader ih, ProxyCallbackProgressListenerWithLogger proxyPL) throws Exception {
		ABSResourceBundle resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");	
		boolean isUseTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession());
		boolean hasVariableServices = hasModule(ABSModules.VARIABLESERVICES);
		return completeSetlementForOneInvoice(ih, proxyPL, null, res, resSettlement, 
				isUseTurnoverGroup, isTaxDefinitionUS, hasVariableServices);		
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public List<InvoiceHeader> completeSettlement(ProxyCallbackProgressListenerWithLogger proxyPL, List<Long> routeControlList) throws ServerArchipelException {
		ABSResourceBundle res;
		ABSResourceBundle resSettlement;
		List<InvoiceHeader> invoicesToBeExportedToPDF  = new ArrayList<InvoiceHeader>();	
		res = ABSResourceBundle.getBundle("ServerMessages_Res");
		resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");
		boolean hasModuleVertexTax = hasVertexTax();
		boolean hasUNFCUSTOM = hasModule(ABSModules.UNFCUSTOM);
		boolean settingSettlementActive = getBooleanSettingValue("SETTLEMENTACTIVE");
		boolean useRouteCheckInScreen = getBooleanSettingValue("USEROUTECHECKINSCREEN");
		boolean hasContractPO = hasModule(ABSModules.CONTRACTPO);
		boolean isUseTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession());
		boolean hasVariableServices = hasModule(ABSModules.VARIABLESERVICES);
		try {				
			int nrOfRouteControlsToSettle = routeControlList.size();
			// Bar count is one unit per invoice on the given route controls, plus one or two per
			// route control depending on SETTLEMENTACTIVE, plus one more per route control when
			// the route check-in screen is used. Example: 3 route controls, 10 invoices,
			// settlement active, check-in used gives 10 + 3*2 + 3 = 19.
			int nrOfProgressBars = pdInvoiceHeader.getNumberOfInvoicesForRoutes(routeControlList) +	// Each Invoice Header takes 1 progress bar
								   nrOfRouteControlsToSettle * 									  	// For each RouteControl to settle
	    	   			                  (settingSettlementActive ? 2 : 1) +							// Depending if Settlement is active or not we need resp. 2 or 1 progress bars
	    	   			                    nrOfRouteControlsToSettle * ((useRouteCheckInScreen)?1:0);      // If the route check-in screen is used we need one progress further, times number route controls 
			proxyPL.setNoOfUnitsBar(nrOfProgressBars);

			ArrayList<InvoiceLineType> invoiceLineTypes = pdInvoiceLineType.getCollection(null);					

			//--------------------------------------------------------------------------------
			/**
			 * For Each Route Control to settle
			 */
			for (Long routeControlID : routeControlList) {
	    		proxyPL.setRouteControlID(routeControlID);
	    		boolean completeSettlement = true; 
				RemitBatch remitbatch 		 = null;
				// Lock the Invoices
				RouteControl routeControl = new RouteControl(routeControlID);
				// Invoices are locked before the route control and packing notes, so each run
				// takes the locks in the same order.
				pdInvoiceHeader.lockInvoiceHeadersAndLines(routeControlID);
				// NOWAIT makes a route control already locked elsewhere fail at once instead of
				// blocking; the catch below then turns the whole run into an error.
				pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");	// Lock the Route Control as nowait
				if(settingSettlementActive) {
					// Packing notes are locked only when settlement is active, the only case in
					// which processDeliveryNotes touches them.
					pdPackingNote.lockPackingNotes(routeControlID);
				}
				// Reload the route control after locking it
				pdRouteControl.load(routeControl);
				
				proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_33") + 
						" " + routeControl.getRoute().getRouteNumber() + " " + ABSDateUtils.getDefaultDateFormat().format(routeControl.getDrivingDate()));

				// Stays null unless exactly one business unit exists, including when the
				// collection is null or empty.
				BusinessUnit theOnlyBU = null;
				ArrayList<BusinessUnit> allBUs = this.pdBusinessUnit.getCollection(null);
				if (allBUs != null && allBUs.size() == 1) {
					theOnlyBU = allBUs.get(0);
				}

				//--------------------------------------------------------------------------------
				// Process each invoice for this Route Control if we have invoices for this RC
				List<InvoiceHeader> listIhs = getAllInvoiceHeadersForTheRouteControl(hasContractPO, routeControlID); 
														
				// Runs before the invoice loop, whether or not the route control has invoices.
				routeTransactionProcessingAndApproval(proxyPL, useRouteCheckInScreen, routeControl, resSettlement);

				if(ABSCollectionsUtils.isNotEmpty(listIhs)) {
					if(hasUNFCUSTOM) {
						pdInvoiceHeader.flagInvoicesForReBill(listIhs);
					}
					
					
					// Turnover groups are computed once per route control from all of its invoices
					// and shared by every invoice in the loop below.
					SettlementUtilityBean settlementUtilityBean = Main.getBean(SettlementUtilityBean.class);
					settlementUtilityBean.setInvoiceLineTypes(invoiceLineTypes);
					settlementUtilityBean.checkTurnOverGroups(isUseTurnoverGroup, hasModuleVertexTax, isTaxDefinitionUS, listIhs, ServerSessionMgr.getCurrentSession());
					TurnoverGroup[] turnoverGroupsPerSubtypesRepair = settlementUtilityBean.getTurnOverGroupsForRepair(hasVariableServices);
					HashMap turnoverGroupsPerSubtypesEmblem = settlementUtilityBean.getTurnOverGroupsForEmblem();
					TurnoverGroup[] turnoverGroups = settlementUtilityBean.getTurnOverGroups();
					TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing = 
							Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);
					
					for (InvoiceHeader invoiceHeader : listIhs) {
						invoiceHeader.setRouteControl(routeControl);
						List<Object> result = completeSetlementForOneInvoice(invoiceHeader, proxyPL, routeControl, theOnlyBU, remitbatch, 
								turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups,
								turnoverGroupForInvoiceLineProcessing,
								res, resSettlement, invoiceLineTypes);
						// Each call passes in the remit batch from the previous invoice and
						// returns it, so one batch runs through the whole route control.
						// completeSettlement holds only the last invoice's result, not a
						// combination of all of them.
						completeSettlement = (boolean) result.get(0);
						remitbatch 		   = (RemitBatch) result.get(1);
					}
				}
				
				// Collect the invoices of this route control that are marked for export to PDF
				if(!hasModuleVertexTax) {
					// With Vertex tax no invoices are collected for PDF export here; the caller
					// receives an empty list in that case.
					invoicesToBeExportedToPDF.addAll(pdInvoiceHeader.getInvoicesToExportToPDF(routeControlID.longValue(), false));
				}
				
				//--------------------------------------------------------------------------------
				// Process the deliveries/pickups if we have Packaging Process defined for this customer
				processDeliveryNotes(proxyPL, settingSettlementActive, routeControl, resSettlement);
				
				//--------------------------------------------------------------------------------
				updateRouteControlStatuses(completeSettlement, routeControl);

				//--------------------------------------------------------------------------------
				routeControl = refreshRouteControlValues(routeControlID, routeControl);
				
				proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_15"));
				// One bar unit for the route control itself; invoice units and the delivery-note
				// unit are counted elsewhere.
				proxyPL.incrementBar();					
				
				// The remit batch is stored once per route control, after all its invoices and
				// status updates.
				if (remitbatch != null) {
					pdRemitBatch.store(remitbatch);				
				}
	    	}
			
			// Runs only after every route control is settled. A failure for one route control is
			// logged and the others still run.
			processingForVertexTax(proxyPL, routeControlList, hasModuleVertexTax, resSettlement);
			
		} catch(Exception e) {
			// A null return tells the caller the settlement failed. Previous changes are reported
			// as discarded because of the REQUIRES_NEW transaction.
			invoicesToBeExportedToPDF = null;
			
			String allPreviousChangesDiscardedMsg = resSettlement.getString("msgCompleteSettlement_16");
			
			// A deadlock is shown as the invoice having been changed by someone else, not as a
			// generic error.
			if (e instanceof DeadlockException) {
				proxyPL.setErrorMessage(res.getString("msgInvoiceChanged") + "\n" + allPreviousChangesDiscardedMsg);	
			} else {
				proxyPL.setErrorMessage(res.getString("Error") + " " + e.getMessage() + "\n" + allPreviousChangesDiscardedMsg);	
			}
			ExceptionHandlerServer.handle(e);
		}
		return invoicesToBeExportedToPDF;
	}

	// Generates the tax posting data of each route control when Vertex tax is used
	private void processingForVertexTax(ProxyCallbackProgressListenerWithLogger proxyPL, List<Long> routeControlList,
			boolean hasModuleVertexTax, ABSResourceBundle resSettlement) throws ServerArchipelException {
		if (hasModuleVertexTax) {
			for (Long routeControlID : routeControlList) {
				try {						
					generateTaxPostingData(routeControlID,  proxyPL, resSettlement);
				} catch (ServerArchipelException e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}
	}

	/**
	 * Needs the packing-note locks taken in completeSettlement when settlement is active. A
	 * failing delivery note is only logged and does not stop the others or the settlement.
	 */
	private void processDeliveryNotes(ProxyCallbackProgressListenerWithLogger proxyPL, boolean settingSettlementActive,
			RouteControl routeControl, ABSResourceBundle resSettlement) throws ServerArchipelException {
		if(settingSettlementActive){
			proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_14"));
		
			List<Long> dnList = pdPackingNote.getDeliveryNotesOnCompleteSettlement(routeControl.getID(), routeControl.getOriginalDrivingDate());
			PackingNoteProcessor pnProcessor = Main.getBean(PackingNoteProcessor.class);
			dnList.forEach((id) -> {
				try {
					pnProcessor.process(proxyPL, id, getCurrentPlant(), false, true);
				} catch (ServerArchipelException e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			});

			// Bar moves only when settlement is active, matching the extra unit counted for that
			// case.
			proxyPL.incrementBar();
		}
	}

	/**
	 * Mutates routeControl only; nothing is stored here, refreshRouteControlValues persists it.
	 */
	private void updateRouteControlStatuses(boolean completeSettlement, RouteControl routeControl) throws ServerArchipelException {
		// Straight/even returns are processed only once: status 1 moves to 2 after processing.
		if(routeControl.getPocketPCStatus() == 2 && routeControl.getStraightEvenReturnStatus() == 1) {
			// get all deliveries and pickups 
			ArrayList aStraightEvenReturn = deliveryService.getAllDeliveriesAndPickUps(routeControl);
			deliveryService.processDeliveriesAndPickUps(routeControl, aStraightEvenReturn);
			routeControl.setStraightEvenReturnStatus(2);
		}
		//update settlement status
		routeControl.setSettlementstatus(completeSettlement ? 3 : 4);

		if(routeControl.getPackingstatus() != 4) {
			routeControl.setPackingstatus(4);
		}
		
		// The route info is loaded only when the status may still need to change.
		if(routeControl.getInvoicesGenStatus() != 3) {
			// load the route info before checking whether it is a spare route
			pdRoute.loadInfo(routeControl.getRoute());
			if(routeControl.getRoute().isSpareRoute()) {
				routeControl.setInvoicesGenStatus(3);
			}
		}
		
		//set pocket PC status to 0 (Done) once settlement is complete
		if((routeControl.getPocketPCStatus() == 1 || routeControl.getPocketPCStatus() == 3) && routeControl.getSettlementstatus() == 3) {
			routeControl.setPocketPCStatus(0);
		}
	}

	/**
	 * The amounts are recomputed from the invoice headers before the totals update, and only then
	 * stored.
	 */
	private RouteControl refreshRouteControlValues(long currentRouteControlID, RouteControl routeControl) throws ServerArchipelException {
		//update route control with new total amounts from invoice header
		pdInvoiceHeader.updateRCPrebillAndPayThisAmount(currentRouteControlID);
		routeControl = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(routeControl);
		updateRouteControlTotals(routeControl);
		
		//update totals of route control
		pdRouteControl.storeInfo(routeControl);
		return routeControl;
	}

	/**
	 * Settles one invoice outside a route-control run: the invoice is locked, turnover groups come
	 * from it alone, and no business unit is passed. Any failure is reported to the listener and
	 * returns false, not thrown.
	 */
	private boolean completeSetlementForOneInvoice(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL, RemitBatch remitbatch,
												   ABSResourceBundle res, ABSResourceBundle resSettlement,
												   boolean isUseTurnoverGroup, boolean isTaxDefinitionUS, boolean hasVariableServices) throws Exception {
		try {
			pdInvoiceHeader.lockAndGetUpdateInfo(invoice);
			SettlementUtilityBean settlementUtilityBean = Main.getBean(SettlementUtilityBean.class);
			List<InvoiceHeader> listIhs = new ArrayList<InvoiceHeader>();
			listIhs.add(invoice);
			settlementUtilityBean.checkTurnOverGroups(isUseTurnoverGroup, hasVertexTax(), isTaxDefinitionUS, listIhs, ServerSessionMgr.getCurrentSession());
			TurnoverGroup[] turnoverGroupsPerSubtypesRepair = settlementUtilityBean.getTurnOverGroupsForRepair(hasVariableServices);
			HashMap turnoverGroupsPerSubtypesEmblem = settlementUtilityBean.getTurnOverGroupsForEmblem();
			TurnoverGroup[] turnoverGroups = settlementUtilityBean.getTurnOverGroups();
			TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing = 
					Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);

			// prepare things for invoice processing
			ArrayList<InvoiceLineType> invoiceLineTypes = pdInvoiceLineType.getCollection(null);			
			//Load transaction route control object, (it's real content needed for some methods during invoice processing)
			if (invoice.getRouteControl() != null) {
				// Loaded only when the invoice already has a route control; otherwise null is
				// passed on.
				pdRouteControl.loadInfo(invoice.getRouteControl());
			}
			return (boolean) completeSetlementForOneInvoice(invoice,  proxyPL, invoice.getRouteControl(), null, remitbatch,
															turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, 
															turnoverGroups, turnoverGroupForInvoiceLineProcessing, 
															res, resSettlement, invoiceLineTypes).get(0);

		} catch(Exception e) {
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.addToLog(e.getMessage());
			return false;
		}
	}	
}
