/*
 * Extends the generic Department delegate with lookups that start from a distribution point, a
 * wearer employment or a customer's first department. It also moves departments from one contact
 * person to another and reads departments for the route assistant for many customers from a
 * minimum route date.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.List;
import obvatia.bl.customer.Department;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for Department records.
 */
public interface IPDDepartment extends IPersistenceDelegate<Department>
{
	public Department getDepartmentForDistributionPointId(long distributionPointID) throws ServerArchipelException;
	public long getDepartmentIDForWearerEmployment(long wearerEmploymentID) throws ServerArchipelException;
	public long getFirstDepartmentOfCustomer(long customerID) throws ServerArchipelException;
	public void updateDepartmentsForReplacedPerson(long contactPersonID, long newContactPersonID) throws ServerArchipelException;
	public List getAllDepartmentsForRA(List<Long> customerIDs, Date minRouteDate) throws ServerArchipelException;
}
