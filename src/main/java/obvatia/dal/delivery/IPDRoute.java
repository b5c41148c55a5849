/*
 * Declares the Route-specific persistence contract on top of IPersistenceDelegate<Route>. It adds
 * queries that select routes, route stops, moved stops, business units and DTOs by plant, delivery
 * point plant, day, date, customer or user, plus a few updates. Every method here reports failure
 * through ServerArchipelException, so callers handle one checked exception type. Several lookups
 * come as overload families that append filter parameters, and many results are raw ArrayList, so
 * callers must cast the elements themselves.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.StockCountOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTORouteInfo;
import obvatia.dto.delivery.DTOTSRouteInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Typed on Route, so the inherited generic persistence operations take and return Route objects,
 * and the methods below add Route-specific selections.
 */
public interface IPDRoute extends IPersistenceDelegate<Route> {

    /**
     * Four overloads share this name, here and with a trailing dueDate further down. Each adds
     * parameters that narrow the selection, and the day arrives as a String rather than a date
     * value.
     */
    List<Route> getAllRoutesForDay(long plantID, String day) throws ServerArchipelException;

    List<Route> getAllRoutesForDay(long plantID, long deliveryPointPlantId, String day) throws ServerArchipelException;

    List<Route> getAllRoutesForDay(long plantID, long deliveryPointPlantId, String day, boolean onlyPublic, long systemUserId) throws ServerArchipelException;

    /**
     * Returns a raw ArrayList: the signature fixes no element type, so callers cast what they read
     * out.
     */
    ArrayList getAllRoutesForDayAndSystemUser(long plantID, long deliveryPointPlantId, String day) throws ServerArchipelException;

    ArrayList getAllRoutesForCustomerForDay(long customerId, long plantID, long deliveryPointPlantId, long systemUserId, boolean onlyPublic, Date dateFrom) throws ServerArchipelException;

    ArrayList getAllActiveRoutesForTS(long plantID, long deliveryPointPlantId, long systemUserId, Date date) throws ServerArchipelException;

    ArrayList getAllActiveCustomersForRoute(long routeId, long deliveryPointPlantId, Date date) throws ServerArchipelException;

    ArrayList getAllRoutesForCombo(long plantID, String day) throws ServerArchipelException;

    ArrayList getAllUniqueRoutesForCombo(long plantID, String day) throws ServerArchipelException;

    /**
     * Returns the PersistentObject base type instead of Route, so callers must downcast; the day
     * of week travels as a byte.
     */
    PersistentObject getFirstRouteForCustomer(long customerId, long plantID, long deliveryPointPlantId, byte dayOfWeek) throws ServerArchipelException;

    /**
     * This overload takes the plant code and delivery days as String and the payment frequencies
     * as int. The overload below takes every key as long and adds route, delivery point and
     * financial year/month values.
     */
    List<RouteStop> getCustomerRouteStopsToDeliver(Date dueDate, long persObjID, long plantID, String plantNA, String deliveryDays, int paymentFrequencyId, int paymentFrequencyHK) throws ServerArchipelException;

    List<RouteStop> getCustomerRouteStopsToDeliver(Date dueDate, long persObjID, long plantID, long routeID, long deliveryPointId, long paymentFrequencyId, long deliveryDay, long finYearYY, long finYearMM) throws ServerArchipelException;

    ArrayList getAllSoilCountRoutesFromRouteControls(Date dueDate, long plantId, String inDefaltCmdDate) throws ServerArchipelException;

    ArrayList getAllRoutesFromRouteControls(SelectionCriteria criteria) throws ServerArchipelException;

    ArrayList getAllRoutesForSchemes(SelectionCriteria criteria, ArrayList<DeliveryScheme> schemes) throws ServerArchipelException;

    RouteStop getRouteStopForCustomerAndDeliveryScheme(long routeID, long customerID, long deliverySchemeId, long deliveryDays, long paymentFrequencyId, long paymentFrequencyHK) throws ServerArchipelException;

    /**
     * Same lookup as the overload above, with an extra Date argument appended.
     */
    RouteStop getRouteStopForCustomerAndDeliveryScheme(long routeID, long customerID, long deliverySchemeId, long deliveryDays, long paymentFrequencyId, long paymentFrequencyHK, Date date) throws ServerArchipelException;

    Route getLastInRouteOfCustomer(long customerId, Date date, int deliveryDays) throws ServerArchipelException;

