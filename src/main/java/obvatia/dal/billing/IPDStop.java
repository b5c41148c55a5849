/*
 * Declares the persistence contract for delivery stops. It covers creating stops for route
 * controls and customers, finding them by customer, delivery point, route control, wearer and
 * date, tracking moved-in and moved-out stops, and updating status, signatures, email and PDF
 * state. It holds signatures only, so results come from the implementing class. All methods but
 * two report failure as ServerArchipelException: setStopsInactive throws SQLException and
 * updateVisitAndTranvelMinutesForRC throws Exception, so callers of those two need different
 * handling. Dates are java.sql.Date, except getMaxDateToMoveInvoice, which returns a LocalDate.
 */
package obvatia.dal.billing;

import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends the generic persistence delegate typed to Stop, so implementations also supply that
 * parent's operations for this entity.
 */
public interface IPDStop extends IPersistenceDelegate<Stop> {
   /**
    * Takes the whole RouteControl rather than its id.
    */
   public void createStopsForRouteControl(RouteControl routeControl) throws ServerArchipelException;
   public boolean existsActiveStop(long stopId) throws ServerArchipelException;
   public Stop getMoveOutStop(long stopId) throws ServerArchipelException;
   /**
    * invoiceOnId is declared as a boolean here.
    */
   public ArrayList<Stop> getCollectionToAutoOrder(long routeControlId, boolean invoiceOnId) throws ServerArchipelException;
   /**
    * Two overloads share this name. This three-argument form takes route, delivery point and route
    * control. The four-argument form below starts with the delivery point and adds a customer id.
    * Because all parameters are long, a misordered call still compiles.
    */
   public ArrayList<Stop> getStopsPerRouteStop(long routeId, long deliveryPointId, long routeControlId) throws ServerArchipelException;
   public ArrayList<Stop> getStopsPerRouteStop(long deliveryPointId, long customerId, long routeControlId, long routeId) throws ServerArchipelException;
   public ArrayList<Stop> getAllMoveInStops(long routeControlId, Date date) throws ServerArchipelException;
   /**
    * Three overloads share this name: (customerId, date); (stopId, date, isActive); and (stopId,
    * date, isActive, customerId, deliveryPointId). The first long means a customer id in one form
    * and a stop id in the others, so the argument count decides how it is read.
    */
   public Stop getStopForCustomerForDate(long customerId, Date date) throws ServerArchipelException;
   public Stop getStopForCustomerForDate(long stopId, Date date, boolean isActive) throws ServerArchipelException;
   public ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(long customerId, long groupCodeId, long routeControlId, Date date, long plantId) throws ServerArchipelException;
   public ArrayList<Stop> getStopsForCustomerAndPlant(long deliveryPointId, long customerId) throws ServerArchipelException;
   public Stop getFirstStopForCostCenter(long customerId, long groupCodeId, long businessUnitId) throws ServerArchipelException;
   public ArrayList<Stop> getStopsForASCIIOrderForm(long routeControlId, long customerId, int active) throws ServerArchipelException;
   /**
    * Same as the overload above, plus a raw ArrayList of stops whose element type is unchecked. In
    * both forms the active flag is an int.
    */
   public ArrayList<Stop> getStopsForASCIIOrderForm(long routeControlId, long customerId, int active, ArrayList stops) throws ServerArchipelException;
   public ArrayList<Stop> getStopsForCustomer(long routeControlId, int active, Date startDate, Date endDate) throws ServerArchipelException;
   /**
    * With the overload further down, a call with two booleans binds here (moveIn, moveOut), while
    * a call with one boolean binds to the includeCustomerBranches version.
    */
   public List<Stop> getStopsForCustomerInRouteControl(long customerId, long routeControlId, boolean moveIn,boolean moveOut) throws ServerArchipelException;
   public Stop getFirstStopForDeliveryPoint(long groupCodeId, long deliveryPointId, long businessUnitId) throws ServerArchipelException;
   /**
    * Declares SQLException instead of ServerArchipelException and takes a progress listener for
    * logging, so callers must catch the JDBC exception type.
    */
   public void setStopsInactive(ProxyCallbackProgressListener log, Customer customer, Date date) throws SQLException;
   public ArrayList<Stop> loadStopInfoForHHT(RouteControl routeControl, boolean movedInStop,boolean movedOutStop) throws ServerArchipelException;
   /**
    * Mixes an int publicApiId, a boolean simply named flag and a long business unit id.
    */
   public ArrayList<Stop> getAllStopsForExternalRouteOptimization(Date date, int stopType, int publicApiId, boolean flag, long businessUnitId)throws ServerArchipelException;
   public Stop getStopForOptimizingStatusImport(long approvalStatus, int longitude) throws ServerArchipelException;
   public void updateStopForInscan(long status, long nonAsciiStatus, long stopId) throws ServerArchipelException;
   public void updateStopsForCompleteSoilCount(long routeControlId) throws ServerArchipelException;
   public ArrayList<Stop> getStopsForVisits(SelectionCriteria selCriteria, StandardDelivery stdDelivery, Customer customer, long numberOfVisits) throws ServerArchipelException;
   public ArrayList<Stop> getStatusFromStopsForDateField(long dateFieldId, long customerId, int startDateHour, long stopAddressId) throws ServerArchipelException;
   /**
    * Overload of the method above, told apart by the extra boolean. Its first long is named
    * daySkipped here and dateFieldId there.
    */
   public ArrayList<Stop> getStatusFromStopsForDateField(long daySkipped, long customerId, int startDateHour, boolean isDaySkippedDateTieToInvoiceCreation, long stopAddressId) throws ServerArchipelException;
   /**
    * This four-argument form returns ArrayList<?>, so elements read as Object. The five-argument
    * overload further down returns ArrayList<Stop> and adds needCustomerDirectDistribution.
    */
   public ArrayList<?> getCollection(SelectionCriteria selCriteria, boolean moveInStop, long movedInStopId, boolean isAssociateCustomerBranch) throws ServerArchipelException;
   public ArrayList<Stop> getStopsForPendingDeliveries(Date date, long businessUnitId, long customerId) throws ServerArchipelException;
   public void unlinkFromStop(long soilCountFrequency, String soilCountBasedOn) throws ServerArchipelException;
   /**
    * Overload of unlinkFromStop that takes an explicit list of stops instead of a soil count
    * frequency value; both take the same soilCountBasedOn string.
    */
   public void unlinkFromStop(ArrayList<Stop> routeStops, String soilCountBasedOn) throws ServerArchipelException;
   public ArrayList<Stop> getStopsForLinkOrdersToRouteControl(ArrayList<Stop> stops) throws ServerArchipelException;
   public Stop getMoveOutStopForLinkOrdersToRouteStatusControl(long stopId) throws ServerArchipelException;
   public long getActiveStop(long customerId, Date date, long routeControlId, long plantId) throws ServerArchipelException;
   /**
    * Three overloads share this name. This six-argument form passes soilCountDate as a long. The
    * other two are (customerId, wearerId, date) and (customerId, routeControlId, date,
    * serviceChargeId). Dropping the last argument of the four-argument form selects the
    * three-argument one, where the second long then means a wearer id.
    */
   public Stop getStopForCustomerForRoute(long deliveryPointId, long customerId, long businessUnitId, long activeStopId, int driverSplitStopId, long soilCountDate) throws ServerArchipelException;
   public Stop getStopForCustomerForRoute(long customerId, long wearerId, Date date) throws ServerArchipelException;
   public void createStopSignature(DeliverySignature signature) throws ServerArchipelException;
   /**
    * Declares plain Exception, so any checked exception may escape and callers need a general
    * catch or throws clause.
    */
   public void updateVisitAndTranvelMinutesForRC(long routeControlId) throws Exception;
   public ArrayList<Stop> getStopDeliveryNotesForExportPDS(RouteControl routeControl) throws ServerArchipelException;
   public void updateStopForMovedRouteStop(long stopId) throws ServerArchipelException;
   /**
    * Two overloads: (callback, customerId, date, deliveryLocationId) here, and (callback, routeId,
    * date, customerId, two booleans) further down. The customer id sits second in one and fourth
    * in the other.
    */
   public void createStopForCustomer(CallbackObject callbackObject, long customerId, Date date, long deliveryLocationId) throws ServerArchipelException;
   public ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(long customerId, Date date) throws ServerArchipelException;
   /**
    * Overload that selects by two int flags and a date instead of by customer id and date.
    */
   public ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(int attachCoverSheetToClaim, int emailUsageReportToCustomer, Date date) throws ServerArchipelException;
   public DeliverySignature getMostRecentDelivSignature(long customerId, long routeControlId, boolean stopApproved) throws ServerArchipelException;
   public void removeStops(ArrayList<Stop> routeStops) throws ServerArchipelException;
   /**
    * The list is typed as Stop elements, and the single int status is meant for all of them.
    */
   public void updateStopsStatus(ArrayList<Stop> invoiceHeaders, int status) throws ServerArchipelException;
   public Stop getStopForContainerShippingScan(long stopId, long customerId, Date date) throws ServerArchipelException;
   public void processScanBagTag(long customerId) throws ServerArchipelException;
   public void quitScanBagTag(Date scanDate, long customerId) throws ServerArchipelException;
   public Stop getStopForCustomerForDate(long stopId, Date date, boolean isActive, long customerId, long deliveryPointId) throws ServerArchipelException;
   public void createStopForCustomer(CallbackObject callbackObject, long routeId, Date date, long customerId, boolean isCustomerNumberAvailable, boolean isStandardDeliveryChecked) throws ServerArchipelException;
   public Stop getNextAvailableStopForCustomerForDate(long stopId, Date date, long stopMoveLogReasonId) throws ServerArchipelException;
   /**
    * This and getFinalMovedInStop each take a stop id and return a long stop id, not a Stop.
    */
   public long getOriginalMovedOutStop(long stopId) throws ServerArchipelException;
   public long getFinalMovedInStop(long stopId) throws ServerArchipelException;
   public String getRouteDescAndRCDrivingDateForStop(long routeId) throws ServerArchipelException;
   /**
    * deliveryPointId is a String here, while other methods in this interface take it as a long.
    */
   public ArrayList<Stop> getStopsForMoveStopLogging(Date date, long routeId, String deliveryPointId, int category, boolean isRemittanceLine) throws ServerArchipelException;
   public ArrayList<Stop> getStopNumberAndRouteForDelDateCustDelPoint(Date date, long customerId, long groupCodeId, boolean isRemittanceLine) throws ServerArchipelException;
   public boolean isStopMovedOutForDrivingDate(long stopMoveLogReasonId, int deliveryForHeat, Date drivingDate) throws ServerArchipelException;
   public ArrayList<Stop> getMovedInStopsPerRouteControl(long stopId,long routeControlId, long deliveryPointId) throws ServerArchipelException;
   public ArrayList<Stop> getNormalOrMovedInStopsPerRouteControl(long stopId,long deliveryPointId, long routeControlId) throws ServerArchipelException;
   public boolean existsMovedStopsForRouteControl(long routeId) throws ServerArchipelException;
   
