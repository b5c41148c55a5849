/*
 * Extends the generic Language delegate with lookups that return a Language by customer id or by
 * code string.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Language;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for Language records.
 */
public interface IPDLanguage extends IPersistenceDelegate<Language>
{
	/**
	 * Despite the name, this returns a whole Language object for the customer id.
	 */
	public Language getLanguageCode(long customerID) throws ServerArchipelException;
	public Language getLanguageForCode(String code) throws ServerArchipelException;
	public Language getLanguageForCustomer(long customerID) throws ServerArchipelException;
}
