package obvatia.dal.customer;

import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of a customer's restocking fee prices.
 */
public interface IPDCustomerRestockingFeePrice
{
	/**
	 * writeToLog decides whether the removal is logged.
	 */
	public void removeAll(long customerID, boolean writeToLog) throws ServerArchipelException;
}
