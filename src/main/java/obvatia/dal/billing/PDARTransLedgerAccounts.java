/*
 * Persistence delegate that maps ARTRANSLEDGERACCOUNTS rows to ARTransLedgerAccount objects. The
 * constructor builds LOAD and REMOVE, with LOAD taking the shared SELECT column list. loadInfo and
 * loadAll both pass each row to read, so the column order in SELECT and the indexes in read must
 * stay in step. loadAll queries by AR transaction on the current Transaction connection.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.ARTransLedgerAccount;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the bookings of AR transactions on ledger accounts (table ARTRANSLEDGERACCOUNTS). */
@Repository
public class PDARTransLedgerAccounts extends PersistenceDelegate<ARTransLedgerAccount> implements IPDARTransLedgerAccounts
{
	/**
	 * Ends with a space so that a where clause can be appended directly.
	 */
	private static final String SELECT = "select ARTRANSLEDGERACCOUNTS_ID, ARTRANSACTION_ID, ACCOUNTNUMBER, DEBITCREDIT, AMOUNT, SYSTEMUSER_ID, TIMESTAMP"
			+ " from ARTRANSLEDGERACCOUNTS ";

	public PDARTransLedgerAccounts()
	{
		LOAD = SELECT + "where ARTRANSLEDGERACCOUNTS_ID = ?";
		REMOVE = "delete from ARTRANSLEDGERACCOUNTS where ARTRANSLEDGERACCOUNTS_ID = ?";
		TABLENAME = "ARTRANSLEDGERACCOUNTS";
		TABLENAME_ID = "ARTRANSLEDGERACCOUNTS_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ARTransLedgerAccount po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row becomes an SQLException carrying the NO_DATA_FOUND code.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/**
	 * Copies columns 1 to 7, in SELECT order, onto the given object and returns it, which lets
	 * loadAll pass a fresh instance inline.
	 */
	private static ARTransLedgerAccount read(ResultSet rs, ARTransLedgerAccount po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setArTransactionID(rs.getLong(2));
		po.setAccountNumber(rs.getString(3));
		po.setDebitCredit(rs.getString(4));
		po.setAmount(rs.getDouble(5));
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
		return po;
	}

	/** The AR transaction's bookings on ledger accounts, in the order they were made. */
	@Override
	public List loadAll(long arTransactionID) throws ServerArchipelException
	{
		ArrayList<ARTransLedgerAccount> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where ARTRANSACTION_ID = ? order by ARTRANSLEDGERACCOUNTS_ID");
			stmt.setLong(1, arTransactionID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(read(rs, new ARTransLedgerAccount()));
		}
		catch ( SQLException e)
		{
			// If handle returns instead of throwing, the rows read before the error are still
			// returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
