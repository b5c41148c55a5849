/*
 * Maps sort batch objects to SORTBATCH rows and runs a few targeted queries and updates on them.
 * The SQL built in the constructor, bind and loadInfo share one column order: COLUMNS, then the
 * id. A column added to COLUMNS must therefore be bound and read at the same position in both
 * methods. Linked definition, plant and day are stored as ids; null or non-positive ids are
 * written as NULL and read back as null links. The query and update methods prepare their own
 * statements on the transaction's connection and pass SQL errors to ExceptionHandlerServer.
 */
package obvatia.dal.delivery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.SortBatch;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the sort batches (table SORTBATCH): the batches of a sort batch definition per date, status 0 while new (not sorted). */
@Repository
public class PDSortBatch extends PersistenceDelegate<SortBatch> implements IPDSortBatch
{
	private static final String COLUMNS = "SORTBATCHDEFINITION_ID, PLANT_ID, DAY_ID, BATCHNUMBER, BATCHDATE, DESCRIPTION, COLOR, STATUS, SHAREDBUFFERRAIL, "
			+ "BYPASSSORTING, NUMBEROFGARMENTS, NUMBEROFGARMENTSINSCAN, NUMBEROFGARMENTSNOINSCAN, NUMBEROFGARMENTSTOTAL, SYSTEMUSER_ID, TIMESTAMP";

	public PDSortBatch()
	{
		// getParams(17) gives the placeholders for the 16 columns of COLUMNS plus SORTBATCH_ID.
		CREATE = "insert into SORTBATCH (" + COLUMNS + ", SORTBATCH_ID) values (" + getParams(17) + ")";
		LOAD = "select " + COLUMNS + " from SORTBATCH where SORTBATCH_ID = ?";
		// Each comma becomes " = ?," and a final " = ?" closes the last column, so "A, B" turns
		// into "A = ?, B = ?"; the id is the 17th parameter, in the where clause, just as it is
		// last in CREATE.
		STORE = "update SORTBATCH set " + COLUMNS.replace(",", " = ?,") + " = ? where SORTBATCH_ID = ?";
		REMOVE = "delete from SORTBATCH where SORTBATCH_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SORTBATCH where SORTBATCH_ID = ? for update";
		TABLENAME = "SORTBATCH";
		TABLENAME_ID = "SORTBATCH_ID";
	}

