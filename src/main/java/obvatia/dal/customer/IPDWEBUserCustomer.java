package obvatia.dal.customer;

import java.util.List;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the customers a web portal user may see.
 */
public interface IPDWEBUserCustomer
{
	/**
	 * Works by customer ID alone, for all web users of that customer.
	 */
	public void deleteWebUserCustomerForCustomerID(long customerID) throws ServerArchipelException;
	/**
	 * Returns department IDs only, not department objects.
	 */
	public List<Long> getIDsOfDepartmentsForWebUserAndCustomer(long webUserID, long customerID) throws ServerArchipelException;
	public boolean isWorkorderApprovalRequired(long customerID, long webUserID) throws ServerArchipelException;
}
