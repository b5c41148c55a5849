/*
 * Maps rag reasons to their table. create takes a new id, and both create and store use bind. bind
 * puts the charge flag, user and write time at positions 1 to 3 and the id at 4, which is the
 * order of the insert columns and of the update with its where clause.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.scan.RagReason;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** The rag reasons (RAGREASON); flags are stored as Y/N. */
@Repository
public class PDRagReason extends PersistenceDelegate<RagReason> implements IPDRagReason
{
	public PDRagReason()
	{
		CREATE = "insert into RAGREASON (CHARGERESIDUALVALUE, SYSTEMUSER_ID, TIMESTAMP, RAGREASON_ID) values (?, ?, ?, ?)";
		LOAD = "select RAGREASON_ID, CHARGERESIDUALVALUE, SYSTEMUSER_ID, TIMESTAMP from RAGREASON where RAGREASON_ID = ?";
		STORE = "update RAGREASON set CHARGERESIDUALVALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RAGREASON_ID = ?";
		REMOVE = "delete from RAGREASON where RAGREASON_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RAGREASON where RAGREASON_ID = ? for update";
		TABLENAME = "RAGREASON";
		TABLENAME_ID = "RAGREASON_ID";
	}

	@Override
	public long create(PreparedStatement stmt, RagReason ragReason, long sysUserID) throws Exception
	{
		// The id must be on the object before bind runs, because bind writes it as parameter 4.
		ragReason.setID(getTableNextID(Transaction.getConnection(), "RAGREASON"));
		bind(stmt, ragReason, sysUserID);
		stmt.executeUpdate();
		return ragReason.getID();
	}

	@Override
	public void store(PreparedStatement stmt, RagReason ragReason, long sysUserID) throws Exception
	{
		bind(stmt, ragReason, sysUserID);
		// Zero rows updated is reported as a NO_DATA_FOUND error.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, RagReason ragReason, long sysUserID) throws SQLException
	{
		stmt.setString(1, ragReason.isChargeResidualValue() ? "Y" : "N");
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, ragReason.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RagReason ragReason) throws Exception
	{
		stmt.setLong(1, ragReason.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the id; any value other than Y reads as not charging residual value.
			ragReason.setChargeResidualValue("Y".equals(rs.getString(2)));
			ragReason.setSystemUserID(rs.getLong(3));
			ragReason.setTimestamp(rs.getTimestamp(4));
		}
	}
}
