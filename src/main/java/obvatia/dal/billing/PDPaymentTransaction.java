/*
 * Reads and touches imported payment transactions. getCollection builds an OR of the requested
 * states and ANDs the caller's selection criteria to it. It collects the matching ids in id order,
 * then loads each one's user and timestamp through the LOAD statement. STORE writes only the user
 * and timestamp columns, so store records who last touched a row without changing any of its data.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.PaymentTransaction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The imported payment transactions (PAYMENTTRANSACTION) with their state: new (STATUS 0),
 * corrected (1) or in error (2); one is processed once PAYMENTTRANSACTIONPROCESSED records its
 * processing (as a payment of AR items or an open credit).
 */
@Repository
public class PDPaymentTransaction extends PersistenceDelegate<PaymentTransaction> implements IPDPaymentTransaction
{
	/**
	 * Correlated on the PT alias, so it works only inside a query that names PAYMENTTRANSACTION as
	 * PT. A transaction counts as processed as soon as one PAYMENTTRANSACTIONPROCESSED row points
	 * at it, whatever its STATUS.
	 */
	private static final String PROCESSED = "exists (select 1 from PAYMENTTRANSACTIONPROCESSED PTP where PTP.PAYMENTTRANSACTION_ID = PT.PAYMENTTRANSACTION_ID)";

	public PDPaymentTransaction()
	{
		LOAD = "select SYSTEMUSER_ID, TIMESTAMP from PAYMENTTRANSACTION where PAYMENTTRANSACTION_ID = ?";
		STORE = "update PAYMENTTRANSACTION set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PAYMENTTRANSACTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PAYMENTTRANSACTION where PAYMENTTRANSACTION_ID = ? for update";
		TABLENAME = "PAYMENTTRANSACTION";
		TABLENAME_ID = "PAYMENTTRANSACTION_ID";
	}

	@Override
	public void store(PreparedStatement stmt, PaymentTransaction po, long sysUserID) throws Exception
	{
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, po.getID());
		// Zero rows updated means the id no longer exists, and that is reported as NO_DATA_FOUND
		// instead of passing silently.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PaymentTransaction po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setSystemUserID(rs.getLong(1));
			po.setTimestamp(rs.getTimestamp(2));
		}
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only status can be filtered on, and the column carries the PT alias that getCollection's
		// query uses.
		return "status".equals(property) ? "PT.STATUS" : null;
	}

	/** The transactions the criteria select that are in one of the states asked for; none when no state is asked for. */
	@Override
	public ArrayList getCollection(SelectionCriteria sc, boolean isNew, boolean isCorrected, boolean isError, boolean isProcessed) throws ServerArchipelException
	{
		List<String> states = new ArrayList<>();
		// Each unprocessed state also excludes processed rows, so a processed transaction matches
		// only through isProcessed. For example, new plus processed gives (STATUS = 0 and not
		// processed) or processed.
		if ( isNew )
			states.add("(PT.STATUS = 0 and not " + PROCESSED + ")");
		if ( isCorrected )
			states.add("(PT.STATUS = 1 and not " + PROCESSED + ")");
		if ( isError )
			states.add("(PT.STATUS = 2 and not " + PROCESSED + ")");
		if ( isProcessed )
			states.add(PROCESSED);
		ArrayList<PaymentTransaction> result = new ArrayList<>();
		// With no state asked for, the OR list would be empty and the SQL invalid, so an empty
		// list is returned without running a query.
		if ( states.isEmpty() )
			return result;
		String where = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select PT.PAYMENTTRANSACTION_ID from PAYMENTTRANSACTION PT where (" + String.join(" or ", states) + ")"
					+ (where != null ? " and " + where : "") + " order by PT.PAYMENTTRANSACTION_ID");
			if ( where != null )
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(new PaymentTransaction(rs.getLong(1)));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Details are loaded only after the finally has closed the result set and statement, with
		// one load per transaction.
		for ( PaymentTransaction pt : result)
			loadInfo(pt);
		return result;
	}
}
