/*
 * Persists MULTIREADSCANBATCHCONTENTS rows, one per ID code read into a sub batch of a multi-read
 * scan batch, and serves the stack checks that look at a batch's reads. The insert, the load and
 * the three list queries share COLUMNS and SELECT. Every row goes through read, which expects the
 * key first and then the columns in COLUMNS order. createOrUpdateContentsForVirtualBundles
 * refreshes the read time of a code read again in the same sub batch instead of adding a row. The
 * grouped lists show each code once per batch by taking its row with the lowest key, and UNKNOWN
 * narrows a list to codes that no unique item carries.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The ID codes read into a multi-read scan batch (MULTIREADSCANBATCHCONTENTS), per sub batch (a
 * stack), with the time they were last read and the container they were read in.
 */
@Repository
public class PDMultiReadScanBatchContents extends PersistenceDelegate<MultiReadScanBatchContents> implements IPDMultiReadScanBatchContents
{
	/**
	 * Seven columns, in the order create binds them and read reads them after the key.
	 */
	private static final String COLUMNS = "MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, LASTSCANTIMESTAMP, UNIQUEITEMBATCHNUMBER, SYSTEMUSER_ID, TIMESTAMP";
	/**
	 * Puts the key first and ends with a space, so a caller appends either where or the alias C
	 * and a where clause.
	 */
	private static final String SELECT = "select MULTIREADSCANBATCHCONTENTS_ID, " + COLUMNS + " from MULTIREADSCANBATCHCONTENTS ";
	/** an ID code that is the primary or secondary id of no unique item */
	private static final String UNKNOWN = "not exists (select 1 from UNIQUEITEM UI where UI.PRIMARYID = C.IDCODE or UI.SECONDARYID = C.IDCODE)";

	public PDMultiReadScanBatchContents()
	{
		// Seven column values and then the key: eight placeholders, with the key last.
		CREATE = "insert into MULTIREADSCANBATCHCONTENTS (" + COLUMNS + ", MULTIREADSCANBATCHCONTENTS_ID) values (?, ?, ?, ?, ?, ?, ?, ?)";
		// No alias is used here, and the key comes first, so read can fill the whole line.
		LOAD = SELECT + "where MULTIREADSCANBATCHCONTENTS_ID = ?";
		TABLENAME = "MULTIREADSCANBATCHCONTENTS";
		TABLENAME_ID = "MULTIREADSCANBATCHCONTENTS_ID";
	}

