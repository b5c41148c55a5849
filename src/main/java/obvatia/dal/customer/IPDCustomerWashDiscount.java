/*
 * Extends the generic CustomerWashDiscount delegate with a copy from one PLPC id to another, and a
 * store of many discount lines in one call.
 */
package obvatia.dal.customer;

import java.util.List;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerWashDiscount records.
 */
public interface IPDCustomerWashDiscount extends IPersistenceDelegate<CustomerWashDiscount>
{
	public void copyCustomerWashDiscount(long fromPLPCID, long toPLPCID) throws ServerArchipelException;
	/**
	 * Takes a raw List, so the element type of the lines is not checked at compile time.
	 */
	public void storeAllCustomerWashDiscounts(List lines) throws ServerArchipelException;
}
