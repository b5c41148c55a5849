/*
 * Declares the persistence contract for RouteControl records, extending the generic
 * IPersistenceDelegate parameterized with RouteControl and adding route-control-specific lookups,
 * status updates and locks. Callers pass primitive long identifiers, java.sql.Date values,
 * SelectionCriteria filters or loaded RouteControl, PackingNote and RouteStop objects, and get
 * back RouteControl objects, collections, DTOs, IDs or boolean flags. Every method except
 * processFillRouteStatusControl reports failure as ServerArchipelException; that one declares
 * SQLException instead. Many names are overloaded, with the longer forms adding boolean switches,
 * a plant ID or a token.
 */
package obvatia.dal.billing;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.plant.Employee;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.billing.DTOInvoiceHeaderDetails;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.dto.bpa.response.BPARouteControlDTO;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.delivery.DTORouteInfoForAssignToRoute;
import obvatia.dto.pa.PARouteControlDTO;
import obvatia.dto.tla.TLARouteInfoDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Because the type parameter is RouteControl, the inherited IPersistenceDelegate members work on
 * RouteControl objects, while most methods declared here take primitive long identifiers rather
 * than RouteControl instances.
 */
public interface IPDRouteControl extends IPersistenceDelegate<RouteControl> {

    /**
     * Declarations without the public keyword are still public, since every interface method is
     * implicitly public.
     */
    boolean canInvoiceForBU(long routeId, long businessUnitID) throws obvatia.exceptions.ServerArchipelException;

    /**
     * First of three overloads keyed by route ID and java.sql.Date; each longer form adds boolean
     * switches (isLazy, then loadTranportTypeAgain and loadStatus), and the interface leaves to
     * implementations which values the shorter forms use for them.
     */
    public RouteControl getRouteControlForRouteAndDate(long routeID, java.sql.Date date)
            throws ServerArchipelException;

    public RouteControl getRouteControlForRouteAndDate(long routeID, java.sql.Date date, boolean isLazy)
            throws ServerArchipelException;

    public RouteControl getRouteControlForRouteAndDate(long routeID, java.sql.Date date, boolean isLazy, boolean loadTranportTypeAgain, boolean loadStatus)
            throws ServerArchipelException;

    /**
     * Other lock methods appear further down: one adding a String token, a bulk form taking a List
     * of IDs, and lockRouteControlForVBC; all return void, so a failure can reach the caller only
     * as an exception.
     */
    public void lockRouteControl(long id) throws ServerArchipelException;

    /**
     * Takes two long codes and two booleans as filters together with the route control ID, and
     * answers only with a boolean, not a count or the notes themselves.
     */
    public boolean hasRouteControlPackingNotes(long routeControlID, long packingNoteStatus, boolean isPacked, boolean schedulePacking, long packingNoteType)
            throws ServerArchipelException;

    public void updateRouteControlAfterCancelInvoice(RouteControl routeControl)
            throws ServerArchipelException;

    /**
     * A second overload near the end adds a bDeleteResidual flag; this form takes only the
     * PackingNote.
     */
    public void updateStatusOfRouteControlAfterProcessingNote(PackingNote packingNote)
            throws ServerArchipelException;

    public void updateRouteControlPackingStatus(long routeControlID, int packingStatus)
            throws ServerArchipelException;

    /**
     * Returns a raw ArrayList, so the compiler does not check element types and callers must cast
     * each element; the same applies to every other raw ArrayList result and parameter in this
     * interface.
     */
    public ArrayList getOutstandingRecords(long routeID, long plantID, long businessUnitID)
            throws ServerArchipelException;

    public ArrayList getOutstandingNotInvoicedRecords(long routeID, long businessUnitID)
            throws ServerArchipelException;

    public List<RouteControl> getAvailableRouteControl(SelectionCriteria selection)
            throws ServerArchipelException;

    public boolean isRouteControlNotImportedFromPocketPC(long routeControlID)
            throws ServerArchipelException;

