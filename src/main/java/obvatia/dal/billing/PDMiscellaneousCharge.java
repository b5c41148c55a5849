/*
 * Reads and writes miscellaneous charges and links them to invoices. create, store and loadInfo
 * carry a charge through bind and read. Customer and business unit travel as ids, written as NULL
 * when absent and read back as objects carrying only the id. Invoicing is separate:
 * getNotInvoicedLines finds open, unlinked charges up to a date. setLinesToInvoiced and
 * setCancelledLinesToInvoiced write INVOICEHEADER_ID through the private update helper, the only
 * code here that sets that column.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Miscellaneous charges (MISCELLANEOUSCHARGE) of a customer by a business unit: code,
 * description, quantity, price and amount on a date; status 0 open, 1 cancelled; INVOICEHEADER_ID
 * once invoiced.
 */
@Repository
public class PDMiscellaneousCharge extends PersistenceDelegate<MiscellaneousCharge> implements IPDMiscellaneousCharge
{
	/**
	 * The select omits INVOICEHEADER_ID, so read never sets an invoice link on the charge.
	 */
	private static final String SELECT = "select MC.MISCELLANEOUSCHARGE_ID, MC.CUSTOMER_ID, MC.BUSINESSUNIT_ID, MC.CHARGEDATE, MC.CODE, MC.DESCRIPTION, MC.QUANTITY, MC.PRICE, "
			+ "MC.AMOUNT, MC.CHARGESTATUS, MC.SYSTEMUSER_ID, MC.TIMESTAMP from MISCELLANEOUSCHARGE MC ";

	public PDMiscellaneousCharge()
	{
		// Insert and update carry eleven data columns plus the id last. Neither includes
		// INVOICEHEADER_ID, so storing a charge keeps any invoice link already set.
		CREATE = "insert into MISCELLANEOUSCHARGE (CUSTOMER_ID, BUSINESSUNIT_ID, CHARGEDATE, CODE, DESCRIPTION, QUANTITY, PRICE, AMOUNT, CHARGESTATUS, SYSTEMUSER_ID, "
				+ "TIMESTAMP, MISCELLANEOUSCHARGE_ID) values (" + getParams(12) + ")";
		LOAD = SELECT + "where MC.MISCELLANEOUSCHARGE_ID = ?";
		STORE = "update MISCELLANEOUSCHARGE set CUSTOMER_ID = ?, BUSINESSUNIT_ID = ?, CHARGEDATE = ?, CODE = ?, DESCRIPTION = ?, QUANTITY = ?, PRICE = ?, AMOUNT = ?, "
				+ "CHARGESTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MISCELLANEOUSCHARGE_ID = ?";
		REMOVE = "delete from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = ? for update";
		TABLENAME = "MISCELLANEOUSCHARGE";
		TABLENAME_ID = "MISCELLANEOUSCHARGE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, MiscellaneousCharge charge, long sysUserID) throws Exception
	{
		// The id is set first because bind writes it as the last parameter.
		charge.setID(getTableNextID(Transaction.getConnection(), "MISCELLANEOUSCHARGE"));
		bind(stmt, charge, sysUserID);
		stmt.executeUpdate();
		return charge.getID();
	}

	@Override
	public void store(PreparedStatement stmt, MiscellaneousCharge charge, long sysUserID) throws Exception
	{
		bind(stmt, charge, sysUserID);
		// Zero updated rows means the id is not stored, and the error carries NO_DATA_FOUND as its
		// vendor code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bindID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		// A missing object, or an id of zero or less, is written as SQL NULL typed NUMERIC. For
		// example, a customer with id 0 stores a NULL CUSTOMER_ID.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(i, po.getID());
		else
			stmt.setNull(i, Types.NUMERIC);
	}

	private static void bind(PreparedStatement stmt, MiscellaneousCharge charge, long sysUserID) throws SQLException
	{
		// Positions 1 to 11 are the data columns ending with the current time, and 12 is the id
		// for either statement.
		int i = 1;
		bindID(stmt, i++, charge.getCustomer());
		bindID(stmt, i++, charge.getBusinessUnit());
		stmt.setDate(i++, charge.getChargeDate());
		stmt.setString(i++, charge.getCode());
		stmt.setString(i++, charge.getDescription());
		stmt.setDouble(i++, charge.getQuantity());
		stmt.setDouble(i++, charge.getPrice());
		stmt.setDouble(i++, charge.getAmount());
		stmt.setInt(i++, charge.getChargeStatus());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, charge.getID());
	}