    /**
     * First of four overloads. Each later one appends parameters in turn: activeRoutesOnly with
     * currentUserId, then publicForPortal, then userId.
     */
    ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerId, Date date, int deliveryDays, long plantId) throws ServerArchipelException;

    ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerId, Date date, int deliveryDays, long plantId, boolean activeRoutesOnly, long currentUserId) throws ServerArchipelException;

    ArrayList getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException;

    BusinessUnit getBusinessUnitForRoute(long routeID) throws ServerArchipelException;

    BusinessUnit getInvoiceBusinessUnitForRoute(long routeID) throws ServerArchipelException;

    Route getRouteByNumberDayAndPlant(int routeNumber, long dayID, long plantID) throws ServerArchipelException;

    /**
     * Takes only a plant and returns nothing, so it hands the implementation a plant value outside
     * any single query.
     */
    void setPlantID(long plantID) throws ServerArchipelException;

    ArrayList<Route> getAllRoutesValidForDay(long plantID, long deliveryPointPlantId, String inDefaltCmdDate, Date dueDate) throws ServerArchipelException;

    ArrayList getRoutesForPendingDeliveries(Date dueDate, long plantID, long deliveryPointPlantId) throws ServerArchipelException;

    /**
     * The customer is not a parameter here, so only the plant, delivery date and fillDaySelection
     * flag shape the result.
     */
    ArrayList getAllRoutesForCustomerAndDrivingDate(long currentPlantID, Date deliveryDate, boolean fillDaySelection) throws ServerArchipelException;

    ArrayList getAllScansByRoute(SelectionCriteria criteria) throws ServerArchipelException;

    ArrayList getAllDrivenDaysForRouteNoAndPlant(int plantID, long routeID) throws ServerArchipelException;

    void loadInfoForCreateRouteControl(Route route) throws ServerArchipelException;

    List<Route> getAllRoutesForDay(long plantID, long deliveryPointPlantId, String dayFrom, Date dueDate) throws ServerArchipelException;

    List<Route> getAllRoutesForDayDistrictRouteManager(long plantID, long deliveryPointPlantId, String currentDayAsString, Date dateFrom, String currentDayAsString_0HK, String dayFrom0HK, long dayHK, long plantToI) throws ServerArchipelException;

    Route getRouteByCustomerAndDeliveryDate(long currentPlantID, Date deliveryDate) throws ServerArchipelException;

    String getAllDrivingsDaysForCustAndPlant(long currentPlantID, long returnSpecial) throws ServerArchipelException;

    Route getRouteIDForOutscanSortBatch(int routeNumber, long defaultDeliveryPointPlantId, Date dueDate) throws ServerArchipelException;

    ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerId, Date date, int deliveryDays, long plantId, boolean activeRoutesOnly, long currentUserId, boolean publicForPortal) throws ServerArchipelException;

    ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerId, Date date, int deliveryDays, long plantId, boolean activeRoutesOnly, long currentUserId, boolean publicForPortal, long userId) throws ServerArchipelException;

    ArrayList<RouteControl> getRoutesInfoForBagTag(long plantID, Date dueDate, Route rt, long deliveryPointPlantId) throws ServerArchipelException;

    /**
     * Four moved-stop lookups follow, each returning a single Stop for a customer and route around
     * a reference date.
     */
    Stop getNextDateFromMovedOutStops(Date date, Date movedFromDate, long customerId, long routeId) throws ServerArchipelException;

    Stop getNextDateFromMovedInStops(Date date, Date movedToDate, long customerId, long routeId) throws ServerArchipelException;

    /**
     * Adds an int lookAhead to bound the search, unlike the two moved-stop lookups above.
     */
    Stop getNextDateFromMovedInOrManualStops(Date date, Date movedToDate, long customerId, long routeId, int lookAhead) throws ServerArchipelException;

    /**
     * Places routeId after lookAhead, the reverse of the method above. Positional calls must
     * follow this order, or two long values can be swapped without a compile error.
     */
    Stop getNextDateFromMovedStops(Date date, Date movedToDate, long customerId, int lookAhead, long routeId) throws ServerArchipelException;

    String getRouteNumberAndDescriptioForScanDisplay(long routeId, long caseNumber) throws ServerArchipelException;

    boolean isRouteStopVisited(Date maxDueDate, long customerId, long routeId) throws ServerArchipelException;

    Route getRouteByRouteStop(long caseNumber) throws ServerArchipelException;

    /**
     * Returns a primitive long rather than a Route, so callers receive only the identifier.
     */
    long getRouteIDByDateAndPlant(int routeID, Date dayID, long plantID) throws ServerArchipelException;

    void updatePlantIDAndDepotID(long routeId, long plantId, long depotID) throws ServerArchipelException;

    Date getPreviousDrivingDateOfCurrentRouteID(long currentRouteID) throws ServerArchipelException;

    List<DTOCode> getRouteCodeMasterList() throws ServerArchipelException;

    DTONumber getRouteNumberAndDay(long routeID) throws ServerArchipelException;

    /**
     * isFromBasket switches between selection variants while keeping the same DTO result type.
     */
    List<DTOTSRouteInfo> getRoutesForSelection(Date date, boolean isFromBasket) throws ServerArchipelException;

    List<DTONumber> getRouteInfoForRouteNumberAndSortSequence(int routeNumber, String sortSequence) throws ServerArchipelException;

    ArrayList<Route> getRoutesForReportMatBulkPutUpList(long orientation, Date startMovedDate) throws ServerArchipelException;

    /**
     * Takes the whole StockCountOrder plus the current route number and disposal date, and returns
     * a DTORouteInfo rather than a Route.
     */
    DTORouteInfo getScheduledRouteInfoForStockCount(StockCountOrder stockCountOrder, int currentRouteNumber, Date dateToDisposeOn) throws ServerArchipelException;

    String getRouteCode(long routeID) throws ServerArchipelException;

    long getOriginalRouteIDOfMovedInStop(long currentRouteStopID) throws ServerArchipelException;

    ArrayList<Route> getAllActiveRoutesForPlant(long plantID) throws ServerArchipelException;

    long getRouteIDForSimulateInscan(long plantID, long depoId, long credNo) throws ServerArchipelException;

    /**
     * Takes no plant argument, so the plant it checks comes from the implementation, not from the
     * caller.
     */
    boolean hasHouseRouteOnCurrentPlant() throws ServerArchipelException;

    List<Route> getRoutesForLinkToPlant(long plantID, long toPlantID, long routeNo) throws ServerArchipelException;

    /**
     * Returns at most one RouteStop for the customer, plant and date combination.
     */
    RouteStop getRouteStopInfo(long customerID, long plantId, Date date) throws ServerArchipelException;
}
