/*
 * Persists a customer's insurance prices, each row holding a price and the date from which it
 * applies, under its own generated id. The public create and store read the parent customer from
 * the stored row with po's id and pass it to the parent-aware versions, which bind the fields, the
 * customer id and the row id. getActualPrice picks the price in force on a given date; loadAll
 * lists every row of a customer.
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
import obvatia.bl.customer.CustomerInsurancePrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the customer's garment insurance prices by start date (table CUSTOMERINSURANCEPRICE, children of the customer). */
@Repository
public class PDCustomerInsurancePrice extends PDPOChild<CustomerInsurancePrice> implements IPDCustomerInsurancePrice
{
	private static final String SELECT = "select CUSTOMERINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINSURANCEPRICE ";

	public PDCustomerInsurancePrice()
	{
		// Both statements end with the customer id and then the row id, so one bind serves insert
		// and update.
		CREATE = "insert into CUSTOMERINSURANCEPRICE (PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID, CUSTOMERINSURANCEPRICE_ID) values (" + getParams(6) + ")";
		LOAD = SELECT + "where CUSTOMERINSURANCEPRICE_ID = ?";
		STORE = "update CUSTOMERINSURANCEPRICE set PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, CUSTOMER_ID = ? where CUSTOMERINSURANCEPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERINSURANCEPRICE where CUSTOMERINSURANCEPRICE_ID = ?";
		TABLENAME = "CUSTOMERINSURANCEPRICE";
		TABLENAME_ID = "CUSTOMERINSURANCEPRICE_ID";
	}

	/** The customer the stored row belongs to; -1 for a row not stored. */
	@Override
	protected long getParentID(PersistentObject po)
	{
		// The parent comes from the row stored under po's id; a missing row gives -1.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select CUSTOMER_ID from CUSTOMERINSURANCEPRICE where CUSTOMERINSURANCEPRICE_ID = ?"))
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
	protected long create(PreparedStatement stmt, long parentID, CustomerInsurancePrice po, long sysUserID) throws Exception
	{
		// A parentID of -1 means no stored row was found for po's id; this is rejected before a
		// new id is taken.
		if ( parentID == -1 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The id is set on po before binding because bind writes it as the last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "CUSTOMERINSURANCEPRICE"));
		bind(stmt, parentID, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, CustomerInsurancePrice po, long sysUserID) throws Exception
	{
		bind(stmt, parentID, po, sysUserID);
		// Zero updated rows means no row had po's id, reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public long create(PreparedStatement stmt, CustomerInsurancePrice po, long sysUserID) throws Exception
	{
		return create(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerInsurancePrice po, long sysUserID) throws Exception
	{
		store(stmt, getParentID(po), po, sysUserID);
	}

	/** Binds the fields, the customer's id, then the row's id. */
	private static void bind(PreparedStatement stmt, long customerID, CustomerInsurancePrice po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setDouble(i++, po.getPrice());
		// The start date is rebuilt as a java.sql.Date from its millisecond time; a null start
		// date is bound as null.
		stmt.setDate(i++, po.getStartDate() == null ? null : new Date(po.getStartDate().getTime()));
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i++, customerID);
		stmt.setLong(i, po.getID());
	}

	private static CustomerInsurancePrice read(ResultSet rs, CustomerInsurancePrice po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setPrice(rs.getDouble(2));
		// The start date comes back as a java.sql.Date, the type read by getDate.
		po.setStartDate(rs.getDate(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerInsurancePrice po) throws Exception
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
	public ArrayList<CustomerInsurancePrice> loadAll(long customerID) throws ServerArchipelException
	{
		ArrayList<CustomerInsurancePrice> all = new ArrayList<>();
		// Ordering by id gives the creation order, not the order of start dates.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT + "where CUSTOMER_ID = ? order by CUSTOMERINSURANCEPRICE_ID"))
		{
			stmt.setLong(1, customerID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					all.add(read(rs, new CustomerInsurancePrice()));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return all;
	}

	/** The customer's insurance price in force on the date (the latest started on or before it); null when none. */
	@Override
	public IPOPrice getActualPrice(long customerID, Date date) throws ServerArchipelException
	{
		// Rows starting after the date are excluded and the latest remaining start comes first.
		// With prices starting on day 10 and day 40, asking for day 25 gives the day-10 price, and
		// day 5 gives null.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT + "where CUSTOMER_ID = ? and STARTDATE <= ? order by STARTDATE desc"))
		{
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			try (ResultSet rs = stmt.executeQuery())
			{
				// Only the first row is read; two rows with the same start date come back in no
				// set order.
				return rs.next() ? read(rs, new CustomerInsurancePrice()) : null;
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// Null is also returned when the handler returns after an SQLException, so a failure
			// looks like "no price".
			return null;
		}
	}
}
