/*
 * Coordinates delivery handling. It places packing notes and client delivery notes on route stops
 * and stops, and drives delivery-note generation from delivery scans, work orders and cleanroom
 * batches. It also turns weighing tickets into weighing history and packing-note containers, moves
 * sort batch contents between route stops, groups packing notes into consignment notes and builds
 * bulk packing notes for multi-read shipments. Most public methods read and write records through
 * the pd-prefixed persistence fields and hand the main work to beans fetched with Main.getBean,
 * such as DeliveryNoteGenerator, PackingNoteProcessor and StraightEvenReturnProcessing. Behaviour
 * depends on system settings, licensed modules and the current session's business unit,
 * workstation and language. Undo-outscan steps run in a fixed order, because later steps read
 * delivery scans that earlier steps restore or delete.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.invgen.InvoiceLogger;
import obvatia.bl.ors.CRBCustomerStatus;
import obvatia.bl.ors.DTOCleanroomInfo;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SortingColor;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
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
import obvatia.dal.ors.CleanroomBatchPDHelper;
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
import obvatia.dto.DTODouble;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.dto.ors.DTOCleanCountsForPackingNote;
import obvatia.dto.ors.DTOPackingNoteForCleanroomBatch;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProcessCancelledException;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import obvatia.util.StringAsNumber;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service bean. Per-call collaborators such as DeliveryNoteGenerator,
 * DeliverySchemeProcedures, PackingNoteCreator and StraightEvenReturnProcessing are not held in
 * fields; they are fetched with Main.getBean inside the methods that need them.
 */
@Service
public class DeliveryService extends GenericService {
    /**
     * The pd-prefixed fields are the persistence accessors for the records this service loads,
     * stores, creates, removes and queries. Each call goes straight to them; this class keeps no
     * cache of its own between calls.
     */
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
    /**
     * Used only to build the dummy session in which delivery notes are generated for a processing
     * business unit other than the session's own.
     */
    private ServerSessionMgr serverSessionMgr;
    private IPDDeliveryVariations pdDeliveryVariations;
    /**
     * Supplies status and stay IDs by type and code for the session locale. One example is the
     * packing note status with type PN and code 20, which the methods here treat as in progress.
     */
    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;
    /**
     * Every system setting and module check in this class goes through this field. Several callers
     * wrap the read in try/catch, log the failure and continue with a default such as 0, -1 or
     * true.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private IPDRegistrationUnit pdRegistrationUnit;
    private IPDUniqueCurtain pdUniqueCurtain;
    private IPDStandardDelivery pdStandardDelivery;
    private IPDClientDeliveryNote pdClientDeliveryNote;
    private IPDWorkOrder pdWorkOrder;
    
    /**
     * Overload without a route stop from scanning, so determineStop looks the customer's route
     * stop up from the delivery scheme itself.
     */
    public void determineAndFillStop(ProxyCallbackProgressListener proxyPL, PersistentObject po, RouteControl rc, boolean createStopIfMissing) throws ServerArchipelException {
        determineAndFillStop(proxyPL, po, rc, createStopIfMissing, null);
    }
    
    /**
     * Finds or creates the stop first, then copies stop, stop number, route and route control onto
     * the note. When determineStop returns null, fillRouteAndStopInfo returns at once and the note
     * keeps its values.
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
        // Delegates with a null route stop, so the route stop is looked up from the delivery
        // scheme by date, customer and delivery point.
        return determineStop(po, rc, createStopIfMissing, null);
    }
    
    /**
     * Accepts a route stop already known from scanning. When one is given, the delivery-scheme
     * lookup is skipped and that route stop drives the first stop search, while the fallback
     * searches further down work the same way.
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
        
        // A null note leaves processBU, customer, deliveryPoint and deliveryDate null. The route
        // stop and stop searches below then call customer.getID(), so callers pass a PackingNote
        // or ClientDeliveryNote.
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
                // Persistent objects other than the two note types cannot carry a stop, so null is
                // returned before any lookup is made.
                return null;
            }
        }
        
        if (rsFromScanning==null) {
            // With the INTERNALCALC module and a processing business unit that has a plant, the
            // plant-aware lookup is used. Otherwise the route stop is found only by delivery date,
            // customer, delivery point and the route of the given route control. A missing
            // delivery point is passed as -1 in both calls.
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) &&
                processBU!=null && processBU.getPlant()!=null) {            
                    rs = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, customer.getID(), deliveryPoint != null ? deliveryPoint.getID() : -1, processBU.getPlant(), rc.getRoute().getID());
            } else {
                rs = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, customer.getID(), deliveryPoint!=null?deliveryPoint.getID():-1, rc.getRoute().getID());                
            }
        } else {
            rs = rsFromScanning;
        }
                
        // Stops are searched per route stop, route control, customer and delivery point. When no
        // route stop was found, -1 is passed as its ID, so only stops without a route stop link
        // can match.
        allStops = pdStop.getStopsPerRouteStop(rs==null?-1:rs.getID(), rc.getID(), customer.getID(), deliveryPoint==null?-1:deliveryPoint.getID());
        
        if (allStops==null || allStops.isEmpty()) {
            // When no stop exists for the first route stop, the route stop is looked up again with
            // -2 as delivery point argument. The stop search is then repeated with that second
            // route stop, still filtered by the note's own delivery point.
            rs2 = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, customer.getID(), -2, rc.getRoute().getID());
            allStops = pdStop.getStopsPerRouteStop(rs2==null?-1:rs2.getID(), rc.getID(), customer.getID(), deliveryPoint!=null?deliveryPoint.getID():-1);
            
            
            // The route control's normal or moved-in stops for this customer and delivery point
            // are tried only when the second route stop lookup found nothing and still no stop
            // exists. A found but stopless second route stop skips this fallback.
            if (rs2 == null && (allStops == null || allStops.isEmpty())) {
                // check for normal or moved-in stops in the same route control
                
                allStops = pdStop.getNormalOrMovedInStopsPerRouteControl(rc.getID(), customer.getID(), deliveryPoint!=null?deliveryPoint.getID():-1);
                
            }
            
        }
        
        Stop stop = null;
        
        // Stays -1 when the plant of the route cannot be read; the plant check below then does not
        // block stop creation.
        long routePlantID=-1;
        
        try {
            // Reads the PLANT_ID column of the ROUTE row that belongs to the route control's
            // route. Any exception from the lookup is swallowed and gives -1.
            routePlantID = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "PLANT_ID", rc.getRoute().getID());
        } catch (Exception e) {
            routePlantID=-1;
        }
        
        // may not create stop when route plant is not equal to business unit plant
        if (routePlantID!=-1 && processBU!=null && processBU.getPlant()!=null && routePlantID!=processBU.getPlant().getID()) {
            // Stop creation is switched off when the route belongs to another plant than the
            // processing business unit, for example route plant 3 and business unit plant 5. Stops
            // that already exist and were found above are still used in that case.
            createStopIfMissing=false;
        }
        
        // Several candidate stops are ordered with Stop.MyStopComparator and the first one wins. A
        // new stop is created only when none exists, creation is still allowed and a route stop is
        // known.
        if (allStops != null && !allStops.isEmpty()) {
            Collections.sort(allStops, new Stop.MyStopComparator());
            stop = (Stop)allStops.get(0);
        } else if (createStopIfMissing && rs!=null) {
            // create a stop
            
            
            stop = new Stop();
            // The new stop takes route control, route stop and customer from the arguments.
            // Delivery point, contact person, stop type, delivery fee and route list instructions
            // are copied from the route stop.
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
                // When this lookup finds a row, another stop of this route control already uses
                // the route stop's number, and the new stop keeps number 0. Only
                // ExhaustedResultSetException, meaning no such row, lets it take the route stop's
                // number.
                HelperService.getIDByCode("STOP","STOP_ID","ROUTECONTROL_ID",Long.valueOf(rc.getID()),"STOPNUMBER", 
                        Long.valueOf(rs.getStopNumber()));                        
            } catch (ExhaustedResultSetException e) {
                // ok, we can use this stopnumber
                stop.setStopNumber(rs.getStopNumber());
            }
            
            // create is called with false as second argument and returns the new ID. The ID is set
            // on the object, so fillRouteAndStopInfo can reload the stop by that ID.
            stop.setID(pdStop.create(stop, false));
        }
        
        // With no stop found or created but a known route stop, an unsaved Stop with ID -1 carries
        // the route stop's number. fillRouteAndStopInfo then writes only that number onto the note
        // and leaves stop, route and route control untouched.
        if (stop == null && rs!=null) { // something to place in the instance
            stop = new Stop(-1);
            stop.setStopNumber(rs.getStopNumber());
        }
        
        return stop;
    }
    
    
    /**
     * Stops with an ID above 0 are reloaded and their status decides what goes onto the note. For
     * the -1 placeholder, only the stop number it carries is written. Any other ID changes nothing.
     */
    private void fillRouteAndStopInfo(ProxyCallbackProgressListener proxyPL, PersistentObject po, RouteControl rc, Stop stop) throws ServerArchipelException {
        if (stop == null || po==null) {
            return;
        }
        
        // Messages go out in the session's current language. The bundle is used only for the
        // cancelled-stop message below.
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSStringUtils.getLocale(getSession().getCurrentLanguage().getCode()));
        
        Stop newStop = null;
        int newStopNumber = 0;
        RouteControl newRouteControl = null;
        Route newRoute = null;

        // A stored stop is reloaded, so its status and moved-to stop come from the database and
        // not from the caller's copy.
        if (stop.getID() > 0) {
            // reload stop
            
            pdStop.load(stop);
            
            // Placing a packing note on a stop resets the stop's services flag from 1 to 0 and
            // stores the stop immediately. Client delivery notes leave the flag as it is.
            if (po instanceof PackingNote && stop.getServices()==1) {
                stop.setServices(0);
                pdStop.store(stop);
            }
            
            // Statuses 0, 3 and 4 fall through to one branch that keeps the stop as it is. Status
            // 1 clears everything and reports the cancellation, and status 2 redirects the note to
            // the stop it was moved to. Any other status matches no case and leaves all four
            // values null, so the note is cleared as well.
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
                    
                    // The target stop's route control is loaded before its route is read on the
                    // next line, so the route comes from the loaded record. The stop number is
                    // taken from the target stop: stop 7 moved to stop 12 gives stop number 12.
                    pdRouteControl.loadInfo(stop.getMoveToStop().getRouteControl());
                    
                    newRoute = stop.getMoveToStop().getRouteControl().getRoute();
                    break;
            }
            
