package obvatia.dal.customer;

import obvatia.bl.customer.ContactPersonFunction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ContactPersonFunction records.
 */
public interface IPDContactPersonFunction extends IPersistenceDelegate<ContactPersonFunction>
{

}
