package obvatia.dal.customer;

import obvatia.bl.customer.CustomerCreditCard;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerCreditCard records.
 */
public interface IPDCustomerCreditCard extends IPersistenceDelegate<CustomerCreditCard>
{
	public void load(CustomerCreditCard customerCreditCard, boolean writeToLog) throws ServerArchipelException;
}