	private static MiscellaneousCharge read(ResultSet rs, MiscellaneousCharge charge) throws SQLException
	{
		int i = 1;
		charge.setID(rs.getLong(i++));
		// getLong returns 0 for NULL, so wasNull is what tells an absent customer or business unit
		// from an id of 0. NULL gives a null reference.
		long id = rs.getLong(i++);
		charge.setCustomer(rs.wasNull() ? null : new Customer(id));
		id = rs.getLong(i++);
		charge.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		charge.setChargeDate(rs.getDate(i++));
		charge.setCode(rs.getString(i++));
		charge.setDescription(rs.getString(i++));
		charge.setQuantity(rs.getDouble(i++));
		charge.setPrice(rs.getDouble(i++));
		charge.setAmount(rs.getDouble(i++));
		charge.setChargeStatus(rs.getInt(i++));
		charge.setSystemUserID(rs.getLong(i++));
		charge.setTimestamp(rs.getTimestamp(i));
		return charge;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MiscellaneousCharge charge) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, charge.getID());
			rs = stmt.executeQuery();
			// With no row the NO_DATA_FOUND error is raised.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, charge);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Both spellings of the id map to the key column. invoiceHeader maps to a column that the
		// select does not read. Unknown names yield null.
		switch ( property )
		{
			case "ID":
			case "id":
				return "MISCELLANEOUSCHARGE_ID";
			case "customer":
				return "CUSTOMER_ID";
			case "businessUnit":
				return "BUSINESSUNIT_ID";
			case "chargeDate":
				return "CHARGEDATE";
			case "chargeStatus":
				return "CHARGESTATUS";
			case "invoiceHeader":
				return "INVOICEHEADER_ID";
			default:
				return null;
		}
	}

	@Override
	public ArrayList<MiscellaneousCharge> getNotInvoicedLines(long customerID, int status, long businessUnitID, Date date) throws ServerArchipelException
	{
		ArrayList<MiscellaneousCharge> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The sort by date, then id, returns the open charges oldest first.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where MC.CUSTOMER_ID = ? and MC.CHARGESTATUS = ? and MC.BUSINESSUNIT_ID = ? "
					+ "and MC.CHARGEDATE <= ? and MC.INVOICEHEADER_ID is null order by MC.CHARGEDATE, MC.MISCELLANEOUSCHARGE_ID");
			stmt.setLong(1, customerID);
			stmt.setInt(2, status);
			stmt.setLong(3, businessUnitID);
			stmt.setDate(4, date);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(read(rs, new MiscellaneousCharge()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public void setLinesToInvoiced(List<MiscellaneousCharge> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// Each line gets its own update. A null list does nothing, but invoiceHeader must not be
		// null.
		if ( lines == null )
			return;
		for ( MiscellaneousCharge line : lines)
			update("update MISCELLANEOUSCHARGE set INVOICEHEADER_ID = ? where MISCELLANEOUSCHARGE_ID = ?", invoiceHeader.getID(), line.getID());
	}

	/** Links the cancelled, not yet linked charges of the invoice's customer (of its business unit) to the invoice. */
	@Override
	public void setCancelledLinesToInvoiced(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// Without a customer nothing is linked.
		if ( invoiceHeader.getCustomer() == null )
			return;
		// -1 stands for no invoice business unit. With unit 12 the condition reads BUSINESSUNIT_ID
		// = 12 or 12 = -1, which keeps only unit 12. With -1 the second test is true, so cancelled
		// charges of every business unit are linked.
		long businessUnitID = invoiceHeader.getInvoiceBusinessUnit() != null ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1;
		update("update MISCELLANEOUSCHARGE set INVOICEHEADER_ID = ? where CUSTOMER_ID = ? and CHARGESTATUS = 1 and INVOICEHEADER_ID is null "
				+ "and (BUSINESSUNIT_ID = ? or ? = -1)", invoiceHeader.getID(), invoiceHeader.getCustomer().getID(), businessUnitID, businessUnitID);
	}

	private void update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Each argument is bound with setObject by position, so the count and order must match
			// the placeholders. The long ids arrive boxed as Long.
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
