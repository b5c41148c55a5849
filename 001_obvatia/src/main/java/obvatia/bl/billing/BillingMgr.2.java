package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDEmployeeTurnoverGroup;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDPlantTurnoverGroup;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.dal.billing.RouteControlProcessor;
import obvatia.dal.customer.serviceevent.IPDServiceEventCharge;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.garment.IPDWearerInventoryMovement;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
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
  
	private IPDSpecialCharge pdSpecialCharge;
	private IPDInvoiceLineType pdInvoiceLineType;
	private IPDProductFinishingMethod pdProductFinishingMethod;
	private IPDRouteControl pdRouteControl;
	private IPDTurnoverGroup pdTurnoverGroup;
	private IPDPlantTurnoverGroup pdPlantTurnoverGroup;
	private IPDEmployeeTurnoverGroup pdEmployeeTurnoverGroup;
	private IPDPlantInvoiceLineType pdPlantInvoiceLineType;
	private IPDPlantInvoiceFrequency pdPlantInvoiceFrequency;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDSoilTicket pdSoilTicket;
	private IPDPackingNote pdPackingNote;
	private IPDWearerInventoryMovement pdWearerInventoryMovement;
	private IPDServiceEventCharge pdServiceEventCharge;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	// Special Charges
    public ArrayList loadSpecialCharges(int collectionType, ArrayList parentIDs) throws ServerArchipelException{
        String loadSqlStatement = "";
        switch (collectionType) {
            case 1:
                loadSqlStatement = "select PRODUCTGROUP_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP "
                				   + " from PRODUCTGROUPCHARGE where PRODUCTGROUP_ID = ?";
                break;
            case 2:
            	loadSqlStatement=null;
                break;
            case 3:
                loadSqlStatement = "select FINISHINGMETHOD_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP "
                				   + "from FINISHINGMETHODCHARGE where FINISHINGMETHOD_ID = ?";
                break;
            case 4:
                loadSqlStatement = "select WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP "
                				   + " from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ?";
                break;
            case 5:
                loadSqlStatement = "select SPECIALCHARGE_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP "
                				   + "from INVOICELINETYPECHARGE where SPECIALCHARGE_ID = ? ";
                break;
            // Only special charges with FIXEDAMOUNT = 'N' are linked here, so fixed-amount charges
            // never appear for an invoice line type.
            case 6:
                loadSqlStatement = "select INVOICELINETYPECHARGE.INVOICELINETYPE_ID, INVOICELINETYPECHARGE.SPECIALCHARGE_ID, "
                		        + "        INVOICELINETYPECHARGE.SYSTEMUSER_ID, INVOICELINETYPECHARGE.TIMESTAMP "
                			    + "from INVOICELINETYPECHARGE, SPECIALCHARGE "
				                + "where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? "
				                + "    and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID "
				                + "    and SPECIALCHARGE.FIXEDAMOUNT = 'N' ";
                break;
            // An unknown collection type yields null, not an empty list, so callers must check for
            // null.
            default:
                return null;
        }
        
        // Case 2 sets no SQL; it is answered by the finishing method loader, which needs two
        // parent IDs (index 0 and 1). Every other case reads only parentIDs.get(0), which must be
        // a Long.
        if (collectionType == 2) {
            return pdProductFinishingMethod.loadRelatedSpecialCharges(((Long)parentIDs.get(0)).longValue(), ((Long)parentIDs.get(1)).longValue(), 1);
        } else if (collectionType==5){
            return pdInvoiceLineType.loadRelatedChildren(loadSqlStatement, (Long) parentIDs.get(0),
                    "obvatia.bl.billing.InvoiceLineType");
        } else {
        	//load related children of SpecialCharge:
            return pdSpecialCharge.loadRelatedChildren(loadSqlStatement, (Long) parentIDs.get(0),
                    "obvatia.bl.billing.SpecialCharge");
        }
        
    }
    
    public ArrayList getAllPGFMSpecialCharges(long productGroupID, long finMethodID) throws ServerArchipelException {
    	try{
    		return pdSpecialCharge.getAllPGFMSpecialCharges(productGroupID, finMethodID);    		
    	} catch (ServerArchipelException ex){
    		ExceptionHandlerServer.handleWithLogOnly(ex, "");
    		return null;
    	}
    }
    
	// Invoice Line Types
    public ArrayList getAllInvoiceLineTypeChild(SelectionCriteria sc) throws ServerArchipelException {
    	try {
    		return pdInvoiceLineType.getAllInvoiceLineTypeChild(sc);
    	} catch (ServerArchipelException ex){
    		ExceptionHandlerServer.handleWithLogOnly(ex, "");
    		return null;
    	}
    }   

    public ArrayList getAllInvoiceLineTypeChildPerPlant(SelectionCriteria sc, long plantId, long customerBudgetDefStartDate, long customerBudgetDefEndDate, long customerID) throws ServerArchipelException {
    	try {
    		return pdInvoiceLineType.getAllInvoiceLineTypeChildPerPlant(sc, plantId, ABSDateUtils.fromLongToDate(customerBudgetDefStartDate), ABSDateUtils.fromLongToDate(customerBudgetDefEndDate), customerID);
    	} catch (ServerArchipelException ex){
    		ExceptionHandlerServer.handleWithLogOnly(ex, "");
    		return null;
    	}
    }

    public ArrayList getAllInvoiceLineTypeChild(SelectionCriteria sc, long contractPurchaseOrderID) throws ServerArchipelException {
    	return pdInvoiceLineType.getAllInvoiceLineTypeChild(sc, contractPurchaseOrderID);
    }


	// RouteControl Methods
    public List<RouteControl> getRouteControls(List<RouteControl> rcList) throws ServerArchipelException {
    	return getRouteControls(rcList, false);
    }
    
    public List<RouteControl> getRouteControls(List<RouteControl> rcList, boolean loadDnNotAssignedInfo) throws ServerArchipelException {
    	// A null or empty list gives an empty list, never null, and reaches no data access.
    	if (rcList != null && !rcList.isEmpty()) {
    		// Only the IDs are passed on; the returned list holds freshly loaded route controls.
    		List<RouteControl> routeControls = pdRouteControl.getRouteControls(rcList.parallelStream().map(rc -> rc.getID()).collect(Collectors.toList()));
    		
    		// The "not linked" delivery note info is computed on the caller's list, not on the
    		// loaded routeControls that are returned. The cast requires the caller to pass an
    		// ArrayList, or a ClassCastException follows.
    		if (loadDnNotAssignedInfo) {
    			pdRouteControl.calculateDnNotLinked((ArrayList<RouteControl>)rcList);
    		}
    		    		
    		return routeControls;
    	} else {
    		return new ArrayList<>();
    	}
    }
    
    @Override
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public List<RouteControl> addRouteControl(ArrayList<RouteControl> objList) throws ServerArchipelException {
    	Iterator<RouteControl> itList = objList.iterator();
    	while (itList.hasNext()) {
    		RouteControl rc = itList.next();
    		
    		//we call the method through the BillingMgr proxy transaction:
    		runThroughProxy(this).updatePackingStatusFromRC(rc);
    	}
    	
    	return objList;
    }
    
    /**
     * Runs in its own new transaction and commits at the end, independent of any outer
     * transaction. It must be reached through the proxy for this to take effect.
     */
    @AbsTransactional(doCommit = true, propagation =  AbsPropagation.REQUIRES_NEW)
    public void updatePackingStatusFromRC(RouteControl rc) throws ServerArchipelException {
    	billingService.updatePackingStatusFromRCoperations(rc);    	
    }
    
    @AbsTransactional(doCommit=true)
    public void updateRouteControl(RouteControl obj) throws ServerArchipelException{
        pdRouteControl.store(obj);
    }
    
    @AbsTransactional(doCommit=true)
    public void updateRouteListPrintedToYes(long routeControlId) throws ServerArchipelException {
    	billingService.updateRouteListPrintedToYes(routeControlId);
    } 
    
    @AbsTransactional(doCommit=true)
    public void updateRouteSettlementPrintedToYes(long routeControlId) throws ServerArchipelException {
    	billingService.updateRouteSettlementPrintedToYes(routeControlId);
    } 
    
    @AbsTransactional(doCommit=true)
    public void deleteRouteControl(long id) throws ServerArchipelException {
        pdRouteControl.remove(id);
    }

	@Override
	public long getDefaultStartDateForInvoiceLineAdjust(long invoiceLineID) throws ServerArchipelException {
		return ABSDateUtils.fromDateToLong(Main.getBean(RouteControlProcessor.class).getDefaultStartDateForInvoiceLineAdjust(invoiceLineID));
	}	
	
	@Override
	public PersistentObject getRouteControlForRouteAndDate(long routeID, long ldeliveryDate) throws ServerArchipelException {
		return billingService.getRouteControlForRouteAndDate(routeID, ABSDateUtils.fromLongToDate(ldeliveryDate));
	}
	
	@Override
    public RouteControlsArray getRouteControlsForRouteAndDate(RouteControlsArray routeControls) throws ServerArchipelException {
    	// A null wrapper, a null inner list or an empty one all give null rather than an empty
    	// wrapper.
    	if (routeControls == null || routeControls.getRouteControls() == null || routeControls.getRouteControls().isEmpty()) {
    		return null;
    	}
    	
    	RouteControlsArray newData = new RouteControlsArray();
    	newData.setRouteControls(new ArrayList<RouteControl>(routeControls.getRouteControls().size()));
    	
    	RouteControl rc = null;
    	// The result keeps the input order, one lookup per route and driving date; an element may
    	// be null when nothing matches.
    	for (Iterator it = routeControls.getRouteControls().iterator(); it.hasNext();) {
			rc = (RouteControl)it.next();
			
			newData.getRouteControls().add(billingService.getRouteControlForRouteAndDate(rc.getRoute().getID(), rc.getDrivingDate()));			
		}
    	
    	return newData;
    }
	
	@Override
	public PersistentObject getRouteControlForRouteAndDate(long routeID, long ldeliveryDate, boolean excludeCompletedRouteControl) throws ServerArchipelException {
		java.sql.Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		
		RouteControl routecontrol = pdRouteControl.getRouteControlForRouteAndDate(routeID, deliveryDate, excludeCompletedRouteControl);

		//We fill in the found route control with the total amounts from its invoices:
        if (routecontrol != null) {
            routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(Transaction.getConnection(), routecontrol);
        }
        
        return routecontrol;
    }
	
	@Override
	public PersistentObject getRouteControlForRouteAndDateC(long routeID, long ldeliveryDate) throws ServerArchipelException {
		return billingService.getRouteControlForRouteAndDateC(routeID, ldeliveryDate);
	}


	// TurnOver Group
	public ArrayList getAllTurnoverGroupsCombo(SelectionCriteria sc) throws ServerArchipelException {
		return pdTurnoverGroup.getCollection(sc, false, false);
	}
	
    public ArrayList getTurnoverGroupsNotAllocatable() throws ServerArchipelException{
        return pdTurnoverGroup.getTurnoverGroupsNotTaxableByStates();
    }	

	// TurnOver Group for a Plant
	public ArrayList getTurnoverGroupsForPlant(long plantID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Filters on plant equal to plantID, using the same condition codes as
		// updatePlantInvoiceLineTypes.
		sc.addCondition("plant", 1 ,Long.valueOf(plantID), 9);
		ArrayList res = new ArrayList();
		
		// Object caching is switched on for the transaction before loading, so repeated loads of
		// the same rows can come from cache.
		Transaction.startCaching(CacheManager.OBJECTS);
		
		ArrayList aux= pdPlantTurnoverGroup.getCollection(sc);
		Iterator it =aux.iterator();
		
		while (it.hasNext()){
			PlantTurnoverGroup tg=(PlantTurnoverGroup) it.next();
			// Only the turnover group of each plant link is returned, one per row in the loaded
			// order.
			res.add(tg.getTurnoverGroup());
		}
		return res;
	}
	
    public ArrayList getAllPlantTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
    	Transaction.startCaching(CacheManager.OBJECTS);
        return pdPlantTurnoverGroup.getCollection(sc);
    }
    
    public PersistentObject getPlantTurnoverGroup (long plantID, long turnoverGroupID) throws ServerArchipelException {
        // The object is built from the two keys only and filled in place by load.
        PlantTurnoverGroup obj = new PlantTurnoverGroup();
        obj.setPlant(new Plant(plantID));
        obj.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
        pdPlantTurnoverGroup.load(obj);
        return obj;
    }
    
    @AbsTransactional(doCommit=true)
    public long addPlantTurnoverGroup(PlantTurnoverGroup obj) throws ServerArchipelException {
        return pdPlantTurnoverGroup.create(obj);
    }
    
    @AbsTransactional(doCommit=true)
    public void updatePlantTurnoverGroup(PlantTurnoverGroup obj) throws ServerArchipelException {
    	pdPlantTurnoverGroup.store(obj);
    }
    
    @AbsTransactional(doCommit=true)
    public void deletePlantTurnoverGroup(long plantID, long turnoverGroupID,boolean bDeleteEmpTurnOverGroup) throws ServerArchipelException {
        pdPlantTurnoverGroup.removePlantTurnoverGroup(plantID, turnoverGroupID, bDeleteEmpTurnOverGroup);
    }
    
    // TurnOver Group for an Employee
    public ArrayList getAllEmployeeTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
    	Transaction.startCaching(CacheManager.OBJECTS);
    	return pdEmployeeTurnoverGroup.getCollection(sc);
    }
    
    @AbsTransactional(doCommit=true)
    public long addEmployeeTurnoverGroup(EmployeeTurnoverGroup obj) throws ServerArchipelException {
    	return pdEmployeeTurnoverGroup.create(obj);
    }
    
    @AbsTransactional(doCommit=true)
    public void updateEmployeeTurnoverGroup(EmployeeTurnoverGroup obj) throws ServerArchipelException {
    	pdEmployeeTurnoverGroup.store(obj);
    }
    
    @AbsTransactional(doCommit=true)
    public void deleteEmployeeTurnoverGroup(long empID, long turnoverGroupID) throws ServerArchipelException {
    	pdEmployeeTurnoverGroup.removeEmployeeTurnoverGroup(empID, turnoverGroupID);
    }
    
    
    // Plant Invoice Line Types
    public ArrayList getAllPlantInvoiceLineTypes(SelectionCriteria sc) throws ServerArchipelException {
    	Transaction.startCaching(CacheManager.OBJECTS);
        return pdPlantInvoiceLineType.getCollection(sc);
    }
    
    @Override
    public PersistentObject getPlantInvoiceLineType(long plantID, long invoiceLineTypeID) throws ServerArchipelException {
        PlantInvoiceLineType obj = null;
        obj = new PlantInvoiceLineType();
        obj.setPlant( new Plant(plantID) );
        obj.setInvoiceLineType( new InvoiceLineType(invoiceLineTypeID) );
        // The two-part key is set first, then loadInfo fills the remaining fields of the same
        // object.
        pdPlantInvoiceLineType.loadInfo(obj, true);
        return obj;
    }
    
    @AbsTransactional(doCommit=true)
    public long addPlantInvoiceLineType(PlantInvoiceLineType obj) throws ServerArchipelException {
        return pdPlantInvoiceLineType.create(obj, true);
    }
    
    @AbsTransactional(doCommit=true)
    public void updatePlantInvoiceLineType(PlantInvoiceLineType obj) throws ServerArchipelException {
        pdPlantInvoiceLineType.store(obj);
    }
    
    @AbsTransactional(doCommit=true)
    public void updatePlantInvoiceLineTypes(long plantID, List invoiceLineTypes) throws ServerArchipelException{
    	// All line types for the plant are stored in one call and committed together. The criteria
    	// built afterwards are not passed to anything.
    	pdPlantInvoiceLineType.storeAll(plantID, invoiceLineTypes);
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("plant", 1, Long.valueOf(plantID), 9);
    }
    
    // Plant InvoiceFrequency
    public ArrayList getAllPlantInvoiceFrequencys(SelectionCriteria sc) throws ServerArchipelException {
    	Transaction.startCaching(CacheManager.OBJECTS);
        return pdPlantInvoiceFrequency.getCollection(sc);
    }
    
    @Override
    public PersistentObject getPlantInvoiceFrequency(long plantID, long invoiceFrequencyID) throws ServerArchipelException {
        PlantInvoiceFrequency obj = new PlantInvoiceFrequency();
        obj.setPlant( new Plant(plantID));
        obj.setInvoiceFrequency( new InvoiceFrequency(invoiceFrequencyID));
        pdPlantInvoiceFrequency.load(obj);
        return obj;
    }
    
    @AbsTransactional(doCommit=true)
    public long addPlantInvoiceFrequency(PlantInvoiceFrequency obj)throws ServerArchipelException {
    	return pdPlantInvoiceFrequency.create(obj);
    }
    
    @AbsTransactional(doCommit=true)
    public void updatePlantInvoiceFrequency(PlantInvoiceFrequency obj) throws ServerArchipelException {
    	pdPlantInvoiceFrequency.store(obj);
    }
    
    @AbsTransactional(doCommit=true)
    public void deletePlantInvoiceFrequency(long plantID, long invoiceFrequencyID, int documenttype) throws ServerArchipelException{
    	pdPlantInvoiceFrequency.removePlantInvoiceFrequency(plantID, invoiceFrequencyID, documenttype);
    }
    
    // Invoice Header Methods
    public ArrayList getInvoiceNumbersForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
    	return pdInvoiceHeader.getInvoiceNumbersForRouteControls(routeControls);
    }
    
    public ArrayList getInvoicesToPrintForRouteControls(List<RouteControl> routeControls, boolean orderByStopNrAsc) throws ServerArchipelException {
    	return pdInvoiceHeader.getInvoicesToPrintForRouteControls(routeControls, orderByStopNrAsc);
    }
    
    public ArrayList getInvoicesToPrintForDeliveryNotes(ArrayList deliveryNotes) throws ServerArchipelException{
    	return pdInvoiceHeader.getInvoicesToPrintForDeliveryNotes(deliveryNotes);
    }
    
    @Override
	public ArrayList getSoilTicketIDsForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException{
    	return pdSoilTicket.getSoilTicketNumbersForRouteControls(routeControls, true);
    }	
    
    @Override
    public PersistentObject getInvoiceHeader(long id) throws ServerArchipelException {
    	return billingService.getInvoiceHeader(id);
    }
    
    public ArrayList getInvoiceInfoAfterUpdateOfSpecialOrder(long invoiceID) throws ServerArchipelException {
    	return pdInvoiceHeader.getInvoiceInfoAfterUpdateOfSpecialOrder(invoiceID);
    }
    
    @AbsTransactional(doCommit=true)
	public void updateInvoiceHeader(InvoiceHeader obj) throws ServerArchipelException{
		pdInvoiceHeader.store(obj);
		
		//Just after the invoice header has been saved, if it is linked to a route control,
		// we update the route control's pre-bill and pay-this amounts:
		InvoiceHeader invoiceHeader = (InvoiceHeader) obj;
		if (invoiceHeader.getRouteControl() != null) {
			pdInvoiceHeader.updateRCPrebillAndPayThisAmount(invoiceHeader.getRouteControl());

		}
		
		//we update the subset extra info of the invoice:
		pdInvoiceHeader.updateSubsetExtraInfo(invoiceHeader, null);
	}
		
    @Override
	@AbsTransactional(doCommit=true)
	public void deleteInvoiceHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {

		//We verify the invoice still exists before trying to delete it.
        long id = invoiceHeader.getID();
		// Deleting an invoice that is already gone does nothing, so a second delete request is
		// harmless.
		if( ! pdInvoiceHeader.existsInvoice( invoiceHeader.getID()) ) {
		    return;
		}
		
		ArrayList<InvoiceHeader> addInvoices = null;
		//First we load the invoice info.
		pdInvoiceHeader.loadInfo(invoiceHeader);
		
		//1. First we take care of split ups:
		if ((invoiceHeader.getSplitUpCode() != null) && (invoiceHeader.getCustomer()!= null)){
			addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(id, invoiceHeader.getCustomer().getID(), 
					invoiceHeader.getInvoiceDate(), invoiceHeader.getInvoiceFrequency().getID(), 
					invoiceHeader.getInvoiceBusinessUnit().getID(), 0, 
					"1");
		}

		//2. Then, we take care of Consolidated Credit Notes:
		//in this case, if we are deleting a credit note, we will need to delete all the brothers
		if (invoiceHeader.getCreditedInvoiceHeader() != null) {
			addInvoices = pdInvoiceHeader.getBrothersPartofConsolidatedInvoice(id, "1");
		}
		 
		if (addInvoices == null){
			addInvoices = new ArrayList();
		}
		// The invoice itself is always added last, so every later step runs on the whole group,
		// even when no related invoices were found.
		addInvoices.add(invoiceHeader);

		// Additional info and service event charges are reset while the rows still exist. After
		// the headers are removed, the route control amounts and invoicing status are recalculated
		// from what is left.
		pdInvoiceHeader.cleanAdditionalInfo(addInvoices, false);
		
		//we reset the related Service Event Charges of the deleted invoices:
		pdServiceEventCharge.resetServiceEventCharges(addInvoices);
		
		//Delete the main Invoice and the possible addInvoices, and update the route control prebill amount
                pdInvoiceHeader.removeInvoiceHeaders(addInvoices);
		pdInvoiceHeader.updateRCPrebillAndPayThisAmount(addInvoices);
		
		//We establish again the invoicing status in Route Control:
		pdInvoiceHeader.resetRCInvoiceStatus(addInvoices);

		//update the invoice status of the packing notes of the deleted invoices.
		ArrayList<Long> packingNotesIDs = pdPackingNote.getPackingNotesForDeletedTestInvoices(addInvoices);
		pdPackingNote.updateInvoiceStatus(packingNotesIDs);
		
		// Wearer inventory movements are only touched when this module is active, and only for the
		// main invoice's customer and end date; that invoice must then have a customer.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBM1CPWMAX)) {
			//update the bill type of the customer's wearer inventory movements
			pdWearerInventoryMovement.updateWearerInventoryMovementBillTypeWhenDeletingOrCreditingInvoice(
					invoiceHeader.getEndDate(), invoiceHeader.getCustomer().getID());
		}
		
	}
	
	//Billing operations
	public  RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(RouteControl rc)throws ServerArchipelException{
		return pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(rc);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public ArrayList updateInvoiceHeaderRouteControl(List<InvoiceHeader> invoiceHeaders, RouteControl rc, boolean checkInvoiceDate) throws ServerArchipelException{		
		return billingService.updateInvoiceHeaderRouteControl(invoiceHeaders, rc, checkInvoiceDate, false);
	}
	
	@Override
	@AbsTransactional(doCommit=true)
	public ArrayList updateInvoiceHeaderRouteControl(ArrayList<InvoiceHeader> invoiceHeaderList, long routeID, long lfromDate, boolean checkInvoiceDate)
			throws ServerArchipelException {
		// The route control is looked up with completed ones excluded and with its invoice totals
		// filled in. It may be null when none is open for that route and date.
		RouteControl routeControlFilledWithTotalAmounts = (RouteControl) getRouteControlForRouteAndDate(routeID, lfromDate, true); 		
		
		return billingService.updateInvoiceHeaderRouteControl(invoiceHeaderList, routeControlFilledWithTotalAmounts, checkInvoiceDate, false);
	}
}
