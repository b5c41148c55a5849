package obvatia.dal.customer;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.WEBUser;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** The users of the web portal (table WEBUSER) with their plant; their links to customers are PDWEBUserCustomer's. */
@Repository
public class PDWEBUser extends PersistenceDelegate<WEBUser> implements IPDWEBUser
{
	public PDWEBUser()
	{
		TABLENAME = "WEBUSER";
		TABLENAME_ID = "WEBUSER_ID";
	}

	/** Whether the web user's link to the customer is limited to departments. */
	@Override
	public boolean existsDepartmentsForWEBUserAndCustomer(long webUserID, long customerID) throws ServerArchipelException
	{
		// Counts department rows over all of the user's links to the customer; any row at all
		// means limited.
		return PDQueries.queryLong("select count(*) from WEBUSERDEPARTMENT WD join WEBUSERCUSTOMER WC on WC.WEBUSERCUSTOMER_ID = WD.WEBUSERCUSTOMER_ID "
				+ "where WC.WEBUSER_ID = ? and WC.CUSTOMER_ID = ?", 0, webUserID, customerID) > 0;
	}

	/** The plant of the web user; -1 when it has none. */
	@Override
	public long getWEBUserPlantID(long webUserID) throws ServerArchipelException
	{
		// nvl turns a null plant into -1, the value for "no plant".
		return PDQueries.queryLong("select nvl(PLANT_ID, -1) from WEBUSER where WEBUSER_ID = ?", -1, webUserID);
	}
}
