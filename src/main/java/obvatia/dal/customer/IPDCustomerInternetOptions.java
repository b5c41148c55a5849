/*
 * Extends the generic CustomerInternetOptions delegate with one check that answers, for a customer
 * id, whether internet options exist for that customer.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerInternetOptions records.
 */
public interface IPDCustomerInternetOptions extends IPersistenceDelegate<CustomerInternetOptions>
{
	public boolean existsInternetOptionsForCustomer(long customerID) throws ServerArchipelException;
}
