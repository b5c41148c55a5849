/*
 * Adds to the CustomerExtraInfo delegate a boolean read and a boolean write, both keyed by
 * customer id.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerExtraInfo records.
 */
public interface IPDCustomerExtraInfo extends IPersistenceDelegate<CustomerExtraInfo>
{
	public boolean isCustomerUsingMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException;
	/**
	 * Takes the customer id and the boolean to store, and returns nothing.
	 */
	public void setMBYOCustomerExtraInfoDetails(long customerID, boolean merchandiseBuyoutCharge) throws ServerArchipelException;
}
