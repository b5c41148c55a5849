/*
 * Reads and clears the FLAG_ID link of rows in AUTOMATICFLAG through plain JDBC on the
 * transaction's connection. Lookups return the linked flag id, or -1 when no row exists or FLAG_ID
 * is NULL. The unlink call clears the link on every automatic flag pointing at a flag, stamping
 * the current session user and time. Errors go to ExceptionHandlerServer.handle, and statements
 * are closed in finally blocks.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Reads and unlinks the flags of the automatic flags (table AUTOMATICFLAG). */
@Repository
public class PDAutomaticFlag implements IPDAutomaticFlag
{
	@Override
	public long getFlagID_LinkedToAutomaticFlag(long automaticFlagID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement("select FLAG_ID from AUTOMATICFLAG where AUTOMATICFLAG_ID = ?");
			stmt.setLong(1, automaticFlagID);
			rs = stmt.executeQuery();
			if ( rs.next() )
			{
				// Only a row with a non-NULL FLAG_ID returns here; a missing row or a NULL column
				// falls through to -1.
				long flagID = rs.getLong(1);
				if ( !rs.wasNull() )
					return flagID;
			}
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	@Override
	public long getFlagIDForEventType(int eventType) throws ServerArchipelException
	{
		// The event type is used directly as the AUTOMATICFLAG_ID, widened from int to long.
		return getFlagID_LinkedToAutomaticFlag(eventType);
	}

	@Override
	public void unlinkFlag_idFromAutomaticFlags(long flagID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// Every automatic flag linked to the flag is cleared in one statement; when none is
			// linked, no rows change and no error is raised.
			stmt = con.prepareStatement("update AUTOMATICFLAG set FLAG_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FLAG_ID = ?");
			stmt.setLong(1, ServerSessionMgr.getCurrentSysUserID());
			stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, flagID);
			stmt.executeUpdate();
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
