package obvatia.dal.customer;

import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerBudgetProtection records.
 */
public interface IPDCustomerBudgetProtection extends IPersistenceDelegate<CustomerBudgetProtection>
{
	public void loadInfo(CustomerBudgetProtection customerBudgetProtection, boolean writeToLog) throws ServerArchipelException;
}
