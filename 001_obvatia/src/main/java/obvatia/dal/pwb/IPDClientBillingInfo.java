package obvatia.dal.pwb;

import obvatia.exceptions.ServerArchipelException;

/** The billing info of the clients (the residents) of residential customers. */
public interface IPDClientBillingInfo
{
	/** Whether the customer bills its clients as an insurance company. */
	boolean isInsuranceCompany(long customerID) throws ServerArchipelException;
}
