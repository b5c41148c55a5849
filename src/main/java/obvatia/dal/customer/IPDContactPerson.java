/*
 * Extends the generic delegate for ContactPerson with five operations, each keyed by a customer id
 * and each declared to throw ServerArchipelException.
 */
package obvatia.dal.customer;

import java.util.List;
import obvatia.bl.customer.ContactPerson;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ContactPerson records.
 */
public interface IPDContactPerson extends IPersistenceDelegate<ContactPerson>
{
	public ContactPerson getInvoiceCPWhenStatementCPNotFound(long customerID) throws ServerArchipelException;
	public ContactPerson getLastContactPersonForCustomer(long customerID) throws ServerArchipelException;
	public ContactPerson getStatementContactPerson(long customerID) throws ServerArchipelException;
	/**
	 * Takes both the customer id and one contact person id and returns nothing, so its effect
	 * shows only through later reads.
	 */
	public void uncheckAllOtherInvoiceContactPersons(long customerID, long contactPersonID) throws ServerArchipelException;
	/**
	 * Returns a raw List over several customer ids, so callers must cast its elements.
	 */
	public List getContactPersonsForRA(List<Long> customerIDs) throws ServerArchipelException;
}
