package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {

    private IPDStatus pdStatus;
    private IPDPackingNote pdPackingNote;
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
    private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    private IPDWeighingCategory pdWeighingCategory;
    private IPDDepartment pdDepartment;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDRoute pdRoute;
	private IPDStop pdStop;
	private IPDRouteControl pdRouteControl;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDContainer pdContainer;
	private IPDPackingNoteContainer pdPackingNoteContainer;
	private IPDTransportArticle pdTransportArticle;
	private IPDUniqueItemRoute pdUniqueItemRoute;
	private AppServerCache appServerCache;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void processWeighingTicketToPackingNote(WeighingTicket wt) throws ServerArchipelException {
		Department lastDepartment = null;
        WeighingCategory lastWeighingCategory = null;
        boolean transferToClean = false;
        PackingNote packingNote = null;
        DistributionPoint dip;
		short seq = 1;
		for (Iterator it = wt.getWeighingTicketLines().iterator(); it.hasNext(); ) {
            WeighingTicketLine wtl = (WeighingTicketLine)it.next();
            // A new packing note is started whenever the department changes from the previous
            // line, so lines of one department only share a note while they follow each other in
            // the ticket order.
            if (!wtl.getDepartment().equals(lastDepartment)) {
                pdDepartment.loadInfo(wtl.getDepartment());
                dip = null;
                if (wtl.getDistributionPoint() == null) {
                    try {
                        dip = new DistributionPoint(pdDistributionPoint.getFirstDistributionPointOfDepartment(wtl.getDepartment().getID()));
                        pdDistributionPoint.load(dip);
                        dip.setDepartment(wtl.getDepartment());
                    } catch (ExhaustedResultSetException erse) {
                        throw new ServerArchipelException(getResourceBundle().getString("There_are_no") +
                        " " + wtl.getDepartment().getNumber() + " !", "");
                    }
                } else {
                    dip = wtl.getDistributionPoint();
                    pdDistributionPoint.load(dip);
                    dip.setDepartment(wtl.getDepartment());
                }
                lastDepartment = wtl.getDepartment();
                packingNote = createPackingNoteFromWeighingTicket(wt, dip);
                pdPackingNote.create(packingNote);
                // The container sequence restarts at 1 for each new packing note, so numbers are
                // unique only within one note.
                seq = 1;
            }
            // Category lookups and the transfer-to-clean decision are reused while consecutive
            // lines share a category; the flag keeps its value from the last category change.
            if (!wtl.getWeighingCategory().equals(lastWeighingCategory)) {
                pdWeighingCategory.loadInfo(wtl.getWeighingCategory());
                lastWeighingCategory = wtl.getWeighingCategory();
                WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(wt.getCustomer().getID(), lastWeighingCategory.getID(), wt.getWeighingDate());
                if (wcpc == null) {
                    transferToClean = false;
                } else {
                    // Only a customer category with invoice method 4 turns its lines into packing
                    // note containers; with no customer-specific entry the lines are skipped.
                    transferToClean = (wcpc.getInvoiceMethod() == 4);
                }
            } else
                wtl.setWeighingCategory(lastWeighingCategory);
            // When transferToClean is true a packing note always exists already, because the first
            // line always differs from the initial null department and creates one.
            if (transferToClean) {
                PackingNoteContainer pnc = new PackingNoteContainer();
                pnc.setPackingNoteID(packingNote.getID());
                // Post-increment: the first container of a note gets 1, the next 2, and so on; seq
                // is a short.
                pnc.setSequenceNumber(seq++);
				// With the setting off, no container or container type is copied, even when the
				// weighing line has them.
				if(getSSWeighingPassSoilContainer()) {
					pnc.setContainerType(wtl.getContainerType());
					// Falls back to the container's own type when the line carries a container
					// without a type.
					if(wtl.getContainerType() == null && wtl.getContainer()!=null) {
						pdContainer.loadInfo(wtl.getContainer());
						pnc.setContainerType(wtl.getContainer().getContainerType());
					}
					pnc.setContainer(wtl.getContainer());
				} else {
					pnc.setContainerType(null);
					pnc.setContainer(null);
				}
                pnc.setTareWeight(wtl.getTareWeight());
                pnc.setGrossWeight(wtl.getGrossWeight());
                pnc.setWeighingCategory(wtl.getWeighingCategory());
                pnc.setSoilPortion(wtl.getSoilPortion());
                pnc.setWeightDecimals(wtl.getWeightDecimals());
                pnc.setWeighingSequencenr(wtl.getWeighingSequenceNr());
                pnc.setWeighingTimestamp(wtl.getWeighingTimestamp());
                pnc.setWeighingTicketLine(wtl);
                pdPackingNoteContainer.create(pnc);
            }
        }
    }

	public boolean getSSWeighingPassSoilContainer() {
		// Defaults to true, so a failed settings lookup is only logged and containers are still
		// passed on.
		boolean ssWeighingPassSoilContainer = true;
		try {
			ssWeighingPassSoilContainer = systemSettingsAndModulesMgr.getBooleanSettingValue("WEIGHINGPASSSOILCONTAINER");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return ssWeighingPassSoilContainer;
	}

    public PackingNote createPackingNoteFromWeighingTicket(WeighingTicket wt, DistributionPoint dip) throws ServerArchipelException {
        PackingNote packNote = new PackingNote();
        packNote.setNoteNumber(0L);
        packNote.setEmployee(wt.getEmployee());
        packNote.setProductionDate(wt.getWeighingDate());
        packNote.setStatus(new Status(getPackingNoteInProgressStatus()));
        packNote.setRemark(dip.getRemarkOnDeliveryNote());
        packNote.setDistributionPoint(dip);
        packNote.setDeliveryPoint(dip.getDeliveryPoint());
        packNote.setPlantDepartment(getSession().getDefaultPlantDepartmentForSession());
        packNote.setTransportArticle((TransportArticle)pdTransportArticle.getDefaultTransportArticle());
        packNote.setProcessBU(wt.getProcessBU());
        packNote.setCleanReturn(false);
        packNote.setSequenceNumber((byte)1);
        packNote.setDeadline(null);
        packNote.setOccupancy(dip.getDepartment().getOccupancy());
        packNote.setInvoiceBU(wt.getInvoiceBU());
        // Runs before setDeliveryDate further down, so this copies whatever delivery date the new
        // note holds at this point, not the date looked up below.
        packNote.setEndDateForUse(packNote.getDeliveryDate());
        packNote.setOrigin(8); // Weighing Ticket
        packNote.setCorrectedNoteNumber(0L);
        packNote.setReferenceNumber(null);
        packNote.setReturnDateLoan(null);
        packNote.setConsignmentNoteID(-1L);
        packNote.setStraightEvenReturn(false);
        packNote.setNoOfGarmentsInLocker(0);
        packNote.setNoOfLockers(0);
        packNote.setBulkPackingNoteID(-1L);
        packNote.setFreeOfChargeReason(null);
        packNote.setWeighingTicket(wt);
        packNote.setInternalProcessingBU(wt.getInternalProcessingBu());
        
        // Look up the delivery date and route info in the UniqueItemRoute table
        Date currentDate = new Date(System.currentTimeMillis());
		UniqueItemRoute uir = pdUniqueItemRoute.getReturnRouteInfoForPickUpDateAndDistributionPoint(wt.getProcessBU().getPlant().getID(), wt.getLastInDate(), dip.getID());
		Date deliveryDate = uir.getPlannedOutDate();
		//Comparison need to pick the later one (later scanning)
		if ( (deliveryDate != null) && (ABSDateUtils.compareSQLDates(deliveryDate, currentDate)<0) ) {
			uir = pdUniqueItemRoute.getReturnRouteInfoForPickUpDateAndDistributionPoint(wt.getProcessBU().getPlant().getID(), currentDate, dip.getID());
			deliveryDate = uir.getPlannedOutDate();
		}
		// Without a planned out date from the route table, the ticket's own delivery date is used.
		if ( deliveryDate == null ) {
			deliveryDate = wt.getDeliveryDate();
		}
		RouteControl routeControl = uir.getPlannedOutRouteControl();
		Stop stop = uir.getPlannedOutStop();

		Route route = uir.getPlannedOutRoute();
		RouteStop routeStop = uir.getPlannedOutRS();

		// Route, route stop and stop from the route table are used as they are whenever a route
		// control was found there; the lookups below run only without one.
		if ( routeControl == null) {
			// if this information not found in UniqueItemRoute table information is searching in other tables
			if (routeStop == null || route == null) {
				routeStop = getRouteStopForCustomerForDate(wt.getCustomer().getID(), deliveryDate, dip.getDeliveryPoint().getID(), wt.getProcessBU().getID());
				if (routeStop == null) {
					// possible to pick a customer without MP
					routeStop = getRouteStopForCustomerForDate(wt.getCustomer().getID(), deliveryDate, -1L, wt.getProcessBU().getID());
				}
				
				route = routeStop == null ? null : routeStop.getRoute();
			}
			
			if ( route != null) {
				routeControl = pdRouteControl.getRouteControlForRouteAndDate(
						route.getID(), 
						deliveryDate);
			}
			
			if ( routeControl == null){
				int val = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECONTROLCREATION");
				// Any setting value other than 1 allows a missing route control to be created for
				// the route and delivery date.
				boolean createRouteControl = (val != 1);
				if(route!=null&&createRouteControl) {
					PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
					routeControl = packingNoteGenerator.createNewRouteControl(route, deliveryDate);
					
				}
			}
			
			if (routeControl != null) {
				stop = billingService.getStopForRouteControlAndCustomer(wt.getCustomer(), routeControl, routeStop);
			} else {
				// When no route control is found, try to get a stop for customer to get route control.
				stop = pdStop.getStopForCustomerForDate(wt.getCustomer().getID(), deliveryDate);
				
				// Without a route control, a stop of the customer on that date supplies route
				// control and route; the route stop is dropped so the stop number comes from this
				// stop.
				if(stop != null) {
					pdRouteControl.loadInfo(stop.getRouteControl());
					pdRoute.loadInfo(stop.getRouteControl().getRoute());
					routeControl = stop.getRouteControl();
					route = routeControl.getRoute();
					routeStop = null;					
				} 
			}
		}

        packNote.setDeliveryDate(deliveryDate);
        packNote.setOriginalDate(packNote.getDeliveryDate());
		packNote.setRouteControl(routeControl);
		packNote.setRoute(route);
		packNote.setStop(stop);

		if(stop!=null) {
			packNote.setStopNumber(stop.getStopNumber());
		} else {
			// Stop number 0 when neither a stop nor a route stop was found.
			packNote.setStopNumber(routeStop==null?0:routeStop.getStopNumber());
		}
		
        return packNote;
    }

    public long getPackingNoteInProgressStatus() throws ServerArchipelException {
        // Status type "PN" with code "20" is the status used for packing notes in progress.
        return appServerCache.getStatusID("PN", "20", getSession().getLocale());
    }
    
    /**
     * Looks the status up by type and code, then loads it once more through pdStatus.load.
     */
    public Status getStatusWithinTrans(String type, String code) throws ServerArchipelException{
    	 Status status = this.getStatus(type, code);
    	 pdStatus.load(status);
    	 return status;
    }

    public Status getStatus(String type, String code) throws ServerArchipelException{
		Status status = new Status();
		status.setStatusType(type);
		status.setCode(code);
		pdStatus.loadByUniqueIndex(status);
		return status;
   }
    
    public boolean existsTemporaryDeliveryStop(Date date, long customerID, long onlyDistributionPointId, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException{
     	// The product list is looked up for today's date, while the delivery lines are filtered by
     	// the given date.
     	ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(new Date(System.currentTimeMillis()), customerID, productID, sizeDefinitionID, finishingMethodID);
    	if(plpc != null){
	 		long plpcID = plpc.getID();
			ArrayList<StandardDeliveryLine> SDLs = pdStandardDeliveryLine.getAllSDLsFromPLPCMinimal(plpcID,date);

			for(StandardDeliveryLine	line: SDLs){

				// -1 means any distribution point; otherwise lines of other distribution points
				// are ignored.
				if(onlyDistributionPointId != -1L && (line.getStandardDelivery().getDistributionPoint().getID() != onlyDistributionPointId))
					continue;
	           
            	// A line counts when it has a week, year-week or date stop for the date; the first
            	// match ends the search.
            	if(line.getWeekStop(date) != null || line.getYearWeekStop(date) != null || line.getDateStop(date) != null){
            		return true;
            	}
			}
    	}

		return false;
    }

    public List<ConsignmentNote> generateConsignmentNoteForCustomer(ProxyCallbackProgressListener proxyPL,
    																       Date deliveryDate,
    																       Customer customer,
    																       Route route,
    																       RouteStop routeStop,
    																       long minDepartmentNr,
    																       long maxDepartmentNr,
    																       String minDelPoint,
    																       String maxDelPoint,
    																       String externalOrderNumber,
    																       boolean onDeliveryDateOnly,
    																	   String pnReference,
    																	   List<PackingNote> pnsForConsignment ) throws ServerArchipelException {
    	
    	printRouteAndCustomerForConsignmentNote(proxyPL, customer,routeStop);

    	List<ConsignmentNote> consNotes = new ArrayList<>();
    	
    	// get a level of consignment notes;
    	int consignmentNoteLevel = customer.getConsignmentNoteLevel();
    	
    	// if no route is given, take the route of the route stop
			if(route == null && routeStop!=null) {
				// An explicit route takes precedence over the route of the route stop.
				route = routeStop.getRoute();
			}

    	// A caller-supplied list is used as it is, without the filters by customer, date,
    	// department, delivery point, route or reference.
    	if(pnsForConsignment==null) {
			// -1 stands for no delivery point or route filter.
			pnsForConsignment = pdPackingNote.getNotesForConsignment(
					customer.getID(), 
					deliveryDate, 
					minDepartmentNr, 
					maxDepartmentNr, 
					minDelPoint, 
					maxDelPoint, 
					consignmentNoteLevel, 
					onDeliveryDateOnly, 
					(routeStop!=null && routeStop.getDeliveryPoint()!=null)?routeStop.getDeliveryPoint().getID():-1L, 
					(route!=null)?route.getID():-1L,
					pnReference);
    	}
    
    	
    	if(pnsForConsignment!= null && !pnsForConsignment.isEmpty()) {
    		
    		// get status in progress
    		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
    		// get status packing note
    		long statusPackingNote = appServerCache.getStatusID("PN", "10", getSession().getLocale());

			List<PackingNote> notProcessedPNs = pnsForConsignment.stream().filter(pn -> pn.getStatus().getID() == statusInProgress
					|| pn.getStatus().getID() == statusPackingNote)
					.collect(Collectors.toList());

			notProcessedPNs.forEach(pn -> printNotProcessedPN(proxyPL, customer, pn));

			// A single packing note still in status "20" or "10" blocks the whole customer:
			// nothing is generated and an empty list is returned.
			if (!notProcessedPNs.isEmpty()) {
				return consNotes;
			}

			Route detRoute = route;
			RouteStop detRouteStop = routeStop;
			// Groups the packing notes into one consignment note per key from
			// groupByConsignmentNoteLevel; with an unrecognised level every note maps to "" and
			// all of them end up on a single consignment note.
			Map<String,List<PackingNote>> pnPerConsNoteLevel = pnsForConsignment.stream().collect(Collectors.groupingBy(pn -> groupByConsignmentNoteLevel(consignmentNoteLevel, pn)));
        	List<PackingNote> pnList;

			for (Map.Entry<String, List<PackingNote>> entry : pnPerConsNoteLevel.entrySet()) {
				pnList = entry.getValue();
				printConsignmentNoteInfo(proxyPL, consignmentNoteLevel, pnList);
				// Without a route from the caller, each group takes the route and stop number of
				// its note with the latest delivery date; the stop object only carries that
				// number.
				if ( route == null ) {
					// take the route and stop of the packing note with the latest delivery date
					Optional<PackingNote> packingNoteWithMaxDeliveryDate = pnList.stream().max(Comparator.comparing(PackingNote::getDeliveryDate));
					PackingNote pnWithMaxDeliveryDate = null;
					if (packingNoteWithMaxDeliveryDate.isPresent()) {
						pnWithMaxDeliveryDate = packingNoteWithMaxDeliveryDate.get();
					} else {
						// Not reached in practice, because groupingBy never produces an empty
						// group.
						return new ArrayList<>();
					}
					detRoute = pnWithMaxDeliveryDate.getRoute();
					detRouteStop = new RouteStop();
					detRouteStop.setStopNumber(pnWithMaxDeliveryDate.getStopNumber());

				}
				// Level 2 passes the department and level 3 the delivery point of the first note;
				// both are shared by the whole group because they are the grouping key.
				ConsignmentNote consNote = createConsNoteWhenGenerate(proxyPL, deliveryDate, customer, detRoute, detRouteStop,(consignmentNoteLevel == 2)?pnList.get(0).getDepartment():null, (consignmentNoteLevel == 3)?pnList.get(0).getDeliveryPoint():null, externalOrderNumber, pnList );
				consNotes.add(consNote);
			}
    	}
    	else {
    		// The progress listener is optional; every message is skipped when it is null.
    		if(proxyPL!=null) {
        		proxyPL.setMessage("\t"+getResourceBundle().getString("No_delivery_note"));
        	}
    			
    	}

    	return consNotes;
    }

	private void printRouteAndCustomerForConsignmentNote(ProxyCallbackProgressListener proxyPL, Customer customer, RouteStop routeStop) {
		String rsStr = "";
		if(routeStop!=null) {
			rsStr = getResourceBundle().getString("Stop")+" "+routeStop.getStopNumber()+", ";
    	}
		if(proxyPL!=null) {
    		proxyPL.setMessage(rsStr+getResourceBundle().getString("Customer")+" "+customer.getNumber()+" "+ customer.getName());
		}
	}

	/**
	 * Print consignment note info when track of consignment note generations
	 * @param proxyPL {@link ProxyCallbackProgressListener}
	 * @param consignmentNoteLevel {@link obvatia.dal.customer.CustomerDAO}
	 * @param pnList - {@link List<PackingNote>}
	 */
	private void printConsignmentNoteInfo(ProxyCallbackProgressListener proxyPL, int consignmentNoteLevel, List<PackingNote> pnList) {
		// track of consignment note generations
		if(proxyPL!=null) {
			// Prints the department, distribution point and note number of the last note in the
			// group.
			proxyPL.setMessage(
					"\t\t"+ getResourceBundle().getString("Department") +" "+pnList.get(pnList.size()-1).getDistributionPoint().getDepartment().getNumber()+
							", "+getResourceBundle().getString("Cons_Point")+ " " +pnList.get(pnList.size()-1).getDistributionPoint().getDistributionPointNumber() + ", "+ getResourceBundle().getString("Note") + " " + pnList.get(pnList.size()-1).getNoteNumber());
			if(consignmentNoteLevel == 3) {
				proxyPL.setMessage("\t"+getResourceBundle().getString("DeliveryPoint")+" "+pnList.get(0).getDeliveryPoint().getCode()+" "+pnList.get(0).getDeliveryPoint().getDescription());
			}
		} 
	}

	/**
	 * Print info in case when packing note was not processed.
	 * @param proxyPL {@link ProxyCallbackProgressListener} - Print info using proxy call back listener
	 * @param customer {@link Customer} - Current customer
	 * @param pn {@link PackingNote} - Not processed Packing Note
	 */
	private void printNotProcessedPN(ProxyCallbackProgressListener proxyPL, Customer customer, PackingNote pn) {
		if(proxyPL!=null) {
			proxyPL.setMessage("\t"+ getResourceBundle().getString("noConsignmentNote") +" "+customer.getNumber() 
							+ " " + getResourceBundle().getString("notProcessedPN") + " " + pn.getNoteNumber());
		}
	}

	/**
	 * Helper-method used as grouping classifier in {@link #generateConsignmentNoteForCustomer} for grouping
	 * packing notes per consignment notes
	 * @param consignmentNoteLevel {@link obvatia.dal.customer.CustomerDAO}
	 * @param pn - {@link PackingNote} - Packing note to process
	 * @return {String} - Consignment note level group by condition
	 */
	private String groupByConsignmentNoteLevel(int consignmentNoteLevel, PackingNote pn) {
		// Levels: 1 groups per customer, 2 per department, 3 per delivery point, 4 per reference
		// number.
		if(consignmentNoteLevel == 2) {
				return String.valueOf(pn.getDepartment().getID());
		} else if(consignmentNoteLevel == 3) {	
			return String.valueOf(pn.getDeliveryPoint().getID());
		} else if(consignmentNoteLevel == 4) {	
			// Notes whose reference number is null make groupingBy throw a NullPointerException.
			return pn.getReferenceNumber();
		} else if(consignmentNoteLevel == 1) {	
				return String.valueOf(pn.getCustomer().getID());
		}
		return "";
	}



}
