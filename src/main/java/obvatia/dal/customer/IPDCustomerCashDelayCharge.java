/*
 * Extends IPDPOChild for CustomerCashDelayCharge with a batch load over many customers and a
 * removal for one customer.
 */
package obvatia.dal.customer;

import java.util.List;
import java.util.Map;
import obvatia.bl.customer.CustomerCashDelayCharge;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerCashDelayCharge records.
 */
public interface IPDCustomerCashDelayCharge extends IPDPOChild<CustomerCashDelayCharge>
{
	/**
	 * One call takes a whole list of customer ids and returns a map of charge lists keyed by Long.
	 */
	public Map<Long, List<CustomerCashDelayCharge>> loadAllByCustomerIds(List<Long> customerIDs) throws ServerArchipelException;
	public void removeAll(long customerID, boolean writeToLog) throws ServerArchipelException;
}
