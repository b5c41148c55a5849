/*
 * Adds lookups to the Country delegate by customer and by plant, and of the taxable country, which
 * comes in two overloads.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Country;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for Country records.
 */
public interface IPDCountry extends IPersistenceDelegate<Country>
{
	public Country getCountryOfCustomer(long customerID) throws ServerArchipelException;
	public Country getTaxableCountry() throws ServerArchipelException;
	public Country getTaxableCountry(long countryID, boolean writeToLog) throws ServerArchipelException;
	/**
	 * Returns a primitive long id rather than a Country object.
	 */
	public long getCountryIdForPlant(long plantID) throws ServerArchipelException;
}
