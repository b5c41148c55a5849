/*
 * Maps SORTBATCHCONTENTS rows to contents objects and moves contents between sort batches and
 * route stops. The constructor's SQL, bind and read share fixed column orders. bind writes sort
 * batch, user, timestamp and id. read expects id, sort batch, user and timestamp, which is the
 * order of LOAD and of the route stop query. A linked sort batch is stored by id and comes back as
 * a SortBatch holding only that id. The query and update methods prepare their own statements and
 * pass SQL errors to ExceptionHandlerServer.
 */
package obvatia.dal.delivery;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.delivery.SortBatch;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the contents of sort batches (table SORTBATCHCONTENTS): the garments of route stops in a sort batch. */
@Repository
public class PDSortBatchContents extends PersistenceDelegate<SortBatchContents> implements IPDSortBatchContents
{
	public PDSortBatchContents()
	{
		// getParams(4) supplies the four placeholders; the id is last in both CREATE and STORE, so
		// one bind serves both.
		CREATE = "insert into SORTBATCHCONTENTS (SORTBATCH_ID, SYSTEMUSER_ID, TIMESTAMP, SORTBATCHCONTENTS_ID) values (" + getParams(4) + ")";
		LOAD = "select SORTBATCHCONTENTS_ID, SORTBATCH_ID, SYSTEMUSER_ID, TIMESTAMP from SORTBATCHCONTENTS where SORTBATCHCONTENTS_ID = ?";
		STORE = "update SORTBATCHCONTENTS set SORTBATCH_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTBATCHCONTENTS_ID = ?";
		REMOVE = "delete from SORTBATCHCONTENTS where SORTBATCHCONTENTS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SORTBATCHCONTENTS where SORTBATCHCONTENTS_ID = ? for update";
		TABLENAME = "SORTBATCHCONTENTS";
		TABLENAME_ID = "SORTBATCHCONTENTS_ID";
	}

	@Override
	public long create(PreparedStatement stmt, SortBatchContents contents, long sysUserID) throws Exception
	{
		// The id is assigned before bind, which writes it as parameter 4.
		contents.setID(getTableNextID(Transaction.getConnection(), "SORTBATCHCONTENTS"));
		bind(stmt, contents, sysUserID);
		stmt.executeUpdate();
		return contents.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SortBatchContents contents, long sysUserID) throws Exception
	{
		bind(stmt, contents, sysUserID);
		// No updated row means the id is unknown, reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, SortBatchContents contents, long sysUserID) throws SQLException
	{
		// A missing batch or an id of 0 or less is written as NULL, and read turns a NULL back
		// into a null batch.
		if ( contents.getSortBatch() != null && contents.getSortBatch().getID() > 0 )
			stmt.setLong(1, contents.getSortBatch().getID());
		else
			stmt.setNull(1, Types.NUMERIC);
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, contents.getID());
	}

	/**
	 * Reads the current row into the given object and returns it, so callers can pass a new
	 * instance inline.
	 */
	private static SortBatchContents read(ResultSet rs, SortBatchContents contents) throws SQLException
	{
		contents.setID(rs.getLong(1));
		// getLong yields 0 for NULL, hence the > 0 test.
		long sortBatchID = rs.getLong(2);
		contents.setSortBatch(sortBatchID > 0 ? new SortBatch(sortBatchID) : null);
		contents.setSystemUserID(rs.getLong(3));
		contents.setTimestamp(rs.getTimestamp(4));
		return contents;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortBatchContents contents) throws Exception
	{
		stmt.setLong(1, contents.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, contents);
		}
	}

	/** The contents of the route stop in new (status 0) sort batches, of the batch date when given, grouped by sort batch. */
	@Override
	public ArrayList getNewSortBatchesForRouteStop(long routeStopID, Date batchDate) throws ServerArchipelException
	{
		ArrayList<SortBatchContents> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The date filter is appended only when a date is given, which is why parameter 2 is
			// bound only then; ordering by sort batch id keeps each batch's contents together.
			stmt = Transaction.getConnection().prepareStatement("select SBC.SORTBATCHCONTENTS_ID, SBC.SORTBATCH_ID, SBC.SYSTEMUSER_ID, SBC.TIMESTAMP "
					+ "from SORTBATCHCONTENTS SBC join SORTBATCH SB on SB.SORTBATCH_ID = SBC.SORTBATCH_ID where SBC.ROUTESTOP_ID = ? and SB.STATUS = 0"
					+ (batchDate != null ? " and SB.BATCHDATE = ?" : "") + " order by SBC.SORTBATCH_ID, SBC.SORTBATCHCONTENTS_ID");
			stmt.setLong(1, routeStopID);
			if ( batchDate != null )
				stmt.setDate(2, batchDate);
			rs = stmt.executeQuery();
			// If the handler returns after an SQL error, the list holds the rows read before the
			// error, possibly none.
			while ( rs.next() )
				result.add(read(rs, new SortBatchContents()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public void updateSortBatchAndRS(long sortBatchContentsID, long sortBatchID, long routeStopID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Both the batch and the route stop are overwritten, and the updated row count is not
			// checked.
			stmt = Transaction.getConnection().prepareStatement("update SORTBATCHCONTENTS set SORTBATCH_ID = ?, ROUTESTOP_ID = ? where SORTBATCHCONTENTS_ID = ?");
			stmt.setLong(1, sortBatchID);
			stmt.setLong(2, routeStopID);
			stmt.setLong(3, sortBatchContentsID);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** Moves the contents of each exported batch (SortBatch) into the sort batch; the sorting kind does not change the link. */
	@Override
	public void updateSortbatchContentsFromExport(ArrayList batches, long sortBatchID, boolean alternateSorting) throws ServerArchipelException
	{
		// A null or empty list returns before any statement is prepared.
		if ( batches == null || batches.isEmpty() )
			return;
		PreparedStatement stmt = null;
		try
		{
			// One prepared statement is queued once per batch with JDBC batching, and each run
			// re-points every content of that batch's id to sortBatchID.
			stmt = Transaction.getConnection().prepareStatement("update SORTBATCHCONTENTS set SORTBATCH_ID = ? where SORTBATCH_ID = ?");
			for ( Object batch : batches )
			{
				stmt.setLong(1, sortBatchID);
				// Each element must be a SortBatch, or the cast throws ClassCastException.
				stmt.setLong(2, ((SortBatch) batch).getID());
				stmt.addBatch();
			}
			// Example: batches with ids 7 and 9 and a sortBatchID of 12 move all contents of 7 and
			// 9 to batch 12 in one executeBatch call.
			stmt.executeBatch();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
