/*
 * Adds to the CustomerBillingInfo delegate some reads and updates keyed by customer id, a
 * CustomerCreditHistory lookup from the billing package, and a partial load into an object the
 * caller passes in.
 */
package obvatia.dal.customer;

import obvatia.bl.billing.CustomerCreditHistory;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerBillingInfo records.
 */
public interface IPDCustomerBillingInfo extends IPersistenceDelegate<CustomerBillingInfo>
{
	public int retrievePayByCustomerType(long customerID) throws ServerArchipelException;
	public void updateGeneratePaymentToManual(long customerID) throws ServerArchipelException;
	public CustomerCreditHistory getCustomerCreditHistory(long customerID) throws ServerArchipelException;
	/**
	 * Fills the passed CustomerBillingInfo in place and returns nothing, so the caller must supply
	 * the instance.
	 */
	public void loadMinimalInfo(CustomerBillingInfo customerBillingInfo) throws ServerArchipelException;
}
