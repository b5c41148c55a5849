package obvatia.dal.delivery;

import obvatia.bl.customer.Department;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of stock count schedules, with the basic delegate operations and a department
 * lookup.
 */
public interface IPDStockCountSchedule extends IPersistenceDelegateBasic
{
	/** The departments of the customer that have a stock count schedule. */
	ArrayList<Department> getAllDeptForCustomer(long customerID) throws ServerArchipelException;
}
