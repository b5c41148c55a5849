package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.scan.BatchJobContent;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.scan.IPDBatchJob;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService{

	private IPDRouteControl pdRouteControl;	
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDARTransaction pdARTransaction;  
	private IPDSoilCount pdSoilCount;
	private IPDInvoiceAppendix pdInvoiceAppendix;	
	private IPDStop pdStop;
	private IPDPlant pdPlant;
	private IPDStraightEvenReturn pdStraightEvenReturn;
	private IPDPackingNote pdPackingNote;
	private IPDDeliveryScan pdDeliveryScan;
	private IPDUniqueItemRoute pdUniqueItemRoute;
	private IPDBatchJobContent pdBatchJobContent;
	private IPDBatchJob pdBatchJob;	
	private IPDWorkOrder pdWorkOrder;	
	private IPDTruck pdTruck;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDBagTag pdBagTag;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDClientDeliveryNote pdClientDeliveryNote;
	private IPDDeliveryHistory pdDeliveryHistory;
	
    private DatabaseSettingsCache databaseSettingsCache;	
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;	
	
	
	// .............................................................Billing processing................................................
	public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob, boolean fromClient, long cleanroomBatchID, String customerContainer, long sterilizationDate) throws ServerArchipelException {		
		Date today = new Date(System.currentTimeMillis());
		try {

			int countMode = 0;

			if (fromClient) {				
				// COUNTMODE is read only for client calls; otherwise countMode stays 0 and the
				// count is always stored. Mode 1 means the quantities are reloaded instead of
				// stored.
				countMode = systemSettingsAndModulesMgr.getIntSettingValue("COUNTMODE");
			}
			if (!hasInternalCalcModule()) {
				storeOrReloadSoilCountQty(countMode, soilCount);
			}
			else {
				// Get all the soilcountlines.
				List allLines = soilCount.getAllSoilLines();
				if (allLines!=null && !allLines.isEmpty()) {
					SoilCountLine sclTemp;
					long soilCountID = -1;
					ArrayList soilLinesTemp = new ArrayList();
					SoilCount soilCountTemp = null;
					for (int j = 0; j < allLines.size(); j++) {
						sclTemp = (SoilCountLine) allLines.get(j);
						// The sentinel -1 makes the first line always open a new group, so
						// soilCountTemp is set before any line is added to soilLinesTemp.
						if (sclTemp.getSoilCount().getID() != soilCountID) {
							// If not yet instantiated the soilcount, then instantiate one, re-set the ID to the normal one (store it) 
							// and continue with collecting the soillines.
							soilCountID = sclTemp.getSoilCount().getID();
							// Store the previous one.
							if (soilCountTemp!=null) {
								// Only the finished previous group is stored here; the last group
								// is handled after the loop, since no later ID change triggers it.
								storeOrReloadSoilCountQty(countMode, soilCountTemp);
							}
							// Get the new SoilCount (the one defined by the temporary structure).
							soilCountTemp = new SoilCount(sclTemp.getSoilCount().getID());
							

							// loadInfo runs before setAllSoilLines so the freshly loaded header
							// cannot overwrite the line list collected from the incoming count.
							pdSoilCount.loadInfo(soilCountTemp);

							// Reset the soil lines.
							soilLinesTemp = new ArrayList();
							soilCountTemp.setAllSoilLines(soilLinesTemp);
							soilLinesTemp.add(sclTemp);
						}
						else {
							// Else add it to the (already) temporary soilcount structure.
							soilLinesTemp.add(sclTemp);
						}
					}

					// The last group is handled directly rather than through
					// storeOrReloadSoilCountQty, so here a RecordChangedException is not retried
					// and propagates to the caller.
					if (countMode!=1) {
						pdSoilCount.store(soilCountTemp); // Store is done when the count is completely done.
					}
					else {
						reloadSoilQuantities(soilCountTemp, countMode);
					}

				}

			}
			// Process the shifting through the stops and the settlement itself.
			SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = 
				Main.getBean(SettlementAndSoilCountProcessing.class);
			// Settlement runs for the original soilCount, not the per-group copies; the batch job
			// flag passed on is true only when the call is both batch-based and from the client.
			Date date = settlementAndSoilCountProcessing.processCompleteSoilCount(
					soilCount, (useBatchJob && fromClient), cleanroomBatchID, customerContainer, false,ABSDateUtils.fromLongToDate(sterilizationDate));

			boolean useWsp = systemSettingsAndModulesMgr.hasModule(ABSModules.WSP);

			if (useBatchJob && useWsp) {
				// First get the first batchjob from this plantdepartment without workstation
				BatchJob bj = pdBatchJob.getFirstFreeBatchJob(getSession().getCurrentPlantDepartmentID(),-1);
				if (bj!=null) {
					getSession().setCurrentBatchJob(bj);
				}
				if (bj == null && getSession().getCurrentBatchJob() == null) {
					//same as original search but including workstation
					bj = pdBatchJob.getFirstFreeBatchJob(getSession()
							.getCurrentPlantDepartmentID(), getSession().getWorkstation().getID());
					getSession().setCurrentBatchJob(bj);
				}
				// Under WSP a batch job is mandatory; the exception is caught below and passed to
				// the handler, so the soil count stored above is not undone by this method.
				if (getSession().getCurrentBatchJob() == null) {
					throw new ServerArchipelException(getResourceBundle().getString("msgNoBatchFound"));
				}	
				else if (getSession().getCurrentBatchJob().getWorkstation() == null) {
					// A batch job claimed without a workstation is bound to the current one and
					// stored so other workstations no longer pick it as free.
					getSession().getCurrentBatchJob().setWorkstation(getSession().getWorkstation());
					pdBatchJob.store(getSession().getCurrentBatchJob());
				}
			}		
			if (useBatchJob && getSession().getCurrentBatchJob() != null) {
				// CreateBatchJobContent
				pdBatchJob.loadInfo(getSession().getCurrentBatchJob());
				// Status 3 is treated as closed: no content is added and only a log entry is
				// written.
				if (getSession().getCurrentBatchJob().getStatus() != 3) {
					long id=0;
					try {
						// A lookup failure is only logged and leaves id at 0, which falls through
						// to creating new content rather than aborting.
						id = HelperService.getIDByCode("BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "BATCHJOB_ID", getSession().getCurrentBatchJob().getID(), "DEPARTMENT_LINK_ID",soilCount.getDistributionPoint().getDepartment().getID());
					} catch (Exception e){
						ExceptionHandlerServer.handleWithLogOnly(e,"Error");
					}		
					BatchJobContent bjc = new BatchJobContent(id);
					// Existing content for this batch job and department is only flagged as bulk;
					// its planned delivery date is left untouched.
					if (id > 0)	{
						pdBatchJobContent.load(bjc);
						bjc.setBulk(true);
						pdBatchJobContent.store(bjc);
					}
					else {
						bjc.setBatchJob(getSession().getCurrentBatchJob());
						bjc.setDepartment(soilCount.getDistributionPoint().getDepartment());
						bjc.setBulk(true);
						
						// A client-supplied settlement date of today or earlier is discarded, so
						// the planned date is then derived from the contract schedule starting
						// tomorrow.
						if (date!=null && fromClient) {
							if (ABSDateUtils.compareSQLDates(date,today)<=0) {
								date=null;
							}
						}
						
                        // With no usable date, the next route delivery date is searched from today
                        // plus one day, for the soil count's customer, department and delivery
                        // point.
                        bjc.setPlannedDeliveryDate((date!=null? date : contractService.getNextDeliveryDateWithRouteStop(ABSDateUtils.getDatePlusDays(today,1), 
                                        soilCount.getDistributionPoint().getDepartment().getCustomer().getID(),soilCount.getDistributionPoint().getDepartment().getID(), 0, true, soilCount.getDistributionPoint().getDeliveryPoint().getID())));
						bjc.setStatus(1);
						pdBatchJobContent.create(bjc);
					}
				}
				else {
					ExceptionHandlerServer.addToLog("current batch job " +
							getSession().getCurrentBatchJob().getBatchNumber() + " has status closed, please check it ! ");
				}
			}
		}
		catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Mode 1 never writes the counted quantities; it only reloads them. Other modes store and, on
	 * a concurrent change, merge the other user's quantities and store once more; a second
	 * conflict propagates.
	 */
	private void storeOrReloadSoilCountQty(int countMode, SoilCount soilCountTemp) throws ServerArchipelException {
		if (countMode!=1) {
			try {
				pdSoilCount.store(soilCountTemp);
			}
			catch (RecordChangedException rce) {
				// If one of the rows was modified, we have a problem.
				// Get the other users counted quantity, and update our count with it.
				// Then regenerate the counted quantity again (so calculate).
				reloadSoilQuantities(soilCountTemp, countMode);

				pdSoilCount.store(soilCountTemp);
			}
		}
		else {
			reloadSoilQuantities(soilCountTemp, countMode);
		}
	}
	
	
	
	
	public void processCompleteSoilCountBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException {
		try{				 			
			try {
				// Same conflict handling as storeOrReloadSoilCountQty, but always in count mode 0
				// with the bag tag variant of the reload.
				pdSoilCount.store(soilCount);
			}
			catch (RecordChangedException rce) {
				// If one of the rows was modified, we have a problem.
				// Get the other users counted quantity, and update our count with it.
				// Then regenerate the counted quantity again (so calculate).
				reloadSoilQuantities(soilCount, 0,true);

				pdSoilCount.store(soilCount);
			}
			// The bag tag is marked sorted and its stop processed before the route control status
			// is set to 2 and settlement runs, all keyed on the same bag tag ID.
			pdBagTag.updateSortedBagTag(soilCount.getBagTag().getID());	
			pdStop.processScanBagTag(soilCount.getBagTag().getID());
			RouteControl rc = pdBagTag.getBagTagRouteControl(soilCount.getBagTag().getID());
			if(rc != null) { //found RC
				pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", rc.getID(),Integer.valueOf(2));	
			}
			boolean recordOnSiteInventory = false;
			// A failure reading RECORDONSITEINVENTORY is handled and leaves the flag false, so
			// settlement still runs.
			try {	
				recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");
			}
			catch (Exception ex){
				ExceptionHandlerServer.handle(ex);
			}

			SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = 
				Main.getBean(SettlementAndSoilCountProcessing.class);
			settlementAndSoilCountProcessing.processCompleteSoilHeaderBagTag(soilCount, recordOnSiteInventory,customerID);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Any failure while resolving the plant or module returns false, which sends soil counts down
	 * the plain store path.
	 */
	public boolean hasInternalCalcModule() throws ServerArchipelException{
		boolean hasInternalCalcModule = false;
		try {
			String plantCode = getSession().getCurrentBusinessUnit().getPlant().getCode();
			// The business unit's plant may carry no code, so it is looked up by business unit ID
			// instead.
			if (plantCode == null){				
				plantCode = pdPlant.getPlantCodeForBusinessUnit(getSession().getCurrentBusinessUnit().getID());
			}
			hasInternalCalcModule = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.INTERNALCALC);						
		}
		catch (Exception e) {
			hasInternalCalcModule = false;
			ExceptionHandlerServer.handle(e);
		}
		return hasInternalCalcModule;
	}	

	/**
	 * Action types 1 to 3 choose which related data is cleaned first; any other value removes the
	 * header with no cleanup.
	 */
	public void deleteOneInvoice(int actionType,long invoiceID, boolean restore) throws ServerArchipelException{
		//removes the additional info related to this invoice, then the invoice itself
		switch(actionType){
		case 1: 
			pdInvoiceHeader.cleanAdditionalInfo(invoiceID);
			break;
		case 2: 
			pdInvoiceHeader.cleanAdditionalInfoFinal(invoiceID, restore);
			break;
		case 3: 
			pdInvoiceHeader.cleanAdditionalInfoOldFinal(invoiceID);
			break;
		default: break;		
		}
		pdInvoiceHeader.remove(invoiceID);		
	}						
	
	public void cancelStop(long stopID, boolean reactivateStop) throws ServerArchipelException{
		Stop stop = new Stop(stopID);
		pdStop.loadInfo(stop);
        int sysSettingDeliveryDateDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
        boolean hasPWBBasis = systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS);
        boolean ssPWBScanByRoute = systemSettingsAndModulesMgr.getBooleanSettingValue("PWBSCANBYROUTE");

		// Status 0 or 4 is cancelled in place by setting status 1. Any other status is treated as
		// a moved-in stop whose source is found through getMoveOutStop.
		if(stop.getStatus() == 0 || stop.getStatus() == 4){
			stop.setStatus(1);
			pdStop.store(stop);
			pdStraightEvenReturn.updateRecordsForCancelStop(stopID);	
			pdPackingNote.updatePackingNotesForCancelStop(stopID);		
			pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stopID, -1);
			if (hasPWBBasis && ssPWBScanByRoute)
				pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(stopID);
			if(sysSettingDeliveryDateDetermination == 1)
				pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stopID, false, -1, -1, null, false);
			pdWorkOrder.updateWorkOrdersForCancelStop(stopID);			
			stop.getRouteControl().setPackingstatus(0);
			pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(stop.getRouteControl(), false);
		}
		else{
			stop.setMoveOutStop(pdStop.getMoveOutStop(stopID)); //get original route 
			Stop originalStop = stop.getMoveOutStop();
			// With no original stop recorded, only the bag tag step below runs.
			if(originalStop != null){
				// Without reactivation the original stop is also set to status 1 and loses its
				// move reference, and this moved-in stop is deleted.
				if(!reactivateStop){//means cancel reference for original stop							
					originalStop.setMoveToStop(null);
					originalStop.setStatus(1);
					pdStop.store(originalStop);																	
					pdStraightEvenReturn.updateRecordsForCancelStop(stopID);	
					pdPackingNote.updatePackingNotesForCancelStop(stopID);
					pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stopID, -1);
					if (hasPWBBasis && ssPWBScanByRoute)
						pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(stopID);		
					if(sysSettingDeliveryDateDetermination == 1)
						pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stopID, false, -1, -1, null, false);	
			        pdWorkOrder.updateWorkOrdersForCancelStop(stopID);
					pdStop.remove(stopID);
				}
				else{
					Stop movedOutOriginal = pdStop.getMoveOutStop(originalStop.getID());
					// When the original stop has itself been moved out elsewhere, it returns to
					// status 3 pointing at that stop; otherwise it goes back to status 0.
					if (movedOutOriginal!=null) { // If already moved then reflect the stop's status to status moved. Also store a reference
												 // to the moved out stop.
						originalStop.setStatus(3);
						originalStop.setMoveOutStop(movedOutOriginal);
					}
					else {
						originalStop.setStatus(0);//restore status

					}
					originalStop.setMoveToStop(null);
					pdStop.store(originalStop);																			
                    pdRouteControl.loadInfo(originalStop.getRouteControl());
					pdStraightEvenReturn.updateRecordsForMoveStop(stopID, originalStop.getID());
					pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stopID, originalStop.getRouteControl().getID());
					Date destDate = originalStop.getRouteControl().getDrivingDate();
					// The returned packing note IDs are reused below so unique items of those
					// notes follow the stop back to the original route.
					ArrayList<Long> packingNotesUpdated = pdDeliveryHistory.updateDeliveryHistoryForRouteStop(stop.getID(), destDate); //CANCELLED STOP
										
		            if(sysSettingDeliveryDateDetermination == 1) {
		                long originalStopRouteId = originalStop.getRouteControl().getRoute().getID();
		                long originalStopId = originalStop.getID();		                
						pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stopID, true, originalStopRouteId, originalStopId, destDate, true);
						pdUniqueItemRoute.updateUniqueItemsForMoveStop(stopID, -1, originalStopRouteId, originalStopId, destDate);
						
						//update unscanned packingnotes of Client Delivery Notes
	                    if(packingNotesUpdated != null) {
	                        for(Long pnId : packingNotesUpdated) {
	                            pdUniqueItemRoute.updateUniqueItemsForMoveStop(stopID, pnId, originalStopRouteId, originalStopId, destDate);                         
	                        }
	                    }						
		            }	                

					pdDeliveryVariations.updateProcessedDeliveryVariationsForMoveStop(stopID, originalStop.getRouteControl().getDrivingDate());
					pdPackingNote.updatePackingNotesForMoveStop(stopID, originalStop.getID(), originalStop.getRouteControl(), originalStop.getStopNumber(), originalStop.getRouteControl().getDrivingDate());
                    if (hasPWBBasis && ssPWBScanByRoute)
                        pdClientDeliveryNote.updateClientDeliveryNotesForMoveStop(stopID, originalStop.getID(), originalStop.getRouteControl(), originalStop.getStopNumber(), originalStop.getRouteControl().getDrivingDate());
                    boolean hasWashRoom = systemSettingsAndModulesMgr.hasModule(ABSModules.WASHROOM);
					if(hasWashRoom){
						pdRouteControl.loadDetails(originalStop.getRouteControl());
						// Both route controls and trucks are loaded here because the stock room
						// locations of both trucks are read while moving work orders.
						pdRouteControl.load(stop.getRouteControl());
						ArrayList<?> pnIDs = pdPackingNote.getPackingNotesToMove(originalStop.getID());
						ArrayList<?> woIDs = pdWorkOrder.updateMountingAndSalesOrdersToMove(stop.getRouteControl().getID(), stop.getID(), originalStop.getRouteControl(), originalStop.getID());
						pdTruck.loadInfo(stop.getRouteControl().getTruck());
						pdTruck.loadInfo(originalStop.getRouteControl().getTruck());
						if((!woIDs.isEmpty() || !pnIDs.isEmpty())){					
							Iterator<?> itWo = woIDs.iterator();					
							while(itWo.hasNext()){
								ArrayList<?> woData = (ArrayList<?>)itWo.next();
								long woID = (Long)woData.get(0);
								int origin = (Integer)woData.get(1);
								Main.getBean(BackOrderProcessing.class).processWorkOrderToMove(
										woID, 
										origin, 
										stop.getRouteControl().getTruck().getStockRoomLocation().getID(), 
										originalStop.getRouteControl().getTruck().getStockRoomLocation().getID(), 
										false,
										originalStop.getRouteControl().getDrivingDate());
							}
							Iterator<?> itPn = pnIDs.iterator();					
							while(itPn.hasNext()){
								long woID = (Long)itPn.next();					
								// Packing note IDs are moved with origin 90 and the last flag
								// true, unlike the work order rows, which carry their own origin.
								Main.getBean(BackOrderProcessing.class).processWorkOrderToMove(
										woID, 
										90, 
										stop.getRouteControl().getTruck().getStockRoomLocation().getID(), 
										originalStop.getRouteControl().getTruck().getStockRoomLocation().getID(),  
										true,
										originalStop.getRouteControl().getDrivingDate());
							}
						}
					}
					else
					    pdWorkOrder.updateWorkOrdersForMoveStop(stopID, originalStop.getID(), originalStop.getRouteControl(), originalStop.getStopNumber(), originalStop.getRouteStop()==null?-1:originalStop.getRouteStop().getID());
					//load route control (to refresh drivingdate)
					Object drivingDateObject = pdRouteControl.selectOneColumnGeneric("select drivingDate from routeControl where routeControl_id = " + stop.getRouteControl().getID());
					stop.getRouteControl().setDrivingDate((drivingDateObject instanceof Timestamp) ? ABSDateUtils.fromTimestampToDate((Timestamp)drivingDateObject): (Date)drivingDateObject);
					// Unprocessed delivery variations are moved only when the two routes drive on
					// different dates.
					if(ABSDateUtils.compareSQLDates(originalStop.getRouteControl().getDrivingDate(), stop.getRouteControl().getDrivingDate()) != 0)					
						pdDeliveryVariations.updateNotProcessedDeliveryVariationsForMoveStop(stop.getID(),originalStop.getRouteControl().getDrivingDate(), stop.getRouteControl().getDrivingDate());
					//update packing status for both routecontrols
		            pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(originalStop.getRouteControl(), true);					
					pdStop.remove(stopID);												
				}
				// The packing status is zeroed before the recalculation so it is rebuilt from
				// scratch.
				stop.getRouteControl().setPackingstatus(0); //set field
				pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(stop.getRouteControl(), false); //recalculate from scratch
			}
				
		}
        //clear bag tag information.        
        if(systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS)){
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("STOP",
                        1, stop.getID(), 9);                                   
            ArrayList bagTags = pdBagTag.getCollection(sc);
            Iterator it = bagTags.iterator();
            while(it.hasNext()){
                BagTag bt = (BagTag) it.next();
                //find another stop for this dp
                pdDistributionPoint.loadRelatedInfo(bt.getDistributionPoint());
                pdRouteControl.loadInfo(stop.getRouteControl());
                Stop nextStop = pdStop.getNextAvailableStopForCustomerForDate(stop.getCustomer().getID(), stop.getRouteControl().getDrivingDate(),  bt.getDistributionPoint().getDeliveryPoint().getID());               
                // An ID of 0 means no later stop exists for the customer and delivery point, so
                // route, stop and planned date are all cleared.
                if(nextStop.getID() == 0){    //not found  
                    bt.setRoute(null);
                    bt.setStop(null);
                    bt.setPlannedDeliveryDate(null);
                    pdBagTag.store(bt);
                }
                else{                            
                    bt.setRoute(nextStop.getRouteControl().getRoute());
                    bt.setStop(nextStop);
                    bt.setPlannedDeliveryDate(nextStop.getRouteControl().getDrivingDate());
                    pdBagTag.store(bt);
                }                
            }
        }
	}		

	public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException{	
		return pdInvoiceAppendix.checkAppendixToBeReturnedGarments(customerNumber, languageCode, invHeaderId);
	}		
	
	public boolean checkAppendixInvoiceAdditions(long invHeaderID, String languageCode) throws ServerArchipelException{
		boolean ret = false;		
		String companyShortName = databaseSettingsCache.getCompanyShortName();				
		// The company short name is compared ignoring case, so only that company uses the
		// language-aware check; all others use the invoice-only variant.
		if(CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName))			
			ret = pdInvoiceAppendix.checkAppendixInvoiceAdditionsBNL(invHeaderID, languageCode);
		else
			ret = pdInvoiceAppendix.checkAppendixInvoiceAdditions(invHeaderID);	
		
		return ret;		
	}
	
	public ARTransaction getLastCollectedARTransaction(long customerID, boolean isWMU) throws ServerArchipelException{
	    return pdARTransaction.getLastCollectedARTransaction(customerID,isWMU);	    		
	}	
					
}
