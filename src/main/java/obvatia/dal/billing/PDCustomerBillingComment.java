/*
 * Reads and writes customer billing comments in CUSTOMERBILLINGCOMMENT, keyed by customer id and
 * comment type. The create, store and loadInfo methods fill statements whose parameter positions
 * follow the CREATE, STORE and LOAD texts set in the constructor. loadComment and
 * removeCustomerBillingComment prepare their own statements on Transaction.getConnection(). Each
 * write stamps the acting system user and the current time, and every read goes through read,
 * which copies columns by their position in COLUMNS.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.CustomerBillingComment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The invoice and statement comments of customers: one row per customer and type, under the customer's id. */
@Repository
public final class PDCustomerBillingComment extends PersistenceDelegate<CustomerBillingComment> implements IPDCustomerBillingComment
{
	/**
	 * Column order matters: CREATE binds values in this order and read fetches columns 2 to 7 by
	 * position, so a change here must be mirrored in both.
	 */
	private static final String COLUMNS = "CUSTOMER_ID, TYPE, DESCRIPTION, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDCustomerBillingComment()
	{
		CREATE = "insert into CUSTOMERBILLINGCOMMENT (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update CUSTOMERBILLINGCOMMENT set DESCRIPTION = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where CUSTOMER_ID = ? and TYPE = ?";
		LOAD = "select " + COLUMNS + " from CUSTOMERBILLINGCOMMENT where CUSTOMER_ID = ? and TYPE = ?";
	}

	/** The comment takes its customer's id, so the row key is the customer and the type. */
	@Override
	public long create(PreparedStatement stmt, CustomerBillingComment comment, long sysUserID) throws Exception
	{
		stmt.setLong(1, comment.getID());
		stmt.setInt(2, comment.getType());
		stmt.setString(3, comment.getDescription());
		stmt.setDate(4, comment.getStartDate());
		stmt.setDate(5, comment.getEndDate());
		stmt.setLong(6, sysUserID);
		// The timestamp comes from the application clock at write time, not from the object; store
		// does the same.
		stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// Returns 0 because the row is found by customer and type, not by a generated id.
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerBillingComment comment, long sysUserID) throws Exception
	{
		// STORE lists the changed values first and the key last, so positions 6 and 7 take the
		// customer id and the type.
		stmt.setString(1, comment.getDescription());
		stmt.setDate(2, comment.getStartDate());
		stmt.setDate(3, comment.getEndDate());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(6, comment.getID());
		stmt.setInt(7, comment.getType());
		// No row matched the customer and type; this is reported as an SQLException with empty
		// reason and state and the NO_DATA_FOUND vendor code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerBillingComment comment) throws Exception
	{
		stmt.setLong(1, comment.getID());
		stmt.setInt(2, comment.getType());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row is an error here, unlike loadComment, which returns null.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, comment);
		}
	}

	private static void read(ResultSet rs, CustomerBillingComment comment) throws SQLException
	{
		// Column 1, the customer id, is skipped, so the object keeps the id it was loaded by.
		comment.setType(rs.getInt(2));
		comment.setDescription(rs.getString(3));
		comment.setStartDate(rs.getDate(4));
		comment.setEndDate(rs.getDate(5));
		comment.setSystemUserID(rs.getLong(6));
		comment.setTimestamp(rs.getTimestamp(7));
	}

	@Override
	public CustomerBillingComment loadInvoiceComment(long customerID) throws ServerArchipelException
	{
		return loadComment(customerID, CustomerBillingComment.TYPE_INVOICE, false, null);
	}

	@Override
	public CustomerBillingComment loadStatementComment(long customerID) throws ServerArchipelException
	{
		return loadComment(customerID, CustomerBillingComment.TYPE_STATEMENT, false, null);
	}

	/**
	 * The customer's comment of the type; with onlyActive, only when the date (today when none)
	 * lies in its period (an open start or end counts as unbounded). Null when there is none.
	 */
	@Override
	public CustomerBillingComment loadComment(long customerID, int type, boolean onlyActive, Date date) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sql = "select " + COLUMNS + " from CUSTOMERBILLINGCOMMENT where CUSTOMER_ID = ? and TYPE = ?";
			if ( onlyActive )
				sql += " and (STARTDATE is null or STARTDATE <= ?) and (ENDDATE is null or ENDDATE >= ?)";
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setLong(1, customerID);
			stmt.setInt(2, type);
			if ( onlyActive )
			{
				// With no date given, the filter uses today, and the same date fills both
				// placeholders. For example, a comment with no start and an end before that date
				// is left out, and null is returned.
				Date on = date != null ? date : new Date(System.currentTimeMillis());
				stmt.setDate(3, on);
				stmt.setDate(4, on);
			}
			rs = stmt.executeQuery();
			if ( !rs.next() )
				return null;
			// Only the first row is read, and a new object is built rather than filling one from
			// the caller.
			CustomerBillingComment comment = new CustomerBillingComment(customerID);
			read(rs, comment);
			return comment;
		}
		catch ( Exception e)
		{
			// If handle returns instead of throwing, a failure yields null, the same as no
			// comment.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void removeCustomerBillingComment(long customerID, int type) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("delete from CUSTOMERBILLINGCOMMENT where CUSTOMER_ID = ? and TYPE = ?");
			stmt.setLong(1, customerID);
			stmt.setInt(2, type);
			// Deleting a comment that does not exist changes no row and raises nothing.
			stmt.executeUpdate();
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
