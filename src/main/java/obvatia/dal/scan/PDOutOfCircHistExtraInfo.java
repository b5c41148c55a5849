/*
 * Persists OUTOFCIRCHISTEXTRAINFO rows, which hold the charge reason and forgiveness figures of an
 * out of circulation history line. create and store share bind for the seven data columns. bind
 * returns the next free index, so the key can come before the columns in the insert and after them
 * in the update. createOrStore looks up the row by its history line when the object has no key
 * yet, then updates that row or inserts a new one, so a second save for the same history line
 * reuses the first row.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.scan.OutOfCircHistExtraInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The extra info of out of circulation history lines (OUTOFCIRCHISTEXTRAINFO), one row per history line. */
@Repository
public class PDOutOfCircHistExtraInfo extends PersistenceDelegate<OutOfCircHistExtraInfo> implements IPDOutOfCircHistExtraInfo
{
	/**
	 * The seven data columns in bind's order; LOAD reads them back at indices 1 to 7.
	 */
	private static final String COLUMNS = "OUTOFCIRCULATIONHISTORY_ID, RVCHARGEREASONCODE_ID, FORGIVEAMOUNTSELECTED, FORGIVENESSAMOUNT, "
			+ "FORGIVENESSPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";

	public PDOutOfCircHistExtraInfo()
	{
		// The key comes first here, then COLUMNS: eight placeholders. STORE is the other way
		// round, with the key last.
		CREATE = "insert into OUTOFCIRCHISTEXTRAINFO (OUTOFCIRCHISTEXTRAINFO_ID, " + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update OUTOFCIRCHISTEXTRAINFO set OUTOFCIRCULATIONHISTORY_ID = ?, RVCHARGEREASONCODE_ID = ?, FORGIVEAMOUNTSELECTED = ?, "
				+ "FORGIVENESSAMOUNT = ?, FORGIVENESSPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where OUTOFCIRCHISTEXTRAINFO_ID = ?";
		LOAD = "select " + COLUMNS + " from OUTOFCIRCHISTEXTRAINFO where OUTOFCIRCHISTEXTRAINFO_ID = ?";
		REMOVE = "delete from OUTOFCIRCHISTEXTRAINFO where OUTOFCIRCHISTEXTRAINFO_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, OutOfCircHistExtraInfo info, long sysUserID) throws Exception
	{
		// The key takes parameter 1, so bind starts at 2.
		long id = getTableNextID("OUTOFCIRCHISTEXTRAINFO");
		stmt.setLong(1, id);
		bind(stmt, 2, info, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, OutOfCircHistExtraInfo info, long sysUserID) throws Exception
	{
		// bind starts at 1 and returns 8, the index of the where key.
		int idx = bind(stmt, 1, info, sysUserID);
		stmt.setLong(idx, info.getID());
		// No row updated means the key does not exist.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, int idx, OutOfCircHistExtraInfo info, long sysUserID) throws SQLException
	{
		stmt.setLong(idx++, info.getOutOfCirculationHistoryID());
		stmt.setLong(idx++, info.getRvChargeReasonCodeID());
		// Stored as Y or N; loadInfo treats anything but Y as false.
		stmt.setString(idx++, info.isForgiveAmountSelected() ? "Y" : "N");
		stmt.setDouble(idx++, info.getForgivenessAmount());
		stmt.setDouble(idx++, info.getForgivenessPercentage());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// One past the timestamp: 9 when create starts at 2, and 8 when store starts at 1.
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OutOfCircHistExtraInfo info) throws Exception
	{
		stmt.setLong(1, info.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			info.setOutOfCirculationHistoryID(rs.getLong(1));
			info.setRvChargeReasonCodeID(rs.getLong(2));
			info.setForgiveAmountSelected("Y".equals(rs.getString(3)));
			info.setForgivenessAmount(rs.getDouble(4));
			info.setForgivenessPercentage(rs.getDouble(5));
			info.setSystemUserID(rs.getLong(6));
			info.setTimestamp(rs.getTimestamp(7));
		}
	}

	/** The extra info row of its history line is stored when there is one, else created. */
	@Override
	public void createOrStore(OutOfCircHistExtraInfo extraInfo) throws ServerArchipelException
	{
		// With no key yet, the row of the same history line is looked up, and its key is taken, or
		// -1 when there is none.
		if ( extraInfo.getID() <= 0 )
			extraInfo.setID(findIDForHistory(extraInfo.getOutOfCirculationHistoryID()));
		// A positive key updates that row. Otherwise a new row is inserted and its key is kept on
		// the object.
		if ( extraInfo.getID() > 0 )
			store(extraInfo);
		else
			extraInfo.setID(create(extraInfo));
	}

	private long findIDForHistory(long outOfCirculationHistoryID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(
					"select OUTOFCIRCHISTEXTRAINFO_ID from OUTOFCIRCHISTEXTRAINFO where OUTOFCIRCULATIONHISTORY_ID = ?");
			stmt.setLong(1, outOfCirculationHistoryID);
			rs = stmt.executeQuery();
			// -1 when the history line has no extra info. If it has several rows, the first one
			// returned is used, since the query has no order.
			return rs.next() ? rs.getLong(1) : -1;
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
