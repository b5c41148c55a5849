package obvatia.bl.billing;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import org.springframework.stereotype.Service;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Merchandise buy-out (MBYO): garments a customer buys out when they are flagged; the buy-out of
 * an item runs from the start date of its flag.
 */
@Service
public class MBYOProcessing
{
	/** Moves the start of the buy-out of the unique item to the date its flag starts. */
	public void updateUniqueMBYOStartDate(long uniqueItemID, Date startDate) throws ServerArchipelException
	{
		update("update UNIQUEITEMMBYO set FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ?", uniqueItemID, startDate);
	}

	/** Moves the start of the buy-out of the non-unique item to the date its flag starts. */
	public void updateNonUniqueMBYOStartDate(long nonUniqueItemID, Date startDate) throws ServerArchipelException
	{
		update("update NONUNIQUEITEMMBYO set FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONUNIQUEITEM_ID = ?", nonUniqueItemID, startDate);
	}

	private void update(String sql, long itemID, Date startDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			stmt = con.prepareStatement(sql);
			stmt.setDate(1, startDate);
			stmt.setLong(2, ServerSessionMgr.getCurrentSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, itemID);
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
