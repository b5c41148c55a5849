/*
 * Keeps the sort address of a reason code per plant in SORTADDRESSPERREASONCODE, the plant coming
 * from the business unit of the current session. getPlantID gives -1 when that plant cannot be
 * found, and then getSortAddress returns null and storeSortAddress writes nothing. Storing is an
 * update, followed by an insert only when no row was changed. Any exception is passed to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The sort address of a reason code, kept per plant (the plant of the current business unit). */
@Repository
public class PDSortAddressReasonCode implements IPersistenceDelegateBasic
{
	private Session getSession()
	{
		return ServerSessionMgr.getCurrentSession();
	}

	/**
	 * -1 stands for no plant; both callers stop on a negative ID.
	 */
	private long getPlantID()
	{
		Session session = getSession();
		// Tested link by link so that no step calls a method on null.
		if ( session == null || session.getCurrentBusinessUnit() == null || session.getCurrentBusinessUnit().getPlant() == null )
			return -1;
		return session.getCurrentBusinessUnit().getPlant().getID();
	}

	/** The sort address of the reason code in the current plant; null when none is kept. */
	public String getSortAddress(long reasonCodeID) throws ServerArchipelException
	{
		long plantID = getPlantID();
		if ( plantID < 0 )
			return null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement("select SARC.SORTADDRESS from SORTADDRESSPERREASONCODE SARC where SARC.PLANT_ID = ? and SARC.REASONCODE_ID = ?");
			stmt.setLong(1, plantID);
			stmt.setLong(2, reasonCodeID);
			rs = stmt.executeQuery();
			// Only the first row is read; with none the method falls through to return null.
			if ( rs.next() )
				return rs.getString(1);
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Also the result when handle returns after a failure.
		return null;
	}

	/** Writes the sort address of the reason code for the current plant: updates the row, or inserts one when there is none. */
	public void storeSortAddress(long reasonCodeID, String sortAddress) throws ServerArchipelException
	{
		long plantID = getPlantID();
		if ( plantID < 0 )
			return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// Taken once so an insert after an update that changed nothing writes the same user
			// and time.
			long sysUserID = ServerSessionMgr.getCurrentSysUserID();
			Timestamp now = new Timestamp(System.currentTimeMillis());
			stmt = con.prepareStatement("update SORTADDRESSPERREASONCODE set SORTADDRESS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANT_ID = ? and REASONCODE_ID = ?");
			stmt.setString(1, sortAddress);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, now);
			stmt.setLong(4, plantID);
			stmt.setLong(5, reasonCodeID);
			// No row changed means none exists for this plant and reason code, so one is inserted;
			// when a row exists the update alone suffices.
			if ( stmt.executeUpdate() == 0 )
			{
				// Closed here because stmt is reassigned and the finally block closes only the
				// last statement.
				stmt.close();
				stmt = con.prepareStatement("insert into SORTADDRESSPERREASONCODE (PLANT_ID, REASONCODE_ID, SORTADDRESS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)");
				stmt.setLong(1, plantID);
				stmt.setLong(2, reasonCodeID);
				stmt.setString(3, sortAddress);
				stmt.setLong(4, sysUserID);
				stmt.setTimestamp(5, now);
				stmt.executeUpdate();
			}
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closes the update statement, or the insert statement when one was made.
			DbUtils.close(stmt);
		}
	}
}
