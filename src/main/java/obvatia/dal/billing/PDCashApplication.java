/*
 * Persists CashApplication rows and keeps the applied totals of the linked AR transactions in step
 * with them. create and store write the row through bindFields and then call addToApplied.
 * addToApplied adjusts TOTALAPPLIEDAMOUNT and ISOPEN_YN of the credit and the debit transaction in
 * a single update. store first reads the row as stored, so the old amount can be taken back before
 * the new one is added. readDataIntoObject reverses bindFields and builds id-only ARTransaction
 * objects for the two links, and the lookups share a query helper that orders rows by id.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CashApplication;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Cash applications: an amount of a credit AR transaction (payment, discount, credit) applied to
 * a debit one; unapplying keeps the row with the unapply stamp. Writing an application keeps
 * the applied totals and open flags of its two transactions (the callers read them back).
 */
@Repository
public final class PDCashApplication extends PersistenceDelegate<CashApplication> implements IPDCashApplication
{
	/** Origin of an application that books a refund. */
	public static final byte ORIGIN_REFUND = 5;

	/**
	 * There are fourteen columns: CREATE binds the id plus the thirteen that bindFields writes,
	 * and STORE binds those thirteen followed by the id.
	 */
	private static final String COLUMNS = "CASHAPPLICATION_ID, AMOUNT, CREDITARTRANSACTION_ID, DEBITARTRANSACTION_ID, UNAPPLIED_YN, APPLYDATE,"
			+ " APPLYSYSTEMUSER_ID, APPLYTIMESTAMP, ORIGIN, UNAPPLYDATE, UNAPPLYSYSTEMUSER_ID, UNAPPLYTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";

	public PDCashApplication()
	{
		TABLENAME = "CASHAPPLICATION";
		TABLENAME_ID = "CASHAPPLICATION_ID";
		TABLE_FIELDS = COLUMNS;
		CREATE = "insert into CASHAPPLICATION (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update CASHAPPLICATION set AMOUNT = ?, CREDITARTRANSACTION_ID = ?, DEBITARTRANSACTION_ID = ?, UNAPPLIED_YN = ?, APPLYDATE = ?,"
				+ " APPLYSYSTEMUSER_ID = ?, APPLYTIMESTAMP = ?, ORIGIN = ?, UNAPPLYDATE = ?, UNAPPLYSYSTEMUSER_ID = ?, UNAPPLYTIMESTAMP = ?, SYSTEMUSER_ID = ?,"
				+ " TIMESTAMP = ? where CASHAPPLICATION_ID = ?";
		LOAD = "select " + COLUMNS + " from CASHAPPLICATION where CASHAPPLICATION_ID = ?";
		REMOVE = "delete from CASHAPPLICATION where CASHAPPLICATION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CASHAPPLICATION where CASHAPPLICATION_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CashApplication ca, long sysUserID) throws Exception
	{
		// The id is bound first and bindFields fills placeholders 2 to 14. The totals change only
		// after the insert has run, and only for an application not marked unapplied.
		long id = getTableNextID(Transaction.getConnection(), "CASHAPPLICATION");
		stmt.setLong(1, id);
		bindFields(stmt, ca, sysUserID, 2);
		stmt.executeUpdate();
		if ( !ca.isUnapplied_YN() )
			addToApplied(ca.getCreditARTransaction(), ca.getDebitARTransaction(), ca.getAmount());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CashApplication ca, long sysUserID) throws Exception
	{
		// The stored row is read before the update so that its old amount and links are still
		// known; reading it afterwards would return the new values. A missing row fails here with
		// NO_DATA_FOUND before anything is written.
		CashApplication stored = new CashApplication(ca.getID());
		try (PreparedStatement load = Transaction.getConnection().prepareStatement(LOAD))
		{
			loadInfo(load, stored);
		}
		int index = bindFields(stmt, ca, sysUserID, 1);
		stmt.setLong(index, ca.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The old amount goes out and the new one comes in. A stored applied amount of 30 replaced
		// by an applied 50 adds -30 and then +50 to both transactions, a net +20. An application
		// going from applied to unapplied only has its old amount taken back.
		if ( !stored.isUnapplied_YN() )
			addToApplied(stored.getCreditARTransaction(), stored.getDebitARTransaction(), -stored.getAmount());
		if ( !ca.isUnapplied_YN() )
			addToApplied(ca.getCreditARTransaction(), ca.getDebitARTransaction(), ca.getAmount());
	}

	/**
	 * An applied application counts in the applied total of both its transactions: the amount
	 * (negative to take it back) is added to both, and each is open while its amount is not
	 * fully applied. PDARTransaction's unapply takes it back the same way.
	 */
	private static void addToApplied(ARTransaction credit, ARTransaction debit, double amount) throws SQLException
	{
		// SET expressions read the old column values, so AMOUNT minus the old total minus amount
		// is what stays open after this change. With AMOUNT 100, total 60 and amount 40 the result
		// is 0, so the total becomes 100 and the flag becomes N; taking the 40 back leaves 40 open
		// and sets the flag to Y. Rounding to four places keeps floating-point residue from
		// leaving a fully paid transaction open.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("update ARTRANSACTION set TOTALAPPLIEDAMOUNT = coalesce(TOTALAPPLIEDAMOUNT, 0) + ?,"
				+ " ISOPEN_YN = case when round(AMOUNT - coalesce(TOTALAPPLIEDAMOUNT, 0) - ?, 4) = 0 then 'N' else 'Y' end where ARTRANSACTION_ID in (?, ?)"))
		{
			// The amount appears twice in the SQL, once for the total and once for the open test,
			// so it is bound twice.
			stmt.setDouble(1, amount);
			stmt.setDouble(2, amount);
			// A missing side binds -1 in place of its id.
			stmt.setLong(3, credit != null ? credit.getID() : -1);
			stmt.setLong(4, debit != null ? debit.getID() : -1);
			stmt.executeUpdate();
		}
	}

