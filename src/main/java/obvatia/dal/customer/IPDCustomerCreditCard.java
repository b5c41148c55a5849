package obvatia.dal.customer;

import obvatia.bl.customer.CustomerCreditCard;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for CustomerCreditCard records.
 */
public interface IPDCustomerCreditCard extends IPersistenceDelegate<CustomerCreditCard>
{
}
