/*
 * Extends the generic CustomerRentPrice delegate with a copy operation that takes a source PLPC id
 * and a target PLPC id.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerRentPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerRentPrice records.
 */
public interface IPDCustomerRentPrice extends IPersistenceDelegate<CustomerRentPrice>
{
	public void copyCustomerRentPrice(long fromPLPCID, long toPLPCID) throws ServerArchipelException;
}
