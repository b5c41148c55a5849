/*
 * Extends the generic CustomerWashPrice delegate with a copy operation that takes a source PLPC id
 * and a target PLPC id.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerWashPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerWashPrice records.
 */
public interface IPDCustomerWashPrice extends IPersistenceDelegate<CustomerWashPrice>
{
	public void copyCustomerWashPrice(long fromPLPCID, long toPLPCID) throws ServerArchipelException;
}
