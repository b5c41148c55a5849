/*
 * Extends IPDPOChild for CustomerActivities rather than the plain delegate. It adds lookups that
 * map a customer, often together with a product or an activity, to business units, plant ids,
 * plant departments and cut-off dates, plus one bulk cut-off date update. Several of these return
 * bare ids as long, while others return BusinessUnit objects.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerActivities records.
 */
public interface IPDCustomerActivities extends IPDPOChild<CustomerActivities>
{
	public List<BusinessUnit> getAllProcessingBUForCustomer(long customerID) throws ServerArchipelException;
	public List<CustomerActivities> getCustomerActivitiesForUniqueCurtain(String primaryID) throws ServerArchipelException;
	public ArrayList<CustomerActivities> getCustomerActivitiesNotInvoced(long businessUnitID, Date invoicePeriodCloseDate) throws ServerArchipelException;
	/**
	 * Returns a raw ArrayList, so the implementation sets the element types and their order.
	 */
	public ArrayList getCutOffDateAndInvoicingBU(long customerID) throws ServerArchipelException;
	public Date getCutOffDateForProduct(long customerID, long productID) throws ServerArchipelException;
	public long getInvoiceBUForCustomer(long customerID) throws ServerArchipelException;
	/**
	 * Takes no argument, so whatever it works on must come from state outside its parameters.
	 */
	public long getMinimumCutOffDateForCurrentBusinessUnit() throws ServerArchipelException;
	public long getPlantIDForProcessingBUForCustomer(long customerID) throws ServerArchipelException;
	public long getPlantIDForProcessingBUForPLPC(long plpcID) throws ServerArchipelException;
	public long getProcessBUForPWBProduct(long customerID) throws ServerArchipelException;
	public long getProcessBUForProduct(long customerID, long productID) throws ServerArchipelException;
	public BusinessUnit getProcessingBUForCustomer(long customerID, boolean loadInfo) throws ServerArchipelException;
	/**
	 * Writes one cut-off date against a business unit id and returns nothing.
	 */
	public void updateCutOffDateForCustomerActivities(Date cutOffDate, long businessUnitID) throws ServerArchipelException;
	public PlantDepartment getCustProductPlantDepartForInternal(long productID, long customerID) throws ServerArchipelException;
	/**
	 * Returns a typed ArrayList of BusinessUnit for a customer, a product and a processing
	 * business unit id taken together.
	 */
	public ArrayList<BusinessUnit> getInternalAndInvBUForProduct(long customerID, long productID, long processBusinessUnitID) throws ServerArchipelException;
	public BusinessUnit getInternalBUForProduct(long customerID, long productID, long businessUnitID) throws ServerArchipelException;
	public long getInvoiceBUForCustProduct(long customerID, long productID, long processBusinessUnitID) throws ServerArchipelException;
	public BusinessUnit getProcessBUInfoForCustomerAndProduct(long customerID, long productID) throws ServerArchipelException;
	public long getInvoiceBUForActivity(long customerID, long activityID) throws ServerArchipelException;
	/**
	 * Takes a business unit id and a plant id and returns a list, where its neighbours return a
	 * single unit or id.
	 */
	public List<BusinessUnit> getProcessingBUForInternalCalcAndPlant(long businessUnitID, long plantID) throws ServerArchipelException;
}
