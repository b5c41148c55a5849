/*
 * Persists credit card charge schedules and their links to customers and contract components. The
 * constructor sets the SQL texts for the PersistenceDelegate base. bind fills the same seven
 * placeholders for insert and update, and read fills an object from a row of SELECT. The lookups
 * and link writes go through three helpers: find returns the first row of SELECT plus a given
 * tail, exists tests for any row, and execute runs a statement. All of them work on the current
 * transaction's connection.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.CreditCardChargeSchedule;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Credit card charge schedules (CREDITCARDCHARGESCHEDULE: type and day of month, of week, of week
 * in month) and their links to customers (CUSTOMERCCCHARGESCHEDULE) and contract payment
 * components (CONTRACTCOMPCCCHARGESCHEDULE).
 */
@Repository
public class PDCreditCardChargeSchedule extends PersistenceDelegate<CreditCardChargeSchedule> implements IPDCreditCardChargeSchedule
{
	/**
	 * SELECT ends in a space so a where or join clause can follow directly; read depends on this
	 * column order.
	 */
	private static final String SELECT = "select CCS.CREDITCARDCHARGESCHEDULE_ID, CCS.TYPE, CCS.DAYOFMONTH, CCS.DAYOFWEEK, CCS.DAYOFWEEKINMONTH, CCS.SYSTEMUSER_ID, "
			+ "CCS.TIMESTAMP from CREDITCARDCHARGESCHEDULE CCS ";

