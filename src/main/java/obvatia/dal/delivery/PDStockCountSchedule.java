/*
 * Reads from STOCKCOUNTSCHEDULE which departments have stock count schedules for a customer.
 */
package obvatia.dal.delivery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Department;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The stock count schedules of customers' departments (table STOCKCOUNTSCHEDULE). */
@Repository
public class PDStockCountSchedule implements IPDStockCountSchedule
{
	@Override
	public ArrayList<Department> getAllDeptForCustomer(long customerID) throws ServerArchipelException
	{
		ArrayList<Department> departments = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// distinct and the null filter give each department once, sorted by id, and each
			// Department carries only its id. An empty list comes back when the customer has none,
			// and also after a handled SQL error.
			stmt = Transaction.getConnection().prepareStatement("select distinct DEPARTMENT_ID from STOCKCOUNTSCHEDULE where CUSTOMER_ID = ? "
					+ "and DEPARTMENT_ID is not null order by DEPARTMENT_ID");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				departments.add(new Department(rs.getLong(1)));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return departments;
	}
}
