/*
 * Both public methods start a progress proxy over the caller's callback and end it in finally, so
 * the callback gets an end even when a step fails. Closing runs four statements in order: it sums
 * the period, draws a new id from the sequence, inserts the balance row and then tags route
 * controls. Reopening checks that the id is the latest period before it releases its route
 * controls and deletes its row. All statements use the connection from Transaction, and nothing
 * here commits.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Closing and reopening of financial periods (ARBALANCE). Closing today records the debit and credit
 * totals of the AR transactions dated after the previous closing, and ties the route controls driven up
 * to today that belong to no closed period yet to it (ROUTECONTROL.ARBALANCE_ID). Only the last closed
 * period can be reopened: its route controls are released and its record removed.
 */
@Service
public class MaintainARBalance implements MethodObject
{
	public void closeFinancialPeriod(CallbackObject pl) throws ServerArchipelException
	{
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			Date closingDate = new Date(System.currentTimeMillis());
			// This is null when no period has been closed yet; the query then starts at the epoch,
			// so every earlier transaction up to today is counted.
			Date previous = lastClosingDate();
			// The lower bound is exclusive and the upper bound inclusive, so a transaction dated
			// on a closing day falls in that period and not the next one. NVL turns an empty sum
			// into 0, so rows D 100 and C 30 give a debit of 100 and a credit of 30.
			stmt = Transaction.getConnection().prepareStatement("select NVL(sum(case when DEBITCREDIT = 'D' then AMOUNT else 0 end), 0), "
					+ "NVL(sum(case when DEBITCREDIT = 'C' then AMOUNT else 0 end), 0) from ARTRANSACTION where ARTRANSACTIONDATE > ? and ARTRANSACTIONDATE <= ?");
			stmt.setDate(1, previous != null ? previous : new Date(0));
			stmt.setDate(2, closingDate);
			rs = stmt.executeQuery();
			// An aggregate with no group by always returns exactly one row, which is why the
			// result of next() is not checked.
			rs.next();
			double debit = rs.getDouble(1);
			double credit = rs.getDouble(2);
			// The result set and statement are closed before stmt is reused, and rs is set to null
			// so the finally block does not close the old one again.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = Transaction.getConnection().prepareStatement("select SEQ_ARBALANCE.nextval from DUAL");
			rs = stmt.executeQuery();
			rs.next();
			long id = rs.getLong(1);
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = Transaction.getConnection().prepareStatement("insert into ARBALANCE (ARBALANCE_ID, CLOSINGDATE, TOTALDEBIT, TOTALCREDIT, BALANCE, SYSTEMUSER_ID, TIMESTAMP) "
					+ "values (?, ?, ?, ?, ?, ?, ?)");
			stmt.setLong(1, id);
			stmt.setDate(2, closingDate);
			stmt.setDouble(3, debit);
			stmt.setDouble(4, credit);
			// The balance is debit minus credit: 100 and 30 store 70.
			stmt.setDouble(5, debit - credit);
			stmt.setLong(6, ServerSessionMgr.getCurrentSysUserID());
			stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
			// Only route controls in no period yet and driven on or before today are tied to it,
			// so one already tied to an earlier balance stays with that balance. The count of rows
			// is shown in the progress message.
			int routeControls = BillingExportFile.update("update ROUTECONTROL set ARBALANCE_ID = ? where ARBALANCE_ID is null and DRIVINGDATE <= ?", id, closingDate);
			proxyPL.setMessage("Financial period closed on " + closingDate + ": balance " + (debit - credit) + ", " + routeControls + " route controls");
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
			proxyPL.endProcess(null);
		}
	}

	public void reopenFinancialPeriod(CallbackObject pl, long arBalanceID) throws ServerArchipelException
	{
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		try
		{
			// Sorting by closing date and then by id, both descending, puts the latest period
			// first; periods closed on the same day are ordered by the higher id.
			java.util.List<Long> last = BillingExportFile.selectIDs("select ARBALANCE_ID from ARBALANCE order by CLOSINGDATE desc, ARBALANCE_ID desc");
			// Comparing a Long with a long unboxes it, so the values are compared. An empty table
			// or any other id throws, and the finally block still ends the progress.
			if (last.isEmpty() || last.get(0) != arBalanceID)
				throw new ServerArchipelException("Only the last closed financial period can be reopened");
			// Route controls are released before the balance row is deleted, so none is left
			// pointing at a row that no longer exists.
			BillingExportFile.update("update ROUTECONTROL set ARBALANCE_ID = null where ARBALANCE_ID = ?", arBalanceID);
			BillingExportFile.update("delete from ARBALANCE where ARBALANCE_ID = ?", arBalanceID);
			proxyPL.setMessage("Financial period reopened");
		}
		finally
		{
			proxyPL.endProcess(null);
		}
	}

	private static Date lastClosingDate() throws SQLException
	{
		// max() always returns one row, with null when ARBALANCE is empty; try-with-resources
		// closes both the result set and the statement.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select max(CLOSINGDATE) from ARBALANCE"); ResultSet rs = stmt.executeQuery())
		{
			return rs.next() ? rs.getDate(1) : null;
		}
	}
}
