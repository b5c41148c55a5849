package obvatia.dal.customer;

import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for CustomerEnvInfo records.
 */
public interface IPDCustomerEnvInfo extends IPersistenceDelegate<CustomerEnvInfo>
{
}