	public PDCreditCardChargeSchedule()
	{
		// The id is the last column, matching its place as the last placeholder in STORE, so one
		// bind serves both statements.
		CREATE = "insert into CREDITCARDCHARGESCHEDULE (TYPE, DAYOFMONTH, DAYOFWEEK, DAYOFWEEKINMONTH, SYSTEMUSER_ID, TIMESTAMP, CREDITCARDCHARGESCHEDULE_ID) values ("
				+ getParams(7) + ")";
		LOAD = SELECT + "where CCS.CREDITCARDCHARGESCHEDULE_ID = ?";
		STORE = "update CREDITCARDCHARGESCHEDULE set TYPE = ?, DAYOFMONTH = ?, DAYOFWEEK = ?, DAYOFWEEKINMONTH = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CREDITCARDCHARGESCHEDULE_ID = ?";
		REMOVE = "delete from CREDITCARDCHARGESCHEDULE where CREDITCARDCHARGESCHEDULE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CREDITCARDCHARGESCHEDULE where CREDITCARDCHARGESCHEDULE_ID = ? for update";
		TABLENAME = "CREDITCARDCHARGESCHEDULE";
		TABLENAME_ID = "CREDITCARDCHARGESCHEDULE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, CreditCardChargeSchedule schedule, long sysUserID) throws Exception
	{
		// The id is set on the object before bind, because bind writes it as placeholder 7.
		schedule.setID(getTableNextID(Transaction.getConnection(), "CREDITCARDCHARGESCHEDULE"));
		bind(stmt, schedule, sysUserID);
		stmt.executeUpdate();
		return schedule.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CreditCardChargeSchedule schedule, long sysUserID) throws Exception
	{
		bind(stmt, schedule, sysUserID);
		// No updated row raises NO_DATA_FOUND rather than returning quietly.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Fills placeholders 1 to 7: type, the three day values, user, current time and the id last,
	 * which fits both CREATE and the where clause of STORE.
	 */
	private static void bind(PreparedStatement stmt, CreditCardChargeSchedule schedule, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setInt(i++, schedule.getType());
		stmt.setInt(i++, schedule.getDayOfMonth());
		stmt.setInt(i++, schedule.getDayOfWeek());
		stmt.setInt(i++, schedule.getDayOfWeekInMonth());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, schedule.getID());
	}

	/**
	 * Reads SELECT's seven columns in order into the given object and returns that same object.
	 */
	private static CreditCardChargeSchedule read(ResultSet rs, CreditCardChargeSchedule schedule) throws SQLException
	{
		int i = 1;
		schedule.setID(rs.getLong(i++));
		schedule.setType(rs.getInt(i++));
		schedule.setDayOfMonth(rs.getInt(i++));
		schedule.setDayOfWeek(rs.getInt(i++));
		schedule.setDayOfWeekInMonth(rs.getInt(i++));
		schedule.setSystemUserID(rs.getLong(i++));
		schedule.setTimestamp(rs.getTimestamp(i));
		return schedule;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CreditCardChargeSchedule schedule) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, schedule.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, schedule);
		}
		finally
		{
			// Only the result set is closed here; the statement passed in is left open.
			DbUtils.close(rs);
		}
	}

	/** The id of the stored schedule with the same type and days; -1 when there is none. */
	@Override
	public long getCreditCardChargeScheduleID(CreditCardChargeSchedule schedule) throws ServerArchipelException
	{
		// Ordering by id makes the lowest matching id the answer when several stored schedules are
		// equal.
		CreditCardChargeSchedule found = find("where CCS.TYPE = ? and CCS.DAYOFMONTH = ? and CCS.DAYOFWEEK = ? and CCS.DAYOFWEEKINMONTH = ? order by CCS.CREDITCARDCHARGESCHEDULE_ID",
				schedule.getType(), schedule.getDayOfMonth(), schedule.getDayOfWeek(), schedule.getDayOfWeekInMonth());
		return found == null ? -1 : found.getID();
	}

	/** The schedule linked to the customer; null when it has none. */
	@Override
	public CreditCardChargeSchedule getCustomerCCChargeSchedule(long customerID) throws ServerArchipelException
	{
		// The join keeps only schedules linked to the customer; with more than one link, the first
		// row returned is used.
		return find("join CUSTOMERCCCHARGESCHEDULE CUSTCCCS on CUSTCCCS.CREDITCARDCHARGESCHEDULE_ID = CCS.CREDITCARDCHARGESCHEDULE_ID where CUSTCCCS.CUSTOMER_ID = ?", customerID);
	}

	@Override
	public boolean existsCustomerCCChargeSchedule(long customerID) throws ServerArchipelException
	{
		return exists("select 1 from CUSTOMERCCCHARGESCHEDULE where CUSTOMER_ID = ?", customerID);
	}

	@Override
	public boolean existsContractCCCChargeSchedule(long contractID) throws ServerArchipelException
	{
		return exists("select 1 from CONTRACTCOMPCCCHARGESCHEDULE where CONTRACTCOMPONENT_ID = ?", contractID);
	}

	@Override
	public void createCustomerCCChargeScheduleLink(long customerID, long creditCardChargeScheduleID) throws ServerArchipelException
	{
		// The values follow the column list: schedule id first, customer id second.
		execute("insert into CUSTOMERCCCHARGESCHEDULE (CREDITCARDCHARGESCHEDULE_ID, CUSTOMER_ID) values (?, ?)", creditCardChargeScheduleID, customerID);
	}

	@Override
	public void storeCustomerCCChargeScheduleLink(long customerID, long creditCardChargeScheduleID) throws ServerArchipelException
	{
		// The update count is not checked, so a customer without a link row stays without one.
		execute("update CUSTOMERCCCHARGESCHEDULE set CREDITCARDCHARGESCHEDULE_ID = ? where CUSTOMER_ID = ?", creditCardChargeScheduleID, customerID);
	}

	@Override
	public void deleteCustomerCCChargeScheduleLink(long customerID) throws ServerArchipelException
	{
		execute("delete from CUSTOMERCCCHARGESCHEDULE where CUSTOMER_ID = ?", customerID);
	}

	/** Links the contract payment component (its id) to the schedule. */
	@Override
	public void createContractComponentCCChargeSchLink(long contractID, long creditCardChargeScheduleID) throws ServerArchipelException
	{
		// Bound in column order: schedule id, then contract component id.
		execute("insert into CONTRACTCOMPCCCHARGESCHEDULE (CREDITCARDCHARGESCHEDULE_ID, CONTRACTCOMPONENT_ID) values (?, ?)", creditCardChargeScheduleID, contractID);
	}

	@Override
	public void storeContractComponentCCChargeSchLink(long contractID, long creditCardChargeScheduleID) throws ServerArchipelException
	{
		execute("update CONTRACTCOMPCCCHARGESCHEDULE set CREDITCARDCHARGESCHEDULE_ID = ? where CONTRACTCOMPONENT_ID = ?", creditCardChargeScheduleID, contractID);
	}

	/**
	 * Binds each parameter in order with setObject from index 1 and reads only the first row; a
	 * handled SQLException yields null when the handler returns.
	 */
	private CreditCardChargeSchedule find(String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			return rs.next() ? read(rs, new CreditCardChargeSchedule()) : null;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * True as soon as the query returns any row; the single placeholder takes the id.
	 */
	private boolean exists(String sql, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Runs an insert, update or delete with the parameters bound in order; the affected row count
	 * is not returned.
	 */
	private void execute(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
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
