package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** The billing info of the clients (the residents) of residential customers. */
public interface IPDClientBillingInfo extends IPersistenceDelegate<ClientBillingInfo>
{
	/** Whether the customer bills its clients as an insurance company. */
	boolean isInsuranceCompany(long customerID) throws ServerArchipelException;
}
