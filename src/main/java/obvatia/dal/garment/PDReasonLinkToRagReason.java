package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.ReasonLinkToRagReason;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The rag reason linked to a reason code; the link is keyed by the reason code's id. */
@Repository
public class PDReasonLinkToRagReason implements IPersistenceDelegateBasic
{
	/** Reads the rag reason of the link's reason code; the link's id becomes -1 when the reason code has no link. */
	public void loadInfo(ReasonLinkToRagReason link) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement("select RAGREASON_ID from REASONLINKTORAGREASON where REASONCODE_ID = ?");
			// The link's id must hold the reason code's id on entry; it is the key read here, and
			// -1 below tells the caller that the reason code has no row.
			stmt.setLong(1, link.getID());
			rs = stmt.executeQuery();
			if ( rs.next() )
				link.setRagReasonID(rs.getLong(1));
			else
				link.setID(-1);
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Makes the stored link of the reason code match the given one: removed when there is no link
	 * or no rag reason, else updated, or inserted when the reason code had none.
	 */
	public void createUpdateDelete(long reasonCodeID, ReasonLinkToRagReason link) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// A rag reason id of zero or less counts as no link. Deleting for a reason code
			// without a row changes nothing.
			if ( link == null || link.getRagReasonID() <= 0 )
			{
				stmt = con.prepareStatement("delete from REASONLINKTORAGREASON where REASONCODE_ID = ?");
				stmt.setLong(1, reasonCodeID);
				stmt.executeUpdate();
				return;
			}
			long sysUserID = ServerSessionMgr.getCurrentSysUserID();
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Update first and insert only when no row matched. This keeps one row per reason code
			// without reading it first.
			stmt = con.prepareStatement("update REASONLINKTORAGREASON set RAGREASON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REASONCODE_ID = ?");
			stmt.setLong(1, link.getRagReasonID());
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, now);
			stmt.setLong(4, reasonCodeID);
			if ( stmt.executeUpdate() == 0 )
			{
				// Closed here because the variable is reused for the insert, and finally closes
				// only the last statement.
				stmt.close();
				stmt = con.prepareStatement("insert into REASONLINKTORAGREASON (REASONCODE_ID, RAGREASON_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)");
				stmt.setLong(1, reasonCodeID);
				stmt.setLong(2, link.getRagReasonID());
				stmt.setLong(3, sysUserID);
				stmt.setTimestamp(4, now);
				stmt.executeUpdate();
			}
			// As in loadInfo, the link's id is the reason code's id.
			link.setID(reasonCodeID);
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
