/*
 * Decides whether a washing process can stand in for a requested one: equal ids match at once, and
 * otherwise a WASHINGPROCESSALTERNATIVE row must list the checked process as an alternative of the
 * requested one.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Reads the alternatives of washing processes (WASHINGPROCESSALTERNATIVE). */
@Repository
public class PDWashingProcessAlternative implements IPDWashingProcessAlternative
{
	@Override
	public boolean washingProcessMatchesAlternative(long washingProcessToCheck, long requestedWashingProcessID) throws ServerArchipelException
	{
		if ( washingProcessToCheck == requestedWashingProcessID )
			return true;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select 1 from WASHINGPROCESSALTERNATIVE "
					+ "where WASHINGPROCESS_ID = ? and ALTERNATIVEWASHINGPROCESS_ID = ?");
			// The requested process is bound to WASHINGPROCESS_ID and the checked one to
			// ALTERNATIVEWASHINGPROCESS_ID. The lookup therefore runs one way only: a row that
			// lists B as an alternative of A does not make A match when B is requested.
			stmt.setLong(1, requestedWashingProcessID);
			stmt.setLong(2, washingProcessToCheck);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch ( Exception e )
		{
			// If the handler returns, a failed query counts as no match.
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
