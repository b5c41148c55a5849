/*
 * Extends IPDPOChild for CustomerDeliveryScheme with queries and deletions keyed by customer over
 * delivery days, route stops and schemes. Several calls also take a day id, a delivery scheme id
 * or an int type of merchandise. Some return raw ArrayLists, while loadAll and loadAllInfo return
 * typed lists.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerDeliveryScheme records.
 */
public interface IPDCustomerDeliveryScheme extends IPDPOChild<CustomerDeliveryScheme>
{
	public void deleteCustomerDeliveryDays(long customerID, long dayID) throws ServerArchipelException;
	/**
	 * Narrows by customer, day and delivery scheme together, and returns nothing.
	 */
	public void deleteRouteStops(long customerID, long dayID, long deliverySchemeID) throws ServerArchipelException;
	public boolean existsDeliveryDayOfTypeOfMerchandise(long customerID, int typeOfMerchandise) throws ServerArchipelException;
	public List<Long> findFirstTwoMostFrequentCustomerDeliverySchemesIDs(long customerID) throws ServerArchipelException;
	public List<Integer> getAllBillingDaysForCustomer(long customerID) throws ServerArchipelException;
	/**
	 * Returns a raw ArrayList, so the implementation sets the element type.
	 */
	public ArrayList getAllDistinctCustomerDeliverySchemes(long customerID) throws ServerArchipelException;
	public CustomerDeliverySchemePerWeek getCustomerDeliverySchemePerWeek(long customerID, long deliverySchemeID) throws ServerArchipelException;
	public ArrayList getDeliverySchemeForCustomerAndRoute(long customerID, long routeStopID) throws ServerArchipelException;
	public int getNumberOfDeliveryDaysOfType(long customerID, int typeOfMerchandise, String deliveryType) throws ServerArchipelException;
	/**
	 * Returns a typed list, and onlyActive is its only parameter besides the customer id.
	 */
	public ArrayList<CustomerDeliveryScheme> loadAll(long customerID, boolean onlyActive) throws ServerArchipelException;
	public ArrayList<CustomerDeliverySchemePerWeek> loadAllInfo(long customerID) throws ServerArchipelException;
	public void removeCustomerDeliveryScheme(long customerID, long dayID, long deliverySchemeID) throws ServerArchipelException;
	public boolean isCustomerDeliveredOnDay(long customerID, long deliverySchemeID, int typeOfMerchandise, int dayNumber) throws ServerArchipelException;
}
