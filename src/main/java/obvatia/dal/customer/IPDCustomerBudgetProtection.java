package obvatia.dal.customer;

import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for CustomerBudgetProtection records.
 */
public interface IPDCustomerBudgetProtection extends IPersistenceDelegate<CustomerBudgetProtection>
{
}