   /**
    * Takes the previous RouteControl object, with nextDayForRoute as a long.
    */
   public ArrayList<Stop> getInactiveStopsForInactiveCustomers(RouteControl rcPrevious, long nextDayForRoute, boolean isReassignedToThirdPparty) throws ServerArchipelException;
   public ArrayList<Stop> getStopsPerRouteForCheckInScreen(SelectionCriteria selCriteria) throws ServerArchipelException;

   public Stop getFirstStopForRouteControlAndCustomer(long routeControlId, long customerId) throws ServerArchipelException;
   public Stop getCustomerForStop(long stopId) throws ServerArchipelException;
   public void updateStopsForReplacedPerson(long oldPersonId, long newPersonId) throws ServerArchipelException;
  
   public void deleteStopsForCustomer(Date startdate, long customerId, ArrayList pStopsToIgnore) throws ServerArchipelException;
   public Stop getStopForCustomerForRoute(long customerId, long routeControlId, Date date, long serviceChargeId) throws ServerArchipelException;
   public ArrayList<Stop> getCollection(SelectionCriteria selCriteria, boolean moveInStop, long activeStopId,boolean isAssociateCustomerBranch, boolean needCustomerDirectDistribution) throws ServerArchipelException;
   public Stop getStopForCDN(RouteControl routeControl, ClientDeliveryNote clientDeliveryNote) throws ServerArchipelException;
   public void updateEmailStatusForStops(long routeId) throws ServerArchipelException;
   public boolean hasRCStopsWithEmailStatusNeedsToCreatePDF(long routeControlId)throws ServerArchipelException;
   public void updateAllStopsWithReasonCode(long routeId)throws ServerArchipelException;
   /**
    * Returns the nested SendReportsByEmail.POEmailEntity type rather than Stop.
    */
   public ArrayList<SendReportsByEmail.POEmailEntity> getStopsForContainerUsageReport(long routeControlId)throws ServerArchipelException;
   public void updateStopForPDFCntUsageReportGeneration(long stopId, String filename)throws ServerArchipelException;
   public boolean existsManualStopForRouteStop(long customerId,long stopId) throws ServerArchipelException;
   public boolean routeControlHasOnlyPickUpStops(long routeControlId) throws ServerArchipelException;
   
