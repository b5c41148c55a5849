/*
 * Declares two reads of customer smart barcode history: customer ids matched by a delivery sort
 * sequence usage and an id code prefix, and history rows for several route control ids.
 */
package obvatia.dal.customer;

import java.util.List;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the smart barcode history of customers.
 */
public interface IPDCustomerSBCHistory
{
	public List<Long> getCustomerIDForRouteReturns(int deliverySortSeqUsage, String idCodePrefix) throws ServerArchipelException;
	/**
	 * Returns a raw List, so callers must cast its elements.
	 */
	public List getCustomerSmartBarcodeHistoryForRA(List<Long> routeControlIDs, int deliverySortSeqUsage) throws ServerArchipelException;
}
