/*
 * Maps customer container type rows to CustomerContainerType objects through the statements the
 * constructor hands to PDPOChild. create and store bind one shared parameter order, loadInfo and
 * loadAll read rows through one column order, and getParentID looks the owning customer up in the
 * table itself. Each write stamps the row with the acting system user and the clock time. Missing
 * rows surface as SQLException carrying ExceptionHandlerServer.NO_DATA_FOUND.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerContainerType;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the container type mappings of a customer (table CUSTOMERCONTAINERTYPE, children of the customer). */
@Repository
public class PDCustomerContainerType extends PDPOChild<CustomerContainerType>
{
	/**
	 * read takes these columns by position, so adding a column means changing both.
	 */
	private static final String SELECT = "select CUSTOMERCONTAINERTYPE_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCONTAINERTYPE ";

	public PDCustomerContainerType()
	{
		// The column list ends with the customer and then the row id so that bind, which binds
		// those two last, serves both this insert and the update in STORE; getParams(4) supplies
		// one placeholder per column.
		CREATE = "insert into CUSTOMERCONTAINERTYPE (SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID, CUSTOMERCONTAINERTYPE_ID) values (" + getParams(4) + ")";
		LOAD = SELECT + "where CUSTOMERCONTAINERTYPE_ID = ?";
		STORE = "update CUSTOMERCONTAINERTYPE set SYSTEMUSER_ID = ?, TIMESTAMP = ?, CUSTOMER_ID = ? where CUSTOMERCONTAINERTYPE_ID = ?";
		REMOVE = "delete from CUSTOMERCONTAINERTYPE where CUSTOMERCONTAINERTYPE_ID = ?";
		TABLENAME = "CUSTOMERCONTAINERTYPE";
		TABLENAME_ID = "CUSTOMERCONTAINERTYPE_ID";
	}

	/** The customer the stored row belongs to; -1 for a row not stored. */
	@Override
	protected long getParentID(PersistentObject po)
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select CUSTOMER_ID from CUSTOMERCONTAINERTYPE where CUSTOMERCONTAINERTYPE_ID = ?"))
		{
			stmt.setLong(1, po.getID());
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
		catch ( SQLException e)
		{
			// The method declares no checked exceptions, so a database failure leaves here
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Refuses a parent of -1 with NO_DATA_FOUND, then draws the row id from getTableNextID and
	 * sets it on po before binding, because bind puts po's id in the last placeholder.
	 */
	@Override
	protected long create(PreparedStatement stmt, long parentID, CustomerContainerType po, long sysUserID) throws Exception
	{
		if ( parentID == -1 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		po.setID(getTableNextID(Transaction.getConnection(), "CUSTOMERCONTAINERTYPE"));
		bind(stmt, parentID, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	/**
	 * An update that touches no row means the id is not in the table, and it is reported as
	 * NO_DATA_FOUND.
	 */
	@Override
	protected void store(PreparedStatement stmt, long parentID, CustomerContainerType po, long sysUserID) throws Exception
	{
		bind(stmt, parentID, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Both public entry points resolve the parent through getParentID before delegating to the
	 * protected variants.
	 */
	@Override
	public long create(PreparedStatement stmt, CustomerContainerType po, long sysUserID) throws Exception
	{
		return create(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerContainerType po, long sysUserID) throws Exception
	{
		store(stmt, getParentID(po), po, sysUserID);
	}

	/** Binds the fields, the customer's id, then the row's id. */
	private static void bind(PreparedStatement stmt, long customerID, CustomerContainerType po, long sysUserID) throws SQLException
	{
		// Example: with user 7 and customer 12 the placeholders get 7, now, 12 and po's id,
		// matching positions 1 to 4 of both CREATE and STORE.
		int i = 1;
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i++, customerID);
		stmt.setLong(i, po.getID());
	}

	private static CustomerContainerType read(ResultSet rs, CustomerContainerType po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setSystemUserID(rs.getLong(2));
		po.setTimestamp(rs.getTimestamp(3));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerContainerType po) throws Exception
	{
		// The statement is the caller's LOAD; only the result set is closed here.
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
	public ArrayList<CustomerContainerType> loadAll(long customerID) throws ServerArchipelException
	{
		ArrayList<CustomerContainerType> all = new ArrayList<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT + "where CUSTOMER_ID = ? order by CUSTOMERCONTAINERTYPE_ID"))
		{
			stmt.setLong(1, customerID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					all.add(read(rs, new CustomerContainerType()));
			}
		}
		catch ( SQLException e)
		{
			// If handle returns instead of throwing, the rows read before the failure are
			// returned.
			ExceptionHandlerServer.handle(e);
		}
		return all;
	}
}
