package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDOptimaHistory;
import obvatia.dal.applicationaccess.IPDWorkstationPLCConfig;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.customer.IPDCommunicationMethod;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDPlantDeptPerCustAct;
import obvatia.dal.customer.IPDPlantDeptPerCustActDept;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.customer.IPDWEBUserCustomer;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDConsignmentNote;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDContainerScan;
import obvatia.dal.delivery.IPDContainerType;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDExchangeCart;
import obvatia.dal.delivery.IPDExchangeCartCycle;
import obvatia.dal.delivery.IPDExchangeCartReplacement;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteBox;
import obvatia.dal.delivery.IPDPackingNoteBoxQuantity;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDPickedUpContainers;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDSortBatch;
import obvatia.dal.delivery.IPDSortBatchContents;
import obvatia.dal.delivery.IPDSortBatchDefinition;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDUniqueCurtain;
import obvatia.dal.delivery.IPDWeighingHistory;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.ors.IPDCleanroomBatchContent;
import obvatia.dal.ors.IPDCleanroomBatchCustomer;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDRegistrationUnit;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDCustomerProcessList;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {
    private IPDStatus pdStatus;
    private IPDConsignmentNote pdConsignmentNote;
    private IPDPackingNote pdPackingNote;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private IPDWeighingTicket pdWeighingTicket;
    private IPDWeighingTicketLine pdWeighingTicketLine;
    private IPDWeighingHistory pdWeighingHistory;
    private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    private IPDProduct pdProduct;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDPlant pdPlant;
    private IPDWeighingCategory pdWeighingCategory;
    private IPDCustomer pdCustomer;
    private IPDDepartment pdDepartment;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    private IPDRoute pdRoute;
    private IPDRouteStop pdRouteStop;
    private IPDStop pdStop;
    private IPDNonBusinessDay pdNonBusinessDay;
    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private IPDRouteControl pdRouteControl;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDDepot pdDepot;
    private IPDContainer pdContainer;
    private IPDPackingNoteContainer pdPackingNoteContainer;
    private IPDDeliveryScan pdDeliveryScan;
    private IPDTransportArticle pdTransportArticle;
    private IPDSortBatchDefinition pdSortBatchDefinition;
    private IPDSortBatch pdSortBatch;
    private IPDSortBatchContents pdSortBatchContents;
    private IPDOptimaHistory pdOptimaHistory;
    private IPDCommunicationMethod pdCommunicationMethod;
    private IPDAutoSoilQuantity pdAutoSoilQuantity;
    private IPDCustomerActivities pdCustomerActivities;
    private IPDContainerScan pdContainerScan;
    private IPDPickedUpContainers pdPickedUpContainers;
    private IPDContainerType pdContainerType;
    private IPDUniqueItem pdUniqueItem;
    private IPDReasonCode pdReasonCode;
    private IPDUniqueORPack pdUniqueORPack;
    private IPDCleanroomBatch pdCleanroomBatch;
    private IPDCleanroomBatchContent pdCleanroomBatchContent;
    private IPDCleanroomBatchCustomer pdCleanroomBatchCustomer;
    private IPDCleanCountDelivery pdCleanCountDelivery;
    private IPDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;
    private IPDPackingNoteBox pdPackingNoteBox;
    private IPDWorkstationPLCConfig pdWorkstationPLCConfig;
    private IPDExchangeCartCycle pdExchangeCartCycle;
    private IPDDeliveryPoint pdDeliveryPoint;
    private IPDExchangeCart pdExchangeCart;
    private IPDExchangeCartReplacement pdExchangeCartReplacement;
    private IPDUniqueItemRoute pdUniqueItemRoute;
    private IPDCustomerProcessList pdCustomerProcessList;
    private IPDBatchJobContent pdBatchJobContent;
    private IPDPlantDeptPerCustAct pdPlantDeptPerCustAct;
    private IPDPlantDeptPerCustActDept pdPlantDeptPerCustActDept;
    private IPDWEBUserCustomer pdWEBUserCustomer;
    private ServerSessionMgr serverSessionMgr;
    private IPDDeliveryVariations pdDeliveryVariations;
    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private IPDRegistrationUnit pdRegistrationUnit;
    private IPDUniqueCurtain pdUniqueCurtain;
    private IPDStandardDelivery pdStandardDelivery;
    private IPDClientDeliveryNote pdClientDeliveryNote;
    private IPDWorkOrder pdWorkOrder;
    
    /**
     * Convenience overload for callers that did not get a RouteStop from scanning. The stop is
     * then looked up from the delivery scheme.
     */
    public void determineAndFillStop(ProxyCallbackProgressListener proxyPL, PersistentObject po, RouteControl rc, boolean createStopIfMissing) throws ServerArchipelException {
        determineAndFillStop(proxyPL, po, rc, createStopIfMissing, null);
    }
    
    /**
     * Finds the stop first and then writes stop, route and route control onto the note. A null
     * stop leaves the note untouched.
     */
    public void determineAndFillStop(ProxyCallbackProgressListener proxyPL, PersistentObject po, RouteControl rc, boolean createStopIfMissing, RouteStop rsFromScanning) throws ServerArchipelException {
        Stop stop = determineStop(po, rc, createStopIfMissing, rsFromScanning);
        fillRouteAndStopInfo(proxyPL, po, rc, stop);
    }
    
    /**
     * Determines the Stop in which the PackingNote/ClientDeliveryNote will be placed.
     * Existing stops for the RouteStop of the customer are looked up first; if none is found,
     * the normal or moved-in stops of the route control are tried.
     * 
     * If no stop was found and createStopIfMissing is true, a new Stop is created.
     * 
     * @param po the PackingNote or ClientDeliveryNote which is checked
     * @param rc the RouteControl
     * @param createStopIfMissing if true, this method will attempt to create a new stop if no existing one is found
     * @return the Stop if found or created
     * @throws ServerArchipelException in case of database errors
     */    
    public Stop determineStop(PersistentObject po, RouteControl rc, boolean createStopIfMissing) throws ServerArchipelException {
        return determineStop(po, rc, createStopIfMissing, null);
    }
    
    /**
     * Lookup order: the RouteStop given or found, then the RouteStop found with -2 in place of the
     * delivery point ID, then the normal or moved-in stops of the route control. The first
     * non-empty result wins.
     */
    public Stop determineStop(PersistentObject po, RouteControl rc, boolean createStopIfMissing, RouteStop rsFromScanning) throws ServerArchipelException {
        ArrayList allStops = null;
        RouteStop rs=null;
        RouteStop rs2=null;
        DeliverySchemeProcedures deliverySchemeProcedures=Main.getBean(DeliverySchemeProcedures.class);
        BusinessUnit processBU=null;
        Customer customer=null;
        DeliveryPoint deliveryPoint=null;
        Date deliveryDate=null;
        
        // Only PackingNote and ClientDeliveryNote have the fields read below. Any other type gets
        // a null stop.
        if (po != null) {
            if (po instanceof PackingNote) {
                PackingNote pn=(PackingNote)po;
                processBU = pn.getProcessBU();
                customer = pn.getCustomer();
                deliveryPoint = pn.getDeliveryPoint();
                deliveryDate = pn.getDeliveryDate();                
                
            } else if (po instanceof ClientDeliveryNote) {
                ClientDeliveryNote cdn=(ClientDeliveryNote)po;
                processBU = cdn.getProcessBU();
                customer = cdn.getCustomer();
                deliveryPoint = cdn.getDeliveryPoint();
                deliveryDate = cdn.getDeliveryDate();                                
                
            } else {
                return null;
            }
        }
        
        // A RouteStop passed in from scanning skips the delivery scheme lookup completely.
        if (rsFromScanning==null) {
            // With the INTERNALCALC module, the lookup is also limited to the plant of the
            // processing business unit. It falls back to the plain lookup when that plant is not
            // known.
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) &&
                processBU!=null && processBU.getPlant()!=null) {            
                    rs = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, customer.getID(), deliveryPoint != null ? deliveryPoint.getID() : -1, processBU.getPlant(), rc.getRoute().getID());
            } else {
                rs = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, customer.getID(), deliveryPoint!=null?deliveryPoint.getID():-1, rc.getRoute().getID());                
            }
        } else {
            rs = rsFromScanning;
        }
                
        // An ID of -1 is passed for a missing RouteStop or delivery point.
        allStops = pdStop.getStopsPerRouteStop(rs==null?-1:rs.getID(), rc.getID(), customer.getID(), deliveryPoint==null?-1:deliveryPoint.getID());
        
        if (allStops==null || allStops.isEmpty()) {
            // This second lookup passes -2 as the delivery point ID. The stop query after it still
            // uses the real delivery point ID, or -1.
            rs2 = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, customer.getID(), -2, rc.getRoute().getID());
            allStops = pdStop.getStopsPerRouteStop(rs2==null?-1:rs2.getID(), rc.getID(), customer.getID(), deliveryPoint!=null?deliveryPoint.getID():-1);
            
            
            // Route-control stops are only tried when the second lookup found no RouteStop at all.
            // If rs2 exists but has no stops, allStops stays empty.
            if (rs2 == null && (allStops == null || allStops.isEmpty())) {
                // check for normal or moved-in stops in the same route control
                
                allStops = pdStop.getNormalOrMovedInStopsPerRouteControl(rc.getID(), customer.getID(), deliveryPoint!=null?deliveryPoint.getID():-1);
                
            }
            
        }
        
        Stop stop = null;
        
        long routePlantID=-1;
        
        // Any failure to read the route's plant counts as "unknown" (-1). An unknown plant does
        // not block stop creation.
        try {
            routePlantID = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "PLANT_ID", rc.getRoute().getID());
        } catch (Exception e) {
            routePlantID=-1;
        }
        
        // may not create stop when route plant is not equal to business unit plant
        if (routePlantID!=-1 && processBU!=null && processBU.getPlant()!=null && routePlantID!=processBU.getPlant().getID()) {
            createStopIfMissing=false;
        }
        
        if (allStops != null && !allStops.isEmpty()) {
            // Several matching stops can exist. The comparator's first element is the one used, so
            // changing Stop.MyStopComparator changes which stop a note lands in.
            Collections.sort(allStops, new Stop.MyStopComparator());
            stop = (Stop)allStops.get(0);
        } else if (createStopIfMissing && rs!=null) {
            // create a stop
            
            
            stop = new Stop();
            stop.setRouteControl(rc);
            stop.setRouteStop(rs);
            stop.setCustomer(customer);
            stop.setStopNumber(0); // will be filled later
            stop.setDeliveryPoint(rs.getDeliveryPoint());
            stop.setContactPerson(rs.getContactPerson());
            stop.setStopType(rs.getStopType());
            stop.setDeliveryFee(rs.getDeliveryFee());
            stop.setRouteListInstructions(rs.getRoutListInstructions());

            
            // verify if stopnumber already in use:
            try {
                // The RouteStop's stop number is only taken when no STOP row in this route control
                // already has it. The lookup then throws ExhaustedResultSetException. If the
                // number is taken, the stop keeps number 0. Any other exception from the lookup
                // propagates, and no stop is created.
                HelperService.getIDByCode("STOP","STOP_ID","ROUTECONTROL_ID",Long.valueOf(rc.getID()),"STOPNUMBER", 
                        Long.valueOf(rs.getStopNumber()));                        
            } catch (ExhaustedResultSetException e) {
                // ok, we can use this stopnumber
                stop.setStopNumber(rs.getStopNumber());
            }
            
            // The stop is persisted here. The returned ID makes the stop count as existing (ID >
            // 0) in fillRouteAndStopInfo.
            stop.setID(pdStop.create(stop, false));
        }
        
        // This placeholder with ID -1 is never stored. It only carries the RouteStop's stop number
        // back to the caller.
        if (stop == null && rs!=null) { // something to place in the instance
            stop = new Stop(-1);
            stop.setStopNumber(rs.getStopNumber());
        }
        
        return stop;
    }
    
    
    /**
     * Stops with an ID above 0 are reloaded and their status decides what goes onto the note. For
     * the -1 placeholder, only the stop number is written, and that number is 0 here because
     * newStopNumber is never changed on that path. Any other ID changes nothing.
     */
    private void fillRouteAndStopInfo(ProxyCallbackProgressListener proxyPL, PersistentObject po, RouteControl rc, Stop stop) throws ServerArchipelException {
        if (stop == null || po==null) {
            return;
        }
        
        // The message bundle follows the session's current language. It is only used for the
        // cancelled-stop message.
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSStringUtils.getLocale(getSession().getCurrentLanguage().getCode()));
        
        Stop newStop = null;
        int newStopNumber = 0;
        RouteControl newRouteControl = null;
        Route newRoute = null;

        // The stop is reloaded so its status and move-to stop come from the database, not from the
        // caller's copy.
        if (stop.getID() > 0) {
            // reload stop
            
            pdStop.load(stop);
            
            // Placing a PackingNote resets a services value of 1 to 0 and stores the stop before
            // its status is read.
            if (po instanceof PackingNote && stop.getServices()==1) {
                stop.setServices(0);
                pdStop.store(stop);
            }
            
            // Statuses 0, 3 and 4 share one branch by falling through and keep the stop in the
            // given route control. Status 1 clears stop, route and route control on the note.
            // Status 2 follows the move-to stop into its own route control. Any other status
            // writes nulls and 0, because the defaults above stay in place.
            switch (stop.getStatus()) {
                case 0:
                    // no change here
                case 3:
                    // no change here
                case 4:
                    newStop = stop;
                    newStopNumber = stop.getStopNumber();
                    newRoute = rc.getRoute();
                    newRouteControl = rc;
                    break;
                case 1:
                    newStop = null;
                    newStopNumber = 0;
                    newRoute = null;
                    newRouteControl = null;
                    
                    if (proxyPL != null) {
                        proxyPL.setMessage(res.getString("msgStopCancelled"));
                    }
                    break;
                case 2:
                    newRouteControl = stop.getMoveToStop().getRouteControl();
                    newStop = stop.getMoveToStop();
                    newStopNumber = stop.getMoveToStop().getStopNumber();
                    
                    // The route control of the move-to stop is loaded first so that getRoute()
                    // below returns its route, not an unfilled reference.
                    pdRouteControl.loadInfo(stop.getMoveToStop().getRouteControl());
                    
                    newRoute = stop.getMoveToStop().getRouteControl().getRoute();
                    break;
            }
            
            // fill
            if (po instanceof PackingNote) {
                PackingNote pn=(PackingNote)po;
                pn.setStop(newStop);
                pn.setStopNumber(newStopNumber);
                pn.setRoute(newRoute);
                pn.setRouteControl(newRouteControl);
            } else if (po instanceof ClientDeliveryNote) {
                ClientDeliveryNote cdn=(ClientDeliveryNote)po;
                cdn.setStop(newStop);
                cdn.setStopNumber(newStopNumber);
                cdn.setRoute(newRoute);
                cdn.setRouteControl(newRouteControl);
            }

        } else if (stop.getID()==-1) {
            if (po instanceof PackingNote) {
                ((PackingNote)po).setStopNumber(newStopNumber);            
            } else if (po instanceof ClientDeliveryNote) {
                ((ClientDeliveryNote)po).setStopNumber(newStopNumber);            
            }
        }
        
    }    
    
    /**
     * Generates delivery notes through the "TSPacking" dialog configuration for the given route
     * controls, customers, departments and distribution points. It returns false only when
     * generation throws a ServerArchipelException and the scan has been flagged.
     */
    public boolean generateDeliveryNotesForPackingTS(Boolean finalize, DeliveryScan ds, ArrayList routeControls, 
            ArrayList customers, ArrayList departments, ArrayList distributionPoints, Date param_date) throws ServerArchipelException {
                ArrayList errors=new ArrayList();
                
                DeliveryNoteGenerator dnp=Main.getBean(DeliveryNoteGenerator.class);
                
                PropertiesChecked dnpProp=new PropertiesChecked(null);
                dnpProp.setProperty("dialogCode", "TSPacking");
                dnp.initialize(dnpProp);
                
                
                try {
                    
                    PackingNoteLineForDeliveryNoteGeneration pnlpo=new PackingNoteLineForDeliveryNoteGeneration();
                    // A workstation set to all plant departments (value 1) passes -1 as the
                    // processing department. Otherwise only its own plant department is processed.
                    pnlpo.setProcessingPlantDepartmentID((getSession().getWorkstation().getDelNoteAllPlantDepartments()==1?
                        -1:
                        getSession().getWorkstation().getPlantDepartment().getID()));                    
                    
                    DeliveryNoteForDeliveryNoteGeneration po=new DeliveryNoteForDeliveryNoteGeneration();                    
                    po.setDeliveryDate(param_date);
                                                            
                    errors=dnp.generateFromDeliveryScans(null,routeControls, customers, departments, distributionPoints, null, 1, finalize, 0, null, null, -1, null, null, po, pnlpo);                    

                    
                    
                } catch (ServerArchipelException ex) {
                        // On a generation error, the scan row for this business unit, unique item
                        // and scan time is flagged with 1 in its out-scan-no-delivery column and
                        // committed at once. If flagging fails, the error is handled and true is
                        // returned.
                        try {
                            pdDeliveryScan.updateDS_Outscannodelivery(ds.getBusinessUnit().getID(), ds.getUniqueItemLink().getID(), ds.getScanTimeStamp(), 1);
                            Transaction.commit();
                            return false;
                        } catch (Exception e) {ExceptionHandlerServer.handle(e); return true;}                                            
                } catch (Exception e) {
                        // errors only holds what generateFromDeliveryScans returned. If that call
                        // itself threw, the list is still empty and only the exception is logged.
                        // This path also returns true.
                        StringBuilder errorMessages=new StringBuilder("");
                        for (Iterator i=errors.iterator();i.hasNext();) {
                            ABSStringUtils.concatenateStringsToStringBuilder(errorMessages, new String[] {(String)i.next(),"\n"});
                        }
                        
                        ExceptionHandlerServer.addToLog(errorMessages.toString());
                        ExceptionHandlerServer.handle(e);
                }
                
                return true;
    }    

    /**
     * Returns the current rent amount from the rental quantity adjustment for the product list
     * line of this distribution point, product, size and finishing method.
     */
    public int getRentAmountPerPLPDip(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, Date checkRQADate) throws ServerArchipelException {
        //get product list per dip id
        long plpdpID=0;
        try {
            // The row is matched on all four IDs. When nothing is found or the lookup throws, the
            // ID stays 0, and the rent amount is then asked for product list ID 0.
            plpdpID=ABSNumberUtils.toLong(HelperService.getObjectByCode("PRODUCTLISTPERDISTRIBPOINT", "PRODUCTLISTPERDISTRIBPOINT_ID", 2, new String[] {"DISTRIBUTIONPOINT_ID","PRODUCT_ID","SIZEDEFINITION_ID","FINISHINGMETHOD_ID"}, new Long[] {dipID,productID,sizeDefinitionID,finishingMethodID}),0);
        } catch (ServerArchipelException e) {
        }
               
                
        //get current RQA for plpdp
        return pdRentalQuantityAdjustment.getRentAmountPerPLPDip(plpdpID, checkRQADate);
    }
    
    
}
