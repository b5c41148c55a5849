/*
 * Extends the generic CustomerRentDiscount delegate with a copy from one PLPC id to another, and a
 * store of many discount lines in one call.
 */
package obvatia.dal.customer;

import java.util.List;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerRentDiscount records.
 */
public interface IPDCustomerRentDiscount extends IPersistenceDelegate<CustomerRentDiscount>
{
	public void copyCustomerRentDiscount(long fromPLPCID, long toPLPCID) throws ServerArchipelException;
	/**
	 * Takes a raw List, so the element type of the lines is not checked at compile time.
	 */
	public void storeAllCustomerRentDiscounts(List lines) throws ServerArchipelException;
}
