package obvatia.dal.customer;

import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the history of customers' payment cards.
 */
public interface IPDCustomerCreditCardHist
{
	/**
	 * True when any card history exists for the customer.
	 */
	public boolean hasCreditCardHistory(long customerID) throws ServerArchipelException;
}