	@Override
	public long create(PreparedStatement stmt, MultiReadScanBatchContents line, long sysUserID) throws Exception
	{
		// The key is set on the line first because it is bound last and returned.
		line.setID(getTableNextID(Transaction.getConnection(), "MULTIREADSCANBATCHCONTENTS"));
		int i = 1;
		// The batch must be set; a null batch fails here.
		stmt.setLong(i++, line.getMultiReadScanBatch().getID());
		stmt.setInt(i++, line.getSubBatchNumber());
		stmt.setString(i++, line.getIDCode());
		// A line with no read time gets the insert time.
		stmt.setTimestamp(i++, line.getLastScanTimestamp() != null ? line.getLastScanTimestamp() : new Timestamp(System.currentTimeMillis()));
		if ( line.getUniqueItemBatchNumber() != null )
			stmt.setString(i++, line.getUniqueItemBatchNumber());
		else
			stmt.setNull(i++, Types.VARCHAR);
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, line.getID());
		stmt.executeUpdate();
		return line.getID();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MultiReadScanBatchContents line) throws Exception
	{
		stmt.setLong(1, line.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, line);
		}
	}

	private static MultiReadScanBatchContents read(ResultSet rs, MultiReadScanBatchContents line) throws SQLException
	{
		// Starts at 1 because SELECT puts the key first. It returns the line so the list queries
		// can pass read as their row mapper.
		int i = 1;
		line.setID(rs.getLong(i++));
		// The batch object is built from its ID alone.
		line.setMultiReadScanBatch(new MultiReadScanBatch(rs.getLong(i++)));
		line.setSubBatchNumber(rs.getInt(i++));
		line.setIDCode(rs.getString(i++));
		line.setLastScanTimestamp(rs.getTimestamp(i++));
		line.setUniqueItemBatchNumber(rs.getString(i++));
		line.setSystemUserID(rs.getLong(i++));
		line.setTimestamp(rs.getTimestamp(i));
		return line;
	}

	/** A code read again in the sub batch (a virtual bundle) only gets the time of its last read; a new one is added. */
	@Override
	public void createOrUpdateContentsForVirtualBundles(MultiReadScanBatchContents line) throws ServerArchipelException
	{
		// Matches on batch, sub batch and code, and every matching row is refreshed. The read time
		// becomes now, not the line's own LASTSCANTIMESTAMP.
		int updated = GarmentJdbc.update("update MULTIREADSCANBATCHCONTENTS set LASTSCANTIMESTAMP = ?, TIMESTAMP = ? where MULTIREADSCANBATCH_ID = ? "
				+ "and SUBBATCHNUMBER = ? and IDCODE = ?", new Timestamp(System.currentTimeMillis()), new Timestamp(System.currentTimeMillis()),
				line.getMultiReadScanBatch().getID(), line.getSubBatchNumber(), line.getIDCode());
		// A new row is inserted only when no row matched. For example, a code first seen in sub
		// batch 2 is added there even if it was already read in sub batch 1.
		if ( updated == 0 )
			create(line);
	}

	/** The codes of the whole batch, each once (its first read), in reading order. */
	@Override
	public ArrayList getBatchContentsForStackCheckGrouped(long multiReadScanBatchID) throws ServerArchipelException
	{
		// The correlated subquery keeps, for each code, the row with the lowest key in the whole
		// batch, across sub batches. A code read in sub batches 1 and 3 appears once, with its sub
		// batch 1 row.
		return new ArrayList<>(GarmentJdbc.queryList(SELECT + "C where C.MULTIREADSCANBATCH_ID = ? and C.MULTIREADSCANBATCHCONTENTS_ID = "
				+ "(select min(C2.MULTIREADSCANBATCHCONTENTS_ID) from MULTIREADSCANBATCHCONTENTS C2 where C2.MULTIREADSCANBATCH_ID = C.MULTIREADSCANBATCH_ID "
				+ "and C2.IDCODE = C.IDCODE) order by C.MULTIREADSCANBATCHCONTENTS_ID", rs -> read(rs, new MultiReadScanBatchContents()), multiReadScanBatchID));
	}

	/** The codes of the batch that are no garment's, each once. */
	@Override
	public ArrayList getExceptionLinesForStackCheckGrouped(long multiReadScanBatchID) throws ServerArchipelException
	{
		// Same grouping, limited by UNKNOWN to codes that match no unique item's primary or
		// secondary id. UNKNOWN refers to the alias C, so the query needs it.
		return new ArrayList<>(GarmentJdbc.queryList(SELECT + "C where C.MULTIREADSCANBATCH_ID = ? and " + UNKNOWN + " and C.MULTIREADSCANBATCHCONTENTS_ID = "
				+ "(select min(C2.MULTIREADSCANBATCHCONTENTS_ID) from MULTIREADSCANBATCHCONTENTS C2 where C2.MULTIREADSCANBATCH_ID = C.MULTIREADSCANBATCH_ID "
				+ "and C2.IDCODE = C.IDCODE) order by C.MULTIREADSCANBATCHCONTENTS_ID", rs -> read(rs, new MultiReadScanBatchContents()), multiReadScanBatchID));
	}

	/** The reads of the sub batch, in reading order. */
	@Override
	public ArrayList getBatchContentsForStackCheck(long multiReadScanBatchID, int subBatchNumber) throws ServerArchipelException
	{
		// Not grouped: a code read twice in the sub batch appears twice.
		return new ArrayList<>(GarmentJdbc.queryList(SELECT + "C where C.MULTIREADSCANBATCH_ID = ? and C.SUBBATCHNUMBER = ? order by C.MULTIREADSCANBATCHCONTENTS_ID",
				rs -> read(rs, new MultiReadScanBatchContents()), multiReadScanBatchID, subBatchNumber));
	}
}
