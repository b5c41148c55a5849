package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.DTORouteVisitDate;
import obvatia.bl.scan.RecalculateEndDateForRentProcedures;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerCostReportPrice;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.pwb.IPDClientProdFinishingMethod;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
    private IPDRouteAssistantTransaction pdRouteAssistantTransaction;
    private IPDClientProdFinishingMethod pdClientProdFinishingMethod;
    private IPDCustomer pdCustomer;
    private IPDProduct pdProduct;
    private IPDWearer pdWearer;
    private IPDUniqueItem pdUniqueItem;
    private IPDWearerInventory pdWearerInventory;
    private IPDRouteStop pdRouteStop;
    private IPDRoute pdRoute;
    private IPDCustomerCostReportPrice pdCustomerReportPrice;

    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * This method updates the Register for 1 PLPC<br/>
     *
     * @param productListPerCustomer, the record
     * @param updateUnderlyingSDLEndDate if the plpc has to update whatever the change is
     * @param quitMat if the plpc was inactivated with quit mat flag = true
     */
    public String updateProductListPerCustomer(ProductListPerCustomer productListPerCustomer, boolean updateUnderlyingSDLEndDate, boolean quitMat, boolean updateActualCostReportPrice) throws ServerArchipelException {
        boolean hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
        int noCP = pdDistributionPoint.getNoDistrPointsPerCustomer(productListPerCustomer.getCustomerID());
        // The stored record is loaded before any change so old and new values can be compared; the
        // store below overwrites it.
        ProductListPerCustomer oldPLPC = new ProductListPerCustomer(productListPerCustomer.getID());
        pdProductListPerCustomer.loadInfo(oldPLPC);

        // remove plpc, if exists, from standardProducts
        if(oldPLPC.getClientFilterStandardProductFm()==0 && productListPerCustomer.getClientFilterStandardProductFm()==1){
            long standardPLPCID = pdProductListPerCustomer.getExistingStandardProduct(oldPLPC.getCustomer().getID(),oldPLPC.getProduct().getID());
            if(standardPLPCID>0){
                pdProductListPerCustomer.removeStandardFromProduct(standardPLPCID);
            }
            pdClientProdFinishingMethod.removeAllForPLPC(oldPLPC.getCustomer().getID(), oldPLPC.getProduct().getID(), oldPLPC.getFinishingMethod().getID());
        }


        // Triggers when the active date moved later or the inactive date moved earlier; a date
        // change alone is not enough.
        if(ABSDateUtils.compareSQLDates(oldPLPC.getDateActive(), productListPerCustomer.getDateActive())<0 || ABSDateUtils.compareSQLDates(oldPLPC.getDateInactive(), productListPerCustomer.getDateInactive()) > 0){
            // active in past or inactive in future got update to actual date or sooner
            Date today = Date.valueOf(LocalDate.now());
            // Residential lines are deactivated only when the new period does not cover today,
            // that is it starts after today or ended before today.
            if(ABSDateUtils.compareSQLDates(today, productListPerCustomer.getDateActive()) < 0 || ABSDateUtils.compareSQLDates(productListPerCustomer.getDateInactive(), today) < 0 ){
                processDeletingOrInactivatingResidentialPLPC(oldPLPC,false);
            }
        }

        // The actual cost report price is taken at the current time and attached before the store
        // so it is saved with the record.
        if(updateActualCostReportPrice) {
            productListPerCustomer.setActualCostReportPrice((CustomerCostReportPrice)pdCustomerReportPrice.getActualPrice(productListPerCustomer.getID(), new Date(System.currentTimeMillis())));
        }

        pdProductListPerCustomer.store(productListPerCustomer);
        pdProductListPerCustomer.updatePLPCForChargeRentOnStock(productListPerCustomer);
        addCustomerSpecialChargePerDelDaysForBM6(productListPerCustomer, productListPerCustomer.getCustomer().getLinenDeliveryDays());

        // Billing method 6 lines do not touch the standard delivery line lifespan.
        if(productListPerCustomer.getBillingMethod() != 6) {
            updateSDLLifespan(productListPerCustomer, updateUnderlyingSDLEndDate, noCP);
        }
        pdCustomer.loadInfo(productListPerCustomer.getCustomer());
        if(productListPerCustomer.getCustomer().isUsesGarmentDispenser()) {
            //create GDTransaction for change of custom description
            pdProduct.loadInfo(productListPerCustomer.getProduct());
            // Only merchandise type 2 raises the dispenser transaction, and only when the custom
            // description was added, removed or changed.
            if(productListPerCustomer.getProduct().getTypeOfMerchandise() == 2 && (
                    (oldPLPC.getCustomDescription() == null && productListPerCustomer.getCustomDescription() != null)||
                             (oldPLPC.getCustomDescription() != null && productListPerCustomer.getCustomDescription() == null)||
                             ((oldPLPC.getCustomDescription() != null) && !oldPLPC.getCustomDescription().equals(productListPerCustomer.getCustomDescription())) )) {
                createGDTransaction(31,
                                                       productListPerCustomer.getCustomer(),
                                                       productListPerCustomer.getProduct().getCode(),
                                                       -1,
                                                       null,
                                                       "" + productListPerCustomer.getProduct().getDescription(getSession().getCurrentLanguage()),
                                                       productListPerCustomer.getDateActive(),
                                                       productListPerCustomer.getProduct().getID());
            }
        }

        if(quitMat) {
            pdUniqueItem.putFlagForQuitMat(productListPerCustomer.getCustomer().getID(),
                                           productListPerCustomer.getDateInactive(),
                                           productListPerCustomer.getProduct().getID(),
                                           productListPerCustomer.getSizeDefinition().getID(),
                                           productListPerCustomer.getFinishingMethod().getID());
        }
        if(productListPerCustomer.isReactivate()) {
            long sizeStarID = pdProductListPerCustomer.getSpecialSizeID();
            // The special size ID is passed as -1 so the inventory update is not limited to one
            // size.
            pdWearerInventory.updateWearerInventoryReturnedQty(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(),
                                                               (productListPerCustomer.getSizeDefinition().getID() == sizeStarID ? -1 : productListPerCustomer.getSizeDefinition().getID()),
                                                               productListPerCustomer.getSizeDefinition().getID(),
                                                               productListPerCustomer.getFinishingMethod().getID());
        }
        if(hasBDE) {
            // Null-aware comparison in both directions so setting, clearing or changing the
            // location all update the delivery lines.
            if ((productListPerCustomer.getLocation() != null && !productListPerCustomer.getLocation().equals(oldPLPC.getLocation()))
                    || (oldPLPC.getLocation() != null && !oldPLPC.getLocation().equals(productListPerCustomer.getLocation()))) {
                pdStandardDeliveryLine.updateStandardDeliveryLineLocation(productListPerCustomer.getID(), productListPerCustomer.getLocation(), oldPLPC.getLocation());
            }
        }
        if(CustomerCode.VEN.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {
            if((productListPerCustomer.getResidualValueScheme() != null && !productListPerCustomer.getResidualValueScheme().equals(oldPLPC.getResidualValueScheme())) || (oldPLPC.getResidualValueScheme() != null && !oldPLPC.getResidualValueScheme().equals(productListPerCustomer.getResidualValueScheme()))) {
                // A size code of "*" is sent as null to the recalculation.
                String sizeDef = "*".equals(productListPerCustomer.getSizeDefinition().getCode())?null:productListPerCustomer.getSizeDefinition().getCode();
                // -1 stands for no residual value scheme.
                long residualValueSchemeId = productListPerCustomer.getResidualValueScheme() == null ? -1 : productListPerCustomer.getResidualValueScheme().getID();
                RecalculateEndDateForRentProcedures r = Main.getBean(RecalculateEndDateForRentProcedures.class);
                r.doRecalculate(null, productListPerCustomer.getCustomer().getNumber(), productListPerCustomer.getCustomer().getNumber(),
                        productListPerCustomer.getProduct().getCode(), productListPerCustomer.getProduct().getCode(), sizeDef, sizeDef, null, null, false, residualValueSchemeId);
            }
        }
        // The return is the message of the billing method 6 part when that module is on; otherwise
        // null.
        if(hasModuleBillingMethod6() && productListPerCustomer.getPlpcBM6() != null){
            return productListPerCustomer.getPlpcBM6().getMessageQMG();
        }
        return null;
    }


    private void updateSDLLifespan(ProductListPerCustomer productListPerCustomer, boolean updateUnderlyingSDLEndDate, int noCP) throws ServerArchipelException {
        // With exactly one distribution point the delivery lines follow both dates; with several
        // only the end date is pushed, and only on request.
        if(noCP == 1) {
            pdStandardDeliveryLine.updateSDLLifespan(productListPerCustomer.getID(), productListPerCustomer.getDateActive(), productListPerCustomer.getDateInactive(), false);
        }
        else if(updateUnderlyingSDLEndDate){
            pdStandardDeliveryLine.updateSDLLifespan(productListPerCustomer.getID(), null , productListPerCustomer.getDateInactive(), false);
        }
    }

    public Date getNextDeliveryDate( Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        return deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
    }

    public ArrayList getNextDeliveryDateAndRouteWithRouteStop( Date date, long customerID, long departmentID,
                                                                          int typeOfMerchandise, boolean checkNonBusinessDays,
                                                                          long deliveryPointID) throws ServerArchipelException {
        // Always holds exactly two elements: index 0 is the first delivery date, index 1 is the
        // route or null.
        ArrayList list = new ArrayList(2);
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Date firstDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
        // With no route stops for the customer in the session plant, the list is date then null,
        // the same shape as when the search finds nothing.
        if(pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID, getSession().getCurrentBusinessUnit().getPlant().getID()) <=0) {
            list.add(firstDeliveryDate);
            list.add(null);
            return list;
        }
        RouteStop rs = deliverySchemesProcedures.getRouteStopForCustomer(firstDeliveryDate, customerID, deliveryPointID);

        if(rs != null) {
            list.add(firstDeliveryDate);
            list.add(rs.getRoute());
            return list;
        }
        else {
            date = firstDeliveryDate;
            // look in the next 200 days for a delivery date with a route stop
            for(int contor = 1; contor< 200  ; contor ++)  {
                date = ABSDateUtils.getDatePlusDays(date, 1);
                Date deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
                rs = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID);
                if(rs != null) {
                    list.add(firstDeliveryDate);
                    list.add(rs.getRoute());
                    return list;
                }
            }
        }
        list.add(firstDeliveryDate);
        list.add(null);
        return list;
    }
    
    public Date getNextDeliveryDateWithRouteStop(Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        try {
            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
            DTORouteVisitDate nextRouteVisitDate = deliverySchemeProcedures.getFirstVisitDateForCustomer(customerID, getSession().getCurrentBusinessUnit().getPlant().getID(), deliveryPointID, departmentID, typeOfMerchandise, checkNonBusinessDays);
            if (nextRouteVisitDate == null) {
                // no route visit found, fall back to the delivery scheme
                return deliverySchemeProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
            }
            return nextRouteVisitDate.getVisitDate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    public DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop( Date startDate, long processingPlantID, long customerID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID)
            throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Plant processingPlant = new Plant(processingPlantID);

        Date firstDeliveryDate = getNextDeliveryDateWithinTrans(startDate, customerID,
                -1, typeOfMerchandise, true, true, 1L, deliveryPointID);
        //check for moved stops
        Stop s = pdRoute.getNextDateFromMovedStops(startDate, firstDeliveryDate, customerID, 3, deliveryPointID);
        if(s != null) {
            firstDeliveryDate = s.getRouteControl().getDrivingDate();
        }
        DTORouteDeliveryDateInfo dto = null;

        // Customers with no route stops at this delivery point and plant get the delivery date
        // without a route and skip the route search entirely.
        int noOfRouteStops = pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID, processingPlantID);
        if(noOfRouteStops <=0) {
            dto = new DTORouteDeliveryDateInfo(null, firstDeliveryDate);
            return dto;
        }
        RouteStop  routeStop = null;
        if(s != null) {
            routeStop = s.getRouteStop();
        }
        else {
            routeStop = deliverySchemesProcedures.getRouteStopForCustomer(firstDeliveryDate, customerID, deliveryPointID, processingPlant, 0);
        }
        if(routeStop != null) {
            // Without a moved stop, a route stop that has no route or whose route is not visited
            // on that date yields the date alone, with no route, and ends the search.
            if(s == null && (routeStop.getRoute() == null || !pdRoute.isRouteStopVisited(firstDeliveryDate, customerID, routeStop.getRoute().getID()))) {
                dto = new DTORouteDeliveryDateInfo(null, firstDeliveryDate);
                return dto;
            }
            // A moved stop carries its own route control, so its route is used in preference to
            // the route of the looked-up route stop.
            dto = new DTORouteDeliveryDateInfo(s == null ? routeStop.getRoute() : s.getRouteControl().getRoute(), firstDeliveryDate);
            return dto;
        }
        else {
            Date deliveryDate = null;
            startDate = firstDeliveryDate;
            // look in the next 200 days for a delivery date with a route stop
            for(int contor = 1; contor< 200  ; contor ++)  {
                // Each pass moves the search start one day past the previous start, not past the
                // found delivery date, so consecutive passes can return the same delivery date; at
                // most 199 days beyond the first delivery date are tried.
                startDate = ABSDateUtils.getDatePlusDays(startDate, 1);
                deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(startDate, customerID, -1, typeOfMerchandise, checkNonBusinessDays, -1, false);
                //check for moved stops
                s = pdRoute.getNextDateFromMovedStops(startDate, deliveryDate, customerID, 3,deliveryPointID);
                if(s!= null) {
                    deliveryDate = s.getRouteControl().getDrivingDate();
                    routeStop = s.getRouteStop();
                }
                else {
                    routeStop = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID, processingPlant, 0);
                }
                if(routeStop != null) {
                    dto = new DTORouteDeliveryDateInfo(s == null ? routeStop.getRoute() : s.getRouteControl().getRoute(), deliveryDate);
                    return dto;
                }
            }
            // Reached only when no route stop was found within the search window; dto is still
            // null here, so callers get null rather than a date without a route.
            return dto;
        }
    }

    // special method calculates the date based on the wearer delivery point and route stop
    // based on given TypeOfMerchandise par. which can be 1: linen or 2: garment
    public Date getNextDeliveryDate(DeliverySchemeProcedures deliverySchemesProcedures, long wearerID, Date startDate,long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays)
            throws ServerArchipelException {
        long deliveryPointID = -1;
        Date nextDeliveryDate = null;
        if(wearerID > 0) {
            // The wearer's delivery point of employment drives the route stop search; wearerID of
            // zero or less falls back to the plain delivery scheme with no delivery point.
            deliveryPointID = pdWearer.getDeliveryPointOfEmployment(wearerID, 1);
            nextDeliveryDate = getNextDeliveryDateWithRouteStop(startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
        }
        else {
            nextDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
        }
        return nextDeliveryDate;
    }


    public Date getNextDeliveryDateWithinTrans( Date date, long customerID, long departmentID, int typeOfMerchandise,
                                                boolean checkNonBusinessDays, boolean lookForStopMovedin, long addNrDays,
                                                long deliveryPointID) throws ServerArchipelException {
        Date nextDeliveryDate = null;
        try {
            nextDeliveryDate = getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
            if(lookForStopMovedin) {
                Stop s = null;
                Stop sMovedOutForDate = null;
                boolean existsMovedOutStopForDate = false;
                // A moved-out stop is looked for only when addNrDays is positive; with zero or
                // less the moved-in search always uses the normal next delivery date.
                if(addNrDays > 0) {
                    sMovedOutForDate = pdRoute.getNextDateFromMovedStops(date, null, customerID, 2, deliveryPointID);
                    existsMovedOutStopForDate = sMovedOutForDate != null;
                }
                // The later window applies only when a moved-out stop exists from the given date
                // and the scheduled delivery falls on that same date; for example, with addNrDays
                // 1 the window ends at the next delivery date on or after the following day.
                if(addNrDays > 0 && existsMovedOutStopForDate && ABSDateUtils.getDaysBetween(date, nextDeliveryDate)==0) {
                    Date nextDeliveryDatePlusNr = getNextDeliveryDate(ABSDateUtils.getDatePlusDays(date,(int)addNrDays), customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
                    s = pdRoute.getNextDateFromMovedInStops(date, nextDeliveryDatePlusNr, customerID, deliveryPointID);
                }
                else {
                    s = pdRoute.getNextDateFromMovedInStops(date, nextDeliveryDate, customerID, deliveryPointID);
                }
                if(s != null) {
                    nextDeliveryDate = s.getRouteControl().getDrivingDate();
                }
            }
        }
        catch(Exception ex) {
            // Any failure, including one from the nested lookups, yields null after being passed
            // to the exception handler, so callers must handle a null date.
            nextDeliveryDate = null;
            ExceptionHandlerServer.handle(ex);
        }
        return nextDeliveryDate;
    }

    public long addRentalQuantityAdjustment(PersistentObject obj, long routeAssistantTransaction_ID) throws ServerArchipelException {
        RentalQuantityAdjustment rqa = (RentalQuantityAdjustment)obj;
        // A negative ID on the distribution point line marks one that is not yet stored; it is
        // resolved only when a route assistant transaction is given.
        if(routeAssistantTransaction_ID > 0 && rqa.getProductListPerDistributionPoint() != null && rqa.getProductListPerDistributionPoint().getID() < 0) {
            // when implying patching and creating a plpcp, first check if there is one for the coming products
            long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(rqa.getProductListPerDistributionPoint().getDistributionPoint().getID(), rqa.getProductListPerDistributionPoint().getProduct().getID(),
                    rqa.getProductListPerDistributionPoint().getSizeDefinition().getID(), rqa.getProductListPerDistributionPoint().getFinishingMethod().getID());
            if(plpdpID > 0) {
                rqa.getProductListPerDistributionPoint().setID(plpdpID);
                ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(plpdpID);
                pdProductListPerDistributionPoint.loadInfo(plpdp);
                // The existing row keeps its count sequence so storing the incoming line does not
                // reorder the counting list.
                rqa.getProductListPerDistributionPoint().setCountSequence(plpdp.getCountSequence());
                pdProductListPerDistributionPoint.store(rqa.getProductListPerDistributionPoint());
            }
            else {
                // if one row is inserting, the count sequence is fetched from the maxim number
                int seq = 1 + pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(rqa.getProductListPerDistributionPoint().getDistributionPoint().getID());
                rqa.getProductListPerDistributionPoint().setCountSequence((short)seq);
                plpdpID = pdProductListPerDistributionPoint.create(rqa.getProductListPerDistributionPoint());
                rqa.getProductListPerDistributionPoint().setID(plpdpID);
                // A standard delivery line is created for the new distribution point line so
                // deliveries can reference it.
                pdStandardDeliveryLine.createNotExistingSDL(plpdpID, rqa.getProductListPerDistributionPoint().getProduct().getID(),
                        rqa.getProductListPerDistributionPoint().getSizeDefinition().getID(), rqa.getProductListPerDistributionPoint().getFinishingMethod().getID());
            }
        }
        pdRentalQuantityAdjustment.create(rqa);
        if(routeAssistantTransaction_ID > 0 ) {
            // Runs after create so the adjustment already has its ID when linked to the
            // transaction.
            pdRouteAssistantTransaction.updateRouteAssistantTransaction( routeAssistantTransaction_ID,  rqa);
        }
        return rqa.getID();
    }

}