	/** The columns of the properties PLANT, DAY and SORTBATCHDEFINITION; the others name their columns. */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// The property is matched ignoring case and then upper-cased, so "plant" yields PLANT_ID.
		if ( "PLANT".equalsIgnoreCase(property) || "DAY".equalsIgnoreCase(property) || "SORTBATCHDEFINITION".equalsIgnoreCase(property) )
			return property.toUpperCase() + "_ID";
		return null;
	}

	@Override
	public long create(PreparedStatement stmt, SortBatch sortBatch, long sysUserID) throws Exception
	{
		sortBatch.setID(getTableNextID(Transaction.getConnection(), "SORTBATCH"));
		// The id must be set before bind, which writes it as the last parameter.
		bind(stmt, sortBatch, sysUserID);
		stmt.executeUpdate();
		return sortBatch.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SortBatch sortBatch, long sysUserID) throws Exception
	{
		bind(stmt, sortBatch, sysUserID);
		// Zero updated rows means no batch has this id, reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, SortBatch sb, long sysUserID) throws SQLException
	{
		// Parameters follow the order of COLUMNS exactly, and the counter reaches 17 for the id.
		int i = 1;
		setID(stmt, i++, sb.getSortBatchDefinition());
		setID(stmt, i++, sb.getPlant());
		setID(stmt, i++, sb.getDay());
		stmt.setInt(i++, sb.getBatchNumber());
		stmt.setDate(i++, sb.getBatchDate());
		stmt.setString(i++, sb.getDescription());
		stmt.setString(i++, sb.getColor());
		stmt.setInt(i++, sb.getStatus());
		// Flags are stored as "Y" or "N" and read back by comparing with "Y", so any other stored
		// value loads as false.
		stmt.setString(i++, sb.isSharedBufferRail() ? "Y" : "N");
		stmt.setString(i++, sb.isByPasssorting() ? "Y" : "N");
		stmt.setLong(i++, sb.getNumberOfGarments());
		stmt.setLong(i++, sb.getNumberOfGarmentsInscan());
		stmt.setLong(i++, sb.getNumberOfGarmentsNoInscan());
		stmt.setLong(i++, sb.getNumberOfGarmentsTotal());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, sb.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// A missing link or an id of 0 or less becomes SQL NULL; this is the inverse of loadInfo,
		// where a NULL column read as 0 gives a null link.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortBatch sb) throws Exception
	{
		stmt.setLong(1, sb.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int i = 1;
			// getLong returns 0 for a NULL column, and the id > 0 test turns that into a null
			// link; the linked objects carry only their id.
			long id = rs.getLong(i++);
			sb.setSortBatchDefinition(id > 0 ? new SortBatchDefinition(id) : null);
			id = rs.getLong(i++);
			sb.setPlant(id > 0 ? new Plant(id) : null);
			id = rs.getLong(i++);
			sb.setDay(id > 0 ? new Day(id) : null);
			sb.setBatchNumber(rs.getInt(i++));
			sb.setBatchDate(rs.getDate(i++));
			sb.setDescription(rs.getString(i++));
			sb.setColor(rs.getString(i++));
			sb.setStatus(rs.getInt(i++));
			sb.setSharedBufferRail("Y".equals(rs.getString(i++)));
			sb.setByPasssorting("Y".equals(rs.getString(i++)));
			sb.setNumberOfGarments(rs.getLong(i++));
			sb.setNumberOfGarmentsInscan(rs.getLong(i++));
			sb.setNumberOfGarmentsNoInscan(rs.getLong(i++));
			sb.setNumberOfGarmentsTotal(rs.getLong(i++));
			sb.setSystemUserID(rs.getLong(i++));
			sb.setTimestamp(rs.getTimestamp(i));
		}
	}

	/** True unless garments of the route stop lie in a new (status 0, not yet sorted) sort batch of the definition. */
	@Override
	public boolean isSortBatchSorted(long routeStopID, long sortBatchDefinitionID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select 1 from SORTBATCHCONTENTS SBC join SORTBATCH SB on SB.SORTBATCH_ID = SBC.SORTBATCH_ID "
					+ "where SBC.ROUTESTOP_ID = ? and SB.SORTBATCHDEFINITION_ID = ? and SB.STATUS = 0");
			stmt.setLong(1, routeStopID);
			stmt.setLong(2, sortBatchDefinitionID);
			rs = stmt.executeQuery();
			// Only the existence of a row is checked, so one matching garment is enough to return
			// false.
			return !rs.next();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// If the handler returns instead of throwing, the result is false.
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void removeRecords(String table, String keyColumn, long key) throws ServerArchipelException
	{
		// No value is passed, so the key is bound as the only parameter.
		update("delete from " + table + " where " + keyColumn + " = ?", null, key);
	}

	/** Adds the number moved to the batch's number of garments. */
	@Override
	public void updateSortBatchMoveStop(long sortBatchID, int numberMoved) throws ServerArchipelException
	{
		// coalesce treats a NULL count as 0, so a batch with no count and 5 moved ends at 5; a
		// negative number lowers the count.
		update("update SORTBATCH set NUMBEROFGARMENTS = coalesce(NUMBEROFGARMENTS, 0) + ? where SORTBATCH_ID = ?", Integer.valueOf(numberMoved), sortBatchID);
	}

	/** Runs the statement with the value (when given) and the id as its parameters. */
	private static void update(String sql, Integer value, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			int i = 1;
			// With a value, the value is parameter 1 and the id is parameter 2; without one, the
			// id is parameter 1.
			if ( value != null )
				stmt.setInt(i++, value.intValue());
			stmt.setLong(i, id);
			// The updated row count is not checked, so an unknown id changes nothing and raises no
			// error.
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
}
