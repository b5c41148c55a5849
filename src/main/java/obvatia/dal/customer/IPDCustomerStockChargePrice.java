package obvatia.dal.customer;

import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of a customer's stock charge prices.
 */
public interface IPDCustomerStockChargePrice
{
	/**
	 * writeToLog decides whether the removal is logged.
	 */
	public void removeAll(long customerID, boolean writeToLog) throws ServerArchipelException;
}
