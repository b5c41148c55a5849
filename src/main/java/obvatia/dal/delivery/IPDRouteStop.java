/*
 * Declares RouteStop persistence as a child delegate through IPDPOChild<RouteStop>. It adds
 * lookups of stops by customer, route, delivery point plant, depot, day and date, counts and
 * existence checks, invoicing and consignment selections, and updates such as inactivation and
 * stop-number changes. Most methods wrap failures in ServerArchipelException.
 * prepareStatementRouteStopsForRouteInfoExport throws plain Exception and callOnlineRouteChange
 * throws SQLException, so callers of those two need their own handling. Many overloads differ only
 * by an appended flag or date.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinitionContentDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepotDTO;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Extends the child-delegate contract typed on RouteStop, so stops are handled as children of a
 * parent persistent object.
 */
public interface IPDRouteStop extends IPDPOChild<RouteStop> {

    /**
     * Takes the parent group as a PersistentObject rather than an id, matching the child-delegate
     * role.
     */
    int getMaxSequenceNumber(PersistentObject poGroup) throws ServerArchipelException;

    RouteStop getRouteStopForCustomerForDate(long persRefID, Date dueDate, long plantID, long deliveryPointPlantId) throws ServerArchipelException;

    /**
     * Extends the selection below with a first delivery date and an InvoiceFrequency; in both, the
     * isInvoice flag chooses the variant.
     */
    ArrayList<RouteStop> getRouteStopsAtCustomersToInvoiceForDirectUS(RouteControl currentRouteControl, Date firstDeliveryDate, BusinessUnit insusId, InvoiceFrequency invoiceFrequency, boolean isInvoice) throws ServerArchipelException;

    ArrayList<RouteStop> getRouteStopsAtCustomersToInvoice(RouteControl currentRouteControl, BusinessUnit insusId, boolean isInvoice) throws ServerArchipelException;
    
    ArrayList<RouteStop> getRouteStopsAtCustomersToConsignment(long customerID) throws ServerArchipelException;

    /**
     * Same consignment selection as above, with a cdoDate argument appended.
     */
    ArrayList<RouteStop> getRouteStopsAtCustomersToConsignment(long customerID, Date cdoDate) throws ServerArchipelException;

    RouteStop getFirstRouteStopForCustomer(long persObjID, Date firstEnabledDate) throws ServerArchipelException;

    ArrayList<RouteStop> getRouteStopForCustomerForGarments(long customerID, long paymentFrequencyID) throws ServerArchipelException;

    /**
     * Appends an isPortalUser flag to the garment lookup above.
     */
    ArrayList<RouteStop> getRouteStopForCustomerForGarments(long customerID, long paymentFrequencyID, boolean isPortalUser) throws ServerArchipelException;

    /**
     * First of three overloads that successively append includeRouteInfo and includeCycle flags to
     * the same route and depot selection.
     */
    ArrayList<RouteStop> getRouteStopForCustomer(long routeId, long depotId, int fmv_active_sortBagsAscending) throws ServerArchipelException;

    ArrayList<RouteStop> getRouteStopForCustomer(long routeId, long depotId, int fmv_active_sortBagsAscending, boolean includeRouteInfo) throws ServerArchipelException;

    ArrayList<RouteStop> getRouteStopForCustomer(long routeId, long depotId, int fmv_active_sortBagsAscending, boolean includeRouteInfo, boolean includeCycle) throws ServerArchipelException;

    RouteStop getRouteStopForCustomerForRoute(long customerId, long deliveryPointPlantId) throws ServerArchipelException;

    RouteStop getRouteStopForCustomerForRouteActiveOnDate(long customerId, long deliveryPointPlantId, Date date) throws ServerArchipelException;

    int getNumberOfPrintedSoilTickets(long customerId, long categoryId, int fmv_active_sortBagsAscending) throws ServerArchipelException;

    /**
     * Answers with a boolean, whereas the two isRouteStopDefinedForCustomer overloads below return
     * a long despite the is prefix. Callers must treat those results as values, not yes/no flags.
     */
    boolean isRouteStopDefinedForAnotherCustomer(long deliveryPointPlantId, long deliverySchemeId, int deliveryDays) throws ServerArchipelException;

    long isRouteStopDefinedForCustomer(long deliveryPointPlantId, long deliverySchemeId, int deliveryDays, boolean b) throws ServerArchipelException;

