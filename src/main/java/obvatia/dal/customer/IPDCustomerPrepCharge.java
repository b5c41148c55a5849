/*
 * Persists CustomerPrepCharge records as children through IPDPOChild, and adds a batch load over
 * many customers and a removal of all of one customer's records.
 */
package obvatia.dal.customer;

import java.util.List;
import java.util.Map;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerPrepCharge records.
 */
public interface IPDCustomerPrepCharge extends IPDPOChild<CustomerPrepCharge>
{
	/**
	 * The result is keyed by customer id, and each value holds that customer's prep charges as a
	 * list.
	 */
	public Map<Long, List<CustomerPrepCharge>> loadAllByCustomerIds(List<Long> customerIDs) throws ServerArchipelException;
	public void removeAll(long customerID, boolean writeToLog) throws ServerArchipelException;
}
