/*
 * Builds a PackingNote from a DeliveryNoteForDeliveryNoteGeneration request and links it to a
 * route, route control and stop. initialize copies plant settings and module flags into fields,
 * and create relies on them; the @PostConstruct hook runs it with defaults, and callers may run it
 * again for batch or dialog use. create either reuses a note in progress, or fills basic and
 * additional data and then resolves routing by one of three paths: a route control on the
 * request's route, a delivery-scheme route stop via fillRouteControlInfo, or the customer's
 * visit-day stops via fillInfo. resetRouteControlInfo then detaches the route data when linking is
 * not allowed or truck loading is finished.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteCreator implements MethodObject {

    /**
     * Taken once when the instance is created, and every plant and business-unit lookup below goes
     * through it; with prototype scope each bean obtained gets its own instance and its own copy
     * of the settings.
     */
    private Session session = ServerSessionMgr.getCurrentSession();

    private DeliveryService deliveryService;

    /**
     * Copy of LINKTOINVOICEDRC, 0 when unreadable. At 0 the request's exclude-invoiced flag is
     * passed on unchanged; any other value inverts it.
     */
    private int linkToInvoicedRC;
    /**
     * Copy of DELIVERYDETERMINATION, 0 when unreadable; only value 1 selects the moved-in stop
     * handling in create and fillInfo.
     */
    private int deliveryDetermination;
    /**
     * Selects which suppress-print flag of the customer fillBasicInfo reads: the batch flag when
     * true, the ordinary flag otherwise.
     */
    private boolean fromBatchDeliveryNote;

    private IPDPackingNote pdPackingNote;
    private IPDRoute pdRoute;
    private IPDRouteControl pdRouteControl;
    private IPDCustomer pdCustomer;
    private IPDStop pdStop;

    private IPDCustomerActivities pdCustomerActivities;

    /** do fill pos to existing packingnote?*/
    private boolean addToExistingNote;

    private boolean hasInternalCalc;

    /**
     * Origin written to the note when the request supplies no positive origin.
     */
    int origin = 2;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private boolean hasTRADE;
    private boolean hasROUTEASSISTANT;

    /**
     * Used only for TRADE notes of origin 11. SALESDNONINVOICEDROUTE values 1 and 3 choose the
     * route-control filters in fillRouteControlInfo. If a read fails, the field keeps its previous
     * value, which is false or 0 on a fresh instance.
     */
    private boolean ssSETTLEMENTACTIVE;
    private int ssSALESDNONINVOICEDROUTE;

    @PostConstruct
    public void init() throws ServerArchipelException {
        // Runs with no batch flag and no dialog code so a new bean is usable at once; a later
        // initialize call overwrites every field set here.
        initialize(false, null);
    }

    public void initialize(boolean fromBatchDeliveryNote, String dialogCode) throws ServerArchipelException {
        this.fromBatchDeliveryNote = fromBatchDeliveryNote;
        // A null dialog code yields false, because equals is called on the literal.
        boolean startedFromScansAndCounts = dialogCode != null && "ComplenenessCheckScansAndCounts".equals(dialogCode);
        // When the dialog check matches, the BATCHADDTOEXISTINGNOTE setting is not read at all.
        addToExistingNote = startedFromScansAndCounts
            || systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
            "BATCHADDTOEXISTINGNOTE");

        hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        hasTRADE = systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);
        hasROUTEASSISTANT = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT);
        deliveryDetermination = 0;
        // Each setting has its own try block, so one unreadable setting is logged and the rest
        // still load.
        try {
            deliveryDetermination = systemSettingsAndModulesMgr.getIntSettingValue(
                session.getCurrentBusinessUnit().getPlant(), "DELIVERYDETERMINATION");
        } catch (Exception ex) {
            deliveryDetermination = 0;
            ExceptionHandlerServer.handleWithLogOnly(ex, "DELIVERYDETERMINATION"
                + "error Reading systemsetting");
        }
        linkToInvoicedRC = 0;
        try {
            linkToInvoicedRC = systemSettingsAndModulesMgr.getIntSettingValue(
                session.getCurrentBusinessUnit().getPlant(), "LINKTOINVOICEDRC");
        } catch (Exception ex) {
            linkToInvoicedRC = 0;
            ExceptionHandlerServer.handleWithLogOnly(ex, "LINKTOINVOICEDRC"
                + "error Reading systemsetting");
        }
        try {
            ssSALESDNONINVOICEDROUTE = systemSettingsAndModulesMgr.getIntSettingValue(
                session.getCurrentBusinessUnit().getPlant(), "SALESDNONINVOICEDROUTE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "SALESDNONINVOICEDROUTE"
                + "error Reading systemsetting");
        }
        try {
            ssSETTLEMENTACTIVE = systemSettingsAndModulesMgr.getBooleanSettingValue(
                session.getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "SETTLEMENTACTIVE"
                + "error Reading systemsetting");
        }
    }

    public PackingNote create(ProxyCallbackProgressListener proxyPL, DeliveryNoteForDeliveryNoteGeneration po) throws ServerArchipelException {
        PackingNote pn = new PackingNote();
        // Reuse applies only when the note is not created for a WO and adding to existing notes is
        // on. The search uses the processing unit when its ID is positive, else the session's
        // unit: processing ID 0 with current unit 7 searches unit 7.
        if (!po.isCreateForWO() && addToExistingNote) {
            //check if there is a packing note in progress for the current dip, delivery point, business unit and date
            long id = pdPackingNote.getPackingNoteInProgress(po.getDipID(), po.getDelPointID(),
                (po.getBuDto().getProcessingBusinessUnitID() > 0 ? po.getBuDto().getProcessingBusinessUnitID()
                    : session.getCurrentBusinessUnit().getID()),
                po.getDeliveryDate(), po.getPlantDepartment().getID(),
                po.getBuDto().getInternalBusinessUnitId());
            // A positive ID means a note in progress exists; it is loaded and returned without
            // filling basic, additional or route data.
            if (id > 0) {
                pn.setID(id);
                pdPackingNote.load(pn);
                return pn;
            }
        }

        // Order matters: route lookup reads the delivery date, delivery point and processing unit
        // set here, and the route checks read the origin set by fillAdditionalInfo.
        fillBasicInfo(po, pn);
        fillAdditionalInfo(po, pn);

        // origin 12: no route information is assigned
        if (po.getPackingNoteOrigin() == 12) {
            // Such a note leaves without route, route control or stop, and the reset step is
            // skipped.
            return pn;
        }

        // On the scheme path, a null route stop sends the note to the visit-day lookup in
        // fillInfo.
        RouteStop rs = null;
        try {
            //if skipRouteControlCreation is true we will skip creating routecontrol and linking it to the delivery note
            //and only link existing routecontrol to delivery note
            if (po.isSkipRouteControlCreation()) {
                fillPnRouteInfoWhenSkipRouteControlCreation(proxyPL, po, pn);
            } else {
                rs = getRouteStopForCreatePackingNote(po, pn);
                if (rs != null) {
                    // Only with DELIVERYDETERMINATION 1 does a stop moved out of the driving date
                    // redirect the note to a moved-in stop.
                    if (pdStop.isStopMovedOutForDrivingDate(rs.getID(), rs.getStopNumber(), pn.getDeliveryDate())
                        && deliveryDetermination == 1) {
                        //The stop is moved out of requested date so is added on next visit day(which will be the same date)
                        //Search for the movedIn packing note on next date
                        Stop nextStopMovedIn = pdRoute.getNextDateFromMovedInStops(pn.getDeliveryDate(), null,
                            po.getCustomerID(), po.getDelPointID());
                        // Dates are compared as long values, so the moved-in stop must fall
                        // exactly on the note's delivery date; otherwise create returns null
                        // instead of a note.
                        if (nextStopMovedIn == null || ABSDateUtils.fromDateToLong(
                            nextStopMovedIn.getRouteControl().getDrivingDate())
                            != ABSDateUtils.fromDateToLong(pn.getDeliveryDate())) {
                            //this is not the next visit day add this delivery note to background list to
                            //create and link it with next visit day
                            return null;
                        }
                        // The route stop keeps its stop number but takes the moved-in stop's
                        // route, so fillRouteControlInfo searches route controls on that route.
                        rs.setRoute(nextStopMovedIn.getRouteControl().getRoute());
                    }
                    fillRouteControlInfo(proxyPL, po, pn, rs);
                } else {
                    fillInfo(po, pn);
                }
            }
            // Runs after every routing path, so a route control found or newly created there can
            // still be dropped.
            resetRouteControlInfo(pn);
        } catch (ServerArchipelException ex) {
            // The note is still returned with its basic and additional data; route fields may be
            // only partly filled.
            ExceptionHandlerServer.handle(ex, "", "", false, true);
        }
        return pn;
    }

    private void fillPnRouteInfoWhenSkipRouteControlCreation(ProxyCallbackProgressListener proxyPL, DeliveryNoteForDeliveryNoteGeneration po, PackingNote pn) throws ServerArchipelException {
        // Unlike fillRouteControlInfo, completed route controls are never excluded and no
        // route-assistant download is loaded; the invoiced filter uses the same LINKTOINVOICEDRC
        // inversion.
        RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(
            po.getRouteId(), pn.getDeliveryDate(), false,
            linkToInvoicedRC == 0 ? po.isExcludeInvoicedRouteControls() : !po.isExcludeInvoicedRouteControls(), false);
        // With no route control for the route and date, nothing is set and none is created.
        if (rc != null) {
            pn.setRoute(rc.getRoute());
            deliveryService.determineAndFillStop(proxyPL, pn, rc, false);
        }
    }

    private static RouteStop getRouteStopForCreatePackingNote(DeliveryNoteForDeliveryNoteGeneration po,
                                                              PackingNote pn) throws ServerArchipelException {
        // Fetched from the application context because this static method cannot reach the
        // instance fields.
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(
            pn.getDeliveryDate(), pn.getCustomer().getID(), pn.getDeliveryPoint().getID(),
            pn.getProcessBU().getPlant(), po.getRouteId()
        );

        // When the request names a route (ID above 0) but the customer has no stop on it, the
        // search is repeated with -1 so any route in the scheme may match.
        if (po.getRouteId() > 0 && routeStop == null) {
            routeStop = deliverySchemeProcedures.getRouteStopForCustomer(
                pn.getDeliveryDate(), pn.getCustomer().getID(), pn.getDeliveryPoint().getID(),
                pn.getProcessBU().getPlant(), -1L
            );
        }
        return routeStop;
    }

    private void resetRouteControlInfo(PackingNote pn) {
        // Both checks read the route control, so they run only when one is set; route, stop and
        // route control are cleared together.
        if (pn.getRouteControl() != null && (isNotAllowedLinkDNoteToRouteControl(pn) || isTruckLoadStatusCompleted(pn))) {
            pn.setRouteControl(null);
            pn.setStop(null);
            pn.setRoute(null);
        }
    }

    private boolean isNotAllowedLinkDNoteToRouteControl(PackingNote pn) {
        // TRADE notes of origin 11 are judged by invoice-generation and PDA-transfer status under
        // SALESDNONINVOICEDROUTE. Other notes are blocked only when invoice status is 3 and
        // LINKTOINVOICEDRC is 0.
        if (hasTRADE && pn.getOrigin() == 11) {
            return InterfaceRouteControlStatus.isRouteInvoiceGeneratedCompleted(
                pn.getRouteControl().getInvoicesGenStatus(), ssSALESDNONINVOICEDROUTE)
                || InterfaceRouteControlStatus.isRouteTransferredToPDA(pn.getRouteControl(),
                hasROUTEASSISTANT, ssSALESDNONINVOICEDROUTE);
        } else {
            return pn.getRouteControl().getInvoicesGenStatus() == 3
                && linkToInvoicedRC == 0;
        }
    }

    private static boolean isTruckLoadStatusCompleted(PackingNote pn) {
        // A missing extra-info record counts as not completed; truck load status 3 or 4 counts as
        // completed.
        return pn.getRouteControl().getRouteControlExtraInfo() != null && (pn.getRouteControl()
            .getRouteControlExtraInfo().getTruckLoadStatus() == 3
            || pn.getRouteControl().getRouteControlExtraInfo().getTruckLoadStatus() == 4);
    }

    private void fillAdditionalInfo(DeliveryNoteForDeliveryNoteGeneration po, PackingNote pn) {
        pn.setCleanReturn(false);
        pn.setSequenceNumber((byte) 1);
        // A request origin of 0 or below falls back to the field default: origin 0 gives 2, while
        // 11 is kept.
        pn.setOrigin(po.getPackingNoteOrigin() > 0 ? po.getPackingNoteOrigin() : origin);
        pn.setOriginalDate(po.getDeliveryDate());
        // Original date and end date for use start at the requested date; fillRouteControlInfo may
        // later move only the delivery date.
        pn.setEndDateForUse(po.getDeliveryDate());
        pn.setNumberOfColli(po.getNoOfColli());
    }

    private void fillBasicInfo(DeliveryNoteForDeliveryNoteGeneration po, PackingNote pn) throws ServerArchipelException {
        if (po.getEmployeeID() > 0) {
            pn.setEmployee(new Employee(po.getEmployeeID()));
        }
        pn.setProductionDate(po.getProductionDate()); // productionDate
        pn.setDeliveryDate(po.getDeliveryDate());
        pn.setStatus(po.getStatus());
        pn.setRemark(po.getDipDescr()); //dipDesc

        pn.setPnRemark(po.getPnRemark());
        // The distribution point's department supplies the occupancy; the fully loaded department
        // then gives the e-mail flag and receives the customer.
        DistributionPoint dp = deliveryService.genericLoadInfo(po.getDipID(), DistributionPoint.class);
        pn.setOccupancy(dp.getDepartment().getOccupancy());

        Department dept = deliveryService.genericLoadInfo(dp.getDepartment().getID(), Department.class);
        dp.setDepartment(dept);
        pn.setEmailMayBeSent(dept.isDelNoteToEmail());
        Customer cust = new Customer(po.getCustomerID());
        // The note is left off the invoice appendix only when the customer suppresses printing and
        // the company short name equals the BDE code, ignoring case.
        boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(getCompanyShortName());
        if (fromBatchDeliveryNote) {
            cust.setSuppressPrintDelNoteBatch(pdCustomer.isCustomerSuppressPrintDelNoteBatch(po.getCustomerID()));
            pn.setShowOnInvoiceAppendix(!cust.isSuppressPrintDelNoteBatch() || !isBDE);
        } else {
            cust.setSuppressPrintDelNote(pdCustomer.isCustomerSuppressPrintDelNote(po.getCustomerID()));
            pn.setShowOnInvoiceAppendix(!cust.isSuppressPrintDelNote() || !isBDE);
        }
        cust.setNumber(po.getCustNo());
        cust.setExportDelNoteInfo(pdCustomer.isExportDeliveryNotesToCSV(po.getCustomerID()));
        // Generic lookup of SEARCHNAME in CUSTOMER keyed by CUSTOMER_ID, cast to String.
        cust.setSearchName((String) HelperService.getObjectByCode("CUSTOMER", "SEARCHNAME",
            1, new String[]{"CUSTOMER_ID"}, new Object[]{po.getCustomerID()}));
        dept.setCustomer(cust);

        pn.setDistributionPoint(dp);
        pn.setDeliveryPoint(deliveryService.genericLoadInfo(po.getDelPointID(), DeliveryPoint.class));

        //Department
        pn.setPlantDepartment(po.getPlantDepartment());
        pn.setTransportArticle(po.getTa());

        // A unit without a plant is reloaded because route-stop lookup reads the processing unit's
        // plant.
        pn.setProcessBU(po.getBuDto().getProcessingBusinessUnitID() > 0 ? new BusinessUnit(
            po.getBuDto().getProcessingBusinessUnitID())
            : session.getCurrentBusinessUnit());
        if (pn.getProcessBU().getPlant() == null) {
            pn.setProcessBU(deliveryService.genericLoadInfo(pn.getProcessBU().getID(), BusinessUnit.class));
        }
        List<BusinessUnit> buList = pdCustomerActivities.getInternalAndInvBUForProduct(po.getCustomerID(),
            po.getFirstProductID(),
            pn.getProcessBU().getID());
        // When a list comes back, its second element becomes the invoice unit; a null result falls
        // back to the session's current unit.
        if (buList != null) {
            pn.setInvoiceBU(buList.get(1));
        } else {
            pn.setInvoiceBU(session.getCurrentBusinessUnit());
        }
        // Set only with the INTERNALCALC module.
        if (hasInternalCalc) {
            pn.setInternalProcessingBU(new BusinessUnit(po.getBuDto().getInternalBusinessUnitId()));
        }
    }

    private void fillRouteControlInfo(ProxyCallbackProgressListener proxyPL, DeliveryNoteForDeliveryNoteGeneration po,
                                      PackingNote pn, RouteStop rs) throws ServerArchipelException {
        //find the routecontrol for the current route and date
        Route route = rs.getRoute();
        boolean excludeCompletedRouteControl = false;
        boolean excludeInvoicedRouteControl = false;
        boolean loadRouteControlRADownload = false;

        // For TRADE origin 11: value 1 excludes invoiced controls, and also completed ones when
        // settlement is active; value 3 excludes completed ones the same way and loads the
        // download only with the route-assistant module; other values leave all three flags false.
        // Other notes use only the invoiced filter: an exclude flag of true with LINKTOINVOICEDRC
        // 1 passes false.
        if (hasTRADE && pn.getOrigin() == 11) {
            if (ssSALESDNONINVOICEDROUTE == 1) {
                excludeCompletedRouteControl = ssSETTLEMENTACTIVE;
                excludeInvoicedRouteControl = true;
            } else if (ssSALESDNONINVOICEDROUTE == 3) {
                excludeCompletedRouteControl = ssSETTLEMENTACTIVE;
                loadRouteControlRADownload = hasROUTEASSISTANT;
            }
        } else {
            excludeInvoicedRouteControl = linkToInvoicedRC == 0 ? po.isExcludeInvoicedRouteControls() : !po.isExcludeInvoicedRouteControls();
            loadRouteControlRADownload = false;
        }
        RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(route.getID(),
            pn.getDeliveryDate(), excludeCompletedRouteControl, excludeInvoicedRouteControl, loadRouteControlRADownload);
        // Without a route control the note keeps the route and stop number from the route stop.
        if (rc == null) { //if there isnot routecontrol created create one for current route and deliveryDate
            pn.setRouteControl(null);
            pn.setRoute(route);
            pn.setStopNumber(rs.getStopNumber());
            // create the routecontrol only if the ROUTECONTROLCREATION setting asks for it
            int val = systemSettingsAndModulesMgr
                .getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ROUTECONTROLCREATION");
            // ROUTECONTROLCREATION 2 or 4 creates a route control for the request's delivery date
            // and fills the stop from it; any other value leaves the note with route and stop
            // number only.
            if (val == 2
                || val == 4) {

                PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
                rc = packingNoteGenerator.createNewRouteControl(route, po.getDeliveryDate(), null, 2, false);
                if (rc != null) {
                    deliveryService.determineAndFillStop(proxyPL, pn, rc, true);
                }
            }
            return;
        }
        pn.setRoute(route);

        deliveryService.determineAndFillStop(proxyPL, pn, rc, true);

        // With LINKTOINVOICEDRC 0 and invoiced controls excluded, the delivery date becomes the
        // route control's driving date, which may differ from the requested date.
        if (linkToInvoicedRC == 0 && po.isExcludeInvoicedRouteControls()) {
            pn.setDeliveryDate(rc.getDrivingDate());
        }
    }

    private void fillInfo(DeliveryNoteForDeliveryNoteGeneration po, PackingNote pn) throws ServerArchipelException {
        //register delivery note to route control according to customer days
        if (deliveryDetermination == 1) {
            fillInfoForDelDetermination1(po, pn);
        } else {
            fillInfoForDelDeterminationNot1(po, pn);
        }
    }

    /**
     * Register delivery note to route control according to customer days
     */
    private void fillInfoForDelDeterminationNot1(DeliveryNoteForDeliveryNoteGeneration po, PackingNote pn) throws ServerArchipelException {
        // The first search is limited to the request's delivery point; the second, with -1,
        // accepts any stop of the customer.
        Stop stop = pdStop.getStopForCustomerForDate(pn.getCustomer().getID(),
            pn.getDeliveryDate(), false, po.getDelPointID(), -1L);
        if (stop == null) {
            stop = pdStop.getStopForCustomerForDate(pn.getCustomer().getID(),
                pn.getDeliveryDate(), false, -1L, -1L);
        }

        if (stop != null) {
            pn.setRoute(stop.getRouteControl() != null ? stop.getRouteControl().getRoute() : null);
            pn.setRouteControl(stop.getRouteControl());
            pn.setStopNumber(stop.getStopNumber());
            pn.setStop(stop);
            return;
        } else {
            // create catches this, so the note is returned without route data.
            throw new ServerArchipelException("Customer  has no visit days!", "Customer  has no visit days!");
        }
    }

    /**
     * Register delivery note movedin to route control according to customer days but use
     * route control in all visit days not only in booked days
     */
    private void fillInfoForDelDetermination1(DeliveryNoteForDeliveryNoteGeneration po, PackingNote pn) throws ServerArchipelException {
        Stop stop = pdRoute.getNextDateFromMovedInStops(pn.getDeliveryDate(), null, po.getCustomerID(),
            po.getDelPointID());
        // A stop is rejected when missing or when it carries a delivery point whose ID differs
        // from the request's; a stop with no delivery point is accepted.
        if (stop == null
            || (stop.getDeliveryPoint() != null
            && (stop.getDeliveryPoint() == null || stop.getDeliveryPoint().getID() != po.getDelPointID()))) {
            //first validate if movedIn stop exists if not validate if there is stop in the schema
            stop = pdRoute.getNextDateFromMovedInOrManualStops(pn.getDeliveryDate(), null,
                po.getCustomerID(), po.getDelPointID(), 0);
            // The wider search, with 0 as its last argument, is checked the same way; failing both
            // throws.
            if (stop == null
                || (stop.getDeliveryPoint() != null
                && (stop.getDeliveryPoint() == null || stop.getDeliveryPoint().getID() != po.getDelPointID()))) {
                throw new ServerArchipelException("Customer  has no visit days!", "Customer  has no visit days!");
            } else {
                pn.setRoute(stop.getRouteControl() != null ? stop.getRouteControl().getRoute() : null);
                pn.setRouteControl(stop.getRouteControl());
                pn.setStopNumber(stop.getStopNumber());
                pn.setStop(stop);
            }
        } else {
            // The route comes from the stop's route control and is null when the stop has none.
            pn.setRoute(stop.getRouteControl() != null ? stop.getRouteControl().getRoute() : null);
            pn.setRouteControl(stop.getRouteControl());
            pn.setStopNumber(stop.getStopNumber());
            pn.setStop(stop);
        }

    }
}
