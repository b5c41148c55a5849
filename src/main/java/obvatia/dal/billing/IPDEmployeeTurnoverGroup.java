/*
 * Persists EmployeeTurnoverGroup objects through the inherited delegate operations, and adds one
 * removal addressed by employee id and turnover group id.
 */
package obvatia.dal.billing;

import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.EmployeeTurnoverGroup;
import obvatia.dal.IPersistenceDelegate;

public interface IPDEmployeeTurnoverGroup extends IPersistenceDelegate<EmployeeTurnoverGroup>
{

	void removeEmployeeTurnoverGroup(long empID, long turnoverGroupID) throws ServerArchipelException;
}
