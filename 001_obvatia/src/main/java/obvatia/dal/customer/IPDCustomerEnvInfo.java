package obvatia.dal.customer;

import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerEnvInfo records.
 */
public interface IPDCustomerEnvInfo extends IPersistenceDelegate<CustomerEnvInfo>
{
	public void store(CustomerEnvInfo customerEnvInfo, boolean writeToLog) throws ServerArchipelException;
}