    /**
     * Puts the customer id first, while the overload above has no customer argument and ends with
     * an unnamed boolean b.
     */
    long isRouteStopDefinedForCustomer(long persRefID, long deliveryPointPlantId, int deliveryDays) throws ServerArchipelException;

    boolean isRouteStopDefinedForRoute(long deliveryPointPlantId) throws ServerArchipelException;

    boolean existsOtherStopsWithGarmentDeliveryDays(long customerId, long deliveryDays) throws ServerArchipelException;

    ArrayList getRouteStopsForCustomerAndRoute(long customerId, long deliveryPointPlantId) throws ServerArchipelException;

    int getNoOfRouteStopsForCustomerAndDay(long customerId, long deliveryPointPlantId, long deliveryDays) throws ServerArchipelException;

    /**
     * Counts come back as int; the overload below appends an ilbank flag.
     */
    int getNoOfRouteStopsForCustomer(long customerId, long deliveryPointPlantId, long deliveryDays) throws ServerArchipelException;

    int getNoOfRouteStopsForCustomer(long customerId, long deliveryPointPlantId, long deliveryDays, boolean ilbank) throws ServerArchipelException;

    String getRouteListInstructions(long deliveryPointPlantId) throws ServerArchipelException;

    ArrayList getRouteStopsForCustomerAndPlant(long customerId, long plantID) throws ServerArchipelException;

    boolean hasRouteStopsForCustomerAndRoute(long deliveryPointPlantId, long persID) throws ServerArchipelException;

    List<SortBatchDefinitionContentDTO> getAllSortBatchDefinitionsContents(long sortBatchId) throws ServerArchipelException;

    ArrayList getContentsPerSortBatch(long routeID) throws ServerArchipelException;

    ArrayList getAllRouteStopsForCustomerForDay(long customerID, long depotId, long inDefaltCmdDPanel, long dayID, Date dueDate) throws ServerArchipelException;

    DeliveryPoint getBussHrsPerStop(Stop currentStop) throws ServerArchipelException;

    /**
     * Same as the overload above, with an explicit plantID appended.
     */
    DeliveryPoint getBussHrsPerStop(Stop currentStop, long plantID) throws ServerArchipelException;

    RouteStop getRouteStopForRouteInfoExport(long depotID, int customerID) throws ServerArchipelException;

    /**
     * Hands back a JDBC PreparedStatement, so executing and closing it falls to whoever receives
     * it. It also throws plain Exception instead of ServerArchipelException.
     */
    PreparedStatement prepareStatementRouteStopsForRouteInfoExport() throws Exception;

    ArrayList getCustomersForRoute(long routeID) throws ServerArchipelException;

    ArrayList<DeliveryScheme> getDeliverySchemePerStop(long routeStopID) throws ServerArchipelException;

    /**
     * Overloaded three times. Here the plant precedes the delivery plant, while the four-argument
     * overload below takes deliveryPointPlantId before plantID, and the int-keyed overload returns
     * an ArrayList instead of one RouteStop.
     */
    RouteStop getRouteStopForCustRouteDelPoint(long currentPersObjectID, long plantID, long deliveryPlantID) throws ServerArchipelException;

    boolean isAllowedStopNumber(RouteStop rs, Date fromDate, Date toDate, boolean isSortingPanel) throws ServerArchipelException;

    /**
     * Takes a from/to date range, as do the allowed-stop-number check above and the related future
     * and cancellation queries below.
     */
    void addRouteStops(RouteStop rs, Date fromDate, Date toDate) throws ServerArchipelException;

    ArrayList getStopsToBeCancelled(RouteStop rs) throws ServerArchipelException;

    ArrayList loadAll(long customerID, boolean considerAllRouteStops) throws ServerArchipelException;

    ArrayList getFutureStops(RouteStop rs) throws ServerArchipelException;

    void endStandardDeliveries(RouteStop rs) throws ServerArchipelException;

    void createNewPermanentRouteStop(RouteAssistantTransaction route) throws ServerArchipelException;

    RouteStop getMovedRouteStopForInscan(long persObjID, Date semidateFrom) throws ServerArchipelException;

    List<Stop> getStopsSatusBring(List<RouteControl> routeControls, boolean isDetailed) throws ServerArchipelException;

