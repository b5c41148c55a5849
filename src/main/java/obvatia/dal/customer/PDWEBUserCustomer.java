package obvatia.dal.customer;

import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the links of web users to customers (WEBUSERCUSTOMER) with the departments of the
 * customer a link is limited to (WEBUSERDEPARTMENT).
 */
@Repository
public class PDWEBUserCustomer implements IPDWEBUserCustomer
{
	/** Removes the customer's web user links with their departments. */
	@Override
	public void deleteWebUserCustomerForCustomerID(long customerID) throws ServerArchipelException
	{
		// Departments are deleted first because the subquery finds them through the link rows.
		// Deleting the links first would leave those departments unreachable.
		PDQueries.update("delete from WEBUSERDEPARTMENT where WEBUSERCUSTOMER_ID in (select WEBUSERCUSTOMER_ID from WEBUSERCUSTOMER where CUSTOMER_ID = ?)",
				customerID);
		PDQueries.update("delete from WEBUSERCUSTOMER where CUSTOMER_ID = ?", customerID);
	}

	/** The departments the web user's link to the customer is limited to (none: not limited). */
	@Override
	public List<Long> getIDsOfDepartmentsForWebUserAndCustomer(long webUserID, long customerID) throws ServerArchipelException
	{
		// distinct, because several links of the same user and customer may name the same
		// department.
		return PDQueries.query("select distinct WD.DEPARTMENT_ID from WEBUSERDEPARTMENT WD join WEBUSERCUSTOMER WC on WC.WEBUSERCUSTOMER_ID = WD.WEBUSERCUSTOMER_ID "
				+ "where WC.WEBUSER_ID = ? and WC.CUSTOMER_ID = ? order by WD.DEPARTMENT_ID", rs -> rs.getLong(1), webUserID, customerID);
	}

	/** Whether the web user's link to the customer requires a supervisor's approval of work orders. */
	@Override
	public boolean isWorkorderApprovalRequired(long customerID, long webUserID) throws ServerArchipelException
	{
		// Customer is bound before the web user, the reverse of the other methods.
		return PDQueries.queryLong("select count(*) from WEBUSERCUSTOMER where CUSTOMER_ID = ? and WEBUSER_ID = ? and WORKORDERSUPAPPROVALREQ = 'Y'", 0,
				customerID, webUserID) > 0;
	}
}
