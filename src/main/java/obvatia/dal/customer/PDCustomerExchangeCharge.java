/*
 * Persists exchange charge rows that belong to a customer, each under its own generated id. The
 * public create and store find the parent customer by reading CUSTOMER_ID from the stored row with
 * po's id, then hand it to the parent-aware versions, which bind the audit fields, the customer id
 * and the row id. Rows can be read for one customer, or for many customers in one query grouped by
 * customer, and all of a customer's rows can be deleted at once.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerExchangeCharge;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the customer's garment exchange charge prices (table CUSTOMEREXCHANGECHARGE, children of the customer). */
@Repository
public class PDCustomerExchangeCharge extends PDPOChild<CustomerExchangeCharge> implements IPDCustomerExchangeCharge
{
	private static final String SELECT = "select CUSTOMEREXCHANGECHARGE_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMEREXCHANGECHARGE ";

	public PDCustomerExchangeCharge()
	{
		// Both statements end with the customer id and then the row id, so one bind serves insert
		// and update.
		CREATE = "insert into CUSTOMEREXCHANGECHARGE (SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID, CUSTOMEREXCHANGECHARGE_ID) values (" + getParams(4) + ")";
		LOAD = SELECT + "where CUSTOMEREXCHANGECHARGE_ID = ?";
		STORE = "update CUSTOMEREXCHANGECHARGE set SYSTEMUSER_ID = ?, TIMESTAMP = ?, CUSTOMER_ID = ? where CUSTOMEREXCHANGECHARGE_ID = ?";
		REMOVE = "delete from CUSTOMEREXCHANGECHARGE where CUSTOMEREXCHANGECHARGE_ID = ?";
		TABLENAME = "CUSTOMEREXCHANGECHARGE";
		TABLENAME_ID = "CUSTOMEREXCHANGECHARGE_ID";
	}

	/** The customer the stored row belongs to; -1 for a row not stored. */
	@Override
	protected long getParentID(PersistentObject po)
	{
		// The parent is read from the database by po's id, not from any field of po.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select CUSTOMER_ID from CUSTOMEREXCHANGECHARGE where CUSTOMEREXCHANGECHARGE_ID = ?"))
		{
			stmt.setLong(1, po.getID());
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
		catch ( SQLException e)
		{
			// The SQLException is wrapped in an unchecked exception because the overridden
			// signature declares none.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, CustomerExchangeCharge po, long sysUserID) throws Exception
	{
		// A parentID of -1 means getParentID found no stored row for po's id; this is rejected
		// with NO_DATA_FOUND before any id is taken.
		if ( parentID == -1 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The new id must be set on po before binding, since bind writes po.getID() as the last
		// parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "CUSTOMEREXCHANGECHARGE"));
		bind(stmt, parentID, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, CustomerExchangeCharge po, long sysUserID) throws Exception
	{
		bind(stmt, parentID, po, sysUserID);
		// An update count of zero means no row had that id, reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public long create(PreparedStatement stmt, CustomerExchangeCharge po, long sysUserID) throws Exception
	{
		// The parent is whatever customer the row with po's id is stored under, or -1 when there
		// is none.
		return create(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerExchangeCharge po, long sysUserID) throws Exception
	{
		// The parent is looked up again on every store, so the CUSTOMER_ID written back is the one
		// already stored.
		store(stmt, getParentID(po), po, sysUserID);
	}

	/** Binds the fields, the customer's id, then the row's id. */
	private static void bind(PreparedStatement stmt, long customerID, CustomerExchangeCharge po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i++, customerID);
		stmt.setLong(i, po.getID());
	}

	private static CustomerExchangeCharge read(ResultSet rs, CustomerExchangeCharge po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setSystemUserID(rs.getLong(2));
		po.setTimestamp(rs.getTimestamp(3));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerExchangeCharge po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/** The customer's rows, in the order they were created. */
	@Override
	public ArrayList<CustomerExchangeCharge> loadAll(long customerID) throws ServerArchipelException
	{
		ArrayList<CustomerExchangeCharge> all = new ArrayList<>();
		// Ordering by id gives the creation order, since ids are taken from the table's next id.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT + "where CUSTOMER_ID = ? order by CUSTOMEREXCHANGECHARGE_ID"))
		{
			stmt.setLong(1, customerID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					all.add(read(rs, new CustomerExchangeCharge()));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return all;
	}

	/** The rows of each of the customers, by customer id; a customer without rows is not in the map. */
	@Override
	public Map<Long, List<CustomerExchangeCharge>> loadAllByCustomerIds(List<Long> customerIDs) throws ServerArchipelException
	{
		Map<Long, List<CustomerExchangeCharge>> byCustomer = new HashMap<>();
		// A null or empty list returns an empty map without querying, which also avoids building
		// an empty "in ()" list.
		if ( customerIDs == null || customerIDs.isEmpty() )
			return byCustomer;
		// The replace adds CUSTOMER_ID to the select list as a fourth column so rows can be
		// grouped; read uses only columns 1 to 3. For three ids the list becomes "in (?, ?, ?)".
		String sql = SELECT.replace(" from ", ", CUSTOMER_ID from ") + "where CUSTOMER_ID in ("
				+ String.join(", ", Collections.nCopies(customerIDs.size(), "?")) + ") order by CUSTOMER_ID, CUSTOMEREXCHANGECHARGE_ID";
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			for ( int i = 0; i < customerIDs.size(); i++)
				stmt.setLong(i + 1, customerIDs.get(i));
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					byCustomer.computeIfAbsent(rs.getLong("CUSTOMER_ID"), id -> new ArrayList<>()).add(read(rs, new CustomerExchangeCharge()));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return byCustomer;
	}

	/** Removes all the customer's rows; without writeToLog a failure is thrown without being written to the log. */
	@Override
	public void removeAll(long customerID, boolean writeToLog) throws ServerArchipelException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("delete from CUSTOMEREXCHANGECHARGE where CUSTOMER_ID = ?"))
		{
			stmt.setLong(1, customerID);
			// The update count is ignored, so a customer with no rows is removed without error.
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e, "", "", true, writeToLog);
		}
	}
}