	private static int bindFields(PreparedStatement stmt, CashApplication ca, long sysUserID, int index) throws SQLException
	{
		stmt.setDouble(index++, ca.getAmount());
		setID(stmt, index++, ca.getCreditARTransaction());
		setID(stmt, index++, ca.getDebitARTransaction());
		// The unapplied flag is stored as 1 or 0, not as Y/N, and the lookups filter on
		// UNAPPLIED_YN = 0.
		stmt.setInt(index++, ca.isUnapplied_YN() ? 1 : 0);
		stmt.setDate(index++, ca.getApplyDate());
		stmt.setLong(index++, ca.getApplySystemUserID());
		stmt.setTimestamp(index++, ca.getApplyTimestamp());
		stmt.setByte(index++, ca.getOrigin());
		stmt.setDate(index++, ca.getUnapplyDate());
		stmt.setLong(index++, ca.getUnapplySystemUserID());
		stmt.setTimestamp(index++, ca.getUnapplyTimestamp());
		// SYSTEMUSER_ID and TIMESTAMP come from the caller's user and the current time, not from
		// the object.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		return index;
	}

	private static void setID(PreparedStatement stmt, int index, ARTransaction at) throws SQLException
	{
		// A missing transaction is written as SQL NULL instead of an id.
		if ( at != null )
			stmt.setLong(index, at.getID());
		else
			stmt.setNull(index, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CashApplication ca) throws Exception
	{
		stmt.setLong(1, ca.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, ca, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CashApplication ca, int idx) throws SQLException
	{
		ca.setID(rs.getLong(idx++));
		ca.setAmount(rs.getDouble(idx++));
		// wasNull tells a NULL link apart from id 0, so only a NULL column leaves the link null.
		// Otherwise the link is set to an ARTransaction holding just the id.
		long id = rs.getLong(idx++);
		ca.setCreditARTransaction(rs.wasNull() ? null : new ARTransaction(id));
		id = rs.getLong(idx++);
		ca.setDebitARTransaction(rs.wasNull() ? null : new ARTransaction(id));
		// Any stored value other than 1 reads as applied.
		ca.setUnapplied_YN(rs.getInt(idx++) == 1);
		ca.setApplyDate(rs.getDate(idx++));
		ca.setApplySystemUserID(rs.getLong(idx++));
		ca.setApplyTimestamp(rs.getTimestamp(idx++));
		ca.setOrigin(rs.getByte(idx++));
		ca.setUnapplyDate(rs.getDate(idx++));
		ca.setUnapplySystemUserID(rs.getLong(idx++));
		ca.setUnapplyTimestamp(rs.getTimestamp(idx++));
		ca.setSystemUserID(rs.getLong(idx++));
		ca.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The applied (not unapplied) application of the credit to the debit; null when none. */
	@Override
	public CashApplication getExistingCashApplication(long debitARTransactionID, long creditARTransactionID) throws ServerArchipelException
	{
		List<CashApplication> found = query("where DEBITARTRANSACTION_ID = ? and CREDITARTRANSACTION_ID = ? and UNAPPLIED_YN = 0", debitARTransactionID,
				creditARTransactionID);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public List<CashApplication> getAppliedCashApplications(long creditARTransactionID) throws ServerArchipelException
	{
		return query("where CREDITARTRANSACTION_ID = ? and UNAPPLIED_YN = 0", creditARTransactionID);
	}

	/** As getAppliedCashApplications, without the refund applications. */
	@Override
	public List<CashApplication> getAppliedCashApplicationsNoRefund(long creditARTransactionID) throws ServerArchipelException
	{
		// coalesce makes an application with no origin count as not a refund; the constant goes
		// into the SQL text as 5.
		return query("where CREDITARTRANSACTION_ID = ? and UNAPPLIED_YN = 0 and coalesce(ORIGIN, 0) <> " + ORIGIN_REFUND, creditARTransactionID);
	}

	/** The applied discounts of the debit: its applications whose credit is a discount (credit type 4). */
	@Override
	public List<CashApplication> getDiscountCreditList(long debitARTransactionID) throws ServerArchipelException
	{
		return query("where DEBITARTRANSACTION_ID = ? and UNAPPLIED_YN = 0 and CREDITARTRANSACTION_ID in (select AT.ARTRANSACTION_ID from ARTRANSACTION AT"
				+ " join ARTRANSACTIONTYPE ATT on ATT.ARTRANSACTIONTYPE_ID = AT.ARTRANSACTIONTYPE_ID where ATT.DEBITCREDIT = 'C' and ATT.TYPENUMBER = 4)",
				debitARTransactionID);
	}

	private List<CashApplication> query(String where, Object... params) throws ServerArchipelException
	{
		List<CashApplication> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The where text goes into the SQL as given, and its placeholders are bound in order
			// from params. Ordering by id makes getExistingCashApplication return the lowest id
			// when several rows match.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from CASHAPPLICATION " + where + " order by CASHAPPLICATION_ID");
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				CashApplication ca = new CashApplication();
				readDataIntoObject(rs, ca, 1);
				result.add(ca);
			}
		}
		catch ( Exception e)
		{
			// Failures go to the server exception handler. If the handler returns, the rows read
			// so far are returned, and the finally block closes the statement and result set.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
