/*
 * Reads and writes proof-of-visit rows. create and store share bind, which sets the visit time,
 * barcode, scanned flag, user and write time at positions 1 to 5 and the id at 6. That order
 * matches both the insert column list, with the id last, and the update's where clause.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.Stop;
import obvatia.bl.scan.ProofOfVisitHistory;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.ors.ORSSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The proof-of-visit history of stops (PROOFOFVISITHISTORY); flags are stored as Y/N. */
@Repository
public class PDProofOfVisitHistory extends PersistenceDelegate<ProofOfVisitHistory> implements IPDProofOfVisitHistory
{
	public PDProofOfVisitHistory()
	{
		CREATE = "insert into PROOFOFVISITHISTORY (VISITDATETIME, BARCODE, SCANNED, SYSTEMUSER_ID, TIMESTAMP, PROOFOFVISITHISTORY_ID) values (" + getParams(6) + ")";
		LOAD = "select PROOFOFVISITHISTORY_ID, VISITDATETIME, BARCODE, SCANNED, SYSTEMUSER_ID, TIMESTAMP from PROOFOFVISITHISTORY where PROOFOFVISITHISTORY_ID = ?";
		STORE = "update PROOFOFVISITHISTORY set VISITDATETIME = ?, BARCODE = ?, SCANNED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PROOFOFVISITHISTORY_ID = ?";
		REMOVE = "delete from PROOFOFVISITHISTORY where PROOFOFVISITHISTORY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PROOFOFVISITHISTORY where PROOFOFVISITHISTORY_ID = ? for update";
		TABLENAME = "PROOFOFVISITHISTORY";
		TABLENAME_ID = "PROOFOFVISITHISTORY_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ProofOfVisitHistory history, long sysUserID) throws Exception
	{
		// The id is set on the object before binding because bind reads it for parameter 6.
		history.setID(getTableNextID(Transaction.getConnection(), "PROOFOFVISITHISTORY"));
		bind(stmt, history, sysUserID);
		stmt.executeUpdate();
		return history.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ProofOfVisitHistory history, long sysUserID) throws Exception
	{
		bind(stmt, history, sysUserID);
		// No row updated means the id is unknown; this is reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ProofOfVisitHistory history, long sysUserID) throws SQLException
	{
		stmt.setTimestamp(1, history.getVisitDateTime());
		stmt.setString(2, history.getBarcode());
		stmt.setString(3, history.isScanned() ? "Y" : "N");
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(6, history.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProofOfVisitHistory history) throws Exception
	{
		stmt.setLong(1, history.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// LOAD returns the id first, so the data starts at column 2; any value other than Y
			// reads as not scanned.
			history.setVisitDateTime(rs.getTimestamp(2));
			history.setBarcode(rs.getString(3));
			history.setScanned("Y".equals(rs.getString(4)));
			history.setSystemUserID(rs.getLong(5));
			history.setTimestamp(rs.getTimestamp(6));
		}
	}

	/** The history of the removed stops no longer refers to them. */
	@Override
	public void updateProofOfVisitForCancelStop(List stopList) throws ServerArchipelException
	{
		// A null list does nothing. Each element must be a Stop or the cast fails, and one update
		// per stop clears STOP_ID on every history row that points to it.
		if ( stopList == null )
			return;
		for ( Object stop : stopList )
			ORSSql.update("update PROOFOFVISITHISTORY set STOP_ID = null where STOP_ID = ?", ((Stop) stop).getID());
	}
}
