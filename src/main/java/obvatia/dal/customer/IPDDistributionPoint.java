/*
 * Extends the generic DistributionPoint delegate with reads that start from a route control, a
 * department, a customer or an id code string. It also has two loaders that fill an existing
 * DistributionPoint with department or related info in place, plus counts and bulk reads per
 * customer. Several lookups are overloaded, and the longer forms add filters such as activity,
 * delivery point or type of merchandise.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.MobileDevice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for DistributionPoint records.
 */
public interface IPDDistributionPoint extends IPersistenceDelegate<DistributionPoint>
{
	/**
	 * Narrows to one stop within the route control and returns only active distribution points.
	 */
	public ArrayList<DistributionPoint> getAllActiveDistrPointsForRouteControl(long routeControlID, long stopID) throws ServerArchipelException;
	/**
	 * Filters by customer, by min and max bounds for department, distribution point and route ids,
	 * and by a delivery day and business unit id.
	 */
	public ArrayList<DistributionPoint> getAllActiveDistrbutionPointsForSelection(long customerID, long minDepartmentID, long maxDepartmentID, long minDistributionPointID, long maxDistributionPointID, long minRouteID, long maxRouteID, long deliveryDayID, long businessUnitID) throws ServerArchipelException;
	public long getCustomerOfDistributionPoint(long distributionPointID) throws ServerArchipelException;
	public long getDeliveryPointForDistributionPoint(long distributionPointID) throws ServerArchipelException;
	/**
	 * Looks up a single code string that can match either the primary or the secondary id.
	 */
	public DistributionPoint getDistributionPointForPrimaryOrSecondaryID(String idCode) throws ServerArchipelException;
	public long getFirstDistributionPointOfDepartment(long departmentID) throws ServerArchipelException;
	/**
	 * Overload of the previous method that adds an onlyActive flag.
	 */
	public long getFirstDistributionPointOfDepartment(long departmentID, boolean onlyActive) throws ServerArchipelException;
	public int getNoDistrPointsPerCustomer(long customerID) throws ServerArchipelException;
	/**
	 * Returns nothing and works on the DistributionPoint passed in, which the caller must already
	 * hold.
	 */
	public void loadDepartmentInfo(DistributionPoint distributionPoint) throws ServerArchipelException;
	public void loadRelatedInfo(DistributionPoint distributionPoint) throws ServerArchipelException;
	public DistributionPoint getFirstActiveDistrbutionPoints(long customerID) throws ServerArchipelException;
	public DistributionPoint getFirstDistributionPointOfCustomer(long customerID) throws ServerArchipelException;
	/**
	 * Overload that adds an onlyActive flag and a delivery point id to the customer lookup.
	 */
	public DistributionPoint getFirstDistributionPointOfCustomer(long customerID, boolean onlyActive, long deliveryPointID) throws ServerArchipelException;
	/**
	 * Overload that filters by an int type of merchandise, with loadInfo choosing whether more
	 * info is loaded into the result.
	 */
	public DistributionPoint getFirstDistributionPointOfCustomer(long customerID, boolean onlyActive, int typeOfMerchandise, boolean loadInfo) throws ServerArchipelException;
	/**
	 * Unlike the other multi-id reads here, the route control ids are passed as one String rather
	 * than a List<Long>, and a raw List is returned.
	 */
	public List getAllConsumptionPointProductsForRA(String routeControlIDs, Date minRouteDate, MobileDevice mobileDevice) throws ServerArchipelException;
	public List<DistributionPoint> getAllDistributionPointsForCustomer(List<Long> customerIDs) throws ServerArchipelException;
}
