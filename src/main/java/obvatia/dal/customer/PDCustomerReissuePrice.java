/*
 * Maps rows of CUSTOMERREISSUEPRICE to CustomerReissuePrice objects and back. Each row is a child
 * of a product line per customer, whose id lives only in the row's PRODUCTLISTPERCUSTOMER_ID
 * column and not on the object. The constructor fills the inherited SQL strings. create and store
 * get the parent id through getParentID and hand it to bind, whose parameter order serves both the
 * insert and the update. loadAll lists a product line's prices, and getActualPrice picks the one
 * in force on a date.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerReissuePrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the reissue prices of a customer's product line by start date (table CUSTOMERREISSUEPRICE, children of the PLPC). */
@Repository
public class PDCustomerReissuePrice extends PDPOChild<CustomerReissuePrice> implements IPDCustomerReissuePrice
{
	/**
	 * The column order here is the order read expects: id, price, start, end, user, timestamp.
	 * LOAD, loadAll and getActualPrice all reuse it, so a column added here must also be read at
	 * the matching index.
	 */
	private static final String SELECT = "select CUSTOMERREISSUEPRICE_ID, PRICE, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERREISSUEPRICE ";

	public PDCustomerReissuePrice()
	{
		// The columns follow STORE's SET list and then its where id, so one bind call fills either
		// statement.
		CREATE = "insert into CUSTOMERREISSUEPRICE (PRICE, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, PRODUCTLISTPERCUSTOMER_ID, CUSTOMERREISSUEPRICE_ID) values (" + getParams(7) + ")";
		LOAD = SELECT + "where CUSTOMERREISSUEPRICE_ID = ?";
		STORE = "update CUSTOMERREISSUEPRICE set PRICE = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PRODUCTLISTPERCUSTOMER_ID = ? where CUSTOMERREISSUEPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERREISSUEPRICE where CUSTOMERREISSUEPRICE_ID = ?";
		TABLENAME = "CUSTOMERREISSUEPRICE";
		TABLENAME_ID = "CUSTOMERREISSUEPRICE_ID";
	}

	/** The product line the stored row belongs to; -1 for a row not stored. */
	@Override
	protected long getParentID(PersistentObject po)
	{
		// Reads the parent from the row already stored under the object's id, so an id with no row
		// gives -1. A failed query is rethrown unchecked as IllegalStateException, because the
		// method declares no checked exception.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select PRODUCTLISTPERCUSTOMER_ID from CUSTOMERREISSUEPRICE where CUSTOMERREISSUEPRICE_ID = ?"))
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
	protected long create(PreparedStatement stmt, long parentID, CustomerReissuePrice po, long sysUserID) throws Exception
	{
		// With no parent found, the insert is refused with NO_DATA_FOUND before any id is taken.
		if ( parentID == -1 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The id is set on the object before binding, because bind writes it as the last parameter
		// and the caller gets it back as the result.
		po.setID(getTableNextID(Transaction.getConnection(), "CUSTOMERREISSUEPRICE"));
		bind(stmt, parentID, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, CustomerReissuePrice po, long sysUserID) throws Exception
	{
		bind(stmt, parentID, po, sysUserID);
		// An update that touches no row means no row is stored under this id, and it is reported
		// as NO_DATA_FOUND instead of passing silently.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public long create(PreparedStatement stmt, CustomerReissuePrice po, long sysUserID) throws Exception
	{
		return create(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerReissuePrice po, long sysUserID) throws Exception
	{
		store(stmt, getParentID(po), po, sysUserID);
	}

	/** Binds the fields, the product line's id, then the row's id. */
	private static void bind(PreparedStatement stmt, long plpcID, CustomerReissuePrice po, long sysUserID) throws SQLException
	{
		// Parameters 1 to 7 follow the column order of both CREATE and STORE. The user is the one
		// passed in and the time is the current clock, not the values loaded on the object.
		int i = 1;
		stmt.setDouble(i++, po.getPrice());
		// A java.util date is rebuilt as java.sql.Date from its milliseconds, and a missing start
		// or end date is bound as SQL NULL.
		stmt.setDate(i++, po.getStartDate() == null ? null : new Date(po.getStartDate().getTime()));
		stmt.setDate(i++, po.getEndDate() == null ? null : new Date(po.getEndDate().getTime()));
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i++, plpcID);
		stmt.setLong(i, po.getID());
	}

	private static CustomerReissuePrice read(ResultSet rs, CustomerReissuePrice po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setPrice(rs.getDouble(2));
		po.setStartDate(rs.getDate(3));
		po.setEndDate(rs.getDate(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerReissuePrice po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/** The product line's rows by start date. */
	@Override
	public ArrayList<CustomerReissuePrice> loadAll(long plpcID) throws ServerArchipelException
	{
		ArrayList<CustomerReissuePrice> all = new ArrayList<>();
		// Rows with the same start date are ordered by id, so the list comes back in the same
		// order on every call.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT + "where PRODUCTLISTPERCUSTOMER_ID = ? order by STARTDATE, CUSTOMERREISSUEPRICE_ID"))
		{
			stmt.setLong(1, plpcID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					all.add(read(rs, new CustomerReissuePrice()));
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

	/** The product line's reissue price in force on the date (the latest started on or before it and not ended by it); null when none. */
	@Override
	public IPOPrice getActualPrice(long plpcID, Date date) throws ServerArchipelException
	{
		// The start date is inclusive and the end date exclusive: a price from day 1 with end day
		// 10 answers for days 1 to 9, and a null end date never ends. Newest start comes first and
		// only the first row is read.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT
				+ "where PRODUCTLISTPERCUSTOMER_ID = ? and STARTDATE <= ? and (ENDDATE is null or ENDDATE > ?) order by STARTDATE desc"))
		{
			stmt.setLong(1, plpcID);
			stmt.setDate(2, date);
			stmt.setDate(3, date);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? read(rs, new CustomerReissuePrice()) : null;
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}
}
