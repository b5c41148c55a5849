package obvatia.dal.pwb;

import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the residential (PWB) settings of customers. */
public interface IPDCustomerResidentialSettings extends IPersistenceDelegate<CustomerResidentialSettings>
{
	/** How the customer's clients are filtered when products are assigned to them (2: per product and finishing method). */
	int getClientFilterAssignProductForCustomer(long customerID) throws ServerArchipelException;
}
