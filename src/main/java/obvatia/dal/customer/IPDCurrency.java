/*
 * Adds two single-currency lookups to the Currency delegate, one by customer id and one by
 * business unit id.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Currency;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for Currency records.
 */
public interface IPDCurrency extends IPersistenceDelegate<Currency>
{
	public Currency getCurrencyInfoBasedOnCustomerID(long customerID) throws ServerArchipelException;
	/**
	 * Keyed by a business unit id, not a plant id.
	 */
	public Currency getPlantCurrencyByBU(long businessUnitID) throws ServerArchipelException;
}
