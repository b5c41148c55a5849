/*
 * Maps CUSTOMERTRANSPORTARTICLE rows, each linking a customer to a transport article, to
 * CustomerTransportArticle objects that hold the article as an id-only TransportArticle. The
 * customer's id is not on the object. create and store fetch it through getParentID from the row
 * already stored under the object's id and pass it to bind. loadAll lists the rows of one
 * customer.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerTransportArticle;
import obvatia.bl.customer.TransportArticle;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the transport articles of a customer (table CUSTOMERTRANSPORTARTICLE, children of the customer). */
@Repository
public class PDCustomerTransportArticle extends PDPOChild<CustomerTransportArticle>
{
	/**
	 * The column order here is the order read expects: id, article, user, timestamp. LOAD and
	 * loadAll both reuse it.
	 */
	private static final String SELECT = "select CUSTOMERTRANSPORTARTICLE_ID, TRANSPORTARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERTRANSPORTARTICLE ";

	public PDCustomerTransportArticle()
	{
		// The columns follow STORE's SET list and then its where id, so one bind call fills either
		// statement.
		CREATE = "insert into CUSTOMERTRANSPORTARTICLE (TRANSPORTARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID, CUSTOMERTRANSPORTARTICLE_ID) values (" + getParams(5) + ")";
		LOAD = SELECT + "where CUSTOMERTRANSPORTARTICLE_ID = ?";
		STORE = "update CUSTOMERTRANSPORTARTICLE set TRANSPORTARTICLE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, CUSTOMER_ID = ? where CUSTOMERTRANSPORTARTICLE_ID = ?";
		REMOVE = "delete from CUSTOMERTRANSPORTARTICLE where CUSTOMERTRANSPORTARTICLE_ID = ?";
		TABLENAME = "CUSTOMERTRANSPORTARTICLE";
		TABLENAME_ID = "CUSTOMERTRANSPORTARTICLE_ID";
	}

	/** The customer the stored row belongs to; -1 for a row not stored. */
	@Override
	protected long getParentID(PersistentObject po)
	{
		// Reads the customer from the row already stored under the object's id, so an id with no
		// row gives -1. A failed query is rethrown unchecked as IllegalStateException.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select CUSTOMER_ID from CUSTOMERTRANSPORTARTICLE where CUSTOMERTRANSPORTARTICLE_ID = ?"))
		{
			stmt.setLong(1, po.getID());
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
		catch ( SQLException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, CustomerTransportArticle po, long sysUserID) throws Exception
	{
		// With no customer found, the insert is refused with NO_DATA_FOUND before any id is taken.
		if ( parentID == -1 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The id is set before binding, since bind writes it last and create returns it.
		po.setID(getTableNextID(Transaction.getConnection(), "CUSTOMERTRANSPORTARTICLE"));
		bind(stmt, parentID, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, CustomerTransportArticle po, long sysUserID) throws Exception
	{
		bind(stmt, parentID, po, sysUserID);
		// An update that touches no row is reported as NO_DATA_FOUND instead of passing silently.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public long create(PreparedStatement stmt, CustomerTransportArticle po, long sysUserID) throws Exception
	{
		return create(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerTransportArticle po, long sysUserID) throws Exception
	{
		store(stmt, getParentID(po), po, sysUserID);
	}

	/** Binds the fields, the customer's id, then the row's id. */
	private static void bind(PreparedStatement stmt, long customerID, CustomerTransportArticle po, long sysUserID) throws SQLException
	{
		int i = 1;
		// setObject with Types.NUMERIC binds a missing article as SQL NULL and an existing one as
		// its id.
		stmt.setObject(i++, po.getTransportArticle() == null ? null : po.getTransportArticle().getID(), Types.NUMERIC);
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i++, customerID);
		stmt.setLong(i, po.getID());
	}

	private static CustomerTransportArticle read(ResultSet rs, CustomerTransportArticle po) throws SQLException
	{
		po.setID(rs.getLong(1));
		// getObject is checked for null first, because getLong would give 0 for a NULL article
		// column.
		po.setTransportArticle(rs.getObject(2) == null ? null : new TransportArticle(rs.getLong(2)));
		po.setSystemUserID(rs.getLong(3));
		po.setTimestamp(rs.getTimestamp(4));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerTransportArticle po) throws Exception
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
	public ArrayList<CustomerTransportArticle> loadAll(long customerID) throws ServerArchipelException
	{
		ArrayList<CustomerTransportArticle> all = new ArrayList<>();
		// Ordering by id makes the list come back in the same order on every call.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT + "where CUSTOMER_ID = ? order by CUSTOMERTRANSPORTARTICLE_ID"))
		{
			stmt.setLong(1, customerID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					all.add(read(rs, new CustomerTransportArticle()));
			}
		}
		catch ( SQLException e)
		{
			// If the handler returns instead of throwing, the rows gathered so far are returned,
			// possibly none.
			ExceptionHandlerServer.handle(e);
		}
		return all;
	}
}