   /**
    * Takes a list of StopVO objects rather than bare ids.
    */
   public ArrayList<Stop> getStopsForMaps(ArrayList<StopVO> routeControlIds) throws ServerArchipelException;

	/**
	 * Returns an Address for the stop rather than a Stop.
	 */
	public Address getStopAddressCoordinates(long stopId)throws ServerArchipelException;
  public boolean existsStopForCustomer(long supplementsMasterId, long customerId, Date startDate, Date endDate) throws ServerArchipelException;

	/**
	 * Returns invoice headers, selected by a route control id and a recurrence element id.
	 */
	public ArrayList<InvoiceHeader> getInvoiceHeadersForChangePO(long routeControlId1, long recurrenceElementId)
			throws ServerArchipelException;
  
  public String getRouteStopCode(long stopId) throws ServerArchipelException;

	/**
	 * stopOrRoute is a String, so the sort basis is passed as text, and the accepted values are
	 * set by the implementation. Customer ids come back as Long.
	 */
	public List<Long> getCustomerBySortSequence(long routeControlId, String stopOrRoute)throws ServerArchipelException;

	public boolean existsPackingnoteForStopID(long routeControlId) throws ServerArchipelException;

	public List<DTORoute> getNewRoutesForMovingInvoiceInRouteCheckIn(long routeControlId,	Date drivingDate2)throws ServerArchipelException;

