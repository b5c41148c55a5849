/*
 * Adds to the CustomerGeneral delegate one existence check by customer id, which returns a boolean
 * rather than a record.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerGeneral;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerGeneral records.
 */
public interface IPDCustomerGeneral extends IPersistenceDelegate<CustomerGeneral>
{
	public boolean existsCustomerGeneralRecord(long customerID) throws ServerArchipelException;
}
