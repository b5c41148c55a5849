/*
 * Maps the link rows between employees and turnover groups to EmployeeTurnoverGroup objects for
 * the generic persistence base. The constructor supplies the SQL texts. create and store bind
 * their parameters through one shared binder. loadInfo reads a row and then loads the linked
 * turnover group. A separate delete removes the links of an employee and group pair.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.EmployeeTurnoverGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The turnover groups of employees (EMPLOYEETURNOVERGROUP: one row per employee and turnover group); the turnover group is loaded with it. */
@Repository
public class PDEmployeeTurnoverGroup extends PersistenceDelegate<EmployeeTurnoverGroup> implements IPDEmployeeTurnoverGroup
{
	private static final String SELECT = "select ETG.EMPLOYEETURNOVERGROUP_ID, ETG.EMPLOYEE_ID, ETG.TURNOVERGROUP_ID, ETG.SYSTEMUSER_ID, ETG.TIMESTAMP from EMPLOYEETURNOVERGROUP ETG ";

	public PDEmployeeTurnoverGroup()
	{
		// The id is placed last so this parameter order matches STORE, where the id in the where
		// clause is also fifth; bind writes one order for both statements.
		CREATE = "insert into EMPLOYEETURNOVERGROUP (EMPLOYEE_ID, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP, EMPLOYEETURNOVERGROUP_ID) values (" + getParams(5) + ")";
		LOAD = SELECT + "where ETG.EMPLOYEETURNOVERGROUP_ID = ?";
		STORE = "update EMPLOYEETURNOVERGROUP set EMPLOYEE_ID = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMPLOYEETURNOVERGROUP_ID = ?";
		REMOVE = "delete from EMPLOYEETURNOVERGROUP where EMPLOYEETURNOVERGROUP_ID = ?";
		TABLENAME = "EMPLOYEETURNOVERGROUP";
		TABLENAME_ID = "EMPLOYEETURNOVERGROUP_ID";
	}

	@Override
	public long create(PreparedStatement stmt, EmployeeTurnoverGroup etg, long sysUserID) throws Exception
	{
		// The id is taken from the table's next id before binding, so both the row and etg carry
		// it and create can return it.
		etg.setID(getTableNextID(Transaction.getConnection(), "EMPLOYEETURNOVERGROUP"));
		bind(stmt, etg, sysUserID);
		stmt.executeUpdate();
		return etg.getID();
	}

	@Override
	public void store(PreparedStatement stmt, EmployeeTurnoverGroup etg, long sysUserID) throws Exception
	{
		bind(stmt, etg, sysUserID);
		// If no row has this id, zero rows are updated, and that is raised as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, EmployeeTurnoverGroup etg, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, etg.getEmployee().getID());
		stmt.setLong(i++, etg.getTurnoverGroup().getID());
		stmt.setLong(i++, sysUserID);
		// The current time is stored, not the object's own timestamp.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, etg.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmployeeTurnoverGroup etg) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, etg.getID());
			rs = stmt.executeQuery();
			// A missing row raises NO_DATA_FOUND before any field of etg is overwritten.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int i = 1;
			etg.setID(rs.getLong(i++));
			// The employee and turnover group are created holding only their ids.
			etg.setEmployee(new Employee(rs.getLong(i++)));
			etg.setTurnoverGroup(new TurnoverGroup(rs.getLong(i++)));
			etg.setSystemUserID(rs.getLong(i++));
			etg.setTimestamp(rs.getTimestamp(i));
		}
		finally
		{
			DbUtils.close(rs);
		}
		// The turnover group's own fields are loaded after the result set is closed; the employee
		// stays id-only.
		genericLoadInfo(etg.getTurnoverGroup());
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		switch ( property )
		{
			case "ID":
			case "id":
				return "EMPLOYEETURNOVERGROUP_ID";
			case "employee":
				return "EMPLOYEE_ID";
			case "turnoverGroup":
				return "TURNOVERGROUP_ID";
			default:
				return null;
		}
	}

	@Override
	public void removeEmployeeTurnoverGroup(long empID, long turnoverGroupID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Removes every link row of the pair; unlike store, zero rows removed is not an error
			// here.
			stmt = Transaction.getConnection().prepareStatement("delete from EMPLOYEETURNOVERGROUP where EMPLOYEE_ID = ? and TURNOVERGROUP_ID = ?");
			stmt.setLong(1, empID);
			stmt.setLong(2, turnoverGroupID);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
