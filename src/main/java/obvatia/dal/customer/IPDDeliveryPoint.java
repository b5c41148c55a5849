package obvatia.dal.customer;

import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.dal.IPDPOChild;
import obvatia.dto.ra.DeliveryPointDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivery points are persisted as children of a parent object, as IPDPOChild implies.
 */
public interface IPDDeliveryPoint extends IPDPOChild<DeliveryPoint>
{
	/**
	 * Raw ArrayList overload with no active filter; the typed overload below adds onlyActive.
	 */
	public ArrayList getInfoCollection(long parentID, String tableName) throws ServerArchipelException;
	
	/**
	 * @param onlyActive if <code>true</code>, only active delivery points are returned, otherwise all delivery points are returned
	 */
	public ArrayList<DeliveryPoint> getInfoCollection(long customerId, String tableName, boolean onlyActive) throws ServerArchipelException;
	
	/**
	 * Loads the main customer for the specified delivery point.
	 * @param aDeliveryPoint
	 * @throws ServerArchipelException
	 */
	public void loadMainCustomerInfo(DeliveryPoint aDeliveryPoint) throws ServerArchipelException;	
	
	public ArrayList<DeliveryPoint> getCollectionForMainCustomerDeliveryPoints(long parentID, SelectionCriteria criteria) throws ServerArchipelException;
	/**
	 * periodFrom and periodTo are passed as long values, not dates.
	 */
	public ArrayList getDeliveryPointsForContainerStickerInAdvance(long mainCustomerID, long routeID, long periodFrom, long periodTo, long customerDeliveryDay, boolean onlyActive)
		throws ServerArchipelException;
	
	/**
	 * tableID and columnNumber together select the overview; existsDeliveryPointOverview checks
	 * the same pair.
	 */
	public ArrayList getDeliveryPointOverview(long tableID, int columnNumber) throws ServerArchipelException;
	
	public boolean existsDeliveryPointOverview(long tableID, int columnNumber) throws ServerArchipelException;
	
	/**
	 * Returns a long rather than a boolean, so callers read the result as an ID and not as a flag.
	 */
	public long existsDeliveryPoint(long customerID, String deliveryCode) throws ServerArchipelException;
	
	public DeliveryPoint getDeliveryPointForRoutePlanningInfoExport(long deliveryPointID) throws ServerArchipelException;
	
	/**
	 * The method name is spelled with a capital E inside it; callers must use it exactly as
	 * written.
	 */
	public DeliveryPoint getFirstDEliveryPoint(long mainCustomerID) throws ServerArchipelException;
	
	/**
	 * Looks up by customer ID plus delivery point code and returns a raw ArrayList.
	 */
	public ArrayList getMainCustDelPointForDelPoint (long customerID, String deliveryPointCode) throws ServerArchipelException;
	
	public ArrayList getDeliveryPointForWebCustomer(long mainCustomerID, long webCustomerID) throws ServerArchipelException;
	
	public DeliveryPoint getDeliveryPointForDistribPoint(long distributionPointID) throws ServerArchipelException;
	
	/**
	 * Moves delivery point references from oldPersonID to newPersonID in one call.
	 */
	public void updateDeliveryPointForReplacedPerson(long oldPersonID, long newPersonID) throws ServerArchipelException;
	
	/**
	 * routeTransaction is passed in so the update can take part in the route's transaction.
	 */
	public void updateGPSCoordinates(
		long deliveryPointID,
		long referenceID,
		RouteTransaction routeTransaction) throws ServerArchipelException;
	
	/**
	 * Takes a list of delivery point IDs and returns one DTO per match for RA.
	 */
	public List<DeliveryPointDTO> getAllDeliveryPointsForRA( List<Long> deliverPointIds ) throws ServerArchipelException;		
	
	public void inactivateAllContainerUsageReportsByEmail(long deliveryPointID) throws ServerArchipelException;
		
	public DeliveryPoint getDeliveryPointWithDeliveryAddressDetails(long deliveryPointID) throws ServerArchipelException;
	
	/**
	 * The name implies a result only when the main customer has exactly one delivery point.
	 */
	public DeliveryPoint getOnlyUniqueDeliveryPoint(long mainCustomerID) throws ServerArchipelException;
	
	public Address getDeliveryPointAddressCoordinates(long deliveryPointID) throws ServerArchipelException;
	
	/**
	 * All six IDs together form the match key for the existence check.
	 */
	public boolean existsDeliveryPointForDistributionPoints(long deliveryPointID, long articleNrID, long distributionPointID, long dayUDS, long deliveryDayID, long containerNrID)
		throws ServerArchipelException;
	
	/**
	 * Updates the ScanDelLock property for the given delivery point.
	 * 
	 * @param lockerFeedDeliveryPointId id of the delivery point for which update is done
	 * @param scanDelLock value used for update
	 * @throws ServerArchipelException if error occurred during update
	 */
	public void updateLockerFeedScanDeliveryPoint(long lockerFeedDeliveryPointId,
			boolean scanDelLock) throws ServerArchipelException;
		

	/**
	 * Gets a list of delivery point Ids with specified ranges, date and distribution point Id.
	 *
	 * @param recordNumberHigher lower limit of the filter
	 * @param recordNumberLower upper limit of the filter
	 * @param date date used for filtering
	 * @param distributionPointId value used for filtering
	 *
	 * @return a list of delivery point Ids
	 * @throws ServerArchipelException if error occurred during loading
	 */
	public List<Long> getDeliveryPointsInRange(long recordNumberHigher,
			long recordNumberLower, long date, long distributionPointId, long postalArea)
			throws ServerArchipelException;
	
	/**
	 * Loads an instance of {@link DeliveryPoint} {@link DeliveryPoint#deliveryPointType} wearer employment related
	 * to specified employment ID. 
	 * 
	 * @param employmentID the ID of the employment data  
	 * 
	 * @return an instance of {@link DeliveryPoint} if exist, null otherwise
	 * @throws ServerArchipelException
	 */
	public DeliveryPoint getDeliveryPointForWearerEmployment(long employmentID) throws ServerArchipelException;	
	
	/**
	 * Loads all the active delivery point for a Department.
	 * 
	 * @param departmentID the department ID
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<DeliveryPoint> getActiveDeliveryPointForDepartment(long departmentID) throws ServerArchipelException;
	
	/**
	 * Loads GPS information into the given DeliveryPoint rather than returning a new object.
	 */
	public void loadGPSInfo(DeliveryPoint dp) throws ServerArchipelException;
	
	/**
	 * Returns only the IDs, not full DeliveryPoint objects.
	 */
	public List<Long> getDeliveryPointsForCustomer(long customerID) throws ServerArchipelException;
	
	/**
	 * Checks if a customer has any delivery point that have the same code as the given address.
	 * <p>
	 * @param customerId customer ID
	 * @param addressId id of the address used for this check
	 * @return true in case any delivery point was found, otherwise false.
	 */
	public boolean hasDeliveryPointsLinkedToCustomerAddres(long customerId,
			long addressId) throws ServerArchipelException;
}