    public List<RouteControl> getRouteControlforPDA(long plantID, long routeID)
            throws ServerArchipelException;

    public void updateMarkTransfer(long routeControlID, int transferStatus, boolean markTransfer, boolean deleteFromRouteInfo)
            throws ServerArchipelException;

    public ArrayList getNotCompletePackingRouteControls(long plantID)
            throws ServerArchipelException;

    public RouteControl getRCForOptimizingStatus(long routeID, java.sql.Date date)
            throws ServerArchipelException;

    public void updateExportDate(long routeControlID)
            throws ServerArchipelException;

    /**
     * The routeID parameter is a raw ArrayList, so any element type compiles; callers must supply
     * elements of whatever type the implementation reads.
     */
    public ArrayList getCollectionFromVStockRoomPerRoute(ArrayList routeID)
            throws ServerArchipelException;

    public void updateRouteControlSortingStatus(ArrayList routeControlID, int sortingStatus)
            throws ServerArchipelException;

    public RouteControl getRouteForMoveInvoice(long routeID, java.sql.Date date, long businessUnitID)
            throws ServerArchipelException;

    /**
     * Date here is java.sql.Date through the import, the same type other signatures spell out in
     * full; the result is a primitive long, so null cannot stand for a missing business unit.
     */
    public long getBusinessUnitIDForRouteControl(long routeID, long plantID, Date dayConsidered)
            throws ServerArchipelException;

    public ArrayList getCollectionForSettleWebCatalogRoutes(SelectionCriteria selectionCriteria)
            throws ServerArchipelException;

