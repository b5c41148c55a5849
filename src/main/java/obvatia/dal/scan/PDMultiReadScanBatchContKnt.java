/*
 * Persists MULTIREADSCANBATCHCONTKNT rows, each an ID code read in one sub batch of a multi-read
 * scan batch, with its scan time. The insert and the update list the same six data columns
 * followed by the key, so one bind method fills both statements. create therefore gives the line
 * its new key before binding, because bind writes the key last. store and loadInfo both report a
 * missing row as NO_DATA_FOUND.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.MultiReadScanBatchContKnt;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** The id codes read per sub-batch of multi-read scan batches (MULTIREADSCANBATCHCONTKNT). */
@Repository
public class PDMultiReadScanBatchContKnt extends PersistenceDelegate<MultiReadScanBatchContKnt> implements IPDMultiReadScanBatchContKnt
{
	public PDMultiReadScanBatchContKnt()
	{
		// The key comes last, in the same place as in the update's where clause, so bind fills the
		// same seven parameters for both statements.
		CREATE = "insert into MULTIREADSCANBATCHCONTKNT (MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, SCANTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP, MULTIREADSCANBATCHCONTKNT_ID) "
				+ "values (" + getParams(7) + ")";
		LOAD = "select MULTIREADSCANBATCHCONTKNT_ID, MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, SCANTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP from MULTIREADSCANBATCHCONTKNT "
				+ "where MULTIREADSCANBATCHCONTKNT_ID = ?";
		STORE = "update MULTIREADSCANBATCHCONTKNT set MULTIREADSCANBATCH_ID = ?, SUBBATCHNUMBER = ?, IDCODE = ?, SCANTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where MULTIREADSCANBATCHCONTKNT_ID = ?";
		REMOVE = "delete from MULTIREADSCANBATCHCONTKNT where MULTIREADSCANBATCHCONTKNT_ID = ?";
		// Reads the last user and timestamp and locks the row with for update, inside the current
		// transaction.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from MULTIREADSCANBATCHCONTKNT where MULTIREADSCANBATCHCONTKNT_ID = ? for update";
		TABLENAME = "MULTIREADSCANBATCHCONTKNT";
		TABLENAME_ID = "MULTIREADSCANBATCHCONTKNT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, MultiReadScanBatchContKnt line, long sysUserID) throws Exception
	{
		// The key must be on the line before bind runs, since bind writes line.getID() as the
		// seventh parameter.
		line.setID(getTableNextID(Transaction.getConnection(), "MULTIREADSCANBATCHCONTKNT"));
		bind(stmt, line, sysUserID);
		stmt.executeUpdate();
		return line.getID();
	}

	@Override
	public void store(PreparedStatement stmt, MultiReadScanBatchContKnt line, long sysUserID) throws Exception
	{
		bind(stmt, line, sysUserID);
		// No row updated means the key does not exist.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, MultiReadScanBatchContKnt line, long sysUserID) throws SQLException
	{
		int i = 1;
		// A line without a batch is written with a NULL batch ID.
		if ( line.getMultiReadScanBatch() != null )
			stmt.setLong(i++, line.getMultiReadScanBatch().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setInt(i++, line.getSubBatchNumber());
		stmt.setString(i++, line.getIDCode());
		stmt.setTimestamp(i++, line.getScanTimestamp());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// Parameter 7 is the new key for the insert and the where key for the update.
		stmt.setLong(i, line.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MultiReadScanBatchContKnt line) throws Exception
	{
		stmt.setLong(1, line.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the key, which is already on the line, so reading starts at 2.
			int i = 2;
			long batchID = rs.getLong(i++);
			// wasNull is needed because getLong returns 0 for NULL; only a NULL batch ID gives a
			// null batch, while a stored ID of 0 still gives a batch object.
			line.setMultiReadScanBatch(rs.wasNull() ? null : new MultiReadScanBatch(batchID));
			line.setSubBatchNumber(rs.getInt(i++));
			line.setIDCode(rs.getString(i++));
			line.setScanTimestamp(rs.getTimestamp(i++));
			line.setSystemUserID(rs.getLong(i++));
			line.setTimestamp(rs.getTimestamp(i));
		}
	}
}
