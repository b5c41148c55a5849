/*
 * Extends IPDPOChild for CustomerExchangeCharge with a batch load over many customers and a
 * removal for one customer that takes a writeToLog flag.
 */
package obvatia.dal.customer;

import java.util.List;
import java.util.Map;
import obvatia.bl.customer.CustomerExchangeCharge;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerExchangeCharge records.
 */
public interface IPDCustomerExchangeCharge extends IPDPOChild<CustomerExchangeCharge>
{
	/**
	 * Takes the whole id list in one call and returns a map keyed by Long.
	 */
	public Map<Long, List<CustomerExchangeCharge>> loadAllByCustomerIds(List<Long> customerIDs) throws ServerArchipelException;
	public void removeAll(long customerID, boolean writeToLog) throws ServerArchipelException;
}
