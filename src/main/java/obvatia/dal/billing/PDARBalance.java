/*
 * Persistence delegate for ARBalance rows, plus a read of aging amounts per customer from
 * EXTERNALARAGING. The constructor sets the LOAD query and the table names for the
 * PersistenceDelegate base class. loadInfo binds the ID to the statement it is given and copies
 * back only the system user and the timestamp. The external aging read prepares its own statement
 * on the current Transaction connection and maps one row to an ARAgingControlDTO.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.billing.ARBalance;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The balances of the closed financial periods (ARBALANCE, written by MaintainARBalance), and the
 * aging balances of customers kept by an outside receivables system (EXTERNALARAGING).
 */
@Repository
public class PDARBalance extends PersistenceDelegate<ARBalance> implements IPDARBalance
{
	public PDARBalance()
	{
		// Only the update-tracking columns are selected, so loading reads no balance amounts into
		// the object.
		LOAD = "select SYSTEMUSER_ID, TIMESTAMP from ARBALANCE where ARBALANCE_ID = ?";
		TABLENAME = "ARBALANCE";
		TABLENAME_ID = "ARBALANCE_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ARBalance po) throws Exception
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

	/** The customer's aging amounts as the outside system gives them; null when it gives none. */
	@Override
	public ARAgingControlDTO getARAgingBalanceFromExternalSource(long customerId) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select AMOUNTCURRENT, AMOUNT30, AMOUNT60, AMOUNT90, AMOUNT120, AMOUNTUNAPPLIED from EXTERNALARAGING"
					+ " where CUSTOMER_ID = ?");
			stmt.setLong(1, customerId);
			rs = stmt.executeQuery();
			if ( !rs.next() )
				return null;
			ARAgingControlDTO aging = new ARAgingControlDTO();
			aging.setAmountCurrent(rs.getDouble(1));
			aging.setAmount30(rs.getDouble(2));
			aging.setAmount60(rs.getDouble(3));
			aging.setAmount90(rs.getDouble(4));
			aging.setAmount120(rs.getDouble(5));
			aging.setAmountUnapplied(rs.getDouble(6));
			return aging;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// If ExceptionHandlerServer.handle returns instead of throwing, the caller gets null,
			// just as for a missing row.
			return null;
		}
		finally
		{
			// Closes the result set and the statement on every path, including the early null
			// return.
			DbUtils.close(rs, stmt);
		}
	}
}