	/**
	 * The only method here that uses java.time, returning a LocalDate. Callers comparing it with
	 * the java.sql.Date values elsewhere must convert between the two types.
	 */
	public LocalDate getMaxDateToMoveInvoice(Stop stop, String wearerName, long department)	throws ServerArchipelException;

	public Stop getStopInfoForRouteControl(long routeControlId) throws ServerArchipelException;

	public Stop getStopForGarmentDeliveryLogging(long stopId) throws ServerArchipelException;
	public int getStopNumberForStopID(long stopId) throws ServerArchipelException;

	

    public Date getLastDrivingDateAfterContainerDeliveryPerCustomer(long customerId, Date deliveryDate)	throws ServerArchipelException;

	/**
	 * Returns StopVO objects rather than Stop entities.
	 */
	public List<StopVO> getNotVisitedStops(long routeControlId) throws ServerArchipelException;

	public int getMaxStopNumberOfRouteControl(long routeControlId) throws ServerArchipelException;

	/**
	 * Returns void, so the caller gets nothing back except through the Stop it passes in or
	 * through persisted state.
	 */
	public void loadStopForGPSTransactions(Stop stop) throws ServerArchipelException;

	public List<Stop> getStopsForRouteControlAndStatusNormalOrMovedIn(long routeControlId) throws ServerArchipelException;

	/**
	 * Declared without public, but interface methods are implicitly public, so it is exposed like
	 * the rest.
	 */
	void updateSoilCountStartDateByRouteControlId(long routeControlId)throws ServerArchipelException ;

	public List<Stop> getStopsForCustomerInRouteControl(long customerId,long routeControlId, boolean includeCustomerBranches) throws ServerArchipelException;

	/**
	 * Takes a stop move log reason id and a remittance-line flag, both scoped to a single route
	 * control id.
	 */
	public void updateStopReasonAndArrivalTime(long routeControlId,	long stopMoveLogReasonId, boolean isRemittanceLine)	throws ServerArchipelException;

	public List<DTOUndeliverableInfo> getUndeliverableWithWrongNewRoute(long routeControlId)throws ServerArchipelException;

	/**
	 * Returns customer ids as Long for a department id and a distribution region id.
	 */
	public List<Long> getNewCustomersOnRoute(long departmentId, long distributionRegionId) throws ServerArchipelException;
}