    RouteStop getRouteStopForReturnRoute(RouteStop currentStop) throws ServerArchipelException;

    /**
     * The first int here is a count of route stops, while in the overload below the first int is a
     * route id; the argument lists otherwise overlap.
     */
    boolean checkIfExistsRouteStop(int numberOfRouteStops, Date dueDate, long deliveryPointPlantId, long deliveryPointId, int cmdDirectDelivery) throws ServerArchipelException;

    boolean checkIfExistsRouteStop(int routeID, Date dueDate, long deliveryPointPlantId) throws ServerArchipelException;

    void inactivateRouteStop(long persRefID) throws ServerArchipelException;

    /**
     * Appends an explicit date to the inactivation above.
     */
    void inactivateRouteStop(long persRefID, Date date) throws ServerArchipelException;

    Route getMinRouteForCustomer(long persObjID, Date date) throws ServerArchipelException;

    RouteStop getRouteStopForCustRouteDelPoint(long persRefID, long deliveryPointPlantId, long plantID, boolean isCSVExport) throws ServerArchipelException;

    ArrayList getCustomerAndDeliverySchemesForDateField(long currentPersObjectID) throws ServerArchipelException;

    void updateRouteStopForReplacedPerson(long newMain, long newRefContact) throws ServerArchipelException;

    /**
     * Returns a Map keyed by Integer with untyped Object values, so callers cast each entry. It
     * throws SQLException directly and takes two assistant name/route pairs alongside the user's
     * own route.
     */
    Map<Integer, Object> callOnlineRouteChange(Date dueDate, Date scanDate, long routeID, String userName, int userRoute, long deliveryPointPlantId, String selectedAssistantName, int assistantRoute, String selectedAssistantName_2, int assistantRoute_2, long customerId, int stopNumber, String formatedAddress, int noScanType) throws SQLException;

    ArrayList getRouteStopForCustRouteDelPoint(int deliveryPointPlantId, long customerId, long deliveryDays, DeliveryPoint deliveryDay) throws ServerArchipelException;

    void updateTravelAndServiceMinutes(long routeStopID, int doublesOnlyInputFieldHK, int doublesOnlyInputFieldHK_2) throws ServerArchipelException;

    ArrayList<RouteStop> getRouteStopsForRouteControlCreation(long persRefID) throws ServerArchipelException;

    /**
     * Returns a short rather than an int.
     */
    short getFirstUniqueSequence(long routeID, int sequence) throws ServerArchipelException;

    ArrayList<RouteStop> getRouteStopForCustomer(long customerID) throws ServerArchipelException;

    ArrayList<Stop> getCollectionForMaps(SelectionCriteria sc) throws ServerArchipelException;

    ArrayList<RouteStop> getRouteStopsAtCustomersToDeliver(RouteControl currentRouteControl, long customerId, boolean forChecksInInvoice, boolean checksInInvoice) throws ServerArchipelException;

    boolean checkIfExistsActiveRouteStop(int branchId, Date date, long customerObjectID, long personUpdated, int permUserType) throws ServerArchipelException;

    String getActiveRouteListInstructions(long deliveryPointPlantId, Date currentDateTime) throws ServerArchipelException;

    List<RouteStop> getRouteStopsForChecksInInvoiceDirectUS(RouteControl currentRouteControl, Date firstDeliveryDate, BusinessUnit insusId, InvoiceFrequency invoiceFrequency) throws ServerArchipelException;

    /**
     * Accepts two parallel lists of Long, one of route stop ids and one of route numbers.
     */
    List<RouteStop> getRouteStopForLabels(List<Long> selectedRouteStops, List<Long> selectedRouteNumbers) throws ServerArchipelException;

    Route getCustomerRoute(long persObjID) throws ServerArchipelException;

    int getNumberOfPrintedSoilTicketsForStop(long routeStopID) throws ServerArchipelException;

    /**
     * Returns a Map keyed by Long and built from the given list of Long header ids.
     */
    Map<Long, PlantDepotDTO> getPlantDepotDTOByInvoiceHeaderList(List<Long> headerIdList) throws ServerArchipelException;

    /**
     * Returns nothing; the stop number, start date and plant are all passed in by the caller.
     */
    void updateStopNumberForFutureRouteControls(long routeStopID, long stopNo, Date sDate, long plantId) throws ServerArchipelException;
}