    /**
     * Shorter overload of the getAllRouteControlsForSpecialOrders declared further on, which adds
     * two booleans for open and closed routes.
     */
    public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria selectionCriteria, long plantID, long businessUnitID)
            throws ServerArchipelException;

    public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID, java.sql.Date date)
            throws ServerArchipelException;

    public VStockRoomPerRoute getRouteFromVStockRoomPerRouteControl(long routeControlID)
            throws ServerArchipelException;

    public List<RouteControl> getImportedRouteControls(SelectionCriteria selectionCriteria)
            throws ServerArchipelException;

    public RouteControl loadRouteControlMinInfo(long routeControlID)
            throws ServerArchipelException;

    public RouteControl getImportedRouteControlInfo(long routeControlID) throws ServerArchipelException;

    public RouteControl getRouteControlForOutscanSortBatch(Date date, long plantID, long RouteControlID) throws ServerArchipelException;

    /**
     * Identifies the route by a String code rather than a long ID, unlike most lookups here, and
     * returns a primitive double.
     */
    public double getMileagePrevDay(String routeCode, Date date) throws ServerArchipelException;

    public void updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(RouteControl routeControl, boolean includeGlass)
            throws ServerArchipelException;

    public Date getLastVisitedOnDate(long customerID) throws ServerArchipelException;

    /**
     * The final modifiers on parameters of an interface method are not part of its signature, so
     * implementations may omit them; the same holds for every other final parameter in this
     * interface.
     */
    public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria selectionCriteria, long plantID, long businessUnitID, final boolean retreiveOpenRoutes, final boolean retreiveClosedRoutes) throws ServerArchipelException;

    /**
     * Overloaded with a form that also takes plantID; both accept an ArrayList<Long>, so the IDs
     * are boxed and the list may hold any number of them, including none.
     */
    public void updatePackingStatusAfterPNProcessing(ArrayList<Long> routeControlIDs) throws ServerArchipelException;

    public void updatePackingStatusAfterPNProcessing(ArrayList<Long> routeControlIDs, long plantID) throws ServerArchipelException;

    public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria selectionCriteria, int fromBagStatus, int toBagStatus) throws ServerArchipelException;

    public ArrayList<RouteControl> getRouteControlsForRouteRangeAndDate(long routeFromID, long routeToID, Date date) throws ServerArchipelException;

    public void completeRouteForOutscanBulk(long packingRouteControlID) throws ServerArchipelException;

    public void updateAllRouteControlsForOutscanBulk(ArrayList routeControlIDs, boolean outscanStatus)
            throws ServerArchipelException;

    public void updateNotConnectedNotes(long plantID) throws ServerArchipelException;

    public List<RouteControl> getRoutesForCheckInScreen(SelectionCriteria selectionCriteria)
            throws ServerArchipelException;

    public ArrayList getCollectionForRouteDistrictManagerCombo(SelectionCriteria selectionCriteria)
            throws ServerArchipelException;

    /**
     * Overloaded with a form that adds the returnInActive flag; both take a List of RouteControl
     * and return a concrete ArrayList<Customer>.
     */
    public ArrayList<Customer> getAllCustomerForRC(List<RouteControl> routeControl)
            throws ServerArchipelException;

    public ArrayList<Customer> getAllCustomerForRC(List<RouteControl> routeControl, boolean returnInActive)
            throws ServerArchipelException;

    public void updateRouteControlWorkstationLock(long routeControlID, boolean lock)
            throws ServerArchipelException;

    public void assignManualInvoicesToRouteControl(RouteControl routeControl,
                                                   RouteStop routeStop)
            throws ServerArchipelException;

    public void updateRouteControlPocketPcStatus(String pocketPcID,
                                                 int packingStatus)
            throws ServerArchipelException;

    public void updateRouteControlEmailCNTUsageRpt(long routeControlID,
                                                   int sentCNTReport)
            throws ServerArchipelException;

    public void updateEmailCNTUsageRpt(long routeControlID,
                                       boolean sentCNTReport)
            throws ServerArchipelException;

    boolean calculateDnNotLinked(ArrayList<RouteControl> routeControls) throws ServerArchipelException;

    public void updatePackingStatusAfterPNReduce(ArrayList<Long> routeControlIDs) throws ServerArchipelException;

    public boolean existsPickUpContainersForThisDateAndCustomer(Date date, long customerID) throws ServerArchipelException;

    public List<Customer> getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(RouteControl routeControl)
            throws ServerArchipelException;

    public ArrayList<RouteControl> getCollectionForSampleInvoices(long plantID, long businessUnitID, long returnReasonID, long sampleReturnReasonID, Date todayDate)
            throws ServerArchipelException;

    public int getRouteControlExportedToPDAStatus(long id)
            throws ServerArchipelException;

    public java.sql.Date getRouteControlDateFromMovedStop(long routeControlID) throws ServerArchipelException;

    public boolean isRouteControlSettled(long routeControlID) throws ServerArchipelException;

    public List<PARouteControlDTO> getRouteControlListForPA(long routeId, long plantID)
            throws obvatia.exceptions.ServerArchipelException;

    /**
     * Returns a primitive long, so an implementation cannot report a missing route with null; the
     * same holds for getRouteIDForRouteControlBulkPackingID.
     */
    public long getRouteIDForRouteControl(long rcID) throws ServerArchipelException;

    public DTORouteDeliveryDateInfo getRouteInfoForRouteControl(long routeControlID) throws ServerArchipelException;

    public void updateRouteControlReturnStatus(long routeControlID, int returnStatus) throws ServerArchipelException;

    public List<RouteControl> getRouteControlWithPAStatusImported(Date date, long plantID, long rc_id) throws ServerArchipelException;

    public List<BPARouteControlDTO> getRouteControlsForBPA(long routeID, long preferredPlantID, long businessUnitID) throws ServerArchipelException;

    /**
     * The only method in this interface that declares SQLException instead of
     * ServerArchipelException, so callers must catch or propagate the JDBC checked exception
     * themselves.
     */
    public int processFillRouteStatusControl(PlantProcess plantProcess) throws SQLException;

    public boolean isRouteControlSettledForWebX(long rc_id) throws obvatia.exceptions.ServerArchipelException;

    long getRouteIDForRouteControlBulkPackingID(long routeControlBulkPackingID) throws ServerArchipelException;

    public TLARouteInfoDTO getRouteBasicInfoForTLA(long routeControlID) throws ServerArchipelException;

    public List<DTORouteInfoForAssignToRoute> getRoutesForAssignToRoute(long customerID, long fromRouteID, Date currentPeriod) throws ServerArchipelException;

    /**
     * Returns a primitive long ID rather than a RouteControl, even though it takes an isLazy flag
     * next to onlyOpen and includeInternal.
     */
    long getRouteControlForPreviousWeek(long routeControlID, boolean onlyOpen, boolean isLazy, boolean includeInternal) throws ServerArchipelException;

    Date getDrivingDate(long routeControlID) throws ServerArchipelException;

    void createRouteControlInternalBU(long routeID) throws ServerArchipelException;

    public RouteControl getNextRouteControlByCode(String rcCode, Date date) throws ServerArchipelException;

    /**
     * Shares its name with the void updateRouteControlPackingStatus(long, int) above; Java picks
     * between them by argument types, and only this form returns a DTORouteControlPackingStatus.
     */
    DTORouteControlPackingStatus updateRouteControlPackingStatus(RouteControl routeControl) throws ServerArchipelException;

    public List<RouteControl> getAllRouteControlsForCreditInvoiceAutomatic(long routeID, long businessUnitID, Date startDate, boolean isLazy) throws ServerArchipelException;

    /**
     * Returns a boxed Long rather than long, so unlike the primitive results elsewhere a null is
     * representable, and unboxing a null into a long throws NullPointerException; the
     * HouseRouteChecked variant below has the same return type.
     */
    Long getNextAvailableDateToBeCreditedWithHouseRouteUnchecked(long routeID, long brokerBUID) throws ServerArchipelException;

    Long getNextAvailableDateToBeCreditedWithHouseRouteChecked(long routeID, long brokerBUID) throws ServerArchipelException;

    public void updateSettlementStatusNotStartedUsingTheBatchID(long id) throws ServerArchipelException;

    ArrayList<RouteControl> getAllRouteControlsForCreditInvoiceAutomaticHouseRouteNotChecked(long routeID, long brokerBUID, Date startDate) throws ServerArchipelException;

    public List<RouteControl> getAllRCsForAutomaticSettlementForCurrentPlant() throws ServerArchipelException;

    public boolean hasCustomerAnUnsettledGeneratedInvoiceOnARouteOnRA(long customerID) throws ServerArchipelException;

    /**
     * Overload of the single-argument updateStatusOfRouteControlAfterProcessingNote above, adding
     * the bDeleteResidual flag; Java chooses between them by argument count.
     */
    void updateStatusOfRouteControlAfterProcessingNote(PackingNote packingNote, boolean bDeleteResidual) throws ServerArchipelException;

    public void loadSalesNoteCustomerList(RouteControl routeControl, long businessUnitID) throws ServerArchipelException;

    public List<BPARouteControlDTO> getRouteControlsForStepPacking(long routeID, long preferredPlantID, int week) throws ServerArchipelException;

    RouteControl getRouteControlInfoForMarkReadyForTransfer(final long rc_id) throws ServerArchipelException;

    void calculateDnNotLinkedForOneRoute(RouteControl routeControl) throws ServerArchipelException;

    List<Long> getVirtualRouteControlsIDsList(long mainRouteControlID) throws ServerArchipelException;

    /**
     * Keys are RouteControl objects, so lookups in the returned Map depend on how RouteControl
     * implements equals and hashCode.
     */
    Map<RouteControl, Integer> getNumberZeroStopsForCombinedRoute(long combinedRouteControlID) throws ServerArchipelException;

    RouteControl getMainRouteControlForRouteList(long mainRouteControlID) throws ServerArchipelException;

    /**
     * Counts are keyed by boxed Long; Map.get returns null for a key with no entry, not zero, so
     * unboxing such a result into an int throws NullPointerException.
     */
    Map<Long, Integer> getNumberZeroStopsRoute(List<Long> routeControlIDs) throws ServerArchipelException;

    /**
     * Returned as a Set, so each ID appears at most once.
     */
    Set<Long> getRouteControlsForVirtualOrMainRoute(final long routeControlID) throws ServerArchipelException;

    public boolean isVirtualRoute(long routeControlID) throws ServerArchipelException;

    List<RouteControl> getSettledRouteControlsForAutoGeneration() throws ServerArchipelException;

    RouteControl getRouteControlMinimalInfoForVertexTax(final long routeControlID) throws ServerArchipelException;

    public List<DTOInvoiceHeaderDetails> getInvoicesWithRouteControlStatus(List<Long> orderList) throws ServerArchipelException;

    public RouteControl getRouteControlMinInfoForOneOffOrdering(final long rc_id) throws ServerArchipelException;

    public boolean hasRoutesAlreadySettled(List<Long> routeControlsToCheck) throws ServerArchipelException;

    public List<BPARouteControlDTO> getRouteControlsForBPAPackByStop(long customerID, long fromRouteID, long brokerBusinessUnitID) throws ServerArchipelException;

    public Employee getDriverEmployeeFromRouteControl(long routeControlID) throws ServerArchipelException;

    void updateBulkPutUpGeneratedTs(RouteControl routeControl) throws ServerArchipelException;

    /**
     * Returns a java.sql.Timestamp, the only time-of-day result in this interface; the other date
     * results are java.sql.Date.
     */
    Timestamp getBulkPutUpTimestampOneWeekEarlier(RouteControl currentRouteControl) throws ServerArchipelException;

    public List<RouteControl> getRouteControls(List<Long> routeControlIDs) throws ServerArchipelException;

    public RouteControl getRouteControlForNextWeek(long previousWeekRouteControlID) throws ServerArchipelException;

    public void checkRouteControlAlreadyCreatedAndLoadInfo(RouteControl routeControlNewWeek) throws ServerArchipelException;

    boolean existsDifferentRouteControlForRouteAndDrivingDate(long routeControlBeingEdited, long route_id, Date drivingDate) throws ServerArchipelException;

    public List<RouteControl> getAllPreviousWeekRCsForAutomaticSettlementForCurrentPlant() throws ServerArchipelException;

    public List<RouteControl> getRouteControlsWithAttachedInvoiceForCustomer(long customerID, List<Long> rcIDs) throws ServerArchipelException;

    boolean existsCustomerAndDeliveryPointForRouteControl(long routeControlID, long customerID, long deliveryPointID) throws ServerArchipelException;

    /**
     * Returns a primitive int, as does getUpdatedSettlementStatus below; the timeout is passed as
     * a plain int.
     */
    int updateSettlementStatusWithTimeout(long routeControlID, int timeoutInSeconds) throws ServerArchipelException;

    int getUpdatedSettlementStatus(long rcID) throws ServerArchipelException;

    /**
     * Bulk counterpart taking a List<Long> of IDs, beside the single-ID lockRouteControl
     * overloads.
     */
    void lockRouteControls(List<Long> routeControlIDs) throws ServerArchipelException;

    void stampCompleteSettlement(List<Long> routeControlIDs, int settleMechanism, int status) throws ServerArchipelException;

    void updateMarkReadyForTransfer(long routeControlID) throws ServerArchipelException;

    void updateMarkTransferForBDE(long routeControlID) throws ServerArchipelException;

	/**
	 * Overloads lockRouteControl(long) with a String token; Java picks the form by argument count.
	 */
	void lockRouteControl(long routecontrolID, String token) throws ServerArchipelException;
	
    /**
     * Looks a route control up by a String route number and an int suffix plus driving date,
     * rather than by a long route ID.
     */
    RouteControl getRouteControlForRouteNumberAndDate(String routeNumber,int routeSuffix,Date drivingDate) throws ServerArchipelException;
    
    void lockRouteControlForVBC(long routeControlID) throws ServerArchipelException;
    
    void updateOrdersReview(long routeControlID) throws ServerArchipelException;
    
    boolean existStopWithInvoiceToProcess(long routeControlId) throws ServerArchipelException;

}
