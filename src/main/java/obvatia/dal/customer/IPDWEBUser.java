/*
 * Adds a department existence check per web user and customer, and a plant ID lookup per web user.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.WEBUser;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for WEBUser records.
 */
public interface IPDWEBUser extends IPersistenceDelegate<WEBUser>
{
	public boolean existsDepartmentsForWEBUserAndCustomer(long webUserID, long customerID) throws ServerArchipelException;
	/**
	 * Returns the plant ID as a long.
	 */
	public long getWEBUserPlantID(long webUserID) throws ServerArchipelException;
}
