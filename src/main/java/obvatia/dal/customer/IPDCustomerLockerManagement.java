/*
 * Adds to the generic CustomerLockerManagement delegate one lookup, loadIfExists, which is keyed
 * by customer id rather than by the record's own id.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerLockerManagement records.
 */
public interface IPDCustomerLockerManagement extends IPersistenceDelegate<CustomerLockerManagement>
{
	public CustomerLockerManagement loadIfExists(long customerID) throws ServerArchipelException;
}
