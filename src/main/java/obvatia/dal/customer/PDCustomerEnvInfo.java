/*
 * Keeps a single audit row per customer, holding only the last writing user and the time of that
 * write. Insert and update share one binder, so both statements take the same parameter order with
 * the customer id last. Loading fills an existing object by its id and fails with NO_DATA_FOUND
 * when the row is absent.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence of the customer's env info (table CUSTOMERENVINFO, one row per customer, keyed by the customer's id). */
@Repository
public class PDCustomerEnvInfo extends PersistenceDelegate<CustomerEnvInfo> implements IPDCustomerEnvInfo
{
	private static final String SELECT = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERENVINFO ";

	public PDCustomerEnvInfo()
	{
		// CUSTOMER_ID is listed last so that bind's order serves both this insert and STORE.
		CREATE = "insert into CUSTOMERENVINFO (SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID) values (" + getParams(3) + ")";
		LOAD = SELECT + "where CUSTOMER_ID = ?";
		STORE = "update CUSTOMERENVINFO set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERENVINFO where CUSTOMER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerEnvInfo po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		// The id returned is the customer's own id; no new key is generated for this table.
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerEnvInfo po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update that matches no row raises a NO_DATA_FOUND SQLException rather than passing
		// silently.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the fields, then the customer's id. */
	private static void bind(PreparedStatement stmt, CustomerEnvInfo po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	private static CustomerEnvInfo read(ResultSet rs, CustomerEnvInfo po) throws SQLException
	{
		po.setSystemUserID(rs.getLong(1));
		po.setTimestamp(rs.getTimestamp(2));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerEnvInfo po) throws Exception
	{
		// The statement is expected to be prepared from LOAD, whose only parameter is the customer
		// id.
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}
}