            // fill
            if (po instanceof PackingNote) {
                // The same four values are written to either note type. A cancelled stop therefore
                // leaves the note without stop, stop number, route and route control.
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
            // The -1 stop from determineStop is never stored. Only its number, taken from the
            // route stop, reaches the note, and the note's stop, route and route control stay as
            // they were.
            if (po instanceof PackingNote) {
                ((PackingNote)po).setStopNumber(stop.getStopNumber());            
            } else if (po instanceof ClientDeliveryNote) {
                ((ClientDeliveryNote)po).setStopNumber(stop.getStopNumber());            
            }
        }
        
    }    
    
    /**
     * Generates delivery notes from delivery scans for the TSPacking dialog. The only path that
     * returns false is a ServerArchipelException from the generator followed by a successful flag
     * update and commit on the scan. Any other exception is logged and the method still returns
     * true.
     */
    public boolean generateDeliveryNotesForPackingTS(Boolean finalize, DeliveryScan ds, ArrayList routeControls, 
            ArrayList customers, ArrayList departments, ArrayList distributionPoints, Date param_date) throws ServerArchipelException {
                ArrayList errors=new ArrayList();
                
                // The generator is configured for the TSPacking dialog through its properties, so
                // initialize must run before generateFromDeliveryScans.
                DeliveryNoteGenerator dnp=Main.getBean(DeliveryNoteGenerator.class);
                
                PropertiesChecked dnpProp=new PropertiesChecked(null);
                dnpProp.setProperty("dialogCode", "TSPacking");
                dnp.initialize(dnpProp);
                
                
                try {
                    
                    PackingNoteLineForDeliveryNoteGeneration pnlpo=new PackingNoteLineForDeliveryNoteGeneration();
                    // Workstations set to deliver for all plant departments pass -1 as processing
                    // plant department. Any other setting passes the workstation's own plant
                    // department ID.
                    pnlpo.setProcessingPlantDepartmentID((getSession().getWorkstation().getDelNoteAllPlantDepartments()==1?
                        -1:
                        getSession().getWorkstation().getPlantDepartment().getID()));                    
                    
                    DeliveryNoteForDeliveryNoteGeneration po=new DeliveryNoteForDeliveryNoteGeneration();                    
                    po.setDeliveryDate(param_date);
                                                            
                    // Among the route controls, customers, departments, distribution points and
                    // finalize flag, the delivery date travels on the note object and the plant
                    // department on the line object. The returned list holds error texts and is
                    // kept for the log below.
                    errors=dnp.generateFromDeliveryScans(null,routeControls, customers, departments, distributionPoints, null, 1, finalize, 0, null, null, -1, null, null, po, pnlpo);                    

                    
                    
                } catch (ServerArchipelException ex) {
                        try {
                            // On a generation failure, the scan identified by business unit,
                            // unique item and scan timestamp gets its out-scan-no-delivery flag
                            // set to 1. The commit follows at once, so the flag stays stored
                            // whatever happens later in the caller.
                            pdDeliveryScan.updateDS_Outscannodelivery(ds.getBusinessUnit().getID(), ds.getUniqueItemLink().getID(), ds.getScanTimeStamp(), 1);
                            Transaction.commit();
                            return false;
                        } catch (Exception e) {ExceptionHandlerServer.handle(e); return true;}                                            
                } catch (Exception e) {
                        // Any other exception first logs the collected error texts, one per line,
                        // then hands the exception to ExceptionHandlerServer. When the generator
                        // never returned, errors is still the empty list created at the start.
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
     * Looks up the product list per distribution point for distribution point, product, size and
     * finishing method, and returns its rental quantity adjustment amount on the check date.
     */
    public int getRentAmountPerPLPDip(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, Date checkRQADate) throws ServerArchipelException {
        //get product list per dip id
        long plpdpID=0;
        try {
            // When the lookup throws, plpdpID stays 0 and the rent amount is still requested, for
            // ID 0. The value read is converted with 0 as default.
            plpdpID=ABSNumberUtils.toLong(HelperService.getObjectByCode("PRODUCTLISTPERDISTRIBPOINT", "PRODUCTLISTPERDISTRIBPOINT_ID", 2, new String[] {"DISTRIBUTIONPOINT_ID","PRODUCT_ID","SIZEDEFINITION_ID","FINISHINGMETHOD_ID"}, new Long[] {dipID,productID,sizeDefinitionID,finishingMethodID}),0);
        } catch (ServerArchipelException e) {
        }
               
                
        //get current RQA for plpdp
        return pdRentalQuantityAdjustment.getRentAmountPerPLPDip(plpdpID, checkRQADate);
    }


	public List<PackingNote> generateDeliveryNotesFromWorkOrder(
			CallbackObject progress, WorkOrderForDeliveryNoteGeneration wopo,
			boolean throwRCLockedException)
			throws ServerArchipelException {
		// The listener exists only when a callback object is passed. Every later use is guarded by
		// the same progress != null test, so a null callback runs the generation silently.
		ProxyCallbackProgressListener proxyPL = null;
		if (progress != null)
			proxyPL = new ProxyCallbackProgressListener(progress);
		try {
			if(progress != null)
				proxyPL.startProcess();
			// origin not set on the work order: read it from the database
			if (wopo.getWorkOrder().getOrigin() == 0) {
				// Origin 0 on the work order object is treated as not loaded. The stored ORIGIN
				// column is read, arrives as a BigDecimal, and is written back onto the work order
				// before generation.
				int origin = ((BigDecimal) HelperService
						.getObjectByCode(
								"workorder",
								"origin",
								1,
								new String[] { "workorder_id" },
								new Object[] { Long.valueOf(wopo.getWorkOrder()
										.getID()) })).intValue();
				wopo.getWorkOrder().setOrigin(origin);
			}
			DeliveryNoteGenerator dnp = Main
					.getBean(DeliveryNoteGenerator.class);
			PropertiesChecked dnpProp = new PropertiesChecked(null);
			dnpProp.setBooleanProperty("throwRCLockedException",
					throwRCLockedException);
			// The RC-locked flag reaches the generator only through its properties, so initialize
			// has to run before generate.
			dnp.initialize(dnpProp);
			return dnp.generate(proxyPL, wopo);
		} catch (Exception e) {
			if(proxyPL != null)
				proxyPL.setMessage("Error: " + e.getMessage());
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// endProcess runs in finally, so the progress display is closed after success and
			// after failure alike.
			if(progress != null)
				proxyPL.endProcess(getSession());
		}
	}

	/**
	 * Prepares batch job content and the customer process list for a clean count delivery on the
	 * session's current batch job. Without a current batch job it returns null and changes
	 * nothing.
	 */
	public SortingColor createBatchJobContentAndCpl(CleanCountDelivery ccd,
			boolean manualDeliveryDate) throws ServerArchipelException {
		if (getSession().getCurrentBatchJob() == null) {
			return null;
		}
		pdDistributionPoint.loadInfo(ccd.getDistributionPoint());
		Department dep = ccd.getDistributionPoint().getDepartment();
		pdDepartment.loadInfo(ccd.getDistributionPoint().getDepartment());
		long id = 0;
		try {
			// Finds the content row for this batch job and department. ExhaustedResultSetException
			// leaves id at 0, and that 0 is set on the department before scanService runs.
			id = HelperService.getIDByCode("BATCHJOBCONTENT",
					"BATCHJOBCONTENT_ID",
					"BATCHJOB_ID", Long.valueOf(
							getSession().getCurrentBatchJob().getID()),
					"DEPARTMENT_LINK_ID", Long.valueOf(
							dep.getID()));
		} catch (ExhaustedResultSetException e) {
		}
		dep.setBatchJobContentID(id);
		if (manualDeliveryDate) {
			return scanService.createBatchJobContentAndCpl(dep, ccd.getDeliveryDate());
		}else{
			// Without a manual date, the next delivery date with a route stop from today onward is
			// used, for the department's customer, the department and the distribution point's
			// delivery point. A null result falls back to the clean count's own delivery date.
			Date date = contractService.getNextDeliveryDateWithRouteStop(new Date(
					System.currentTimeMillis()), dep.getCustomer().getID(),
					dep.getID(), 0, true, ccd.getDistributionPoint()
							.getDeliveryPoint().getID());
			return scanService.createBatchJobContentAndCpl(dep, (date == null) ? ccd
					.getDeliveryDate() : date);
		}
	}
	
	/**
	 * Adds to or subtracts from today's optima history row for the batch job's plant department
	 * and the workstation, using the quantity divided by the product's optima factor. Both the
	 * session's current batch job and workstation must be set.
	 */
	public void createOptimaHistory(Product product, double quantity, boolean increase)
			throws ServerArchipelException {
		double optimaFigure = 0.0;
		// A factor of 0 leaves the figure at 0 and avoids dividing by zero. Quantity 10 with
		// factor 3 gives 3.333 after rounding to three decimals.
		if (product.getOptimaFactor() != 0) {
			// round with only 3 decimals
			optimaFigure = ABSNumberUtils.round(quantity / product.getOptimaFactor(), 3);
		}
		OptimaHistory oh = new OptimaHistory();
		oh.setPlantDepartment(getSession().getCurrentBatchJob()
				.getPlantDepartment());
		oh.setWorkstation(getSession().getWorkstation());
		oh.setDeliveryDate(new Date(System.currentTimeMillis()));
		try {
			// loadInfo with false raises NoDataFoundException when no row exists for plant
			// department, workstation and today's date. An existing row gets the figure added or
			// subtracted and is stored.
			pdOptimaHistory.loadInfo(oh,false);
			if (increase) {
				oh.setQuantity(oh.getQuantity() + optimaFigure);
			} else {
				oh.setQuantity(oh.getQuantity() - optimaFigure);
			}
			pdOptimaHistory.store(oh);
		} catch (NoDataFoundException e) {
			// no history yet: created at the first increase
			if (increase) {
				// Only an increase creates the first row. A decrease with no existing row is
				// dropped, so no history row is started with a negative figure.
				oh.setQuantity(optimaFigure);
				pdOptimaHistory.create(oh);
			}
		}
	}
	
	public void checkOnSiteInvLimitCircInventory(long customerID,
			long productID, long sizeID, long finishingMethodID, int qty,
			Date date) throws ServerArchipelException {
		// The product list is taken as of today, while the on-site quantity is counted up to the
		// given date.
		ProductListPerCustomer plpc = pdProductListPerCustomer
				.getProductListPerCustomer(
						new Date(System.currentTimeMillis()), customerID,
						productID, sizeID, finishingMethodID);
		// Only billing method 3 with inventory billing type 0 is limited by the inventory in
		// circulation. Other product lists, or no product list at all, pass without a check.
		if (plpc != null
				&& plpc.getBillingMethod() == 3
				&& plpc.getInventoryBillingType() == 0) {
			long qtyOnSite = pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpc
					.getID(), date);
			// The exception's message is the remaining room. With 100 in circulation, 90 on site
			// and 15 requested, 105 exceeds 100 and the message is 10.
			if ((qtyOnSite + qty) > plpc.getInventoryInCirc()) {
				throw new ServerArchipelException(String.valueOf(plpc
						.getInventoryInCirc()
						- qtyOnSite), "");
			}
		}
	}
	
	public void checkOnSiteInvLimit(long customerID, long productID,
			long sizeID, long finishingMethodID, int qty, Date date)
			throws ServerArchipelException {
		// Only products with merchandise type 1 are checked; any other type returns at once.
		if (pdProduct.getTypeOfMerchandise(productID) != 1) {
			return;
		}
		ProductListPerCustomer plpc = pdProductListPerCustomer
				.getProductListPerCustomer(
						new Date(System.currentTimeMillis()), customerID,
						productID, sizeID, finishingMethodID);
		// Billing method 1 without weekly changes is limited by the fixed rent quantity on the
		// date. Fixed rent 50, 45 on site and 8 requested gives 53 over 50, and the message is 5.
		if (plpc != null && plpc.getBillingMethod() == 1
				&& !plpc.isChangesPerWeek()) {
			long qtyOnSite = pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpc
					.getID(), date);
			long fixedRentQty = pdProductListPerCustomer
					.getFixedRentQuantity(date, plpc.getCustomer().getID(),
							plpc.getProduct().getID(), plpc
									.getSizeDefinition().getID(), plpc
									.getFinishingMethod().getID(), true);
			if ((qtyOnSite + qty) > fixedRentQty) {
				throw new ServerArchipelException(String.valueOf(fixedRentQty
						- qtyOnSite), "");
			}
		}
	}
	
	/**
	 * True as soon as one line with a non-zero delivered amount belongs to a product list with a
	 * soil count method above 0 on the delivery date. Lines with nothing delivered are skipped,
	 * and a missing line list gives false.
	 */
	public boolean hasPackingnoteSoilCountProducts(long packingNoteID,
			long customerID, Date deliveryDate)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("packingnote_id",
				1, Long.valueOf(packingNoteID),
				9);
		ArrayList lines = pdPackingNoteLine.getCollection(sc);
		if (lines != null) {
			for (Iterator it = lines.iterator(); it.hasNext();) {
				PackingNoteLine pnl = (PackingNoteLine) it.next();
				if (pnl.getDeliveredAmount() == 0)
					continue;
				ProductListPerCustomer plpc = pdProductListPerCustomer
						.getProductListPerCustomerLoadInfo(deliveryDate,
								customerID, pnl.getProduct().getID(), pnl
										.getSizeDefinition().getID(), pnl
										.getFinishingMethod().getID());
				if (plpc != null && plpc.getSoilCountMethod() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes one day from a customer's delivery scheme and adjusts the standard delivery lines of
	 * that day and delivery point. Lines not yet started lose the day, running lines are split or
	 * ended yesterday, and lines that have already ended are left alone.
	 */
	public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long dayID, long deliveryPointID) 
		throws ServerArchipelException{
		CustomerDeliverySchemePerWeek csdw = pdCustomerDeliveryScheme.getCustomerDeliverySchemePerWeek(customerID, deliverySchemeID);
		// Whether the scheme has more than one day decides between splitting a running line and
		// ending it.
		boolean hasMoreDays = csdw.getAllDays() != null && csdw.getAllDays().size() > 1;
		
		Date currentDate = new Date(System.currentTimeMillis());
		Date yesterday = ABSDateUtils.getDatePlusDays(currentDate, -1);
		
		List<StandardDeliveryLine> standardDeliveries = pdStandardDeliveryLine.getStandardDeliveriesForDeliverySchemeAndDay(customerID, deliverySchemeID, dayID, deliveryPointID);
		
		for (StandardDeliveryLine sdl : standardDeliveries)
		{
			// A line whose active date is today or later has not started, so the day is removed
			// from it, or the line is deleted when no day remains.
			if (ABSDateUtils.compareSQLDates(currentDate, sdl.getDateActive()) <= 0)
			{
				updateOrRemoveFutureSDL(new Day(dayID), sdl);
			}
			else if (hasMoreDays && ABSDateUtils.compareSQLDates(currentDate, sdl.getDateInactive()) < 0)
			{
				// A running line in a scheme with several days is ended yesterday, and a copy
				// without the removed day takes over from today until the old end date.
				createNewSDLInFutureForRemainingDeliveryDays(currentDate, yesterday, new Day(dayID), sdl);
			}
			else if (!hasMoreDays && ABSDateUtils.compareSQLDates(currentDate, sdl.getDateInactive()) < 0)
			{
				// A running line in a single-day scheme is ended yesterday and stored, so its past
				// remains on record.
				sdl.setDateInactive(yesterday);
				pdStandardDeliveryLine.store(sdl);
			}
		}
		
		// After the lines, the scheme day, the customer delivery days (with -1 as second argument)
		// and the route stops of the day are removed.
		pdCustomerDeliveryScheme.removeCustomerDeliveryScheme(customerID, dayID, deliverySchemeID);
		pdCustomerDeliveryScheme.deleteCustomerDeliveryDays(customerID, -1L);
		int autoSoilsystemSetting = 0;
		try{
			// A failed read of AUTOSOIL is logged and treated as 0, so auto soil quantities are
			// kept.
			autoSoilsystemSetting = systemSettingsAndModulesMgr.getIntSettingValue("AUTOSOIL");
		}catch(Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			autoSoilsystemSetting = 0;
		}
		if (autoSoilsystemSetting == 1)
			pdAutoSoilQuantity.removeASQOnDeleteCustomerDeliveryDay(customerID, dayID);
		pdCustomerDeliveryScheme.deleteRouteStops(customerID, dayID, deliverySchemeID);
	}

	/**
	 * Applies the line update to every day removed from a department. Days without standard
	 * delivery lines for the department are skipped.
	 */
	public void updateSDLsForDepartment(long departmentID, List<Day> deletedDepartmentDeliveryDays)
			throws ServerArchipelException
	{
		for (Day removedDay : deletedDepartmentDeliveryDays)
		{
			List<StandardDeliveryLine> standardDeliveries = pdStandardDeliveryLine.getStandardDeliveriesLinesForDepartment(departmentID, removedDay.getID());
			if (standardDeliveries.isEmpty())
				continue;

			updateSDLsWhenDeliveryDayIsRemoved(removedDay, standardDeliveries);
		}
	}

	/**
	 * Computes the customer's visit days for this department minus the days the department still
	 * has. removeAll depends on Day equality, and the result is the list updateSDLsForDepartment
	 * takes.
	 */
	public List<Day> getRemovedDeliveryDays(Department dept) throws ServerArchipelException
	{
		List<Integer> customerDeliveryDaysID = pdCustomer.getVisitDaysOfCustomer(dept.getCustomer().getID(), dept.getID(), -1);
		List<Day> customerDeliveryDays = customerDeliveryDaysID.stream().map(d -> new Day(d)).collect(Collectors.toList());

		customerDeliveryDays.removeAll(dept.getAllDeliveryDays());

		return customerDeliveryDays;
	}

	/**
	 * Makes the same three decisions as deleteDeliveryScheme, but judges 'more days' from the
	 * line's own amounts. More than one amount means the line is split; one or none means it is
	 * ended yesterday.
	 */
	private void updateSDLsWhenDeliveryDayIsRemoved(Day removedDay, List<StandardDeliveryLine> standardDeliveries)
			throws ServerArchipelException
	{
		// Today and yesterday are computed once, so every line in the loop uses the same cut-off
		// date.
		Date currentDate = Date.valueOf(LocalDate.now());
		Date yesterday = ABSDateUtils.getDatePlusDays(currentDate, -1);
		for (StandardDeliveryLine sdl : standardDeliveries)
		{
			if (ABSDateUtils.compareSQLDates(currentDate, sdl.getDateActive()) <= 0)
			{
				updateOrRemoveFutureSDL(removedDay, sdl);
			}
			else if (ABSDateUtils.compareSQLDates(currentDate, sdl.getDateInactive()) < 0 && sdl.getAllAmounts() != null && sdl.getAllAmounts().size() > 1)
			{
				createNewSDLInFutureForRemainingDeliveryDays(currentDate, yesterday, removedDay, sdl);
			}
			else if ((sdl.getAllAmounts() == null || sdl.getAllAmounts().size() <= 1) && ABSDateUtils.compareSQLDates(currentDate, sdl.getDateInactive()) <  0)
			{
				sdl.setDateInactive(yesterday);
				pdStandardDeliveryLine.store(sdl);
			}
				
		}
	}

	/**
	 * Drops the removed day from the line's amounts. The line is deleted when no amount remains or
	 * when it has no amounts collection; otherwise it is stored.
	 */
	private void updateOrRemoveFutureSDL(Day day, StandardDeliveryLine sdl) throws ServerArchipelException
	{
		if (sdl.getAllAmounts() != null)
		{
			sdl.getAllAmounts().remove(day);
		}
		if (sdl.getAllAmounts() == null || sdl.getAllAmounts().isEmpty())
		{
			pdStandardDeliveryLine.remove(sdl.getID());
		}
		else
		{
			pdStandardDeliveryLine.store(sdl);
		}
	}

	/**
	 * Splits a running line. The stored record is ended yesterday; the same object then gets today
	 * as start and its old end date back, loses the day, and is created as a new record. With
	 * today T and old end E, the old line runs to T-1 and the new one from T to E.
	 */
	private void createNewSDLInFutureForRemainingDeliveryDays(Date currentDate, Date yesterday, Day day, StandardDeliveryLine sdl) throws ServerArchipelException 
	{
		Date endDate = sdl.getDateInactive();
		sdl.setDateInactive(yesterday);

		// The store must happen before the object is changed for the copy; otherwise the new dates
		// would overwrite the existing record.
		pdStandardDeliveryLine.store(sdl);

		sdl.setDateActive(currentDate);
		sdl.setDateInactive(endDate);
		if (sdl.getAllAmounts() != null)
		{
			sdl.getAllAmounts().remove(day);
		}

		pdStandardDeliveryLine.create(sdl);
	}


	/**
	 * Hands one route control's deliveries and pick-ups to StraightEvenReturnProcessing, with
	 * false as last argument.
	 */
	public void processDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps)
			throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
		straightEvenReturnProcessing.processDeliveriesAndPickUps(
				routeControl, allDeliveriesAndPickUps, false);
	}

	/**
	 * Processes several route controls one after another, giving each only its own lines. A null
	 * array or route control list does nothing.
	 */
	public void processDeliveriesAndPickUps(RouteControlsArray routeControls,
			List allDeliveriesAndPickUps) throws ServerArchipelException {
		if (routeControls != null && routeControls.getRouteControls() != null) {
			boolean hasModuleROUTEASSISTANTPDS = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTPDS);
			try {
				ArrayList lines = null;
				boolean firstCycle = true;
				for (Iterator it = routeControls.getRouteControls().iterator(); it.hasNext();) {
					RouteControl routeControl = (RouteControl) it.next();
					// firstCycle is true only for the first route control, so line selection can
					// treat the first pass differently. The ROUTEASSISTANTPDS module flag is read
					// once before the loop.
					lines = StraightEvenReturnProcessing.getLinesForRouteControl(allDeliveriesAndPickUps, routeControl.getID(), firstCycle, hasModuleROUTEASSISTANTPDS);
					processDeliveriesAndPickUps(routeControl, lines);
					firstCycle = false;
				}
			} catch (RecordChangedException ex) {
				// A changed record is raised again with the locked-packing-note message and the
				// original update info. Any other exception goes to ExceptionHandlerServer and
				// stops processing of the remaining route controls.
				throw new RecordChangedException(ex.getPOUpdateInfo(),
						getResourceBundle().getString("Packingnote_is_locked"));
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		} 
	}
	
	/**
	 * Collects the deliveries and pick-ups of all route controls into one list, stamping each kept
	 * line with its route control. Null input returns null, and any failure is handled and returns
	 * null.
	 */
	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, long stop_id, long distributionPoint_id)
			throws ServerArchipelException {
		if (routeControls != null && routeControls.getRouteControls() != null) {
			try {
				ArrayList allDeliveriesAndPickUp = new ArrayList();
				for (Iterator it = routeControls.getRouteControls().iterator(); it
						.hasNext();) {
					RouteControl routeControl = (RouteControl) it.next();
					ArrayList lines = getAllDeliveriesAndPickUps(routeControl,stop_id,distributionPoint_id);
					if (lines != null) {
						for (Iterator itLines = lines.iterator(); itLines
								.hasNext();) {
							DeliveryOrPickUp deliveryOrPickUp = (DeliveryOrPickUp) itLines
									.next();
							// With onlySoilCounted, lines without a soil count line are removed
							// through the iterator, so the list can shrink while it is being
							// walked.
							if (onlySoilCounted
									&& deliveryOrPickUp.getSoilCountLine() == null) {
								itLines.remove();
							} else {
								deliveryOrPickUp.setRouteControl(routeControl);
							}
						}
						allDeliveriesAndPickUp.addAll(lines);
					}
				}
				return allDeliveriesAndPickUp;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Same as the overload above, but passes checkOnPLPCEndDate down to the per-route-control
	 * fetch.
	 */
	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, long stop_id, long distributionPoint_id, boolean checkOnPLPCEndDate)
			throws ServerArchipelException {
		if (routeControls != null && routeControls.getRouteControls() != null) {
			try {
				ArrayList allDeliveriesAndPickUp = new ArrayList();
				for (Iterator it = routeControls.getRouteControls().iterator(); it
						.hasNext();) {
					RouteControl routeControl = (RouteControl) it.next();
					ArrayList lines = getAllDeliveriesAndPickUps(routeControl,stop_id,distributionPoint_id, checkOnPLPCEndDate);
					if (lines != null) {
						for (Iterator itLines = lines.iterator(); itLines
								.hasNext();) {
							DeliveryOrPickUp deliveryOrPickUp = (DeliveryOrPickUp) itLines
									.next();
							if (onlySoilCounted
									&& deliveryOrPickUp.getSoilCountLine() == null) {
								itLines.remove();
							} else {
								deliveryOrPickUp.setRouteControl(routeControl);
							}
						}
						allDeliveriesAndPickUp.addAll(lines);
					}
				}
				return allDeliveriesAndPickUp;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Passes -1 for stop and for distribution point.
	 */
	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl) throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
		return straightEvenReturnProcessing.getAllDeliveriesAndPickUps(routeControl, -1L, -1L);
	}
	
	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stop_id, long distributionPoint_id, boolean checkOnPLPCEndDate) throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
		return straightEvenReturnProcessing.getAllDeliveriesAndPickUps(routeControl,stop_id,distributionPoint_id, false, false, checkOnPLPCEndDate, null);
	}


    public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stop_id, long distributionPoint_id) throws ServerArchipelException {
        StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
        return straightEvenReturnProcessing.getAllDeliveriesAndPickUps(routeControl, stop_id, distributionPoint_id, true,
                false, false, null);
    }

    /**
     * Walks forward day by day from today until a weekday with a garments route stop falls on a
     * date the customer is open. It returns [RouteStop, Date], or null when there are no stops or
     * no stop's route drives on any weekday (seven days running without a stop).
     */
    public ArrayList getFirstRouteForGarmentsFromToday(long customerID, long deliveryPointID) throws ServerArchipelException {
        ArrayList infoRoute = null;
        ArrayList routeStops = pdRouteStop.getRouteStopForCustomerForGarments(customerID, deliveryPointID);
        if (routeStops != null && !routeStops.isEmpty()) {
            Date date = new Date(System.currentTimeMillis());
            int daysWithoutStop = 0;
            while (daysWithoutStop < 7) {
                int dayOfWeek = ABSDateUtils.getABSDayOfWeek(date);
                RouteStop rs = null;
                for (Object routeStop : routeStops) {
                    RouteStop rs1 = (RouteStop) routeStop;
                    if (rs1.getRoute().getDrivingDay().getID() == dayOfWeek) {
                        rs = rs1;
                        break;
                    }
                }
                daysWithoutStop = rs == null ? daysWithoutStop + 1 : 0;
                if (rs != null) {
                    int closeStatus = pdNonBusinessDay.getCloseStatusForCustomer(customerID, date);
                    // close statuses 1, 2 and 4 mean the customer is not open on this date
                    if (closeStatus != 1 && closeStatus != 2 &&
                            closeStatus != 4) {
                        infoRoute = new ArrayList();
                        infoRoute.add(rs);
                        infoRoute.add(date);
                        break;
                    }
                }
                date = ABSDateUtils.getDatePlusDays(date, 1);
            }
        }
        return infoRoute;
    }

    /**
     * Blocks a change to a route stop while its sort batch is not sorted yet. Without the
     * SORTINGSYSTEM or SORTINGSUPPORT module, or without any sort batch definition, it returns
     * without checking.
     */
    public void checkCanChangeRouteStopSortBatch(RouteStop routeStop, String msg) throws ServerArchipelException {
        if (!systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSYSTEM) && !systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSUPPORT)) {
            return;
        }
        // A definition specific to the route stop wins over the definition of its route.
        SortBatchDefinition sbd = routeStop.getSpecificSortBatchDefinition();
        if (sbd == null) {
            sbd = routeStop.getRoute().getSortBatchDefinition();
        }
        if (sbd == null)
            return;
        if (!pdSortBatch.isSortBatchSorted(routeStop.getID(), sbd.getID())) {
            pdSortBatchDefinition.loadInfo(sbd);
            // The definition is loaded only for the error text, which shows its batch number
            // followed by the caller's message.
            throw new ServerArchipelException(getResourceBundle().getString("msgSortBatch")
                    + " " + sbd.getBatchNumber() + " " +
                    getResourceBundle().getString("msgMustBeSorted") + " " + msg);
        }
    }

    /**
     * Moves the new sort batch contents of one route stop to the matching sort batch of another,
     * and corrects the forecast garment counts of the batches involved.
     */
    public void moveSortBatchContents(RouteStop fromRouteStop, RouteStop toRouteStop, boolean moveStop) throws ServerArchipelException {
        SortBatchDefinition oldSortBatchDefinition = fromRouteStop.getSpecificSortBatchDefinition();
        SortBatchDefinition newSortBatchDefinition = toRouteStop.getSpecificSortBatchDefinition();
        int noCMoved;
        int noInscanMoved = 0;
        if (oldSortBatchDefinition == null)
            oldSortBatchDefinition = fromRouteStop.getRoute().getSortBatchDefinition();
        if (newSortBatchDefinition == null)
            newSortBatchDefinition = toRouteStop.getRoute().getSortBatchDefinition();
        // Nothing is moved when the source has no definition at all. A source with a definition
        // but a target without one is an error.
        if (oldSortBatchDefinition == null)
            return;
        if (newSortBatchDefinition == null) {
            throw new ServerArchipelException(getResourceBundle().getString("msgSBnotDefinedForRouteStop"));
        }
        pdSortBatchDefinition.loadInfo(newSortBatchDefinition);
        ArrayList sbcs = pdSortBatchContents.getNewSortBatchesForRouteStop(fromRouteStop.getID(), null);
        if (sbcs != null && !sbcs.isEmpty()) {
            Customer cust = toRouteStop.getCustomer();
            pdCustomer.loadInfo(cust);
            Date destDate;
            SortBatch sourceSB = null;
            SortBatch sb = null;
            int noOfItems = 0;
            for (Object sbc1 : sbcs) {
                SortBatchContents sbc = (SortBatchContents) sbc1;
                // The destination date and batch are worked out again only when the source batch
                // differs from the previous row's, and are reused for the following rows of the
                // same batch.
                if (sourceSB == null || sourceSB.getID() != sbc.getSortBatch().getID()) {
                    pdSortBatch.loadInfo(sbc.getSortBatch());
                    destDate = determineDestDate(fromRouteStop, toRouteStop, sbc.getSortBatch());
                    sb = determineDestSortBatch(moveStop, destDate, toRouteStop, newSortBatchDefinition);

                }
                noOfItems++;
                // Each content row is pointed at the destination batch and the target route stop,
                // one update per row.
                pdSortBatchContents.updateSortBatchAndRS(sbc.getID(), sb.getID(), toRouteStop.getID());
                // When the source batch changes, the previous source batch is lowered by the
                // forecast share of the items counted so far, and the count restarts.
                if (sourceSB != null && sourceSB.getID() != sbc.getSortBatch().getID()) {
                    noCMoved = getNoMoved(noOfItems, fromRouteStop.getExpectedSortPercentage(), cust.isInscanBasedForecast());
                    pdSortBatch.updateSortBatchMoveStop(sourceSB.getID(), -noCMoved);
                    noInscanMoved += noCMoved;
                    noOfItems = 0;
                }
                sourceSB = sbc.getSortBatch();
            }
            // After the loop, the last source batch is lowered by its share, and the last
            // destination batch is raised by the total of all shares subtracted.
            noCMoved = getNoMoved(noOfItems, fromRouteStop.getExpectedSortPercentage(), cust.isInscanBasedForecast());
            pdSortBatch.updateSortBatchMoveStop(sourceSB.getID(), -noCMoved);
            noInscanMoved += noCMoved;
            pdSortBatch.updateSortBatchMoveStop(sb.getID(), noInscanMoved);
        }
    }


    /**
     * Shifts the source batch date by the difference in driving day numbers. From day 2 to day 5,
     * batch date D gives D+3. From day 5 back to day 2, it gives D-3 when 2 is above today's day
     * number, otherwise D+4.
     */
    private Date determineDestDate(RouteStop fromRS, RouteStop toRS, SortBatch sourceSB) {
        Date destDate = null;
        if (fromRS.getRoute().getDrivingDay().getID() == toRS.getRoute().getDrivingDay().getID()) {
            return sourceSB.getBatchDate();
        } else if (fromRS.getRoute().getDrivingDay().getID() < toRS.getRoute().getDrivingDay().getID()) {
            destDate = ABSDateUtils.getDatePlusDays(sourceSB.getBatchDate(),
                    (int) toRS.getRoute().getDrivingDay().getID() -
                            (int) fromRS.getRoute().getDrivingDay().getID());
        } else {
            // Today's day number decides whether an earlier target weekday is still ahead in the
            // current week.
            int today = ABSDateUtils.getABSDayOfWeek(new Date(System.currentTimeMillis()));
            if (toRS.getRoute().getDrivingDay().getID() > today) {
                destDate = ABSDateUtils.getDatePlusDays(sourceSB.getBatchDate(),
                        (int) toRS.getRoute().getDrivingDay().getID() -
                                (int) fromRS.getRoute().getDrivingDay().getID());
            } else {
                // the target driving day in the following week
                destDate = ABSDateUtils.getDatePlusDays(sourceSB.getBatchDate(),
                        (int) toRS.getRoute().getDrivingDay().getID() + 7 -
                                (int) fromRS.getRoute().getDrivingDay().getID());
            }

        }
        return destDate;
    }

    /**
     * The forecast share of moved items is noOfItems times the expected sort percentage times
     * FORECASTCORRECTION, divided by 10000 and rounded. With 50 items, 80 and 100 it is 40.
     * Customers with an in-scan based forecast always give 0.
     */
    private int getNoMoved(int noOfItems, double expectedSortPercentage, boolean inscanBasedForecast) throws ServerArchipelException {
        if (inscanBasedForecast) {
            return 0;
        }
        double forecastCorrection = systemSettingsAndModulesMgr.getFloatSettingValue("FORECASTCORRECTION").doubleValue();
        return (int) Math.round(noOfItems * expectedSortPercentage * forecastCorrection / 10000);
    }


    /**
     * Picks the sort batch that moved contents go to.
     */
    private SortBatch determineDestSortBatch(boolean moveStop, Date destDate, RouteStop toRouteStop, SortBatchDefinition newSBD) throws ServerArchipelException {
        // When a whole stop moves, an existing new batch of the target route stop on destDate is
        // reused first.
        if (moveStop) {
            ArrayList sbcsTo = pdSortBatchContents.getNewSortBatchesForRouteStop(toRouteStop.getID(), destDate);
            if (sbcsTo != null && !sbcsTo.isEmpty()) {
                return ((SortBatchContents) sbcsTo.get(0)).getSortBatch();
            }
        }
        // Otherwise an open batch (status 0) with the definition's plant, day, batch number and
        // destDate is reused.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("PLANT", newSBD.getPlant().getID());
        sc.addEqualCondition("STATUS", 0L);
        sc.addEqualCondition("DAY", newSBD.getDay().getID());
        sc.addEqualCondition("BATCHNUMBER", (long) newSBD.getBatchNumber());
        sc.addEqualCondition("BATCHDATE", destDate);
        ArrayList sbs = pdSortBatch.getCollection(sc);
        if (sbs != null && !sbs.isEmpty()) {
            return (SortBatch) sbs.get(0);
        } else {
            // With no open batch, a new one is created from the definition with all garment counts
            // at 0. Its plant comes from the session's business unit, and its batch date is the
            // next occurrence of the definition's weekday after today, not destDate.
            SortBatch sb = new SortBatch();
            sb.setStatus(0);
            sb.setPlant(getSession().getCurrentBusinessUnit().getPlant());
            sb.setDay(newSBD.getDay());
            sb.setBatchNumber(newSBD.getBatchNumber());
            sb.setDescription(newSBD.getDescription());
            sb.setSharedBufferRail(newSBD.isSharedBufferRail());
            sb.setByPasssorting(newSBD.isByPasssorting());
            sb.setBatchDate(ABSDateUtils.getNextDayAfterDate(new Date(System.currentTimeMillis()),
                    ABSDateUtils.fromABSToJavaDayOfWeek((int) newSBD.getDay().getID())));
            sb.setNumberOfGarments(0L);
            sb.setNumberOfGarmentsInscan(0L);
            sb.setNumberOfGarmentsNoInscan(0L);
            sb.setNumberOfGarmentsTotal(0L);
            sb.setColor(newSBD.getColor());
            sb.setSortBatchDefinition(newSBD);
            pdSortBatch.create(sb);
            return sb;
        }
    }

    /**
     * Looks up the route stop for the date with the given delivery point and processing business
     * unit, then again with -2 and -1 for those two arguments. Route and, when present, depot are
     * loaded on the result.
     */
    public RouteStop getRouteStopForCustomerForDate(long customerID, Date date, long deliveryPointID, long processBuID) throws ServerArchipelException {
        RouteStop rs = pdRouteStop.getRouteStopForCustomerForDate(customerID, date, deliveryPointID, processBuID);
        if (rs != null) {
            pdRoute.loadInfo(rs.getRoute());
            if (rs.getRoute().getDepot() != null) {
                pdDepot.loadInfo(rs.getRoute().getDepot());
            }
            return rs;
        }
        rs = pdRouteStop.getRouteStopForCustomerForDate(customerID, date, -2L, -1L);
        if (rs != null) {
            pdRoute.loadInfo(rs.getRoute());
            if (rs.getRoute().getDepot() != null)
                pdDepot.loadInfo(rs.getRoute().getDepot());
        }
        return rs;
    }

    /**
     * Marks a weighing ticket processed and books its lines into the weighing history. Transfer
     * soil tickets can also become packing notes.
     */
    public void processWeighingTicketWithinTrans(WeighingTicket wt) throws ServerArchipelException {
        pdWeighingTicket.load(wt);
        // A ticket without lines, an already processed one (WN 30) or a cancelled one (WN 40) is
        // rejected before anything is changed.
        if (wt.getWeighingTicketLines() == null || wt.getWeighingTicketLines().isEmpty()) {
            throw new ServerArchipelException(getResourceBundle().getString("Ticket_has_no_lines"));
        }
        Status statusProcessed  = getStatusWithinTrans("WN", "30");
        if (statusProcessed.equals(wt.getStatus())) {
            throw new ServerArchipelException(getResourceBundle().getString("msgErrorProcessedTicket"));
        }
        Status statusCancelled  = getStatusWithinTrans("WN", "40");
        if (statusCancelled.equals(wt.getStatus())) {
            throw new ServerArchipelException(getResourceBundle().getString("msgErrorCancelledTicket"));
        }
        // The processed status is stored before any line is handled, so every later step runs on a
        // ticket already marked processed.
        wt.setStatus(statusProcessed);
        pdWeighingTicket.storeInfo(wt);
        boolean hasSoilToDeliveryNoteModule = systemSettingsAndModulesMgr.hasModule(ABSModules.SOILTODELIVERYNOTE);
        // Only with SOILTODELIVERYNOTE, for a soil ticket marked as transfer and with an origin
        // other than 2, are packing notes created from the ticket.
        if (hasSoilToDeliveryNoteModule && wt.isTransfer() && wt.isSoilTicket() && wt.getOrigin() != 2) {
            processWeighingTicketToPackingNote(wt);
        }
        // Soil and clean tickets have separate write settings. When writing is on, the customer,
        // each department and each weighing category must have a legacy code, checked as the lines
        // are read.
        String s = wt.isSoilTicket() ? "ABSDOSWRITESWEIGHTHIST" : "ABSDOSWRITECWEIGHTHIST";
        boolean writeToDos = systemSettingsAndModulesMgr.getBooleanSettingValue(s);
        pdCustomer.loadInfo(wt.getCustomer());
        if (writeToDos && wt.getCustomer().getLegacyCustomerNumber() == null) {
            throw new ServerArchipelException(getResourceBundle().getString("Legacy_code_of") + " " + wt.getCustomer().getNumber() + " " + getResourceBundle().getString("is_not_filled_"), "");
        }
        Department lastDepartment = null;
        WeighingCategory lastWeighingCategory = null;
        boolean transferToClean = false;
        double soilPerc = 0;
        long firstActiveDistrPointID = -1;
        int noOfDecimals = 0;
        // Department and category data are loaded again only when a line differs from the previous
        // line. Lines ordered by department and category therefore cause the fewest loads.
        for (Object o : wt.getWeighingTicketLines()) {
            WeighingTicketLine wtl = (WeighingTicketLine) o;
            if (!wtl.getDepartment().equals(lastDepartment)) {
                pdDepartment.loadInfo(wtl.getDepartment());
                if (writeToDos && wtl.getDepartment().getLegacyDepartmentCode() == null) {
                    throw new ServerArchipelException(getResourceBundle().getString("Legacy_code_of1") + " " + wtl.getDepartment().getNumber() + " " + getResourceBundle().getString("is_not_filled_"), "");
                }
                // A line without a distribution point uses the department's first one. A
                // department with none aborts the whole ticket.
                if (wtl.getDistributionPoint() == null) {
                    try {
                        firstActiveDistrPointID = pdDistributionPoint.getFirstDistributionPointOfDepartment(wtl.getDepartment().getID());
                    } catch (ExhaustedResultSetException erse) {
                        throw new ServerArchipelException(getResourceBundle().getString("There_are_no") + " " + wtl.getDepartment().getNumber() + " !", "");
                    }
                } else {
                    firstActiveDistrPointID = wtl.getDistributionPoint().getID();
                }
                lastDepartment = wtl.getDepartment();
            }
            if (!wtl.getWeighingCategory().equals(lastWeighingCategory)) {
                pdWeighingCategory.loadInfo(wtl.getWeighingCategory());
                if (writeToDos && wtl.getWeighingCategory().getLegacyWeighingCategoryCode() == null) {
                    throw new ServerArchipelException(getResourceBundle().getString("Legacy_code_of2") + " " + wtl.getWeighingCategory().getCode() + " " + getResourceBundle().getString("is_not_filled_"), "");
                }
                // The soil percentage comes from the first weighing-category-per-customer row for
                // this customer and category, or 0 when there is none.
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("customer_id", 1, wt.getCustomer().getID(),
                        9);
                sc.addCondition("weighingcategory_id", 1, wtl.getWeighingCategory().getID(),
                        9);
                ArrayList al = pdWeighingCategoryPerCustomer.getCollection(sc);
                if (al != null && !al.isEmpty()) {
                    soilPerc = ((WeighingCategoryPerCustomer) al.get(0)).getSoilPercentage();
                } else {
                    soilPerc = 0;
                }
                lastWeighingCategory = wtl.getWeighingCategory();
                // A category-per-customer valid on the weighing date with invoice method 4 marks
                // the category as transferred to clean.
                WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(wt.getCustomer().getID(),
                        lastWeighingCategory.getID(), wt.getWeighingDate());
                if (wcpc == null) {
                    transferToClean = false;
                } else {
                    transferToClean = wcpc.getInvoiceMethod() == 4;
                }
            }
            // A line is booked into the history when its category is not transferred to clean, and
            // always when the ticket has origin 2.
            if (!transferToClean || wt.getOrigin() == 2) {
                // There is one history row per customer, department, distribution point, category,
                // weighing date and processing business unit. A new row with zero weights is built
                // when none exists.
                WeighingHistory wHistory = (WeighingHistory) pdWeighingHistory.getUnique(
                        wt.getCustomer().getID(),
                        wtl.getDepartment().getID(),
                        firstActiveDistrPointID,
                        wtl.getWeighingCategory().getID(),
                        wt.getWeighingDate(),
                        wt.getProcessBU().getID()
                );
                if (wHistory == null) {
                    wHistory = new WeighingHistory(-1L);
                    wHistory.setCustomerLink(new CustomerLink(wt.getCustomer().getID()));
                    wHistory.setDepartmentLink(new DepartmentLink(wtl.getDepartment().getID()));
                    wHistory.setDistributionPointLink(new DistributionPointLink(firstActiveDistrPointID));
                    wHistory.setWeighingCategoryLink(new WeighingCategoryLink(wtl.getWeighingCategory().getID()));
                    wHistory.setWeighingDate(wt.getWeighingDate());
                    wHistory.setDayNumber(ABSDateUtils.getABSDayOfWeek(wt.getWeighingDate()));
                    wHistory.setWeek(ABSDateUtils.getWeekNumber(wt.getWeighingDate()));
                    wHistory.setYear(ABSDateUtils.getYearNumberOfWeek(wt.getWeighingDate()));
                    wHistory.setProcessBusinessUnit(wt.getProcessBU());
                    wHistory.setInvoiceBusinessUnit(wt.getInvoiceBU());
                    wHistory.setSoilWeight(0.0);
                    wHistory.setCleanWeight(0.0);
                }
                double amountToAdd = 0.0;
                if (wt.isSoilTicket()) {
                    // Soil tickets add the net weight, gross minus tare, to the soil weight.
                    wHistory.setSoilWeight(wHistory.getSoilWeight() + wtl.getGrossWeight() - wtl.getTareWeight());
                } else {
                    // Clean tickets get a soil portion: net weight times soil percentage over 100,
                    // rounded to the line's weight decimals, or to 1 when the line has none. Gross
                    // 105, tare 5 and 8 percent give net 100 and a portion of 8.0.
                    noOfDecimals = 1;
                    if (wtl.getWeightDecimals() > 0) {
                        noOfDecimals = wtl.getWeightDecimals();
                    }
                    amountToAdd = ABSNumberUtils.round((wtl.getGrossWeight() - wtl.getTareWeight()) * soilPerc / 100, noOfDecimals);
                    // The history takes the net weight before the gross is raised two lines below.
                    // In the example it gets 100 while the line's gross becomes 113.
                    wHistory.setCleanWeight(wHistory.getCleanWeight() + wtl.getGrossWeight() - wtl.getTareWeight());
                    wtl.setSoilPortion(amountToAdd);
                    wtl.setGrossWeight(wtl.getGrossWeight() + amountToAdd);
                    wtl.setDbFlag('U');
                }
                // ID -1 marks a history row built in this run, which is created rather than
                // stored.
                if (wHistory.getID() == -1) {
                    pdWeighingHistory.create(wHistory);
                } else {
                    pdWeighingHistory.store(wHistory);
                }
                // The ticket line is written back only when a non-zero soil portion was added.
                if (amountToAdd != 0) {
                    pdWeighingTicketLine.store(wtl);
                }
            }
        }
    }


	/**
	 * Creates one stored packing note per run of lines with the same department, and one packing
	 * note container for each line whose category is transferred to clean.
	 */
	public void processWeighingTicketToPackingNote(WeighingTicket wt) throws ServerArchipelException {
		Department lastDepartment = null;
        WeighingCategory lastWeighingCategory = null;
        boolean transferToClean = false;
        PackingNote packingNote = null;
        DistributionPoint dip;
		short seq = 1;
		for (Iterator it = wt.getWeighingTicketLines().iterator(); it.hasNext(); ) {
            WeighingTicketLine wtl = (WeighingTicketLine)it.next();
            // The first line always starts a note, because no department equals null. Each new
            // department run gets a fresh note, and container numbering restarts at 1.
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
                // The note is stored at once, so its ID exists when containers are added for it.
                packingNote = createPackingNoteFromWeighingTicket(wt, dip);
                pdPackingNote.create(packingNote);
                seq = 1;
            }
            if (!wtl.getWeighingCategory().equals(lastWeighingCategory)) {
                pdWeighingCategory.loadInfo(wtl.getWeighingCategory());
                lastWeighingCategory = wtl.getWeighingCategory();
                WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(wt.getCustomer().getID(), lastWeighingCategory.getID(), wt.getWeighingDate());
                if (wcpc == null) {
                    transferToClean = false;
                } else {
                    transferToClean = (wcpc.getInvoiceMethod() == 4);
                }
            } else
                wtl.setWeighingCategory(lastWeighingCategory);
            // Lines of categories that are not transferred to clean get no container.
            if (transferToClean) {
                PackingNoteContainer pnc = new PackingNoteContainer();
                pnc.setPackingNoteID(packingNote.getID());
                pnc.setSequenceNumber(seq++);
				// With WEIGHINGPASSSOILCONTAINER on, or unreadable, container and type are copied
				// from the line, and a missing type is read from the loaded container. With it
				// off, both stay null.
				if(getSSWeighingPassSoilContainer()) {
					pnc.setContainerType(wtl.getContainerType());
					if(wtl.getContainerType() == null && wtl.getContainer()!=null) {
						pdContainer.loadInfo(wtl.getContainer());
						pnc.setContainerType(wtl.getContainer().getContainerType());
					}
					pnc.setContainer(wtl.getContainer());
				} else {
					pnc.setContainerType(null);
					pnc.setContainer(null);
				}
                // Weights, soil portion, decimals and weighing sequence come from the ticket line,
                // and the container keeps a link to that line.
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

	/**
	 * Defaults to true when the setting cannot be read; the error is only logged.
	 */
	public boolean getSSWeighingPassSoilContainer() {
		boolean ssWeighingPassSoilContainer = true;
		try {
			ssWeighingPassSoilContainer = systemSettingsAndModulesMgr.getBooleanSettingValue("WEIGHINGPASSSOILCONTAINER");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return ssWeighingPassSoilContainer;
	}

    /**
     * Builds an unsaved packing note with origin 8 for a weighing ticket and distribution point,
     * and fills in delivery date, route, route control and stop. The caller stores it.
     */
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
		// Route data is first taken from the planned return route for the processing plant, the
		// ticket's last in date and the distribution point.
		UniqueItemRoute uir = pdUniqueItemRoute.getReturnRouteInfoForPickUpDateAndDistributionPoint(wt.getProcessBU().getPlant().getID(), wt.getLastInDate(), dip.getID());
		// The planned out date is kept unless it lies before today; then the plan is looked up
		// again for today. When no planned date remains, the ticket's own delivery date is used.
		Date deliveryDate = uir.getPlannedOutDate();
		//Comparison need to pick the later one (later scanning)
		if ( (deliveryDate != null) && (ABSDateUtils.compareSQLDates(deliveryDate, currentDate)<0) ) {
			uir = pdUniqueItemRoute.getReturnRouteInfoForPickUpDateAndDistributionPoint(wt.getProcessBU().getPlant().getID(), currentDate, dip.getID());
			deliveryDate = uir.getPlannedOutDate();
		}
		if ( deliveryDate == null ) {
			deliveryDate = wt.getDeliveryDate();
		}
		RouteControl routeControl = uir.getPlannedOutRouteControl();
		Stop stop = uir.getPlannedOutStop();

		Route route = uir.getPlannedOutRoute();
		RouteStop routeStop = uir.getPlannedOutRS();

		// Without a planned route control, the missing pieces are found step by step. The route
		// stop is tried with the delivery point, then without it; the route control is then looked
		// up for route and date or created, and finally a stop of the customer on that date is
		// tried.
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
				// ROUTECONTROLCREATION 1 forbids creating a route control here. Any other value
				// allows it when a route is known.
				int val = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECONTROLCREATION");
				boolean createRouteControl = (val != 1);
				if(route!=null&&createRouteControl) {
					PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
					routeControl = packingNoteGenerator.createNewRouteControl(route, deliveryDate);
					
				}
			}
			
			if (routeControl != null) {
				// With a route control, billingService supplies the customer's stop on it for the
				// route stop.
				stop = billingService.getStopForRouteControlAndCustomer(wt.getCustomer(), routeControl, routeStop);
			} else {
				// When no route control is found, try to get a stop for customer to get route control.
				stop = pdStop.getStopForCustomerForDate(wt.getCustomer().getID(), deliveryDate);
				
				// A stop found for customer and date supplies route control and route. The route
				// stop is dropped, so the stop number comes from that stop.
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

		// The stop number comes from the stop when there is one, otherwise from the route stop,
		// and is 0 when neither exists.
		if(stop!=null) {
			packNote.setStopNumber(stop.getStopNumber());
		} else {
			packNote.setStopNumber(routeStop==null?0:routeStop.getStopNumber());
		}
		
        return packNote;
    }

    /**
     * Status ID for type PN and code 20 in the session locale, used as the in-progress status for
     * new notes.
     */
    public long getPackingNoteInProgressStatus() throws ServerArchipelException {
        return appServerCache.getStatusID("PN", "20", getSession().getLocale());
    }
    
    /**
     * Loads the full status record after the unique index lookup; processWeighingTicketWithinTrans
     * compares these records with the ticket's status.
     */
    public Status getStatusWithinTrans(String type, String code) throws ServerArchipelException{
    	 Status status = this.getStatus(type, code);
    	 pdStatus.load(status);
    	 return status;
    }

    /**
     * Finds a status by type and code through its unique index without a full load.
     */
    public Status getStatus(String type, String code) throws ServerArchipelException{
		Status status = new Status();
		status.setStatusType(type);
		status.setCode(code);
		pdStatus.loadByUniqueIndex(status);
		return status;
   }
    
    /**
     * True when a standard delivery line of the customer's product list, taken as of today, has a
     * week, year-week or date stop on the given date. onlyDistributionPointId -1 means every
     * distribution point is checked.
     */
    public boolean existsTemporaryDeliveryStop(Date date, long customerID, long onlyDistributionPointId, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException{
     	ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(new Date(System.currentTimeMillis()), customerID, productID, sizeDefinitionID, finishingMethodID);
    	if(plpc != null){
	 		long plpcID = plpc.getID();
			ArrayList<StandardDeliveryLine> SDLs = pdStandardDeliveryLine.getAllSDLsFromPLPCMinimal(plpcID,date);

			for(StandardDeliveryLine	line: SDLs){

				if(onlyDistributionPointId != -1L && (line.getStandardDelivery().getDistributionPoint().getID() != onlyDistributionPointId))
					continue;
	           
            	if(line.getWeekStop(date) != null || line.getYearWeekStop(date) != null || line.getDateStop(date) != null){
            		return true;
            	}
			}
    	}

		return false;
    }

    /**
     * Groups the customer's packing notes into consignment notes by the customer's consignment
     * note level and creates one consignment note per group. Nothing is created when any note of
     * the selection is still open.
     */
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
				route = routeStop.getRoute();
			}

    	// A caller-supplied list replaces the database selection. Otherwise notes are selected by
    	// customer, date, department and delivery point ranges, level, route stop delivery point,
    	// route and reference, with -1 for a missing delivery point or route.
    	if(pnsForConsignment==null) {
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

			// Notes with status PN 20 or PN 10 block the whole customer. Each is reported, and an
			// empty list is returned, so no partial set of consignment notes is made.
			List<PackingNote> notProcessedPNs = pnsForConsignment.stream().filter(pn -> pn.getStatus().getID() == statusInProgress
					|| pn.getStatus().getID() == statusPackingNote)
					.collect(Collectors.toList());

			notProcessedPNs.forEach(pn -> printNotProcessedPN(proxyPL, customer, pn));

			if (!notProcessedPNs.isEmpty()) {
				return consNotes;
			}

			Route detRoute = route;
			RouteStop detRouteStop = routeStop;
			// Level 2 groups per department, 3 per delivery point, 4 per reference number and 1
			// per customer; any other level puts all notes in one group with an empty key. The
			// groups have no guaranteed order.
			Map<String,List<PackingNote>> pnPerConsNoteLevel = pnsForConsignment.stream().collect(Collectors.groupingBy(pn -> groupByConsignmentNoteLevel(consignmentNoteLevel, pn)));
        	List<PackingNote> pnList;

			for (Map.Entry<String, List<PackingNote>> entry : pnPerConsNoteLevel.entrySet()) {
				pnList = entry.getValue();
				printConsignmentNoteInfo(proxyPL, consignmentNoteLevel, pnList);
				// Without a given route, each group takes route and stop number from its note with
				// the latest delivery date. A new RouteStop object carries only that stop number.
				if ( route == null ) {
					// take the route and stop of the packing note with the latest delivery date
					Optional<PackingNote> packingNoteWithMaxDeliveryDate = pnList.stream().max(Comparator.comparing(PackingNote::getDeliveryDate));
					PackingNote pnWithMaxDeliveryDate = null;
					if (packingNoteWithMaxDeliveryDate.isPresent()) {
						pnWithMaxDeliveryDate = packingNoteWithMaxDeliveryDate.get();
					} else {
						return new ArrayList<>();
					}
					detRoute = pnWithMaxDeliveryDate.getRoute();
					detRouteStop = new RouteStop();
					detRouteStop.setStopNumber(pnWithMaxDeliveryDate.getStopNumber());

				}
				// The department is passed only for level 2 and the delivery point only for level
				// 3, both from the group's first note.
				ConsignmentNote consNote = createConsNoteWhenGenerate(proxyPL, deliveryDate, customer, detRoute, detRouteStop,(consignmentNoteLevel == 2)?pnList.get(0).getDepartment():null, (consignmentNoteLevel == 3)?pnList.get(0).getDeliveryPoint():null, externalOrderNumber, pnList );
				consNotes.add(consNote);
			}
    	}
    	else {
    		// With no notes at all, only a message is written and the empty list is returned.
    		if(proxyPL!=null) {
        		proxyPL.setMessage("\t"+getResourceBundle().getString("No_delivery_note"));
        	}
    			
    	}

    	return consNotes;
    }

	/**
	 * Writes one progress line with the stop number, when a route stop is known, followed by
	 * customer number and name.
	 */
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
			// Reports department, consumption point and note number of the group's last note.
			// Level 3 adds the delivery point of the first note.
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
		if(consignmentNoteLevel == 2) {
				return String.valueOf(pn.getDepartment().getID());
		} else if(consignmentNoteLevel == 3) {	
			return String.valueOf(pn.getDeliveryPoint().getID());
		} else if(consignmentNoteLevel == 4) {	
			return pn.getReferenceNumber();
		} else if(consignmentNoteLevel == 1) {	
				return String.valueOf(pn.getCustomer().getID());
		}
		return "";
	}


	/**
	 * Creates and stores a consignment note for one group and links every packing note of the
	 * group to it.
	 */
	private ConsignmentNote createConsNoteWhenGenerate(ProxyCallbackProgressListener proxyPL, Date deliveryDate, Customer customer, Route detRoute, RouteStop detRouteStop, Department dep, DeliveryPoint dp, String externalOrder, List<PackingNote> notes) throws ServerArchipelException{
		ConsignmentNote consNote = new ConsignmentNote();
		consNote.setDeliveryDate(deliveryDate);
		//TODO: at this moment assume all packing notes have the same processing business unit
		consNote.setBusinessUnit(notes.get(0).getProcessBU());
		consNote.setCustomer(customer);
		// A communication method without a code carries only its ID, so it is loaded completely
		// before the consignment note is created.
		if (customer != null && customer.getCommunicationMethod() != null && customer.getCommunicationMethod().getCode() == null){
			//when customer comes from customerlink = its from the list. communicationmethod is setID only and PropertiesChecked requires the obj.
			//load info for communicationmethod
			pdCommunicationMethod.loadInfo(customer.getCommunicationMethod());
		}
		consNote.setDepartment(dep);
		consNote.setDeliveryPoint(dp);
		consNote.setRoute(detRoute);
		consNote.setStopNumber((detRouteStop == null)?0:detRouteStop.getStopNumber());
		// At level 4 the external order is the group's reference number instead of the caller's
		// value. EDI status becomes 1 only at level 4 with a non-empty reference, and 0 otherwise.
		if (customer.getConsignmentNoteLevel()==4) {
			consNote.setExternalOrder(notes.get(0).getReferenceNumber());
		} else {
			consNote.setExternalOrder(externalOrder);
		}
		if (customer.getConsignmentNoteLevel()==4 && notes.get(0).getReferenceNumber() != null && !notes.get(0).getReferenceNumber().isEmpty()) {
			consNote.setEdiStatus(1);
		} else {
			consNote.setEdiStatus(0);
		}
		// The new ID is set on the note before the packing notes are linked, because the link uses
		// that ID.
		long id = pdConsignmentNote.create(consNote);
		consNote.setID(id);
		
		//for each note
		pdPackingNote.setNotesForConsignment(notes, consNote.getID());
		
		if (proxyPL!=null){
			proxyPL.setMessage("\t"+this.getResourceBundle().getString("ConsignmentNote")+" "+consNote.getNoteNumber());
		}
		return consNote;
		
	}

	/**
	 * Builds a session for another processing business unit. The unit and its plant are loaded,
	 * the session is created for that plant, and workstation and user profile are copied from the
	 * current session.
	 */
	public Session createDummySessionForDeliveryNoteProcessing(final long processBusinessUnitId) throws ServerArchipelException {
		BusinessUnit processingBusinessUnit = new BusinessUnit(processBusinessUnitId);
		pdBusinessUnit.load(processingBusinessUnit);
		pdPlant.load(processingBusinessUnit.getPlant());
		Session dummySession = serverSessionMgr.createDummySession(processingBusinessUnit.getPlant());
		dummySession.setBusinessUnit(processingBusinessUnit);
		dummySession.setWorkstation(getSession().getWorkstation());
		dummySession.setSysUserProfile(getSession().getSysUserProfile());
		return dummySession;
	}
	/**
	 * Generation of Delivery notes.
	 * When processBU > 0 (=only via ComplenenessCheckScansAndCounts process - counting account) than a nested session is started for the business unit
	 * for which the debtor delivery note is generated
	 *
	 * @param processBU , the business unit for which items processed in the Complenenesscheckofscans process need to be generated
	 * when processBU equals default 0, then the session BU/plant is used for generating the delivery notes
	 * @return ArrayList of errors
	 */
	public ArrayList generateDeliveryNotesFromDeliveryScans(ProxyCallbackProgressListener proxyPL, long employeeID, ArrayList<RouteControl> routeControls, List<CustomerLink> customers, List<DepartmentLink> departments, List<DistributionPointLink> distributionPoints, Date deliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processBU, String dialogCode, long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, Date deliveryScansReferenceDate, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli) throws ServerArchipelException {
		// Overload without a plant process.
		return generateDeliveryNotesFromDeliveryScans(proxyPL, employeeID, routeControls, customers, departments, distributionPoints, deliveryDate, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, processBU, dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection, deliveryScansReferenceDate, deliveryPointsPerCustomerId, noOfColli, null);
	}

	/**
	 * Generation of Delivery notes.
	 * When processBU > 0 (=only via ComplenenessCheckScansAndCounts process - counting account) than a nested session is started for the business unit
	 * for which the debtor delivery note is generated
	 *
	 * @param processBU , the business unit for which items processed in the Complenenesscheckofscans process need to be generated
	 * when processBU equals default 0, then the session BU/plant is used for generating the delivery notes
	 * @return ArrayList of errors
	 */
	public ArrayList generateDeliveryNotesFromDeliveryScans(ProxyCallbackProgressListener proxyPL, long employeeID, ArrayList<RouteControl> routeControls, List<CustomerLink> customers, List<DepartmentLink> departments, List<DistributionPointLink> distributionPoints, Date deliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processBU, String dialogCode, long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, Date deliveryScansReferenceDate, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli, PlantProcess plantProcess) throws ServerArchipelException {
		ArrayList errors = null;
		Session dummySession = null;
		boolean nestedSessionStarted = false;
		// A nested session is always started: on the current session, or on a dummy session for
		// processBU in the completeness check dialog with a positive processBU. The flag lets
		// finally end it only when the start succeeded.
		try {
			dummySession = getSession();
			if ("ComplenenessCheckScansAndCounts".equals(dialogCode) && processBU > 0){
				dummySession = createDummySessionForDeliveryNoteProcessing(processBU);
			}

			ServerSessionMgr.startNestedSession(dummySession);
			nestedSessionStarted = true;

			DeliveryNoteGenerator dnp = Main.getBean(DeliveryNoteGenerator.class);
			PropertiesChecked dnpProp = new PropertiesChecked(null);
			dnpProp.setBooleanProperty("fromBatchDeliveryNote", fromBatchDeliveryNote);
			dnpProp.setProperty("dialogCode", dialogCode);
			dnp.initialize(dnpProp);
			// The garment dialog passes employee, date, number of colli and business units. Every
			// other dialog also passes batch job content, the show-all flag, the per-customer
			// delivery points and the delivery scans.
			if ("GarmentDeliveryNote".equals(dialogCode)) {
				DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
				buDto.setProcessingBusinessUnitID(processBU).setInternalBusinessUnitId(internalBusinessUnitId);
				PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
				pnlpo.setProcessingPlantDepartmentID(plantDepartmentID).setInternalPlantDepartmentId(internalPlantDepartmentId)
					.setBuDto(buDto);
				DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
				po.setEmployeeID(employeeID).setDeliveryDate(deliveryDate).setNoOfColli(noOfColli).setBuDto(buDto);
				// With no plant process and exactly one route control, invoice generation
				// processing is switched on.
				if (plantProcess==null && routeControls.size() == 1) {
					po.setInvoiceGenerationProcessing(true);
				}

				errors = dnp.generateFromDeliveryScans(proxyPL, routeControls, customers, departments, distributionPoints, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection, deliveryScansReferenceDate, deliveryPointsPerCustomerId, po, pnlpo, plantProcess);
			} else {
				DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
				buDto.setProcessingBusinessUnitID(processBU).setInternalBusinessUnitId(internalBusinessUnitId);
				PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
				pnlpo.setProcessingPlantDepartmentID(plantDepartmentID).setInternalPlantDepartmentId(internalPlantDepartmentId)
					.setBjc(bjc).setShowallOutscanSort(showAllInOutscanSort).setBuDto(buDto);
				DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
				po.setNoOfColli(noOfColli).setEmployeeID(employeeID).setDeliveryDate(deliveryDate).setBuDto(buDto);

				errors = dnp.generateFromDeliveryScans(proxyPL, routeControls, customers, (ArrayList) departments, (ArrayList) distributionPoints, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection,	deliveryScansReferenceDate, deliveryPointsPerCustomerId, -1, null, deliveryScans, po, pnlpo);
			}

			// Dispatch cards are printed per route control only with the DISPATCHCARDS module, not
			// on Linux, with scans present and outside the OutscanDeliveryLot dialog. Each route
			// control gets a fresh printer bean.
			boolean hasDispatchCards = systemSettingsAndModulesMgr.hasModule(ABSModules.DISPATCHCARDS);
			if (hasDispatchCards && !ABSSystemUtils.isLinuxOS()) {
				if (deliveryScans != null && !deliveryScans.isEmpty() && !"OutscanDeliveryLot".equals(dialogCode)) {
					for (RouteControl rc : routeControls) {
						long routeControlID = rc.getID();
						PrintDispatchCardsToTextFile printDispatchCardsToTextFile = Main.getBean(PrintDispatchCardsToTextFile.class);
						printDispatchCardsToTextFile.initialize(deliveryDate);
						printDispatchCardsToTextFile.printDispatchCards(proxyPL, deliveryScans, routeControlID);
					}
				}
			}
		} catch (Exception e) {
			// Errors are returned, not thrown. The exception message is added to the list, the
			// exception is handled, and finally still ends the nested session.
			if (errors == null) {
				errors = new ArrayList();
			}
			errors.add("Error: " + e.getMessage());
			ExceptionHandlerServer.handle(e);
			return errors;
		} finally {
			if (dummySession != null && nestedSessionStarted){
				ServerSessionMgr.endNestedSession();
			}
		}
		return errors;
	}

	public PackingNote processDeliveryNote(ProxyCallbackProgressListenerWithLogger proxyPL, PersistentObject pn, Plant plant, boolean correctionTicket, boolean onSiteInventory)throws ServerArchipelException{
		return processDeliveryNote(proxyPL, pn, plant, correctionTicket, onSiteInventory, false);
	}

	/**
	 * Checks without waiting that the packing note is not locked or changed, then lets
	 * PackingNoteProcessor process it with the three flags. The note must be a PackingNote.
	 */
	public PackingNote processDeliveryNote(ProxyCallbackProgressListenerWithLogger proxyPL, PersistentObject pn, Plant plant, boolean correctionTicket, boolean onSiteInventory, boolean updateEmailStatus)throws ServerArchipelException{
		try{
			pdPackingNote.checkTimestamp((PackingNote)pn,"NOWAIT");
		} catch (RecordChangedException ex) {
			// A changed record reports the user ID and timestamp of the change.
			throw new RecordChangedException(ex.getPOUpdateInfo(),this.getResourceBundle().getString("Packingnote_is_locked") + " User name : "+ex.getPOUpdateInfo().getSystemUserID() + " at timestamp : " + ex.getPOUpdateInfo().getTimestamp());
		} catch (ServerArchipelException sae){
			// Any other lock failure rolls back the transaction before reporting the note as
			// locked.
			Transaction.rollback();
			throw new ServerArchipelException(this.getResourceBundle().getString("Packingnote_is_locked"),sae.getOriginalMessage());
		}
		//TODO define the class where all setting keys are stored. Use this key in PackingNoteProcessor
		PropertiesChecked processingParameters = new PropertiesChecked(null);
		processingParameters.setBooleanProperty("correctionTicket", correctionTicket);
		processingParameters.setBooleanProperty("onSiteInventory", onSiteInventory);
		processingParameters.setBooleanProperty("updateEmailStatus", updateEmailStatus);
		PackingNoteProcessor pnp = Main.getBean(PackingNoteProcessor.class);
		return pnp.process( proxyPL,pn.getID(),plant,null,processingParameters);
	}


	public List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID, long customerID, long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Timestamp ts, Date deliveryDate, int origin, long processBusinessUnitID, long internalProcBusinessUnitID,	boolean checkInvoiceBU, boolean addRQA) throws ServerArchipelException{
		return addDeliveryNoteLinesForCounting(packingNoteID, customerID, distributionPointID, sequenceNumber, invoiceBusinessUnitID, fromContract, ts, deliveryDate, origin, processBusinessUnitID, internalProcBusinessUnitID,	checkInvoiceBU, addRQA, -1, false);
	}
	/**
	 * Adds counting lines to an existing note or, with a note ID of 0 or below, without one. For
	 * an existing note the timestamp is checked first, so a concurrent change is refused.
	 */
	public List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID, long customerID, long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Timestamp ts, Date deliveryDate, int origin, long processBusinessUnitID, long internalProcBusinessUnitID,	boolean checkInvoiceBU, boolean addRQA, long correctionReasonCodeID, boolean hasInternalCalcAndOverallUniqueID) throws ServerArchipelException{
		List<PackingNoteLine> lines = null;
		try {
			if (packingNoteID > 0) {
				try{
					PackingNote pn = new PackingNote(packingNoteID);
					pn.setTimestamp(ts);
					pdPackingNote.checkTimestamp(pn);
				} catch (RecordChangedException ex) {
					throw new RecordChangedException(ex.getPOUpdateInfo(),this.getResourceBundle().getString("Packingnote_is_locked"));
				}
			}
			lines = pdPackingNoteLine.addDeliveryNoteLinesForCounting(packingNoteID, customerID, distributionPointID, sequenceNumber, invoiceBusinessUnitID, fromContract, deliveryDate, origin, processBusinessUnitID, internalProcBusinessUnitID,	checkInvoiceBU, addRQA, correctionReasonCodeID, hasInternalCalcAndOverallUniqueID);
		}catch (ServerArchipelException ex){
			// Errors are passed on only for an existing note. Otherwise they are swallowed and
			// null is returned.
			if (packingNoteID > 0) {
				throw ex;
			}
		}
		return lines;
	}

	/**
	 * Reads CREATEPNLINEPERDELSCHEME, treating a read failure as off, and returns unless it is on.
	 */
	public void createPackingNoteLinePerDeliverySchemeNoSER(PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
		boolean createPnlLinePerDelScheme=false;
		try {
			createPnlLinePerDelScheme = systemSettingsAndModulesMgr.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"can not create CREATEPNLLINEPERDELSCHEME");
		}
		if (!createPnlLinePerDelScheme) {
			return;
		}
		createPackingNoteLinePerDeliverySchemeNoSER(createPnlLinePerDelScheme, pnl, pn);
	}

	public void createPackingNoteLinePerDeliverySchemeNoSER(boolean createPnlLinePerDelSchemeSysSetting, PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
		if (!createPnlLinePerDelSchemeSysSetting){
			return;
		}
		// The product list is taken as of today for the note's customer and the line's product,
		// size and finishing method.
		ProductListPerCustomer plpc = this.pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
		createPackingNoteLinePerDeliverySchemeNoSER(createPnlLinePerDelSchemeSysSetting, plpc, pnl, pn);
	}

	public void createPackingNoteLinePerDeliverySchemeNoSER(boolean createPnlLinePerDelSchemeSysSetting, ProductListPerCustomer plpc, PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
		if (!createPnlLinePerDelSchemeSysSetting){
			return;
		}
		if (plpc == null){
			return;
		}
		ArrayList deliveryschemes = null;
		DeliverySchemeProcedures dsProcedures = null;
		// Only product lists without straight even exchange get delivery schemes. A null scheme
		// list leaves dsProcedures null, and the last overload then does nothing.
		if (!plpc.isStraightEvenExchange()){
			deliveryschemes = pdStandardDeliveryLine.getAllDeliverySchemes(plpc.getID());
			if (deliveryschemes != null){
				dsProcedures = Main.getBean(DeliverySchemeProcedures.class);
			}
		}
		createPackingNoteLinePerDeliverySchemeNoSER(dsProcedures, createPnlLinePerDelSchemeSysSetting, deliveryschemes, plpc, pnl, pn);
	}

	public void createPackingNoteLinePerDeliverySchemeNoSER(DeliverySchemeProcedures dsProcedures, boolean createPnlLinePerDelSchemeSysSetting, ArrayList deliveryschemes, ProductListPerCustomer plpc, PackingNoteLine pnl, PackingNote pn) {
		if (!createPnlLinePerDelSchemeSysSetting){
			return;
		}
		if (plpc == null){
			return;
		}
		if (dsProcedures == null){
			return;
		}
		if (!plpc.isStraightEvenExchange() && deliveryschemes!= null) {
			Iterator it = deliveryschemes.iterator();
			DeliveryScheme foundDS = null;
			StandardDeliveryLine foundSDL = null;

			// The first standard delivery line whose scheme is active on the note's delivery date
			// is used. When none is active, the first line is used regardless of its dates.
			while (it.hasNext() && foundDS == null) {
				StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
				DeliveryScheme ds = sdl.getDeliveryScheme();
				if (DeliverySchemeProcedures.isDeliverySchemeActive(ds, pn.getDeliveryDate())){
					foundDS = ds;
					foundSDL = sdl;
				}
			}
			if (foundDS == null){ //use first with daten inactive/not available
				foundSDL = (StandardDeliveryLine) deliveryschemes.get(0);
				foundDS = foundSDL.getDeliveryScheme();
			}
			if (foundDS != null) {
				// The new record is flagged for insert, with the delivered amount and 0 still to
				// deliver. It is only attached to the line here, not stored.
				PnLinePerDelSchemeNonSee pnlds = new PnLinePerDelSchemeNonSee();
				pnlds.setPackingNoteLine(pnl);
				pnlds.setDeliveryScheme(foundDS);
				pnlds.setDbFlag('I');
				pnlds.setStartDate(foundSDL.getDateActive());
				pnlds.setDeliveredQty(pnl.getDeliveredAmount());
				pnlds.setToBeDeliveredQty(0);
				pnl.addPnLinePerDelSchemeNonSee(pnlds);
			}
		}
	}


    /**
     * Straight even exchange counterpart; the product list comes from the issue lookup as of
     * today.
     */
    public void createPackingNoteLinePerDeliveryScheme(PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
        ProductListPerCustomer plpc = 
            pdProductListPerCustomer.getProductListPerCustomerForIssue(new Date(System.currentTimeMillis()), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
        createPackingNoteLinePerDeliveryScheme(plpc, pnl, pn);
    }

    public void createPackingNoteLinePerDeliveryScheme(ProductListPerCustomer plpc, PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
        ArrayList deliveryschemes = null;
        if (plpc == null) return;
        // Schemes are read only for straight even exchange product lists, so the last overload
        // does nothing for others.
        if (plpc.isStraightEvenExchange()){
            deliveryschemes = pdStandardDeliveryLine.getAllDeliverySchemes(plpc.getID());
        }
        createPackingNoteLinePerDeliveryScheme(plpc, deliveryschemes, pnl, pn); 
    }

    public void createPackingNoteLinePerDeliveryScheme(ProductListPerCustomer plpc, ArrayList deliveryschemes, PackingNoteLine pnl, PackingNote pn) {
        
        if (plpc == null) return;
        // A null or empty scheme list creates nothing. Otherwise the first scheme active on the
        // delivery date, or else the first one listed, is linked with the delivered amount.
        if (plpc.isStraightEvenExchange() && deliveryschemes != null && !deliveryschemes.isEmpty()) {
            Iterator it = deliveryschemes.iterator();
            DeliveryScheme foundDS = null;
            StandardDeliveryLine foundSDL = null;
            while (it.hasNext() && foundDS == null) {
                StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
                DeliveryScheme ds = sdl.getDeliveryScheme();
                if (DeliverySchemeProcedures.isDeliverySchemeActive(ds, pn.getDeliveryDate())){
                    foundDS = ds;
                    foundSDL = sdl;
                }
            }
            if (foundDS == null) {
                foundSDL = (StandardDeliveryLine)deliveryschemes.get(0);
                foundDS = foundSDL.getDeliveryScheme();
            }
            
            PackingNoteLinePerDelScheme pnlds = new PackingNoteLinePerDelScheme();
            pnlds.setPackingNoteLine(pnl);
            pnlds.setDeliveryScheme(foundDS);
            pnlds.setDbFlag('I');
            pnlds.setStartDate(foundSDL.getDateActive());
            pnlds.setDeliveredQty(pnl.getDeliveredAmount());
            pnl.addPackingNoteLinePerDeliveryScheme(pnlds);
            
        }
    }

    
    /**
     * Removes the delivery variation link from every rental quantity adjustment of that variation.
     * A failed list read is handled and leaves nothing to do.
     */
    public void updateRQA(long dvID) throws ServerArchipelException
    {
        ArrayList allRQAForDV = null;
        RentalQuantityAdjustment rqa = null;
        try {
            allRQAForDV = pdRentalQuantityAdjustment.getRQAForDelVar(dvID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            allRQAForDV = null;
        }
        if (allRQAForDV != null) for (int i = 0; i < allRQAForDV.size(); i++) {
            try {
                rqa = (RentalQuantityAdjustment)allRQAForDV.get(i);
                if (rqa != null) {
                    pdRentalQuantityAdjustment.load(rqa);
                    rqa.setDeliveryVariation(null);
                    pdRentalQuantityAdjustment.store(rqa);
                }
            }
            catch (Exception ex) {
                // A unique or primary key violation while clearing the link falls back to
                // updateRentalQtyAndSetNullDelVar. Other errors are handled per record, and the
                // loop goes on.
                if (ex instanceof UniqueConstrainedException
                    || (ex instanceof SQLException
                        && (
                            ((SQLException)ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX
                         || ((SQLException)ex).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED
                                   )
                      )
                   ) {
                    pdRentalQuantityAdjustment.updateRentalQtyAndSetNullDelVar(rqa);
                }
                else {
                    ExceptionHandlerServer.handle(ex);
                }
            }
        }
    }

    
    /**
     * Returns whether a packing note passes the range filters of a selection and belongs to a
     * customer processed by the given business unit.
     */
    public boolean checkPackingNote(PackingNote pn, int selectionOn, String minDepotCode, String maxDepotCode, long minDepartmentCode, long maxDepartmentCode, String minPackDepCode, String maxPackDepCode, long businessunit_id ) 
        throws ServerArchipelException {
        // A minimum of a single space and a maximum of ZZZZZZ mean no plant department bound; real
        // bounds are compared with StringAsNumber.
        if (!(" ".equals(minPackDepCode)) && StringAsNumber.compareStringsAsNumbers(pn.getPlantDepartment().getCode(), minPackDepCode) < 0) {
            return false;
        }
        if (!("ZZZZZZ".equals(maxPackDepCode)) && StringAsNumber.compareStringsAsNumbers(pn.getPlantDepartment().getCode(), maxPackDepCode) > 0) {
            return false;
        }
        
        // Selection 2 filters on depot code. With a real bound, a note without route or depot
        // fails, and ZZZZZZZZZZZZ is the open maximum.
        if (selectionOn == 2) {
            if (!(" ".equals(minDepotCode))) {
                if (pn.getRoute() == null) {
                    return false;
                }
                if (pn.getRoute().getDepot() == null) {
                    return false;
                }
            }
            if (!(" ".equals(minDepotCode)) && StringAsNumber.compareStringsAsNumbers(pn.getRoute().getDepot().getCode(), minDepotCode) < 0) {
                return false;
            }
            if (!("ZZZZZZZZZZZZ".equals(maxDepotCode))) {
                if (pn.getRoute() == null) {
                    return false;    
                }
                if (pn.getRoute().getDepot() == null) {
                    return false;
                }
            }
            if (!("ZZZZZZZZZZZZ".equals(maxDepotCode)) && StringAsNumber.compareStringsAsNumbers(pn.getRoute().getDepot().getCode(), maxDepotCode) > 0) {
                return false;
            }
        }
        // Selection 3 filters on department number; 0 and 999999 are the open bounds.
        if (selectionOn == 3) {
            if (minDepartmentCode != 0) {
                if (pn.getDepartment().getNumber() < minDepartmentCode) {
                    return false;
                }  
            }
            if (maxDepartmentCode != 999999) {
                if (pn.getDepartment().getNumber() > maxDepartmentCode) {
                    return false;
                }                  
            }
        }
        // Any error in the business unit check counts as not matching.
        try {
            if (pdCustomer.isCustomerProcessedByBusinessUnit(pn.getCustomer().getID(), businessunit_id)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Refreshes stop and route control from the note's route and delivery date, creating a stop
     * when needed. Without a route control, stop and route control are cleared; without a route,
     * the stop number is also reset to 0.
     */
    public void updateStopAndRouteControl(PackingNote pn) throws ServerArchipelException {
        if (pn.getRoute() != null) {
            RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), pn.getDeliveryDate());
            if (rc != null) {
                determineAndFillStop(null, pn, rc, true);
            } else {
                pn.setStop(null);
                pn.setRouteControl(null);
            }
        } else {
            pn.setStop(null);
            pn.setStopNumber(0);
            pn.setRouteControl(null);
        }
    }

    
    /**
     * Returns -1 when SHOWDELVARBILLINGMETHOD cannot be read, which disables the billing method
     * calculation.
     */
    private int getSS_ShowDelVarBillingMethod() {
        int showDelVarBillingMethod = -1;
        try {
            showDelVarBillingMethod = systemSettingsAndModulesMgr.getIntSettingValue("SHOWDELVARBILLINGMETHOD");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        
        return showDelVarBillingMethod;
    }
    
    
    /**
     * Works only with the setting at 1. The product list's billing method is used when it is not
     * 0, otherwise the separately stored PLPC billing method. Size code * is looked up as size -1
     * on the first try. Errors leave -1.
     */
    public int calculateBillingMethodForDelVar(long customerID, Product product, SizeDefinition size, FinishingMethod fm, long deliveryDate) {
        int billingMethod = -1;
        int ss = getSS_ShowDelVarBillingMethod();
        ProductListPerCustomer plpc;
        Date date;
        if (ss == 1) { 
            try {
                plpc = pdProductListPerCustomer.getProductListPerCustomer(ABSDateUtils.fromLongToDate(deliveryDate), customerID, product.getID(), "*".equals(size.getCode()) ? -1 : size.getID(), fm.getID(), -1, false, true);
            } catch (Exception e) {
                plpc = null;
            }
            try {
                if (plpc != null && plpc.getBillingMethod() != 0) {
                    billingMethod = plpc.getBillingMethod();
                }
                else {
                    date = ABSDateUtils.fromLongToDate(deliveryDate);
                    billingMethod = pdProductListPerCustomer.getPLPCBillingMethod(customerID,product.getID(),size.getID(),fm.getID(), date);
                }
            }
            catch (Exception e) {
                ExceptionHandler.handle(e, "");
            }
            
        }
         
        return billingMethod;
    }
    
    
    /**
     * Active routes for the plant of the customer's processing business unit for PWB products.
     */
    public ArrayList getAllActiveRoutesForTSPWB(long dayID, long customerID, long date) throws ServerArchipelException {
        Date activeDate = ABSDateUtils.fromLongToDate(date);
        long processingBU = pdCustomerActivities.getProcessBUForPWBProduct(customerID);
        return pdRoute.getAllActiveRoutesForTS(pdPlant.getPlantForBusinessUnit(processingBU), dayID, customerID, activeDate);
    }
    
    
    public ArrayList getAllActiveRoutesForTS(long plantID, long dayID, long customerID, long date) throws ServerArchipelException {
        Date activeDate = ABSDateUtils.fromLongToDate(date);
        return pdRoute.getAllActiveRoutesForTS(plantID, dayID, customerID, activeDate);
    }
    
    
    /**
     * Finds the delivery date a work order needs, either near a requested future date or, without
     * one, from today plus the lead days.
     */
    public Date getNeededDateForWOrkOrderGeneration(long lfutureDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, int addNrDays ) throws ServerArchipelException {
        
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Date today = ABSDateUtils.getTruncSysdate();
        int defaultDelDays = systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTREQUESTEDDELDAYS");
        // addNrDays -1 takes the lead days from DEFAULTREQUESTEDDELDAYS. With 2 lead days and
        // today T, the earliest start is T+2.
        Date initialStartDate = ABSDateUtils.getDatePlusDays(today, addNrDays == -1 ? defaultDelDays: addNrDays);
        Date neededDate = null;
        // -999 marks that no future date was requested.
        if (lfutureDate != -999) {
            Date futureDate = ABSDateUtils.fromLongToDate(lfutureDate);
            Date startDate = ABSDateUtils.fromLongToDate(lfutureDate); 
            Date nextDeliveryDate = null;
            
            // step back one day at a time until the next delivery date falls before the future date
            do {
                // Steps back from the future date F until the next delivery date falls before F.
                // With deliveries on F-2 and F, starts F and F-1 give F, and start F-2 gives F-2
                // and stops. If the start drops below T plus lead days first, the last date found
                // is kept.
                nextDeliveryDate = contractService.getNextDeliveryDate(deliverySchemesProcedures, wearerID, startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays); 
                
                neededDate = nextDeliveryDate;    
                if (ABSDateUtils.compareSQLDates(nextDeliveryDate, futureDate) < 0) break;
                startDate = ABSDateUtils.getDatePlusDays(startDate, -1);
            } while (ABSDateUtils.compareSQLDates(startDate, initialStartDate) >= 0);
            
            
        }
        // Without a future date, or when nothing was found, the next delivery date from the
        // earliest start is used.
        if (neededDate == null) {
            neededDate = contractService.getNextDeliveryDate(deliverySchemesProcedures, wearerID, initialStartDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
        }
        
        return neededDate;
    }
    

    /**
     * Updates the customer note's status, processes every non-cancelled note linked to it, and
     * finally refreshes the customer note's delivered quantities.
     */
    public void processCustomerDeliveryNote(PackingNote pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException {
        pdPackingNote.updateStatusCustomerPackingNote(pn.getID());
        ArrayList<PackingNote> allLinkedNotes = pdPackingNote.getAllLinkedNotes(pn.getID());
        Status statusCancelled = deliveryService.getStatus("PN", "40");
        for (PackingNote linkedNote : allLinkedNotes ) {
            if (linkedNote.getStatus().getID() != statusCancelled.getID() ) {
                // Delivered quantities are copied to the linked note's lines before it is
                // processed.
                pdPackingNoteLine.updateDeliveredQtyOnLinkedPNline(linkedNote.getID());
                deliveryService.processDeliveryNote(null, linkedNote, plant, correctionTicket, onSiteInventory);
            }
        }
        pdPackingNote.updateDeliveredQtyCustomerPackingNote(pn.getID());
    }

    
    /**
     * Creates a stored bulk packing note with status PN 10, origin 14, today's dates and the
     * session's business unit. Distribution point, delivery point and transport article come from
     * the first note, so the list must not be empty.
     */
    public PackingNote createBulkPackingNoteForMultiReadOutscanShipment(List<PackingNote> packingNotes) throws ServerArchipelException {
        PackingNote pn = new PackingNote();
        Status status = new Status(appServerCache.getStatusID("PN", "10", getSession().getLocale()));
        pdStatus.loadInfo(status);
        pn.setNoteNumber(pdPackingNote.getNoteNumber(getSession()
            .getCurrentBusinessUnit().getCode()));
        pn.setProductionDate(new Date(System.currentTimeMillis()));
        pn.setDeliveryDate(new Date(System.currentTimeMillis())); 
        pn.setStatus(status);
        pn.setPlantDepartment(getSession().getDefaultPlantDepartmentForSession()); 
        pn.setProcessBU(getSession().getCurrentBusinessUnit());
        pn.setDistributionPoint(packingNotes.get(0).getDistributionPoint());
        pn.setDeliveryPoint(packingNotes.get(0).getDeliveryPoint());
        pn.setTransportArticle(packingNotes.get(0).getTransportArticle());
        pn.setInvoiceBU(getSession().getCurrentBusinessUnit());
        pn.setOriginalDate(new Date(System.currentTimeMillis()));
        pn.setOrigin(14);
        long bulkPackingNoteID = pdPackingNote.create(pn);
        pn.setID(bulkPackingNoteID);
        // Links every note to the new bulk note and builds its summed lines.
        addLineToBulkPackingNote(pn, packingNotes);
        return pn;
    }

    public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote) throws ServerArchipelException {
        processPackingNotesLinkedToBulkDeliveryNote(bulkPackingNote, true);
    }

    
    /**
     * Processes every note linked to the bulk note, closes the bulk note with status PN 40 and,
     * when asked, copies its container to the linked notes. Errors are handled, not thrown.
     */
    public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException {
        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("bulkpackingnote", 1, Long.valueOf(bulkPackingNote.getID()), 9);
            ArrayList<PackingNote> packingNotes = pdPackingNote.getCollection(sc);
            if(packingNotes != null) {
                for (PackingNote pn : packingNotes) {
                    // For company code ELI, delivered quantities are first set to the ordered ones
                    // on all lines.
                    if (CustomerCode.ELI.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {
                        pdPackingNoteLine.updateDeliveredWithOrderedAllPackingNoteLines(pn);
                    }
                    deliveryService.processDeliveryNote(null, pn, getSession().getCurrentBusinessUnit().getPlant(), false, false);
                }
            }
            pdPackingNote.loadInfo(bulkPackingNote);
            bulkPackingNote.setStatus(new Status(
                appServerCache.getStatusID("PN", "40", getSession().getLocale())));
            pdPackingNote.store(bulkPackingNote);
            if (copyContainer) {
                copyContainerFromBulkPackingNoteToCPNs(bulkPackingNote.getID());
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }
    
    
    /**
     * Rebuilds the bulk note's lines: all links and lines are removed first and then recreated
     * from the given notes.
     */
    public void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
        pdPackingNote.updateLinkForAllPackingNotesFromBulkToNull(bulkPackingNote.getID());
        pdPackingNoteLine.deleteLinesOnBulkPackingNote(bulkPackingNote);
        addLineToBulkPackingNote(bulkPackingNote, packingNotes);
    }
    
    
    /**
     * Links each note to the bulk note and merges the lines of all notes by product, size and
     * finishing method.
     */
    private void addLineToBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
        Map<ProductSizeFinishingMethodDTO, PackingNoteLine> packingNoteLinesMap = new HashMap<>();
        
        for (PackingNote pn : packingNotes) {
            pdPackingNote.updatePackingNoteWithBulkPackingNote(pn, bulkPackingNote.getID());
            pn.setAllPackingNoteLines(pdPackingNoteLine.loadAll(pn.getID()));
            
            pn.getAllPackingNoteLines().forEach(pnl -> addToMapOrUpdateQuantities(packingNoteLinesMap, pnl));
            
        }
 
        // The first line loaded for each key becomes the bulk line. Its ID is reset to -1, it
        // moves to the bulk note, location, remark and replacement and rent values are cleared,
        // and it is created as a new line with origin 1.
        for (Map.Entry<ProductSizeFinishingMethodDTO, PackingNoteLine> packingNoteLine : packingNoteLinesMap.entrySet()) {
            PackingNoteLine pnl = packingNoteLine.getValue();
            pnl.setID(-1L);
            pnl.setPackingNote(bulkPackingNote);
            pnl.setDeliveredCogQty(0);
            pnl.setLocation(null);
            pnl.setRemarkForPackingInstructions(null);
            pnl.setAutoReplacementQty(0);
            pnl.setReplacementQty(0);
            pnl.setReplacementLossQty(0);
            pnl.setUpdateRentQty(0);
            pnl.setOrigin(1);
            pdPackingNoteLine.create(pnl, false);
        }
    }
    
    /**
     * ProductSizeFinishingMethodDTO is the map key, so its equality decides which lines merge.
     */
    private void addToMapOrUpdateQuantities(Map<ProductSizeFinishingMethodDTO,PackingNoteLine> packingNoteLinesMap, PackingNoteLine pnl) {
        ProductSizeFinishingMethodDTO key = new ProductSizeFinishingMethodDTO(pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
        if (packingNoteLinesMap.containsKey(key)) {
            updateQuantitiesOnBulkPackingNoteLine(pnl, packingNoteLinesMap.get(key));
        } else {
            packingNoteLinesMap.put(key, pnl);
        }
    }

    /**
     * Adds the six quantities of a further line to the kept line; delivered amounts 3 and 5 give
     * 8.
     */
    private void updateQuantitiesOnBulkPackingNoteLine(PackingNoteLine newPnLine, PackingNoteLine pnLine) {
        pnLine.setToBeDeliveredAmount(pnLine.getToBeDeliveredAmount() + newPnLine.getToBeDeliveredAmount());
        pnLine.setStandardAmount(pnLine.getStandardAmount() + newPnLine.getStandardAmount());
        pnLine.setVariationAmount(pnLine.getVariationAmount() + newPnLine.getVariationAmount());
        pnLine.setDeliveredAmount(pnLine.getDeliveredAmount() + newPnLine.getDeliveredAmount());
        pnLine.setActualDelivery(pnLine.getActualDelivery() + newPnLine.getActualDelivery());
        pnLine.setScannedQty(pnLine.getScannedQty() + newPnLine.getScannedQty());
    }

	
	/**
	 * This method will check if for the bulk packing note that is linked to the normal packing notes 
	 * there was scanned a container in the packing note container page.
	 * If yes, then for all normal packing notes this newly scanned container will be copied.
	 * @param bulkPackingNote Id of the bulk packing note
	 * @throws ServerArchipelException
	 */
	public void copyContainerFromBulkPackingNoteToCPNs(long bulkPackingNote) throws ServerArchipelException {
		// Copies the bulk note's container to every note linked to the bulk note.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("bulkpackingnote", 1, bulkPackingNote, 9);
		
		ArrayList<PackingNote> all = pdPackingNote.getCollection(sc);
		PackingNoteContainer pnc = pdPackingNoteContainer.getPackingNoteContainerFromPN(bulkPackingNote);
		if (pnc != null) {
			pdPackingNoteContainer.loadInfo(pnc);
			
			// One container object is reused: its packing note ID is changed and create is called
			// once per linked note, without a container scan.
			for(PackingNote pnb : all) {
				pnc.setPackingNoteID(pnb.getID());
				pnc.setCreateContainerScanAfterStore(false);
				pdPackingNoteContainer.create(pnc);			
			}
		}				
	}
	
	/**
	 * Gets packing sequence for delivery variation or for altered product.
	 * @param productID delivered product ID
	 * @return packing sequence
	 * @throws ServerArchipelException
	 */
	public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException {
		// A negative sequence from the delivery-variation lookup falls back to the product's own
		// packing sequence.
		int packingSequence = pdProduct.getPackingSequenceForDeliveryVariations(productID);
		if(packingSequence < 0) {
			Product product = new Product(productID);
			pdProduct.loadInfo(product);
			packingSequence = product.getPackingSequence();
		}
		return packingSequence;
	}
	
	/**
	 * Creates the list of PackingNoteLines from list of PackingNotes.
	 * @param packingNotes
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> packingNotes) throws ServerArchipelException {
		// Each loaded line gets its note set, so callers see which note a line came from.
		List<PackingNoteLine> packingNoteLines = new ArrayList<PackingNoteLine>();
		for(PackingNote pn : packingNotes) {
			List<PackingNoteLine> packingNoteLinesCurrentPN = pdPackingNoteLine.loadALLForMultireadShipment(pn.getID());			
			for(PackingNoteLine pnl : packingNoteLinesCurrentPN) {
				pnl.setPackingNote(pn);
			}			
			packingNoteLines.addAll(packingNoteLinesCurrentPN);
		}		
		return packingNoteLines;
	}
	
	/**
	 * Stores PackingNoteContainer to DB from Packing Note List for multi read shipment
	 * and updates container.
	 * @param containerID
	 * @param bulkPackingNote
	 * @param packingNotes
	 * @throws ServerArchipelException 
	 */
	public void updateContainersForMultiReadPackingNotes(long containerID, PackingNote bulkPackingNote,
		List<PackingNote> packingNotes) throws ServerArchipelException {

		long transactionTypeID = 0;
		try {
			transactionTypeID = 540L;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		long stayID = 0;
		try {
			// Stay ID for type 2 and code 20 in the session locale; a failed read is logged and
			// leaves 0.
			stayID = appServerCache.getStayID(2, 20, getSession().getLocale());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		Container container = new Container(containerID);
		pdContainer.loadInfo(container);
		// A container link is created for the bulk note and for each listed note that lacks one.
		// Listed notes are handled last to first, so the container's last note number ends up from
		// the first listed note that got a new link.
		if (bulkPackingNote != null) {
			createPackingNoteContainerIfNotExists(stayID, container, bulkPackingNote);
		}
		
		if (packingNotes != null) {
			for (int i = packingNotes.size() - 1; i >= 0; i--) {
				PackingNote pn = packingNotes.get(i);
				createPackingNoteContainerIfNotExists(stayID, container, pn);
			}
		}
		// One container scan is written per call, with the distribution point the container has
		// after the updates.
		ContainerScan cs = container.makeScan(getSession().toUserSession(),	transactionTypeID);
		cs.setDistributionPoint(container.getDistributionPoint());
		pdContainerScan.create(cs);
	}
	
	/**
	 * The container's stay and shipment data change only when a new link is created.
	 */
	private void createPackingNoteContainerIfNotExists(long stayID, Container container, PackingNote pn) throws ServerArchipelException {
		if (!pdPackingNoteContainer.existsPackingNoteContainerForPN(pn.getID(), container.getID())) {
			PackingNoteContainer packingNoteContainer = createPackingNoteContainer(pn, container);
			pdPackingNoteContainer.create(packingNoteContainer);
			updateContainerForPackingNoteMultiRead(container, pn, stayID);
		}
	}
	
	private PackingNoteContainer createPackingNoteContainer(PackingNote bulkPackingNote, Container container) throws ServerArchipelException {
		PackingNoteContainer packingNoteContainer = new PackingNoteContainer();
		packingNoteContainer.setContainer(container);
		packingNoteContainer.setPackingNoteID(bulkPackingNote.getID());
		// The sequence number is the next free one for that note; all weights start at zero.
		packingNoteContainer.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(bulkPackingNote.getID()));
		packingNoteContainer.setTareWeight(0d);
		packingNoteContainer.setGrossWeight(0d);
		packingNoteContainer.setSoilPortion(0d);
		packingNoteContainer.setWeightDecimals(0);
		packingNoteContainer.setCreateContainerScanAfterStore(false);
		return packingNoteContainer;
	}
	
	/**
	 * Moves current stay, business unit and distribution point into the previous or last fields
	 * before overwriting them, and counts one more shipment.
	 */
	private void updateContainerForPackingNoteMultiRead(Container container, PackingNote packingNote, long stayID) throws ServerArchipelException {
		pdContainer.loadInfo(container);
		container.setPrevStay(container.getStay());
		container.setStay(new Stay(stayID));
		container.setStayChangeDate(new Timestamp(System.currentTimeMillis()));
		container.setLastOutScanDate(new Timestamp(System.currentTimeMillis()));
		container.setLastBusinessUnit(container.getBusinessUnit());
		container.setBusinessUnit(getSession().getCurrentBusinessUnit());
		if (container.getDistributionPoint() != null) {
			container.setLastDistributionPoint(new DistributionPointLink(container.getDistributionPoint().getID()));
		} else {
			container.setLastDistributionPoint(null);
		}
		container.setNumberOfShipments(container.getNumberOfShipments() + 1);
		container.setLastNoteNumber(packingNote.getNoteNumber());
		// The distribution point is taken from the packing note being outscanned
		container.setDistributionPoint(packingNote.getDistributionPoint()); 
		pdContainer.store(container);
	}
	
	/**
	 * Returns true if at least one product on on packing note lines is uniquely
	 * coded/authorisation code.
	 * 
	 * @param packingNote
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean hasScanProductsOnPackingNoteLines(PackingNote packingNote) throws ServerArchipelException {
		// Uses today's product list for each line; one uniquely coded product is enough.
		List<PackingNoteLine> packingNoteLines = pdPackingNoteLine.loadAll(packingNote.getID());
		if (packingNoteLines != null) {
			for (PackingNoteLine pnl : packingNoteLines) {
				ProductListPerCustomer plpc =  pdProductListPerCustomer.getProductListPerCustomer(
						new java.sql.Date(System.currentTimeMillis()),
						packingNote.getCustomer().getID(),
						pnl.getProduct().getID(),
						pnl.getSizeDefinition().getID(),
						pnl.getFinishingMethod().getID(),
						-1,
						false,
						true);
				if (plpc != null && plpc.isCodeUniquely() ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Update all packing notes with bulk_packingNote = null
	 * @param packingNotes
	 * @throws ServerArchipelException
	 */
	public void updateAllPakingNotesWithBulkPackingNoteNull(List<PackingNote> packingNotes) throws ServerArchipelException {
		for(PackingNote pn : packingNotes){
			pdPackingNote.updatePackingNoteWithBulkPackingNoteNull(pn);
		}
	}
	
	/**
	 * Finds list of available customers for the picked up containers of the 
	 * attached route control.
	 * 
	 * @param routeControl
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<Customer> findAllCustomersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		// A null route control is refused with IllegalArgumentException.
		if (routeControl == null) {
			throw new IllegalArgumentException();
		}
		
		// Customers of stops that are not moved out or cancelled; each is loaded in full.
		List<Customer> customers = pdRouteControl.getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(routeControl);
		for(Customer c : customers) {
			pdCustomer.loadInfo(c);
		}
		return customers;
	}	

	/**
	 * Returns all available containers for the given route control and the selected customer.
	 * 
	 * @param routeControl
	 * @param customer
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<PickedUpContainers> findPickedUpContainersForCustomer(RouteControl routeControl, Customer customer) throws ServerArchipelException {
		List<PickedUpContainers> pickedUpContainers = pdPickedUpContainers.findContainersForCustomer(routeControl, customer);
		return loadDetailsOnPickedUpContainers(pickedUpContainers);
	}
	
	/**
	 * Returns all available containers for the given route control.
	 * 
	 * @param routeControl
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<PickedUpContainers> findPickedUpContainersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		List<PickedUpContainers> pickedUpContainers = pdPickedUpContainers.findContainersForRouteControl(routeControl);		
		return loadDetailsOnPickedUpContainers(pickedUpContainers);		
	}	
	
	/**
	 * Loads stop, container type, distribution point and its department on every entry; the list
	 * is changed in place and returned.
	 */
	public List<PickedUpContainers> loadDetailsOnPickedUpContainers(List<PickedUpContainers> pickedUpContainers) throws ServerArchipelException {
		for(PickedUpContainers c : pickedUpContainers) {
			pdStop.load(c.getStop());
			pdContainerType.loadInfo(c.getContainerType());
			pdDistributionPoint.loadInfo(c.getDistributionPoint());
			pdDepartment.loadInfo(c.getDistributionPoint().getDepartment());
		}		
		return pickedUpContainers;
	}
	
	/**
	 * Only a route control without any picked-up containers gets the proposed pick-ups created.
	 */
	public void addContainerPickedUpsIfNeededAtInitialization(RouteControl routeControl) throws ServerArchipelException {
		List<PickedUpContainers> pickedUpContainers = findPickedUpContainersForRouteControl(routeControl);
		
		if(pickedUpContainers == null || pickedUpContainers.isEmpty()) {
			pickedUpContainers = pdPickedUpContainers.findContainerPickupToAddToRouteControl(routeControl);
			for(PickedUpContainers p : pickedUpContainers) {
				pdPickedUpContainers.create(p);
			}
		}
	}
	
	/**
	 * Reverses an OR pack on a delivery note line, either by disconnecting it or by cancelling it.
	 */
	public void disconnectORPack(PackingNoteLine pnl, Long uniqueItemID, int undoMode, String chargeNumber) throws ServerArchipelException {
		UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(uniqueItemID);
		// undo mode 1 cancels the whole pack, any other mode disconnects the pack and its content
		if (undoMode != 1) {
			// The line's delivered quantity drops by one for the pack, then the pack and each item
			// in it are disconnected.
			pdPackingNoteLine.updateDeliveredQty(true, -1, pnl.getID(), true);			
			disconnectORItem(pnl, uniqueItem);
			List<UniqueItemNonPool> uiListPackContent = pdUniqueItem.getAllUniqueItemForORPackContent(uniqueItem.getID());			
			for (UniqueItemNonPool uiPackContent : uiListPackContent) {
				pdUniqueItem.load(uiPackContent);
				disconnectORItem(pnl, uiPackContent);
			}
		} else {
			// Mode 1 cancels the pack with the reason code for cancelled OR packs, the session
			// employee and the charge number.
			long employeeID = getSession().getSysUserProfile().getEmployee().getID();
			long reasonCodeID = pdReasonCode.getReasonCodeForCancelORPacksForDN(false).getID();
			pdUniqueORPack.cancelPack(uniqueItem.getID(), reasonCodeID, employeeID, chargeNumber, 0);
		}		
	}
	
	/**
	 * Restores previous status and stay, clears the OR pack link, writes a cancelled transaction
	 * and deletes the item's delivery scans on this note.
	 */
	public void disconnectORItem(PackingNoteLine pnl, UniqueItem uniqueItem) throws ServerArchipelException {
		pdUniqueItem.updateUniqueItemPreviousStatusAndStay(uniqueItem);
		pdUniqueItem.updateUniqueItemORPack(uniqueItem.getID());
		scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);
		pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueItem.getID(), pnl.getPackingNote().getID());
	}	
	
	/**
	 * When (at least) one packing note is no pre packing note, return false
	 * 
	 * @param packingNoteIDs
	 * @return
	 * @throws ServerArchipelException 
	 */
	public boolean arePrePackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException {
		// Stops at the first note that is not a pre packing note; an empty list gives true.
		for (long pn : packingNoteIDs) {
			boolean isPrePacking = pdPackingNote.isPrePackingNote(pn);						
			if (!isPrePacking) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Reverses one outscan of a unique item on a packing note line.
	 */
	public void undoOutscan(PackingNoteLine pnl, Long uniqueItemID) throws ServerArchipelException {
		UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(uniqueItemID);
		// The note is reloaded; its delivery date and customer are used below.
		pnl.setPackingNote(pdPackingNote.loadInfoForErrorMessage(pnl.getPackingNote().getID()));
		
		// Pool items get their last distribution point restored, and pool items and pack type 2
		// products get their previous state back.
		if(uniqueItem.getPoolItem() == 1){
			pdUniqueItem.updateUniqueItemLastDistributionPoint(uniqueItem);
		}							
		if(uniqueItem.getPoolItem() == 1 || (pnl.getProduct() != null && pnl.getProduct().getPackType() == 2)) {
			pdUniqueItem.updateUniqueItemPreviousState(uniqueItem);
		}
		scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);
		// Customer owned items whose product charges washes only for customer owned goods set
		// decreaseCOG, which is passed negated to updateDeliveredQty.
		boolean decreaseCOG = uniqueItem.isCustomerOwned() 
			&& pdProductListPerCustomer.isProductChargeWashOnlyForCog(pnl.getPackingNote().getDeliveryDate(), 
				pnl.getPackingNote().getCustomer().getID(), uniqueItem.getProduct().getID(), 
				uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
		
		// The scanned quantity is lowered by one only when it is above 0.
		if (pnl.getScannedQty() > 0) {
			pdPackingNoteLine.updateByAddingToColumn("PACKINGNOTELINE", "PACKINGNOTELINE_ID", pnl.getID(), "SCANNEDQTY", -1);
		}
		// The delivered quantity drops by the number of delivery scans restored or deleted, which
		// is 1 unless wearer employment records exist.
		int numberOfUpdatedDeliveryScans = restoreDeliveryScans(pnl.getPackingNote().getID(), uniqueItem);
		pdPackingNoteLine.updateDeliveredQty(!decreaseCOG, -numberOfUpdatedDeliveryScans, pnl.getID(), true);		
	}
	
	public void updateUniqueItemWashes(long uniqueItemID) throws ServerArchipelException {
		UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(uniqueItemID);		
		char countWashesAt = systemSettingsAndModulesMgr.getStringSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "COUNTWASHESAT").charAt(0);
		long stayID = appServerCache.getStayID(1, 20, getSession().getLocale());
		if(countWashesAt == 'O' 
			|| (countWashesAt == 'I' && uniqueItem.getPrevStay().getID() == stayID)) {
			if(uniqueItem.getWashesTotal() > 0)
				pdUniqueItem.updateUniqueItemWashesTotal(uniqueItem.getID(), uniqueItem.getWashesTotal() - 1);
		}
	}
	
	/**
	 * Undoes the no-charge counting of a scanned item on a line. Non-charged scans lower a
	 * first-issue counter; charged scans lower the active-season counter outside a charged-washing
	 * season. Counters never go below 0.
	 */
	public void updateNoChargeQuantitiesOnPackingNoteLine(long packingNoteID, long uniqueItemID, PackingNoteLine packingNoteLine) throws ServerArchipelException {
		UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(uniqueItemID);
		ProductListPerCustomer productListPerCustomer = 
				pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(new java.sql.Date(System.currentTimeMillis()), uniqueItem);
		DeliveryScan deliveryScan = pdDeliveryScan.getDeliveryScanForPackingNoteAndUniqueItem(packingNoteID, uniqueItemID);
		pdPackingNoteLine.load(packingNoteLine);
		// Charge-wash-only values 0, 1 and 3 send customer owned items to the customer owned
		// first-issue counter.
		boolean chargWashesOnly = (productListPerCustomer.getChargeWashesOnlyForCOG() == 0 ||
				productListPerCustomer.getChargeWashesOnlyForCOG() == 1 ||
				productListPerCustomer.getChargeWashesOnlyForCOG() == 3);
		java.sql.Date pnDeliveryDate = pdPackingNote.getDeliveryDate(packingNoteID);
		boolean decreaseNoChargeSeason = 
			!pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(
				pnDeliveryDate, 
				productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), 
				productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getFinishingMethod().getID(), ABSDateUtils.getWeekNumber(pnDeliveryDate));
		
		// Without a delivery scan for note and item nothing changes, but the line is still stored.
		if(deliveryScan != null) {
			if(!deliveryScan.isChargeWashing()) {
				if(uniqueItem.isCustomerOwned() && chargWashesOnly) {
					if(packingNoteLine.getNoChargeFirstIssueCog() > 0)
						packingNoteLine.setNoChargeFirstIssueCog(packingNoteLine.getNoChargeFirstIssueCog() - 1);
				}
				else {
					if(packingNoteLine.getNoChargeFirstIssue() > 0)
						packingNoteLine.setNoChargeFirstIssue(packingNoteLine.getNoChargeFirstIssue() - 1);
				}
			}
			else {
				if(decreaseNoChargeSeason)
					if(packingNoteLine.getNoChargeActiveSeason() > 0)
						packingNoteLine.setNoChargeActiveSeason(packingNoteLine.getNoChargeActiveSeason() - 1);
			}
		}
		pdPackingNoteLine.store(packingNoteLine);
	}		
	
	/**
	 * With wearer employment, duplicate scans are deleted and the rest restored, and their count
	 * is returned. Otherwise all scans of the item on the note are deleted and 1 is returned.
	 */
	public int restoreDeliveryScans(long packingNoteID, UniqueItem uniqueItem) throws ServerArchipelException {
		boolean existsWearerEmploymentForDeliveryScan = pdDeliveryScan.existsWearerEmploymentForDeliveryScan(uniqueItem.getID(), packingNoteID);		
		int numberOfUpdatedDeliveryScans = 1;
		
		if(existsWearerEmploymentForDeliveryScan) {
			pdDeliveryScan.deleteDeliveryscanDuplicates(packingNoteID, uniqueItem.getID());						
			numberOfUpdatedDeliveryScans = pdDeliveryScan.restoreAllForCancelPackingNote(packingNoteID, uniqueItem.getID());			
		}
		else {
			pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueItem.getID(), packingNoteID);			
		}		
		return numberOfUpdatedDeliveryScans;
	}	



	/**
	 * Generates delivery notes for cleanroom batches, per batch or per distribution point and
	 * date, and closes the batches only when no String error appears.
	 */
	public List<PackingNote> generateDeliveryNoteForCleanroomBatch(ProxyCallbackProgressListener proxyPL, DTOCleanroomInfo dto) throws ServerArchipelException {
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		Status status = new Status(appServerCache.getStatusID("PN", "20", getSession().getLocale()));
		TransportArticle ta = (TransportArticle) pdTransportArticle.getDefaultTransportArticle();
		// -1 when the user profile has no employee.
		long employeeID = getSession().getSysUserProfile().getEmployee() != null ? getSession().getSysUserProfile().getEmployee().getID() : -1L;
		BatchJobContent dummyBatchJobContent = new BatchJobContent(-1L);

		ArrayList<PackingNote> deliveryNotes = new ArrayList<>();
		int crbDeliveryNotePerBatchSS = 0;
		try {
			// CRBDELIVERYNOTEPERBATCH 0, also used on a read failure, lets clean counts reuse an
			// existing note of the distribution point; any other value always creates a new note.
			crbDeliveryNotePerBatchSS = systemSettingsAndModulesMgr.getIntSettingValue("CRBDELIVERYNOTEPERBATCH");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");// default = 0
			crbDeliveryNotePerBatchSS = 0;
		}
		List<DTOPackingNoteForCleanroomBatch> deliveryAndRoutesforCleanroomBatchList = null;
		if(dto.isScanPerBatch()) {
			deliveryAndRoutesforCleanroomBatchList = pdCleanroomBatchCustomer.getDeliveryDateAndRouteForCleanroomBatch(dto.getBatchID());
		} else {
			deliveryAndRoutesforCleanroomBatchList = pdCleanroomBatchCustomer.getDeliveryDateAndRouteForCleanroomBatchList(dto.getDistribPointID(), dto.getDeliveryDate());		
		}				
		ArrayList<Object> errors = new ArrayList<Object>();

		boolean canCloseBatch = true;
		// Each entry is one cleanroom batch customer with its delivery date and route.
		for (DTOPackingNoteForCleanroomBatch deliveryAndRouteForCleanroomBatch : deliveryAndRoutesforCleanroomBatchList) {
			long cleanroomBatchCustomerID = deliveryAndRouteForCleanroomBatch.getCleanroomBatchCustomer().getID();
			if (dto.isScanPerBatch()) {
				createPackingNoteForDeliveryDateAndRouteControl(proxyPL, dto.getBatchID(), dto.getBatchNumber(), status, ta, employeeID, dummyBatchJobContent, deliveryNotes, errors,
						deliveryAndRouteForCleanroomBatch, crbDeliveryNotePerBatchSS, scanProcedures, cleanroomBatchCustomerID);
			} else {
				createPackingNoteForDeliveryDateAndRouteControl(proxyPL, deliveryAndRouteForCleanroomBatch.getCleanroomBatchCustomer().getCleanroomBatch().getID(), deliveryAndRouteForCleanroomBatch.getCleanroomBatchCustomer().getCleanroomBatch().getCleanRoomBatchNumber(), status, ta, employeeID, dummyBatchJobContent, deliveryNotes, errors,
						deliveryAndRouteForCleanroomBatch, crbDeliveryNotePerBatchSS, scanProcedures, cleanroomBatchCustomerID);
			}

			// an error of type String keeps the batch from being closed
			boolean generatedWithErrors = errors.stream().anyMatch(err -> err instanceof String);
			// The error list is shared by all entries, so once a String error appears, no batch of
			// this call is closed.
			if(generatedWithErrors) {
				canCloseBatch = false;
			}
			
		}
		// Closing sets every batch customer to CLOSED, then completes the batch itself, or per
		// distribution point only batches whose customers are all closed.
		if (canCloseBatch) {
			updateCRBStatusToClosed(deliveryAndRoutesforCleanroomBatchList);
			List<Long> cleanroomBatchIDList = new ArrayList<Long>();
			if(dto.isScanPerBatch()) {
				cleanroomBatchIDList.add(dto.getBatchID());
			} else {
				cleanroomBatchIDList = getListForBatchPerCustomer(deliveryAndRoutesforCleanroomBatchList);
			}
			
			pdCleanroomBatch.updateCleanroomBatchStatusToCompleted(cleanroomBatchIDList);		
		}

		return deliveryNotes;
	}

	/**
	 * Keeps the IDs of batches whose customers are all closed; a failed check is handled and
	 * counts as not closed. A batch may appear more than once.
	 */
	private List<Long>getListForBatchPerCustomer(List<DTOPackingNoteForCleanroomBatch> deliveryAndRoutesforCleanroomBatchList){
		CleanroomBatchPDHelper helper = Main.getBean(CleanroomBatchPDHelper.class);
		List<Long> cleanroomBatchIDList = new ArrayList<Long>();
		deliveryAndRoutesforCleanroomBatchList.forEach(p -> {
			boolean hasAllCBCClosed = false;
			try {
				hasAllCBCClosed = helper.hasAllCRBCClosed(p.getCleanroomBatchCustomer().getCleanroomBatch().getID());
			} catch (ServerArchipelException e) {
				ExceptionHandler.handle(e);				
			}
			if(hasAllCBCClosed) {
				cleanroomBatchIDList.add(p.getCleanroomBatchCustomer().getCleanroomBatch().getID());
			}
		});
		return cleanroomBatchIDList;
	}


	/**
	 * Each status update failure is handled on its own, so the remaining batch customers are still
	 * closed.
	 */
	private void updateCRBStatusToClosed(
			List<DTOPackingNoteForCleanroomBatch> deliveryAndRoutesforCleanroomBatchList)
					throws ServerArchipelException {
		for(DTOPackingNoteForCleanroomBatch dto: deliveryAndRoutesforCleanroomBatchList) {
			try {
				pdCleanroomBatchCustomer.updateColumn("CLEANROOMBATCHCUSTOMER", "CRBCUSTOMERSTATUS",dto.getCleanroomBatchCustomer().getID(), CRBCustomerStatus.CLOSED.get());
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handle(e);
			}
		}		
	}


	/**
	 * Builds notes for one cleanroom batch customer, first from its delivery scans, then from its
	 * clean counts. proxyPL is used without a null check, so it must be set.
	 */
	private void createPackingNoteForDeliveryDateAndRouteControl(ProxyCallbackProgressListener proxyPL, long cleanroomBatchID, long cleanroomBatchNumber, Status status,	TransportArticle ta, long employeeID, BatchJobContent dummyBatchJobContent, ArrayList<PackingNote> deliveryNotes,
			ArrayList errors, DTOPackingNoteForCleanroomBatch deliveryAndRouteForCleanroomBatch, int crbDeliveryNotePerBatchSS,  ScanProcedures scanProcedures, long cleanroomBatchCustomerID) throws ServerArchipelException {
		
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSStringUtils.getLocale(getSession().getCurrentLanguage().getCode()));
		
		proxyPL.setMessage("\n" + res.getString("msgBusinessUnit") + ": " + getSession().getCurrentBusinessUnit().getDescription() + ", " + res.getString("msgCleanRoomBatchNo") + ": " + cleanroomBatchNumber + ", "
				+ res.getString("msgCleanRoomBatchCustomerID") + ": " + cleanroomBatchCustomerID);
		
		long routeID = -1L;
		if (deliveryAndRouteForCleanroomBatch.getRouteForDeliveryDate() != null) {
			routeID = deliveryAndRouteForCleanroomBatch.getRouteForDeliveryDate().getID();
		}

		Date deliveryDate = deliveryAndRouteForCleanroomBatch.getDeliveryDate();

		/*
		 * 1. Generate delivery note
		 */
		ArrayList<DeliveryScan> deliveryScans = pdDeliveryScan.getAllDeliveryScansForBatchAndDistributionPoint(cleanroomBatchNumber, deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID(), cleanroomBatchCustomerID);
		// Scans already on a packing note are removed; the rest get links carrying distribution
		// point, department and customer numbers.
		if (deliveryScans != null && !deliveryScans.isEmpty()) {
			// remove already processed delivery scans
			Iterator it = deliveryScans.iterator();
			proxyPL.setMessage(res.getString("msgNoDeliveryScansToProcess") + ": " + deliveryScans.size());
			while (it.hasNext()) {
				DeliveryScan ds = (DeliveryScan) it.next();
				if (ds.getPackingNote() != null) {
					it.remove();
					continue;
				}
				// set the extended delivery (scan) transport object
				DistributionPoint dp = new DistributionPoint(ds.getDistributionPointLink().getID());
				pdDistributionPoint.load(dp);
				DistributionPointLink dpl = new DistributionPointLink(ds.getDistributionPointLink().getID());
				dpl.setDistributionPointNumber(dp.getDistributionPointNumber());
				DepartmentLink depLink = new DepartmentLink(dp.getDepartment().getID());
				Department dept = new Department(depLink.getID());
				pdDepartment.loadInfo(dept);
				depLink.setDepartmentNumber(dept.getNumber());
				CustomerLink custLink = ds.getCustomerLink();
				Customer cust = new Customer(custLink.getID());
				pdCustomer.loadInfo(cust);
				custLink.setCustomerNumber(cust.getNumber());
				depLink.setCustomerLink(custLink);
				dpl.setDepartmentLink(depLink);
				ds.setDistributionPointLink(dpl);
			}
		} else {
			proxyPL.setMessage(res.getString("msgNoDeliveryScans") + ", " + res.getString("msgDistributionPoint") + ": " + deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID());
		}
		
		// route control for the route and delivery date
		RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(routeID, deliveryDate);
		
		// create PN																				
		PlantDepartment plantDepartment = getSession().getWorkstation().getPlantDepartment();
		long plantDepartmentID = plantDepartment.getID();
		long processBU = getSession().getCurrentBusinessUnit().getID();

		DeliveryScansToPNProcessor delScansToPnProcessor = Main.getBean(DeliveryScansToPNProcessor.class);
		DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
		buDto.setProcessingBusinessUnitID(processBU);
	
		PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
		pnlpo.setBjc(dummyBatchJobContent).setProcessingPlantDepartmentID(plantDepartmentID).setCleanroomBatchID(cleanroomBatchID).setCleanroomBatchCustomerID(cleanroomBatchCustomerID).setBuDto(buDto);
		
		DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
		po.setEmployeeID(employeeID)
		.setDeliveryDate(deliveryDate)
		.setPlantDepartment(plantDepartment)
		.setBuDto(buDto);

		// New notes get their scan-based lines marked X, so printPackingNoteLines skips them, and
		// clean count lines are then added.
		List<PackingNote> notes = delScansToPnProcessor.doProcess(deliveryScans, proxyPL, rc, errors, false, scanProcedures, po,  pnlpo);
		if (notes != null && !notes.isEmpty()) {
			for (PackingNote pn : notes) {
				List<PackingNoteLine> packingNoteLines = pn.getAllPackingNoteLines();
				if (packingNoteLines == null)
					packingNoteLines = new ArrayList<>();
				packingNoteLines.forEach(pnl -> pnl.setDbFlag('X'));
				deliveryNotes.add(pn);
				// 2. Add the clean count lines to the packing note
				createPackingNoteForLinesForCleanCounts(proxyPL, res, cleanroomBatchID, deliveryDate, pn, dummyBatchJobContent, cleanroomBatchCustomerID);
			}
		}

		// Clean counts for the distribution point, batch and date get their own note; an existing
		// note is reused only when the setting is 0.
		List<DTOCleanCountsForPackingNote> cleanCountsForPackingNote = pdCleanCountDelivery.getCleanCountsForPackingNotes(deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID(), cleanroomBatchID, deliveryDate);
		for (DTOCleanCountsForPackingNote cleanCountToPack : cleanCountsForPackingNote) {
			PackingNote pn = null;
			PackingNote existingPN = null;
			if (crbDeliveryNotePerBatchSS == 0) {
				existingPN = pdPackingNote.existsPackingNoteForDistributionPoint(cleanCountToPack.getDistributionPoint().getID(),  cleanCountToPack.getDeliveryPoint().getID() ,deliveryDate);
			}
			// reuse the existing packing note unless one packing note per batch is configured
			if (crbDeliveryNotePerBatchSS == 0&& existingPN != null) {
				// setting the existing PN as the current one to be used in the process
				pn = existingPN;
			} else {
				DeliveryNoteForDeliveryNoteGeneration delNote = new DeliveryNoteForDeliveryNoteGeneration();
				
				// SETTLEMENTACTIVE makes the creator exclude invoiced route controls.
				boolean settlementActive = ABSServerUtils.getBooleanSetting(getSession().getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
				
				delNote.setEmployeeID(employeeID)
				.setDeliveryDate(deliveryDate)
				.setDipDescr(cleanCountToPack.getDistributionPoint().getRemarkOnDeliveryNote())
				.setPnRemark(cleanCountToPack.getDistributionPoint().getRemarkOnPackingNote())
				.setDipID(cleanCountToPack.getDistributionPoint().getID())
				.setCustNo(cleanCountToPack.getCustomer().getNumber())
				.setDelPointID(cleanCountToPack.getDeliveryPoint().getID())
				.setPlantDepartment(plantDepartment)
				.setTa(ta)
				.setCustomerID(cleanCountToPack.getCustomer().getID())
				.setStatus(status)
				.setExcludeInvoicedRouteControls(settlementActive);
				
				pn = Main.getBean(PackingNoteCreator.class).create(proxyPL, delNote);				
			}
			proxyPL.setMessage(res.getString("msgCreate_delivery_notes"));
			String createUpdatePN = "";
			// A reused note keeps its ID; a new one is stored here and reported as created.
			if (pn.getID() > 0) {
				 createUpdatePN = res.getString("msgUpdated_delivery_note");
			} else {
				pn.setID(pdPackingNote.create(pn));
				createUpdatePN = res.getString("msgCreated_delivery_note");
			}
			
			proxyPL.setMessage(createUpdatePN + " " + pn.getNoteNumber() + " " + res.getString("Customer") + " " + pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " + res.getString("department") + " " + pn.getDistributionPoint().getDepartment().getNumber() + " " +  res.getString("distribution_point") + " " + pn.getDistributionPoint().getDistributionPointNumber() + " " + res.getString("Delivery_date") + " "+ new SimpleDateFormat("dd-MM-yyyy").format(pn.getDeliveryDate()) + ".");
			deliveryNotes.add(pn);
			
			// 2. Add the clean count lines to the packing note
			createPackingNoteForLinesForCleanCounts(proxyPL, res, cleanroomBatchID, deliveryDate, pn, dummyBatchJobContent, cleanroomBatchCustomerID);
			
		}
		
		// debug level 6: report the number of processed delivery scans
		int debugLevel = 0;
		try {
			debugLevel = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DEBUG_LEVEL");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgError_getting_system") + " DEBUG_LEVEL");
			debugLevel = 0;
		}

		// At DEBUG_LEVEL 6 the scans are read again with false as extra argument, and their number
		// is reported.
		if (debugLevel == 6 && deliveryScans != null && !deliveryScans.isEmpty()) {
			ArrayList<DeliveryScan> deliveryScansProcessed = pdDeliveryScan.getAllDeliveryScansForBatchAndDistributionPoint(cleanroomBatchNumber, deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID(), cleanroomBatchCustomerID, false);
			proxyPL.setMessage(res.getString("msgNoDeliveryScansProcessed") + ": " + deliveryScansProcessed.size());
		}						
	}

	/** Creates or updates the clean count delivery lines of the packing note and stores it. */
	private void createPackingNoteForLinesForCleanCounts(ProxyCallbackProgressListener proxyPL, ABSResourceBundle res, long cleanroomBatchID, Date deliveryDate, PackingNote pn, BatchJobContent bjc, long cleanroomBatchCustomerID)
			throws ServerArchipelException {
		// Creates or updates lines for the clean count deliveries, stores the note as a cleanroom
		// batch note with origin 0 and links it to the batch customer.
		PackingNoteLineCreator pnlCreator = Main.getBean(PackingNoteLineCreator.class);
		List<CleanCountDelivery> cleanCountDeliveryList = pdCleanCountDelivery.getCleanCountDeliveriesForCleanroomBatch(pn.getDistributionPoint() != null ? pn.getDistributionPoint().getID() : -1L, cleanroomBatchID, deliveryDate);
		List<PackingNoteLine> newPackingNoteLines = pnlCreator.createOrUpdateLinesForCCD(pn, cleanCountDeliveryList, bjc);
		if (newPackingNoteLines != null) {
			// The invoice business unit is set from the first new line only when the note had no
			// lines before.
			boolean firstPNL = true;
			if (pn.getAllPackingNoteLines() != null && !pn.getAllPackingNoteLines().isEmpty())
				firstPNL = false;
			for (PackingNoteLine pnl : newPackingNoteLines) {
				if (firstPNL) {// the invoice business unit is taken from the first line only
					pn.setInvoiceBU(
							pdProduct.getInvoiceBusinessUnit(pn.getCustomer().getID(), pnl.getProduct().getID(), false, true, true));
				}
				if (pnl.getDbFlag() == 'I') {
					pn.addPackingNoteLine(pnl);
				} else if (pnl.getDbFlag() == 'U')
					pnlCreator.updateLine(pn, pnl);
				firstPNL = false;
			}
		}

		pn.setCleanroomBatch(true);
		pn.setOrigin(0);

		// The note is stored before it is linked to the batch customer and before the route
		// control's packing status is set.
		pdPackingNote.store(pn);

		// link the packing note to the cleanroom batch customer
		pdCleanroomBatchCustomer.updateColumn("CLEANROOMBATCHCUSTOMER", "CLEANROOMBATCHCUSTOMER_ID", cleanroomBatchCustomerID, "PACKINGNOTE_ID", pn.getID(), 1);
		
		// update route control
		updatePackingNoteStatusForRouteControl(pn);

		// debug level 6: print the packing note lines
		int debugLevel = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DEBUG_LEVEL");
		if (debugLevel == 6)
			printPackingNoteLines(proxyPL, res, pn);
	}

	
	/**
	 * Sets the route control's packing status to 3 when it is not 3 already, writing only that
	 * column.
	 */
	private void updatePackingNoteStatusForRouteControl(PackingNote pn) throws ServerArchipelException {
		RouteControl rc = pn.getRouteControl();
		if (rc != null && rc.getPackingstatus() != 3) {
			rc.setPackingstatus(3);
			pdRouteControl.updateColumn("ROUTECONTROL", "ROUTECONTROL_ID",
					rc.getID(), "PACKINGSTATUS", rc.getPackingstatus(), 1);
		}
	}

	private void printPackingNoteLines(ProxyCallbackProgressListener proxyPL,
			ABSResourceBundle res, PackingNote pn) {
		for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
			if (pnl.getDbFlag() != 'X') {
				proxyPL.setMessage(res.getString("PackingNoteLineID")
						+ pnl.getID() + " "
						+ res.getString("Product") + " "
						+ pnl.getProduct().getCode() + " "
						+ res.getString("Size1") + " "
						+ pnl.getSizeDefinition().getCode() + " "
						+ res.getString("Finishing_Method") + " "
						+ pnl.getFinishingMethod().getCode() + " "
						+ res.getString("msgQuantity") + " "
						+ pnl.getDeliveredAmount());
			}
		}
	}

	public ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(
			long packingNoteID, int boxNumber, SelectionCriteria conditions)
			throws ServerArchipelException {
		return pdPackingNoteBoxQuantity.loadAllDeliveryBoxesForDeliveryNote(
				packingNoteID, boxNumber, conditions, getSSBoxlabelsUsage());
	}
	
	private int getSSBoxlabelsUsage() throws ServerArchipelException {
		return systemSettingsAndModulesMgr.getIntSettingValue("BOXLABELSUSAGE");
	}

	/**
	 * With BOXLABELSUSAGE 1, the box is completed when delivered amounts minus boxed quantities
	 * add up to 0 over all lines. Delivered 10 and 5 with 10 and 5 boxed gives 0.
	 */
	public int getNextBoxLabelNumber(long packingNoteID)
			throws ServerArchipelException {
		boolean completed = false;
		if (getSSBoxlabelsUsage() == 1) {
			double totalBalance = 0;
			List<PackingNoteLine> pnlList = pdPackingNoteLine
					.loadAll(packingNoteID);
			for (PackingNoteLine pnl : pnlList) {
				double sum = pdPackingNoteBoxQuantity
						.getPackingNoteBoxQuantitySum(pnl.getID());
				double balance = pnl.getDeliveredAmount() - sum;
				totalBalance += balance;
			}
			if (totalBalance == 0) {
				completed = true;
			}
		}
		return pdPackingNoteBox.getNextBoxLabelNumber(packingNoteID, completed);
	}

	public void loadNoChargeGDDeliveryForPool(List<PackingNoteLine> pnLines)
			throws ServerArchipelException {
		if (pnLines == null || pnLines.isEmpty()) {
			return;
		}

		// Copies both no-charge pool values from the stored line onto each given line.
		for (PackingNoteLine pnl : pnLines) {
			PackingNoteLine storedPNL = pdPackingNoteLine
					.getNoChargeGDDeliveryForPool(pnl.getID());
			pnl.setNoChargeGDDeliveryForPool(storedPNL
					.getNoChargeGDDeliveryForPool());
			pnl.setNoChargeGDDeliveryForPoolCOG(storedPNL
					.getNoChargeGDDeliveryForPoolCOG());
		}
	}

	/**
	 * Tries the three PLC configuration lookups in priority order and returns the first one found,
	 * or null.
	 */
	public WorkstationPLCConfig getPLCConfigForWorkorder(long workstationID, long workorderID) throws ServerArchipelException {
		WorkstationPLCConfig workstationPLCConfig = null;

		workstationPLCConfig = pdWorkstationPLCConfig.getPLCConfigForWorkorderPrio1(workstationID, workorderID);
		if (workstationPLCConfig == null)
			workstationPLCConfig = pdWorkstationPLCConfig.getPLCConfigForWorkorderPrio2(workstationID, workorderID);
		if (workstationPLCConfig == null)
			workstationPLCConfig = pdWorkstationPLCConfig.getPLCConfigForWorkorderPrio3(workstationID, workorderID);
		return workstationPLCConfig;
	}

	/****************************************************************************
	 * Returns true when the merchandise type is 1, or 2 with rental quantity
	 * adjustment lines, and no positive rent amount is found for the
	 * delivery date.
	 ********************************************************* */
	public boolean checkRentAmount(ProductListPerDistributionPoint plpd, Date deliveryDate) throws ServerArchipelException {
		return checkRentAmount(deliveryDate, plpd.getProduct().getTypeOfMerchandise(),
				plpd.getID(),
				(plpd.getDistributionPoint() == null ? -1 : plpd.getDistributionPoint().getID()),
				plpd.getProduct().getID(),
				plpd.getSizeDefinition().getID(),
				plpd.getFinishingMethod().getID());
	}

	/**
	 * A rent amount of 0 or less counts as missing rent. Merchandise type 2 counts only when
	 * adjustment lines exist.
	 */
	public boolean checkRentAmount(Date deliveryDate, int typeOfMerchandise,
			long plpdID, long distributionPointID, long productID, long sizeID,
			long finishingMethodID) throws ServerArchipelException {

		int rentAmountPLPD = getRentAmountPLPD(deliveryDate, plpdID,
				distributionPointID, productID, sizeID, finishingMethodID);
		return (typeOfMerchandise == 1 || (typeOfMerchandise == 2 && getRQALineCountPLPD(
				plpdID, distributionPointID, productID, sizeID,
				finishingMethodID) > 0))
				&& rentAmountPLPD <= 0;
	}

	public int getRentAmountPLPD(Date deliveryDate, long plpdID,
			long distributionPointID, long productID, long sizeID,
			long finishingMethodID) throws ServerArchipelException {
		// A positive product list ID selects the per-list lookup; otherwise distribution point,
		// product, size and finishing method are used.
		return plpdID > 0 ? pdRentalQuantityAdjustment.getRentAmountPerPLPDip(
				plpdID, deliveryDate)
				: pdRentalQuantityAdjustment.getRentAmountForProduct(
						distributionPointID, productID, sizeID,
						finishingMethodID, deliveryDate);
	}

	public int getRQALineCountPLPD(long plpdID, long distributionPointID,
			long productID, long sizeID, long finishingMethodID)
			throws ServerArchipelException {
		return plpdID > 0 ? pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdID)
				: pdRentalQuantityAdjustment.getLineCountPerPLPDP(
						distributionPointID, productID, sizeID,
						finishingMethodID);
	}

	/**
	 * Keeps the customers whose first delivery scheme delivers in the week of selectedDate. The
	 * HashSet removes duplicates by DTO equality, and the result has no fixed order.
	 */
	public List<DTOCustomerPerExchangeCarts> getCustomersForDateExchangeCartDetails(
			SelectionCriteria sc, long exchangeCartAction, String dialogName)
			throws ServerArchipelException {
		// selectedDate stays null when the criteria carry no selectedDate condition.
		Date selectedDate = null;
		SelectionCriteria.ConditionObject co = sc
				.getConditionForField("selectedDate");
		if (co != null) {
			selectedDate = (Date) co.value;
		}
		List<DTOCustomerPerExchangeCarts> customersList = pdExchangeCart
				.getCustomersForDate(sc, exchangeCartAction, dialogName);
		Set<DTOCustomerPerExchangeCarts> customerSet = new HashSet<DTOCustomerPerExchangeCarts>();
		for (DTOCustomerPerExchangeCarts customerDto : customersList) {
			DeliveryScheme ds = (DeliveryScheme) customerDto.getCustomer()
					.getAllDeliverySchemes().get(0);
			if (DeliverySchemeProcedures.isWeekDeliveryWeek(
					ABSDateUtils.getYearNumber(selectedDate),
					ABSDateUtils.getWeekNumber(selectedDate),
					ds.getFrequency(), ds.getOffsetWeek())) {
				customerSet.add(customerDto);
			}
		}
		return new ArrayList<DTOCustomerPerExchangeCarts>(customerSet);
	}

	public DeliveryPoint getDeliveryPointGeneralWithAddress(long deliveryPointID) throws ServerArchipelException {
		DeliveryPoint deliveryPoint = new DeliveryPoint(deliveryPointID);
		pdDeliveryPoint.load(deliveryPoint);
		return deliveryPoint;
	}

	/**
	 * Deviation is (clean - calculated) / clean * 100, so 200 and 180 give 10 percent. The colour
	 * is RED above WEIGHTDEVIATIONPERC and GREEN otherwise.
	 */
	public DTODouble getCalculatedWeight(long containerID) throws ServerArchipelException {
		double calculatedWeight = pdExchangeCartCycle.getCalculatedWeight(containerID);
		String color = "";

		double cleanReturnWeight = pdWeighingTicketLine.getCleanReturnWeight(containerID).getNumber2();
		// RED when the calculated weight deviates from the clean return weight
		// by more than the configured percentage, GREEN otherwise
		double weightDeviationPercSS = systemSettingsAndModulesMgr.
				getFloatSettingValue("WEIGHTDEVIATIONPERC");
		// A setting of 0 or a clean return weight of 0 leaves the colour empty and avoids dividing
		// by zero.
		if (weightDeviationPercSS != 0 && cleanReturnWeight != 0) {
			double deviation = (cleanReturnWeight - calculatedWeight)
					/ (cleanReturnWeight) * 100;
			if (Math.abs(deviation) > weightDeviationPercSS) {
				color = "RED";
			} else {
				color = "GREEN";
			}
		}
		return new DTODouble(-1, -1, calculatedWeight, color);
	}

	/**
	 * Moves the contents to the target batch, stores it, then removes the merged batches.
	 */
	public void exportSortBatches_StandardInterface(ArrayList batches,
			SortBatch sortbatch, boolean alternatesorting)
			throws ServerArchipelException {
		pdSortBatchContents.updateSortbatchContentsFromExport(batches,
				sortbatch.getID(), alternatesorting);
		pdSortBatch.store(sortbatch);
		if (batches != null && !batches.isEmpty()) {
			Iterator it = batches.iterator();
			while (it.hasNext()) {
				SortBatch sb = (SortBatch) it.next();
				pdSortBatch.removeRecords("SORTBATCH", "SORTBATCH_ID",
						sb.getID());
			}
		}
	}
	
	/**
	 * Builds unsaved route stops carrying only stop number, customer and delivery point.
	 */
	public ArrayList<RouteStop> fromStopListToRouteStopList(ArrayList<Stop> stopList) {
		ArrayList<RouteStop> routeStopList = new ArrayList<RouteStop>();
		for (Stop stop : stopList) {
			RouteStop routeStop = new RouteStop();
			routeStop.setStopNumber(stop.getStopNumber());
			routeStop.setCustomer(stop.getCustomer());
			if(stop.getDeliveryPoint() != null)
				routeStop.setDeliveryPoint(stop.getDeliveryPoint());
			routeStopList.add(routeStop);
		}
		return routeStopList;
	}
	
	/**
	 * Writes the message to the listener and to the log file, each only when present.
	 */
	public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
		if (fw != null) {
			addToLog(fw, message, 1);
		}
	}
	
	/**
	 * The logger line depends on the info level; a failing file write is logged and swallowed.
	 */
	private void addToLog(ScheduledProcessLogFile fw, String message, int priority) {
		if(logger.isInfoEnabled())
			logger.info(message);
		try {
			fw.addMessageLinePlusNewLine(message, priority);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}
	
	/**
	 * An exchange cart is keyed by the container ID. Otherwise a replacement with a positive ID is
	 * loaded, and null means neither exists.
	 */
	public PersistentObject getExchangeCartOrReplacement(long containerID) throws ServerArchipelException {
		if (pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID)) {
			ExchangeCart exchangeCart = new ExchangeCart(containerID);
			pdExchangeCart.load(exchangeCart);
			return exchangeCart;
		} else {
			long exchangeCartReplacementID = pdExchangeCartReplacement.getExchangeCartReplacementID(containerID, -1);
			if (exchangeCartReplacementID > 0) {
				ExchangeCartReplacement exchangeCartReplacement = new ExchangeCartReplacement(exchangeCartReplacementID);
				pdExchangeCartReplacement.load(exchangeCartReplacement);
				return exchangeCartReplacement;
			}
		}
		return null;
	}
	
	/**
	 * Only with the EXCHANGECARTS module does the container get its exchange cart or replacement
	 * flag.
	 */
	public Container getContainer(long containerID) throws ServerArchipelException {
		Container container = genericLoad(containerID, Container.class);
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.EXCHANGECARTS)) {
			if (pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID)) {
				container.setExchangeCart(true);
			} else {
				long exchangeCartReplacementID = pdExchangeCartReplacement.getExchangeCartReplacement(containerID, -1);
				if (exchangeCartReplacementID > 0) {
					container.setExchangeCartReplacement(true);
				}
			}
		}
		return container;
	}
	
	/**
	 * Loads the ticket, its maintenance details and its delivery note number.
	 */
	public WeighingTicket getWeighingTicketExtraInfo(long wtID) throws ServerArchipelException {
        WeighingTicket wt = new WeighingTicket(wtID);
        pdWeighingTicket.loadInfo(wt);
        pdWeighingTicket.loadDetailsForMaintain(wt);
        wt.setDeliveryNoteNumber(pdWeighingTicket.getDeliveryNoteNumber(wt.getID()));
        return wt;
	}
	
	/**
	 * Undoes an outscan given a DTONumber whose ID is the packing note line and whose number is
	 * its packing note.
	 */
	public void undoOutscan(DTONumber packingNoteLine, Long uniqueItemID, long currentPackingNoteID, boolean pnHasCustomerPNOrigin) throws ServerArchipelException {
		PackingNoteLine pnlLinkedToDeliveryScan = new PackingNoteLine(packingNoteLine.getID());
		pnlLinkedToDeliveryScan.setPackingNote(new PackingNote(packingNoteLine.getNumber()));
		pdPackingNoteLine.loadInfo(pnlLinkedToDeliveryScan);
		// The matching customer note line also loses one delivered unit: the current note when it
		// has customer origin, or else the customer note linked to the line's note.
		if (pnHasCustomerPNOrigin) {
			updateDeliveredAmountForCustomerPackingNote(currentPackingNoteID, pnlLinkedToDeliveryScan, -1);
		} else {
			long parentPackingNoteID = pdPackingNote.getPNLinkedToCustomerPackingNote(packingNoteLine.getNumber());
			if (parentPackingNoteID > 0) {
				updateDeliveredAmountForCustomerPackingNote(parentPackingNoteID, pnlLinkedToDeliveryScan, -1);
			}
		}
		// No-charge counters are updated before undoOutscan, because they read the delivery scan
		// that undoOutscan restores or deletes.
		updateNoChargeQuantitiesOnPackingNoteLine(
				pnlLinkedToDeliveryScan.getPackingNote().getID(), uniqueItemID, pnlLinkedToDeliveryScan);
		undoOutscan(pnlLinkedToDeliveryScan, uniqueItemID);
		// Washes are reduced last.
		updateUniqueItemWashes(uniqueItemID);
	}
	
	/**
	 * Number -1 deletes the content row for item and line; otherwise its outscan record is
	 * cleared. The item's state is then restored.
	 */
	public void undoOutscanPerCust(DTOUniqueItemForUndoOutScan dto) throws ServerArchipelException {
		DTONumber dtoNo = pdCleanroomBatchContent.getInfoForUndoOutscanPerCust(dto); 
		if(dtoNo != null) {
			if(dtoNo.getNumber() == -1) {
				pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(dto.getID(), dto.getPackingNoteLine().getID());
			}
			else {
				pdCleanroomBatchContent.updateColumn("CLEANROOMBATCHCONTENT", "OUTSCANRECORD_ID", dtoNo.getID(), null, 2);
			}
		}
		UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(dto.getID());
		if(uniqueItem.getPoolItem() == 1) {
			pdUniqueItem.updateUniqueItemLastDistributionPoint(uniqueItem);
		}
		pdUniqueItem.updateUniqueItemPreviousState(uniqueItem);
		scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);
		updateUniqueItemWashes(dto.getID());
	}
	
	/**
	 * Finds the line with the same product, size and finishing method on the given note and adds
	 * addedQty to its delivered amount.
	 */
	private void updateDeliveredAmountForCustomerPackingNote(long currentPackingNoteID, PackingNoteLine pnlLinkedToDeliveryScan, int addedQty) throws ServerArchipelException {
		long parentPackingNoteLineID = pdPackingNoteLine.getPackingNoteLine(currentPackingNoteID, 
				pnlLinkedToDeliveryScan.getProduct().getID(), pnlLinkedToDeliveryScan.getSizeDefinition().getID(), 
				pnlLinkedToDeliveryScan.getFinishingMethod().getID());
		pdPackingNoteLine.updateByAddingToColumn("PACKINGNOTELINE", "PACKINGNOTELINE_ID", parentPackingNoteLineID, "DELIVEREDAMOUNT", addedQty);
	}

	/**
	 * A line with a department but no distribution point gets the department's first one, looked
	 * up with true as extra flag; none aborts.
	 */
	public void createWeighingTicketLine(WeighingTicketLine wtl) throws ServerArchipelException {
		if (wtl.getDistributionPoint() == null && wtl.getDepartment() != null) {
			try {
				long firstActiveDistrPointID = pdDistributionPoint
						.getFirstDistributionPointOfDepartment(wtl
								.getDepartment().getID(), true);
				wtl.setDistributionPoint(new DistributionPoint(
						firstActiveDistrPointID));
			} catch (ExhaustedResultSetException erse) {
				throw new ServerArchipelException(getResourceBundle().getString(
						"There_are_no")
						+ " " + wtl.getDepartment().getNumber() + " !", "");
			}
		}
		pdWeighingTicketLine.create(wtl);
	}


	/**
	 * All conditions must hold before the rent sum on rqaDateCheck is read, including a delayed
	 * even exchange above 0 and an RQA DTO with number 0. A sum of 0 throws.
	 */
	public void checkForNegativeCircInventory(Date rqaDateCheck, boolean isAllowDNLinesWithoutRQA, PackingNoteLine pnl,
			ProductListPerCustomer plpc, long plpdpID) throws ServerArchipelException {
		ABSResourceBundle res  = ABSResourceBundle.getBundle("ServerMessages_Res", getSession().getLocale());
		// Delivered minus customer owned quantity must be positive, so lines with only customer
		// owned goods are never checked.
		if (!isAllowDNLinesWithoutRQA && pnl.getDeliveredAmount() - pnl.getDeliveredCogQty() > 0
			&& (pnl.getProduct().getTypeOfMerchandise() == 1
				|| (pnl.getProduct().getTypeOfMerchandise() == 2
					&& 0 < pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdpID)))
			&& plpc != null && plpc.getDelayedEvenExchange() > 0 && plpc.shouldBeCheckedForAllowDelVarWithoutRQA()
			&& pnl.getDtoRQA() != null && pnl.getDtoRQA().getNumber() == 0) {
			// select sum of RQA; if zero, the delivered line has no RQA behind it
			int sumRQAAfterProcessing = deliveryService.getRentAmountPerPLPDip(pnl.getPackingNote().getDistributionPoint().getID(), pnl.getProduct().getID(),
				pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), rqaDateCheck);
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

	/**
	 * Sets route and stop from the route stop for the note's date without creating stops. Errors
	 * are handled, and the route control found before the error is returned.
	 */
	public RouteControl calculateRouteOnPackingNote(PackingNote pn) throws ServerArchipelException{
		RouteStop routeStop = null;
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		RouteControl rc = null;
		try{
			routeStop = deliverySchemesProcedures.getRouteStopForCustomer(pn.getDeliveryDate(), pn.getCustomer().getID(), pn.getDeliveryPoint().getID(), pn.getProcessBU().getPlant(), 0);
			if(routeStop != null){
				pn.setRoute(routeStop.getRoute());
				rc = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), pn.getDeliveryDate());
				if(rc != null){
					determineAndFillStop(null, pn, rc, false);
				}
			}
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex, "", "", false, true);
		}
		return rc;
	}

	/**
	 * Action 1 lists packing note references, action 2 consignment note references, and anything
	 * else gives an empty list.
	 */
	public List<String> getPnReferencesForCN(long customerID, long deliveryDate, int printCNAction) throws ServerArchipelException {
		Date dnDeliveryDate = ABSDateUtils.fromLongToDate(deliveryDate);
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
		// The route stop lookup uses the session plant and -1 as route ID.
		routeStop = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, customerID, delPointID, getSession().getCurrentBusinessUnit().getPlant(), -1L);
		try{
			if(routeStop != null){ //priority to Route Stops
				// With DELIVERYDETERMINATION 1 and the route stop moved out on that date, only a
				// moved-in stop driven on the same date can replace the route; otherwise null is
				// returned.
				if (pdStop.isStopMovedOutForDrivingDate(routeStop.getID(), routeStop.getStopNumber(), deliveryDate) && ssDELIVERYDETERMINATION == 1) {
					Stop nextStopMovedIn = pdRoute.getNextDateFromMovedInStops(deliveryDate, null, customerID, delPointID);
					if (nextStopMovedIn != null && ABSDateUtils.fromDateToLong(nextStopMovedIn.getRouteControl().getDrivingDate()) == ABSDateUtils
							.fromDateToLong(deliveryDate)) {
						routeStop.setRoute(nextStopMovedIn.getRouteControl().getRoute());
					} else {
					    return null;
                    }
				}
				route = routeStop.getRoute();
				// Completed route controls are excluded when SETTLEMENTACTIVE is on and
				// SALESDNONINVOICEDROUTE is not 2; value 3 sets the download flag.
				boolean excludeCompletedRouteControl = ssSALESDNONINVOICEDROUTE != 2 && ssSETTLEMENTACTIVE; 
				boolean loadRouteControlRADownload = ssSALESDNONINVOICEDROUTE == 3;
				rc = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate, excludeCompletedRouteControl, false, loadRouteControlRADownload);
			} else {
				rc = findRouteControlByStop(deliveryDate, customerID, delPointID, ssDELIVERYDETERMINATION);
			}
		} catch (ServerArchipelException ex ){
			// Errors, such as no visit days, are handled and leave rc as it was.
			ExceptionHandlerServer.handle(ex, "", "", false, true);
		}
		return rc;
	}

	/**
	 * Setting 1 searches moved-in stops, then moved-in or manual ones, accepting a stop without a
	 * delivery point or with the requested one. Other values take the customer's stop with and
	 * then without the delivery point. No stop throws.
	 */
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
		return stop != null && (stop.getDeliveryPoint() == null || stop.getDeliveryPoint().getID() == delPointID);
	}

	/**
	 * Wraps the callback in a logging listener, takes the internal calculation path for content of
	 * a batch job when INTERNALCALC is licensed, and finishes the content after an error-free run.
	 */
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
		if(proxyPL != null) {
			proxyPL.endProcess(getSession());
		}
		// Only stored content with no errors is finished.
		if(bjc != null && bjc.getID() > 0 && (errors == null || errors.isEmpty())){
			actionsAfterDeliveryNoteGeneration(bjc);
		}
		return errors;
	}

	/**
	 * Sets the content to status 4, closes the batch job with status 3 when it has no other
	 * content, and deletes the content's customer process list.
	 */
	private void actionsAfterDeliveryNoteGeneration(BatchJobContent bjc) throws ServerArchipelException{
		bjc.setStatus(4);
		// mark the content as processed; close the batch job once no other content remains
		pdBatchJobContent.updateColumn("BATCHJOBCONTENT", "STATUS", bjc.getID(),  4, 2);
		if (bjc.getBatchJob() != null && bjc.getBatchJob().getStatus() != 3) {
			if (!pdBatchJobContent.hasAnotherBatchJobContent(bjc.getBatchJob().getID())) {
				pdBatchJobContent.updateColumn("BATCHJOB", "STATUS", bjc.getBatchJob().getID(),  3, 2);
			}
		}
		pdCustomerProcessList.deleteCPLForBatchJobContent(bjc.getID());
	}


	private ArrayList generateDeliveryNotesFromDeliveryScansForBatchJobAndInternalCalc(ProxyCallbackProgressListenerWithLogger proxyPL,
			long employeeID, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints, 
			long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, 
			String dialogCode, long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, 
			int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, 
			int noOfColli, Date deliveryDate, Date deliveryScansReferenceDate) throws ServerArchipelException {
		ArrayList allErrors = new ArrayList();
		// Only the first customer and first department are used, so both lists must not be empty.
		long customerID = ((CustomerLink)customers.get(0)).getID();
		BusinessUnit processingBU = pdCustomerActivities.getProcessingBUForCustomer(customerID, true);

		CollectionForPlantDeptValidation validationIDs = getPlantDepartmentValidationIDs(internalPlantDepartmentId, customerID, ((DepartmentLink)departments.get(0)).getID(), processingBU.getID(), internalBusinessUnitId);
		// generate only when the internal plant department is configured for this customer activity
		if(existsPlantDeptPerCustActConfig(validationIDs)) {
		    // Generation runs with the customer's processing business unit only when the internal
		    // plant department is configured; otherwise an empty list is returned.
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


	/**
	 * From a batch job when the content has a batch job with a positive ID.
	 */
	private boolean isFromOSB(BatchJobContent bjc) {
		return bjc != null && bjc.getBatchJob() != null && bjc.getBatchJob().getID() > 0;
	}

	public void updateEmpWhenRequiredAtProcessDn(List<?> packingNotes, long employeeID) throws ServerArchipelException{
		// EMPIDRECORDEDATPROCESSDN 2 overwrites every note's employee, 1 only fills empty ones.
		// Colli are updated for each note whenever employee ID and setting are positive.
		int empIDRecordedAtProcessDN = systemSettingsAndModulesMgr.getIntSettingValue("EMPIDRECORDEDATPROCESSDN");
		if(employeeID > 0 && empIDRecordedAtProcessDN > 0){
			Iterator<?> it = packingNotes.iterator();
			PackingNote pn = null;
			while(it.hasNext()){
				pn = (PackingNote)it.next();
				if (empIDRecordedAtProcessDN == 2 || (empIDRecordedAtProcessDN == 1 && pn.getEmployee() == null)){
					pdPackingNote.updateEmployeeID(List.of(pn.getID()), employeeID);
				}
				pdPackingNote.updateNumberOfColli(pn);
			}
		}
	}

	private boolean existsPlantDeptPerCustActConfig(CollectionForPlantDeptValidation validationIDs) throws ServerArchipelException{
		// Department-level exceptions take precedence; the activity-level list is used only when
		// none exist.
		List<Long> plantDepartmentIDs = pdPlantDeptPerCustActDept.getInternalPlantDepartmentExceptionsIDs(validationIDs);
		if(plantDepartmentIDs.isEmpty()){
			plantDepartmentIDs = pdPlantDeptPerCustAct.getInternalPlantDepartmentIDs(validationIDs);
		}
		return plantDepartmentIDs.contains(validationIDs.getPlantDepartmentID());
	}

	/**
	 * Creates each containers-per-stop record, then links it to the notes of its stop and
	 * distribution point. A failure on one note is logged and the others continue.
	 */
	public void printAllContainersPerStop(List<ContainersPerStop> ar) throws ServerArchipelException {
		PackingNoteOperations pnOp = Main.getBean(PackingNoteOperations.class);
		Iterator<ContainersPerStop> it = ar.iterator();
		while (it.hasNext()) {
			ContainersPerStop cps = it.next();
			cps.setID(genericCreate(cps));
			List<PackingNote> pns = pdPackingNote.getPackingNotesForColliUpdate(cps.getStop().getID(), cps.getDistributionPoint().getID());
			pns.forEach(pn -> {
				try {
                    pnOp.updateColliAndLinkContainerToPN(pn, cps, true);
				}catch (ServerArchipelException e) {
		            ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			});
		}
	}

    public boolean isSupervisorApprovalRequired(Department department, Customer customer, long webUserID)
            throws ServerArchipelException {
        // && binds before ||. Approval is needed when the web user needs it, when the department
        // flag is 1, or when the flag is not 2 and the customer's internet options ask for it.
        return pdWEBUserCustomer.isWorkorderApprovalRequired(customer.getID(), webUserID)
                || department.getWorkOrderSupApprovalReq() == 1
                || department.getWorkOrderSupApprovalReq() != 2
                   && customer.getCustomerInternetOptions().isWorkOrderSupApprovalReq();
    }

	public int getRentAmountPerPLPDip(long plpdId, Date checkRQADate) throws ServerArchipelException {
		return pdRentalQuantityAdjustment.getRentAmountPerPLPDip(plpdId, checkRQADate);
	}

	/**
	 * Marks each route as visited or not, only when both customer and date are given; a failed
	 * check is logged and leaves that route unmarked.
	 */
	public List<Route> getAllRoutesFromRCAndCheckIsCustomerVisited(SelectionCriteria sc, long customerId, Date delDate) throws ServerArchipelException {
		List<Route> routes = pdRoute.getAllRoutesFromRouteControls(sc);
		if(customerId > 0 && delDate != null) {
			routes.forEach( route -> checkIsVisited(customerId, delDate, route));
		}
		return routes;
	}

	private void checkIsVisited(long customerId, Date delDate, Route route) {
		try {
			boolean isVisited = pdRoute.isRouteStopVisited(delDate, customerId, route.getID());
			route.setVisitedByCustomerOnDate(isVisited);
		}catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}


	/**
	 * The first element says whether a delivery scan exists for the line's product, size and
	 * finishing method; the scan check results follow, or false and 0 when that check fails.
	 */
	public List<Object> validatePNL(long noteID, PackingNoteLine pnl) {

		boolean existsDS = false;
		List<Object> result = new ArrayList<>();

		if (pnl.getProduct() != null && pnl.getProduct().getID() > -1 && pnl.getSizeDefinition() != null
				&& pnl.getSizeDefinition().getID() > -1 && pnl.getFinishingMethod() != null
				&& pnl.getFinishingMethod().getID() > -1 && noteID > -1) {

			try {
				existsDS = pdDeliveryScan.existsDeliveryScanforProduct(pnl.getProduct().getID(),
						pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), noteID);
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}

		result.add(existsDS);

		List<Object> res = new ArrayList<>();
		try {
			res = pdPackingNoteLine.checkScansPackingNoteLineUniqueItemsForDeliveryNote(pnl.getID());
		} catch (ServerArchipelException e) {
			res = List.of(false, 0);
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		result.addAll(res);
		return result;
	}

	/**
	 * Generates garment delivery notes from the not yet processed delivery scans,
	 * grouped per driving date.
	 */
	public ArrayList processScheduledGenerateGarmentDeliveryNotesFromDeliveryScans(ProxyCallbackProgressListener proxyPL,
			RouteControl routeControl, PlantProcess plantProcess) throws ServerArchipelException {

		// Notes are finalized unless BATCHADDTOEXISTINGNOTE is on.
		boolean finalizePackingNote = !systemSettingsAndModulesMgr.getBooleanSettingValue("BATCHADDTOEXISTINGNOTE");
		long businessUnitID = ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID();
		ArrayList result = new ArrayList<>();

		Map<Date, List<DTODeliveryScan>> deliveryScansPerDrivingDate = getNotProcessedDeliveryScansPerDrivingDateDate(routeControl, plantProcess);

		// One generation run per driving date, with that date as delivery date.
		for (Map.Entry<Date, List<DTODeliveryScan>> entry : deliveryScansPerDrivingDate.entrySet()) {

			Date deliveryDate = entry.getKey();
			List<DTODeliveryScan> deliverScansPerDate = entry.getValue();

			HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerAndRouteControlId = new HashMap<>();

			ArrayList<DeliveryScan> deliveryScans = new ArrayList<>();
			ArrayList<RouteControl> routeControls = new ArrayList<>();

			List<CustomerLink> customers = getCustomers(deliverScansPerDate);
			List<DepartmentLink> departments = getDepartments(deliverScansPerDate);
			List<DistributionPointLink> distributionPoints = getDistributionPoints(deliverScansPerDate);

			for (DTODeliveryScan ds : deliverScansPerDate) {

				RouteControl rcKey = ds.getRouteControl();
				// Scans without a route control get no entry in the route control maps.
				if (rcKey == null)
					continue;

				// An unsaved route control of a route is keyed by the negative route ID, route 12
				// giving -12, so unsaved controls of different routes stay apart.
				if (rcKey.getID() < 0 && rcKey.getRoute() != null && rcKey.getRoute().getID() > 0) {
					rcKey.setID(rcKey.getRoute().getID() * -1);
				}

				if (!routeControls.contains(rcKey))
					routeControls.add(rcKey);

				HashMap<Long, ArrayList<Long>> deliveryPointsPerCustomerId = deliveryPointsPerCustomerAndRouteControlId
						.get(rcKey.getID());

				if (deliveryPointsPerCustomerId == null)
					deliveryPointsPerCustomerId = new HashMap<>();

				ArrayList<Long> delPointsOfCustomer = deliveryPointsPerCustomerId.get(ds.getCustomer().getID());

				if (delPointsOfCustomer == null)
					delPointsOfCustomer = new ArrayList<>();

				// Delivery point IDs are appended per scan, so the same ID may occur more than
				// once.
				delPointsOfCustomer.add(ds.getDeliveryPoint().getID());

				deliveryPointsPerCustomerId.put(ds.getCustomer().getID(), delPointsOfCustomer);
				deliveryPointsPerCustomerAndRouteControlId.put(rcKey.getID(), deliveryPointsPerCustomerId);

				// Dispatch card counts travel as unsaved delivery scans with ID -1, holding only
				// customer and number.
				if (ds.getNumberDispatchCards() > 0) {
					DeliveryScan delS = new DeliveryScan(-1);
					delS.setCustomerLink(ds.getCustomer());
					delS.setNumberOfDispatchCards(ds.getNumberDispatchCards());
					deliveryScans.add(delS);
				}

			}

			// Runs the GarmentDeliveryNote dialog with delivery date selection mode 2 and plant
			// department selection 3.
			result.addAll(
					processGenerateGarmentDeliveryNotes(proxyPL, routeControls, customers, departments, distributionPoints, deliveryDate, deliveryScans,
							businessUnitID, "GarmentDeliveryNote", 2, finalizePackingNote,
							3, deliveryPointsPerCustomerAndRouteControlId, plantProcess));
		}

		return result;
	}

	/**
	 * Distinct links in scan order; an empty result gets a link with ID -1, so the list is never
	 * empty.
	 */
	private List<DistributionPointLink> getDistributionPoints(List<DTODeliveryScan> deliverScansPerDate) {
		List<DistributionPointLink> distributionPoints = deliverScansPerDate.stream()
				.map(DTODeliveryScan::getDistributionPoint)
				.distinct()
				.collect(Collectors.toCollection(ArrayList::new));

		if (distributionPoints.isEmpty()) {
			distributionPoints.add(new DistributionPointLink(-1));
		}
		return distributionPoints;
	}

	/**
	 * Same as for distribution points: distinct links, or one link with ID -1.
	 */
	private List<DepartmentLink> getDepartments(List<DTODeliveryScan> deliverScansPerDate) {
		List<DepartmentLink> departments = deliverScansPerDate.stream()
				.map(DTODeliveryScan::getDepartment)
				.distinct()
				.collect(Collectors.toCollection(ArrayList::new));

		if (departments.isEmpty()) {
			departments.add(new DepartmentLink(-1));
		}
		return departments;
	}

	/**
	 * Same as for distribution points: distinct links, or one link with ID -1.
	 */
	private List<CustomerLink> getCustomers(List<DTODeliveryScan> deliverScansPerDate) {
		List<CustomerLink> customers = deliverScansPerDate.stream()
				.map(DTODeliveryScan::getCustomer)
				.distinct()
				.collect(Collectors.toCollection(ArrayList::new));

		if (customers.isEmpty()) {
			customers.add(new CustomerLink(-1));
		}
		return customers;
	}

	private Map<Date, List<DTODeliveryScan>> getNotProcessedDeliveryScansPerDrivingDateDate(RouteControl routeControl, PlantProcess plantProcess) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();

		// Scans are always limited to the session's processing business unit.
		long businessUnitID = ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID();
		sc.addCondition("BDN_PROCESSING_BUSINESSUNIT_ID", 1, Long.valueOf(businessUnitID), 9);

		List<DTODeliveryScan> deliveryScansDTO;
		// For one route control, scans of that control and its driving date are taken, including
		// future ones, with the scheduled flag false. Otherwise flagged scans are taken for the
		// plant process's plant, or -1 without one.
		if (routeControl != null) {
			sc.addCondition("BDN_INCLUDE_FUTURE", 1, Boolean.valueOf(true), 9);

			sc.addCondition("BDN_ROUTE_CONTROL_ID", 1, Long.valueOf(routeControl.getID()), 9);

			sc.addCondition("BDN_DATE", 1, routeControl.getDrivingDate(), 9);

			sc.addEqualCondition("SCHEDULED_PROCESS_GENERATE_GARMENT_DN", Boolean.FALSE);

			deliveryScansDTO = pdDeliveryScan.getAllNotProcessedDeliveryScans(0, sc);

		} else {
			sc.addEqualCondition("SCHEDULED_PROCESS_GENERATE_GARMENT_DN", Boolean.TRUE);
			long plantId = plantProcess != null && plantProcess.getPlant() != null ? plantProcess.getPlant().getID() : -1;
			sc.addCondition("SCHEDULED_PROCESS_GENERATE_GARMENT_DN_PLANT_ID", 1, Long.valueOf(plantId), 9);
			deliveryScansDTO = pdDeliveryScan.getAllNotProcessedDeliveryScans(0, sc);
		}

		// Groups by the driving date of each scan's route control.
		return deliveryScansDTO.stream()
				.collect(Collectors.groupingBy(d -> d.getRouteControl().getDrivingDate(), HashMap::new,
						Collectors.toCollection(ArrayList::new)));
	}

	/**
	 * Runs generation of Garment Delivery Notes as Scheduled proccess,
	 * from modified DeliveryScans
	 */
	public ArrayList processGenerateGarmentDeliveryNotes(
			ProxyCallbackProgressListener dump,
			ArrayList<RouteControl> routeControls,
			List<CustomerLink> customers,
			List<DepartmentLink> departments,
			List<DistributionPointLink> distributionPoints,
			Date deliveryDate,
			ArrayList deliveryScans,
			long processBU,
			String dialogCode,
			int deliveryDateSelectionMode,
			boolean finalizePackingNotes,
			int plantDepartmentSelection,
			HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerAndRouteControlId,
			PlantProcess plantProcess) throws ServerArchipelException {

		// Passes fixed values: no employee, plant department, batch job content or internal units,
		// and one colli.
		return generateDeliveryNotesFromDeliveryScans(dump, -1, routeControls, customers, departments, distributionPoints,
				deliveryDate, -1, deliveryScans, null, false, false, processBU, dialogCode, -1, -1, null, deliveryDateSelectionMode,
				finalizePackingNotes, plantDepartmentSelection, null, deliveryPointsPerCustomerAndRouteControlId, 1, plantProcess);
	}

	/**
	 * This method cleans up the DeliveryVariations.
	 * It runs cleanUpDeliveryVariationsProcess() without a progress listener.
	 */
	public int cleanUpDeliveryVariationsSchedulledProcess(
			long lfromDeliveryDate,
			long ltoDeliveryDate,
			long lfromCreationDate,
			long ltoCreationDate,
			long minCustomerNo,
			long maxCustomerNo,
			long minDepartmentCode,
			long maxDepartmentCode,
			long minDistributionPointNo,
			long maxDistributionPointNo,
			int status,
			int quantity,
			int type,
			boolean origin1,
			boolean origin2,
			boolean origin3,
			boolean origin4,
			boolean origin5,
			boolean origin6,
			boolean origin7,
			boolean origin8,
			boolean origin9,
			boolean origin10,
			boolean origin14,
			int action,
			boolean onlyCurrentBUForDataHistory,
			boolean onlyCurrentBUForCustomer,
			boolean excludeRental) throws ServerArchipelException {

		// Runs the cleanup without a listener; only the count comes back.
		return cleanUpDeliveryVariationsProcess(
				null,
				lfromDeliveryDate,
				ltoDeliveryDate,
				lfromCreationDate,
				ltoCreationDate,
				minCustomerNo,
				maxCustomerNo,
				minDepartmentCode,
				maxDepartmentCode,
				minDistributionPointNo,
				maxDistributionPointNo,
				status,
				quantity,
				type,
				origin1,
				origin2,
				origin3,
				origin4,
				origin5,
				origin6,
				origin7,
				origin8,
				origin9,
				origin10,
				origin14,
				action,
				onlyCurrentBUForDataHistory,
				onlyCurrentBUForCustomer,
				excludeRental);
	}

	public int cleanUpDeliveryVariationsProcess(
			ProxyCallbackProgressListenerWithLogger dump,
			long lfromDeliveryDate,
			long ltoDeliveryDate,
			long lfromCreationDate,
			long ltoCreationDate,
			long minCustomerNo,
			long maxCustomerNo,
			long minDepartmentCode,
			long maxDepartmentCode,
			long minDistributionPointNo,
			long maxDistributionPointNo,
			int status,
			int quantity,
			int type,
			boolean origin1,
			boolean origin2,
			boolean origin3,
			boolean origin4,
			boolean origin5,
			boolean origin6,
			boolean origin7,
			boolean origin8,
			boolean origin9,
			boolean origin10,
			boolean origin14,
			int action,
			boolean onlyCurrentBUForDataHistory,
			boolean onlyCurrentBUForCustomer,
			boolean excludeRental) throws ServerArchipelException {

		// The long date arguments are converted before the selection.
		Date fromDeliveryDate = ABSDateUtils.fromLongToDate(lfromDeliveryDate);
		Date toDeliveryDate = ABSDateUtils.fromLongToDate(ltoDeliveryDate);
		Date fromCreationDate = ABSDateUtils.fromLongToDate(lfromCreationDate);
		Date toCreationDate = ABSDateUtils.fromLongToDate(ltoCreationDate);

		DeliveryVariations dv;

		int nrRecords = 0;

		String line = "";

		Iterator<Long> it;

		ArrayList<Long> listDV = pdDeliveryVariations.getCleanUpCollection(
				fromDeliveryDate,
				toDeliveryDate,
				fromCreationDate,
				toCreationDate,
				minCustomerNo,
				maxCustomerNo,
				minDepartmentCode,
				maxDepartmentCode,
				minDistributionPointNo,
				maxDistributionPointNo,
				status,
				quantity,
				type,
				origin1,
				origin2,
				origin3,
				origin4,
				origin5,
				origin6,
				origin7,
				origin8,
				origin9,
				origin10,
				origin14,
				onlyCurrentBUForDataHistory,
				onlyCurrentBUForCustomer);

		if (listDV != null) {
			it = listDV.iterator();

			while (it.hasNext()) {

				dv = new DeliveryVariations(it.next().longValue());

				pdDeliveryVariations.load(dv);

				// With excludeRental, variations that update the rent quantity are skipped and not
				// counted.
				if (excludeRental && dv.isUpdateRentQty()) {
					continue;
				}

				pdDistributionPoint.loadInfo(dv.getDistributionPoint());
				pdDepartment.loadInfo(dv.getDistributionPoint().getDepartment());
				pdCustomer.loadInfo(dv.getDistributionPoint().getDepartment().getCustomer());
				pdProduct.loadInfo(dv.getProduct());

				var customerNr = String.valueOf(dv.getDistributionPoint().getDepartment().getCustomer().getNumber());

				// Numbers are padded with spaces to 9, 6 and 6 characters, then padded again by
				// LeftPad in the message.
				while (customerNr.length() < 9) {
					customerNr = " " + customerNr;
				}

				var dpNr = String.valueOf(dv.getDistributionPoint().getDistributionPointNumber());

				while (dpNr.length() < 6) {
					dpNr = " " + dpNr;
				}

				var amount = String.valueOf(dv.getAmount());

				while (amount.length() < 6) {
					amount = " " + amount;
				}

				// Action 1 marks the variation processed and lets the store process or delete it;
				// any other action removes it.
				if (action == 1) { //Process and delete immediatly
					dv.setProcessed(true);
					pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dv, true);
				} else {
					pdDeliveryVariations.remove(dv.getID());
				}

				nrRecords++;

				if (dump != null) {
					dump.setMessage(dv.getDeliveryDate() + "   " + dv.getTimestamp() + " "
							+ ABSStringUtils.LeftPad(String.valueOf(customerNr), 12)
							+ "   "
							+ ABSStringUtils.LeftPad(String.valueOf(dv.getDistributionPoint().getDepartment().getNumber()), 6)
							+ "     "
							+ ABSStringUtils.LeftPad(String.valueOf(dpNr), 6)
							+ "  "
							+ ABSStringUtils.LeftPad(dv.getProduct().getCode(), 12)
							+ "   "
							+ ABSStringUtils.LeftPad(String.valueOf(amount), 8));
				}
			}

			if (dump != null) {
				dump.setMessage(line);
				// The summary shows the size of the selected list, which includes skipped rental
				// variations.
				dump.setMessage(listDV.size() + " " +  getResourceBundle().getString(" proxyPL_Message37"));
			}
		}
		return nrRecords;
	}

	/**
	 * This method gather multiple works order under the same collection and and for each work order create a packing note with specific packing notes lines.
	 * @param callbackObject, selectedSalesOrdersDtoList
	 */
	public void generatePackingNotesFromSalesOrder(CallbackObject callbackObject, List<DTOWorkOrderSalesNotesTable> selectedSalesOrdersDtoList) {

		// A null or empty selection does nothing.
		if(selectedSalesOrdersDtoList == null || selectedSalesOrdersDtoList.isEmpty()){
			return;
		}

		selectedSalesOrdersDtoList.forEach(dto -> {
			try {
			// Each sales order is loaded, filled from its DTO and generated on its own; a failure
			// is logged and the next order still runs.
			WorkOrder wo = genericLoadInfo(dto.getID(), WorkOrder.class);
			DTOWorkOrderSalesNotesTable.fillWoFromDto(dto,wo);
			WorkOrderForDeliveryNoteGeneration wopo = new WorkOrderForDeliveryNoteGeneration();
			long emplID =  wo.getRespLaundryEmployee() != null ? wo.getRespLaundryEmployee().getID() : -1;
			// The responsible employee, or -1, and the expected completion date drive the note,
			// which is created with the new status.
			wopo.setEmployeeID(emplID)
					.setDeliveryDate(wo.getExpectedCompleteDate())
					.setWorkOrder(wo)
					.setParcelTracking(wo.getAxaptaVKONr())
					.setShouldCreatePNWithNewStatus(true);

			this.generateDeliveryNotesFromWorkOrder(callbackObject, wopo, false);

			} catch (ServerArchipelException e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
		});

	}

	/**
	 * Returns null for an unknown curtain. Otherwise its note is found or created, a container
	 * line is added unless the curtain is already on the note, and the outscan is processed only
	 * for new scans.
	 */
	public UniqueCurtainDTOForOutscan outscanUniqueCurtain(String idCode) throws ServerArchipelException {
		UniqueCurtain curtain = pdUniqueCurtain.getCurtain(idCode);
		if (curtain == null) {
			return null;
		}
		boolean isAlreadyScanned = false;
		PackingNote packingNoteForUniqueCurtain = pdPackingNote.getPackingNoteForUniqueCurtain(curtain);
		if (packingNoteForUniqueCurtain == null) {
			packingNoteForUniqueCurtain = createPackingNoteForUniqueCurtain(curtain);
		} else {
			if (pdPackingNoteContainer.isCurtainAlreadyScannedOnPackingNote(packingNoteForUniqueCurtain.getID(), curtain.getID())) {
				isAlreadyScanned = true;
			} else {
				createPackingNoteContainerForUniqueCurtain(curtain, packingNoteForUniqueCurtain);
			}
		}
		if (!isAlreadyScanned) {
			pdUniqueCurtain.processOutscan(curtain.getID(), -1);
			pdUniqueCurtain.load(curtain);
		}
		UniqueCurtainDTOForOutscan uniqueCurtainDTOForOutscan = new UniqueCurtainDTOForOutscan();
		uniqueCurtainDTOForOutscan.setAlreadyScanned(isAlreadyScanned);
		uniqueCurtainDTOForOutscan.setUniqueCurtain(curtain);
		uniqueCurtainDTOForOutscan.setPackingNote(packingNoteForUniqueCurtain);
		return uniqueCurtainDTOForOutscan;
	}


	/**
	 * Create packing note for unique curtain scanned
	 * 
	 * @param uniqueCurtain
	 * @return created packing note
	 * @throws ServerArchipelException
	 */
	private PackingNote createPackingNoteForUniqueCurtain(UniqueCurtain uniqueCurtain) throws ServerArchipelException {
		// Builds and stores a note with origin 17 for the customer's next delivery date, then adds
		// the curtain as a container.
		PackingNote pn = new PackingNote();
		pn.setEmployee(getSession().getSysUserProfile().getEmployee());
		pn.setNoteNumber(pdPackingNote.getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
		pn.setProductionDate(new java.sql.Date(System.currentTimeMillis()));
		pn.setStatus(new Status(appServerCache.getStatusID("PN", "20", getSession().getLocale())));
		pn.setRemark(uniqueCurtain.getDistributionPoint().getRemarkOnDeliveryNote());
		pn.setDistributionPoint(uniqueCurtain.getDistributionPoint());
		pn.setDeliveryPoint(uniqueCurtain.getDistributionPoint().getDeliveryPoint());
		pn.setPlantDepartment(getSession().getDefaultPlantDepartmentForSession());

		StandardDelivery stdDelivery = null;
		long standardDeliveryID = pdStandardDelivery
				.getDeliveryStandardForDistributionPoint(uniqueCurtain.getDistributionPoint().getID());
		if (standardDeliveryID > 0) {
			stdDelivery = new StandardDelivery(standardDeliveryID);
			pdStandardDelivery.loadInfo(stdDelivery);
		}

		// The transport article comes from the distribution point's standard delivery, or else the
		// default one.
		pn.setTransportArticle(
				stdDelivery != null ? stdDelivery.getTransportArticle() : (TransportArticle) pdTransportArticle.getDefaultTransportArticle());
		pn.setProcessBU(uniqueCurtain.getBusinessUnit());
		List<CustomerActivities> customerActivities = pdCustomerActivities
				.getCustomerActivitiesForUniqueCurtain(uniqueCurtain.getPrimaryID());
		// Internal processing and invoice business units come from the curtain's first customer
		// activity, or from the session unit when missing.
		pn.setInternalProcessingBU(customerActivities.isEmpty() || customerActivities.get(0).getInternalProcessingBU() == null
				? getSession().getCurrentBusinessUnit() : customerActivities.get(0).getInternalProcessingBU());
		Date deliveryDate = customerService.getNextDeliveryDateForCustomer(
				uniqueCurtain.getDistributionPoint().getDepartment().getCustomer().getID(), new Date(System.currentTimeMillis()));

		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);

		RouteStop routeStop = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate,
				uniqueCurtain.getDistributionPoint().getDepartment().getCustomer().getID(), pn.getDeliveryPoint().getID());
		Stop stop = pdStop.getStopForCustomerForDate(pn.getCustomer().getID(), deliveryDate);
		if (routeStop != null)
			pn.setRoute(routeStop.getRoute());
		pn.setStop(stop);
		pn.setCleanReturn(false);
		pn.setSequenceNumber((byte) 1);
		pn.setOccupancy((short) 0);
		pn.setInvoiceBU(customerActivities.isEmpty() || customerActivities.get(0).getInvoiceBusinessUnit() == null
				? getSession().getCurrentBusinessUnit() : customerActivities.get(0).getInvoiceBusinessUnit());
		pn.setOrigin(17);

		// A route control is set only when a route stop gave a route.
		if (pn.getRoute() != null) {
			RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), deliveryDate);
			pn.setRouteControl(rc);
		}
		pn.setOriginalDate(deliveryDate);
		pn.setDeliveryDate(deliveryDate);
		pn.setEndDateForUse(deliveryDate);
		// Shown on the invoice appendix only for company code BDE when the customer suppresses
		// batch printing.
		pn.setShowOnInvoiceAppendix(
				uniqueCurtain.getDistributionPoint().getDepartment().getCustomer().isSuppressPrintDelNoteBatch()
						&& CustomerCode.BDE.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName()));
		pn.setSystemUserID(getSession().getSysUserProfile().getID());
		pn.setCreationTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
		pdPackingNote.create(pn);

		createPackingNoteContainerForUniqueCurtain(uniqueCurtain, pn);
		return pn;
	}

	/**
	 * Transform unique curtain into packing note container
	 * 
	 * @param uniqueCurtain
	 * @param pn
	 * @return created packing note container
	 * @throws ServerArchipelException
	 */
	private PackingNoteContainer createPackingNoteContainerForUniqueCurtain(UniqueCurtain uniqueCurtain, PackingNote pn)
			throws ServerArchipelException {
		// The gross weight depends on the weighing category's charge unit.
		pdPackingNote.loadInfo(pn);
		pdRegistrationUnit.load(uniqueCurtain.getWeighingCategory().getRegistrationUnit());
		int decimals = uniqueCurtain.getWeighingCategory().getRegistrationUnit().getDecimals();
		PackingNoteContainer pnc = new PackingNoteContainer();
		pnc.setPackingNoteID(pn.getID());
		pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(pn.getID()));
		pnc.setWeighingCategory(uniqueCurtain.getWeighingCategory());
		pnc.setTareWeight(0.0);

		// Extra input with charge unit 1 gives quantity 1 and gross length times width times
		// 0.0001, so 200 by 150 gives 3.0. It is rounded by ROUNDINGMETHODSPECIALWCPC 1 or to the
		// registration unit's decimals.
		if (uniqueCurtain.getWeighingCategory().isExtraInput()
				&& uniqueCurtain.getWeighingCategory().getChargeUnit() == 1) {
			pnc.setSpecialQuantity(1);

			int roundingMethodSetting = systemSettingsAndModulesMgr.getIntSettingValue("ROUNDINGMETHODSPECIALWCPC");
			if (roundingMethodSetting == 1) {
				pnc.setGrossWeight(ABSNumberUtils.roundingMethodSpecialWCPC(
						uniqueCurtain.getLength() * uniqueCurtain.getWidth() * 0.0001));
			} else {
				pnc.setGrossWeight(ABSNumberUtils.round(uniqueCurtain.getLength() * uniqueCurtain.getWidth() * 0.0001, decimals));
			}
			pnc.setSpecialLength(uniqueCurtain.getLength());
			pnc.setSpecialWidth(uniqueCurtain.getWidth());
		} else if (uniqueCurtain.getWeighingCategory().getChargeUnit() == 2) {
			// Charge unit 2 counts one piece with gross 1.0; -999 marks the unused dimensions.
			pnc.setSpecialQuantity(1);
			pnc.setSpecialLength(-999);
			pnc.setSpecialWidth(-999);
			pnc.setGrossWeight(1.0);
		} else {
			// Otherwise the curtain's own weight is the gross weight.
			pnc.setSpecialQuantity(-999);
			pnc.setSpecialLength(-999);
			pnc.setSpecialWidth(-999);
			pnc.setGrossWeight(uniqueCurtain.getWeight());
		}

		pnc.setWeightDecimals(decimals);
		pnc.setSoilPortion(0.0);
		pnc.setWeighingSequencenr(null);
		pnc.setWeighingTimestamp(null);
		pnc.setUniqueCurtain(uniqueCurtain);
		pnc.setCutainScanTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
		pdPackingNoteContainer.create(pnc);
		return pnc;
	}

	/**
	 * Links packing notes to given route control.
	 * 
	 * @param routeControl
	 * @param packingNotes
	 * @param invoiceLogger
	 * @throws ServerArchipelException
	 */
	public void assignPackingNotesToRC(RouteControl routeControl, List<PackingNote> packingNotes,
			InvoiceLogger invoiceLogger) throws ServerArchipelException {
		// Moves each note's stop to the route control and logs progress. The first failure is
		// logged and thrown, leaving the rest unprocessed.
		ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNote_Res", getSession().getLocale());
		writeMessageInInvoiceLog(res.getString("msgStart_Assign_not_linked"), invoiceLogger);

		boolean hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
		for (Iterator iter = packingNotes.iterator(); iter.hasNext();) {
			try {
				PackingNote packingNote = (PackingNote) iter.next();
				pdStop.loadInfo(packingNote.getStop());
				packingNote.getStop().setRouteControl(routeControl);
				// A services flag of 1 is reset to 0 and the stop stored.
				if (packingNote.getStop().getServices() == 1) {
					packingNote.getStop().setServices(0);
					pdStop.store(packingNote.getStop());
				}
				pdPackingNote.updatePackingNoteWithStopForDelivery(packingNote.getID(), packingNote.getStop());

				if (hasRESIDENTDELNOTE) {
					long origin = HelperService.getIDByCode("PACKINGNOTE", "PACKINGNOTE_ID", "ORIGIN", packingNote.getID());

					// With RESIDENTDELNOTE, notes with stored origin 13 pass the stop on to their
					// client delivery notes.
					if (origin == 13L) {
						pdClientDeliveryNote.updateAllCDNsBelongingToPN(packingNote.getStop(), packingNote.getID());
					}
				}

				writeMessageInInvoiceLog(createAssignNotLinkedMessageLine(res, packingNote), invoiceLogger);
			} catch (ServerArchipelException ex) {
				String originalMessage = "";
				// Brackets, dots and line breaks in the original message become spaces; the
				// message is shortened and upper-cased for the log.
				if (ex.getOriginalMessage() != null)
					originalMessage = ABSStringUtils.substr(ex.getOriginalMessage().replaceAll("[().\n]", " "), 10);

				writeErrorMessageInInvoiceLog("\tError " + ex.getMessage() + " " + originalMessage.toUpperCase(),
						invoiceLogger);
				throw ex;
			}
		}
		pdRouteControl.loadInfo(routeControl);
		// The packing status is recalculated once, after all notes.
		pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(routeControl, true);

		writeMessageInInvoiceLog(res.getString("msgFinish_Assign_not_linked"), invoiceLogger);
	}

	private static String createAssignNotLinkedMessageLine(ABSResourceBundle res, PackingNote packingNote) {
		return res.getString("msgCreated_packing_or_delivery_note") + " " + packingNote.getNoteNumber() + " "
				+ res.getString("Customer") + " " + packingNote.getDeliveryPoint().getCustomer().getNumber() + " "
				+ res.getString("Delivery_date") + " " + new SimpleDateFormat("dd-MM-yyyy").format(packingNote.getDeliveryDate())
				+ ".";
	}

	private static void writeMessageInInvoiceLog(String msg, InvoiceLogger invoiceLogger) {
		if (invoiceLogger != null)
			invoiceLogger.writeMessage(msg, true);
	}

	private static void writeErrorMessageInInvoiceLog(String msg, InvoiceLogger invoiceLogger) {
		if (invoiceLogger != null)
			invoiceLogger.setErrorMessage(true, msg);

	}

	/**
	 * @param dtoGeneratePackingNote
	 * @param pl
	 * @throws ServerArchipelException
	 */
	public void generatePackingNotes(CallbackObject pl, DTOGeneratePackingNote dtoGeneratePackingNote)
			throws ServerArchipelException {
		// Long dates on the DTO are converted before generation.
		dtoGeneratePackingNote.setDeliveryDate(ABSDateUtils.fromLongToDate(dtoGeneratePackingNote.getLdeliveryDate()));
		dtoGeneratePackingNote
				.setProductionDate(ABSDateUtils.fromLongToDate(dtoGeneratePackingNote.getLproductionDate()));
		dtoGeneratePackingNote.setPackDeadlineDate(ABSDateUtils.fromLongToTime(dtoGeneratePackingNote.getLpackDeadlineDate()));

		PackingNoteGenerationRSC packingNoteGenerator = Main.getBean(PackingNoteGenerationRSC.class);
		packingNoteGenerator.setGeneratePrePackingNotes(dtoGeneratePackingNote.isGeneratePrePackingNotes());

		// generation of packing notes can be done per logged in bu
		// or for possible internal processing business units
		List<BusinessUnit> processingBusinessUnitList = new ArrayList<BusinessUnit>();
		// With the internal BU filter, one run per processing unit for the serviced plant;
		// otherwise one run for the session unit.
		if (dtoGeneratePackingNote.isFilterForInternalBU()) {
			processingBusinessUnitList = pdCustomerActivities.getProcessingBUForInternalCalcAndPlant(
					getSession().getCurrentBusinessUnit().getID(), dtoGeneratePackingNote.getServicedPlantID());
		} else {
			// - current logged in BU
			processingBusinessUnitList.add(getSession().getCurrentBusinessUnit());
		}
		for (BusinessUnit processingBusinessUnit : processingBusinessUnitList) {
			try {
				dtoGeneratePackingNote.setProcessingBusinessUnit(processingBusinessUnit);
				packingNoteGenerator.generatePackingNotes(pl, dtoGeneratePackingNote);
			} catch (ProcessCancelledException pce) {
				ExceptionHandlerServer.addToLogOnly("Generate packing notes was cancelled by the user!");
				throw pce;
			}
		}
	}

	public ArrayList getPackingNotesForRouteControl(RouteControl routeControl, String minPlantDep, String maxPlantDep,
			boolean showOnlyFromInternalBU) throws ServerArchipelException {
		return pdPackingNote.getPackingNotesForRouteControl(routeControl, minPlantDep, maxPlantDep, showOnlyFromInternalBU);
	}

	/**
	 * Delete stops which were not visited.
	 * 
	 * @param pl
	 * @param notVisitedStops
	 * @throws ServerArchipelException
	 */
	public void deleteNotVisitedStops(CallbackObject pl, ArrayList notVisitedStops) throws ServerArchipelException {
		// Removes not-visited stops one by one with a progress bar; entries may be StopVO or Stop.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			int deleteNotVisitedStopsValue = systemSettingsAndModulesMgr.getIntSettingValue("DELETENOTVISITEDSTOPS");
			proxyPL.setNoOfUnitsBar(notVisitedStops.size());
			for (Iterator iter = notVisitedStops.iterator(); iter.hasNext();) {
				StopVO stopVO = null;
				Stop stop = null;
				Object obj = iter.next();

				if (obj instanceof StopVO) {
					stopVO = (StopVO) obj;
				} else { // obj instanceof Stop
					stop = (Stop) obj;
				}

				proxyPL.setMessage(
						(stopVO != null ? stopVO.getStopNo() : stop.getStopNumber()) + "\t\t" + 
						(stopVO != null ? stopVO.getCustomerNo() : stop.getCustomer().getNumber()) + " "
								+ (stopVO != null ? stopVO.getCustomerName() : stop.getCustomer().getName()));

				// Packing notes, cancelled work orders, soil tickets, visit history and contacts
				// are unlinked before the stop is handled.
				pdPackingNote.unlinkPNFromStop((stopVO != null ? stopVO.getID() : stop.getID()));
				pdWorkOrder.unlinkCancelledWOFromStop((stopVO != null ? stopVO.getID() : stop.getID()));
				pdStop.unlinkFromStop((stopVO != null ? stopVO.getID() : stop.getID()), "SOILTICKET");
				pdStop.unlinkFromStop((stopVO != null ? stopVO.getID() : stop.getID()), "PROOFOFVISITHISTORY");
				pdStop.unlinkFromStop((stopVO != null ? stopVO.getID() : stop.getID()), "CONTACT");
				// DELETENOTVISITEDSTOPS 4 sets status 1 instead of removing the stop.
				if (deleteNotVisitedStopsValue == 4) {// set the stop status instead of removing the stop
					pdStop.updateColumn("STOP", "STATUS", (stopVO != null ? stopVO.getID() : stop.getID()),
							Integer.valueOf(1));
				} else {
					pdStop.remove((stopVO != null ? stopVO.getID() : stop.getID()));
				}
				proxyPL.incrementBar();
			}
		} catch (ProcessCancelledException pce) {
			// Canceled by user
		} catch (Exception ex) {
			// A user cancel ends quietly; other errors are reported and handled, and finally
			// closes the listener.
			proxyPL.setErrorMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex, "");
		} finally {
			proxyPL.endProcess(getSession());
		}
	}
}
