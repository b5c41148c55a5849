/*
 * Stores, loads and queries the boxes of a packing note on top of PersistenceDelegate. The
 * constructor fills the base class's SQL strings, create and store write an object through bind,
 * and loadInfo and query read rows back through read. Both bind and read walk the columns in
 * COLUMNS order, so those two methods, COLUMNS and the STORE statement must change together. Both
 * lookups, existsBoxLabelWithNumber and getNextBoxLabelNumber, run query on the note id.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteBox;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/** Persistence of the boxes of a packing note (PACKINGNOTEBOX), numbered per note. */
@Repository
public class PDPackingNoteBox extends PersistenceDelegate<PackingNoteBox> implements IPDPackingNoteBox
{
	private static final String COLUMNS = "PACKINGNOTEBOX_ID, PACKINGNOTE_ID, BOXNUMBER, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select " + COLUMNS + " from PACKINGNOTEBOX ";

	/**
	 * Sets the statements the base class runs. CREATE takes 5 placeholders, one for each name in
	 * COLUMNS.
	 */
	public PDPackingNoteBox()
	{
		CREATE = "insert into PACKINGNOTEBOX (" + COLUMNS + ") values (" + getParams(5) + ")";
		STORE = "update PACKINGNOTEBOX set PACKINGNOTE_ID = ?, BOXNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTEBOX_ID = ?";
		REMOVE = "delete from PACKINGNOTEBOX where PACKINGNOTEBOX_ID = ?";
		LOAD = SELECT + "where PACKINGNOTEBOX_ID = ?";
		// Locks the row and reads back who last changed it and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTEBOX where PACKINGNOTEBOX_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteBox po, long sysUserID) throws Exception
	{
		// The new id comes from the table's id source on the current transaction's connection and
		// is bound first, so bind fills placeholders 2 to 5.
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTEBOX");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteBox po, long sysUserID) throws Exception
	{
		// bind fills placeholders 1 to 4 (note, number, user, time) and returns 5, which is the id
		// placeholder of the where clause.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// An update that changes no row means the id is no longer in the table, and it is reported
		// as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id; returns the next index. */
	private static int bind(PreparedStatement stmt, int idx, PackingNoteBox po, long sysUserID) throws SQLException
	{
		setID(stmt, idx++, po.getPackingNote());
		stmt.setInt(idx++, po.getBoxNumber());
		stmt.setLong(idx++, sysUserID);
		// Every create and store stamps the current time, whatever timestamp the object holds.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	/**
	 * Writes the object's id, or SQL NULL when the object is missing or its id is 0 or below.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	/**
	 * The statement belongs to the caller. Only its one parameter, the id, is bound here, and only
	 * the result set is closed.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteBox po) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS (the id first) into the object. */
	private static void read(ResultSet rs, PackingNoteBox po) throws SQLException
	{
		// Reading starts at column 2 because column 1, the id, is read by the caller into the
		// constructor.
		int idx = 2;
		long id;
		id = rs.getLong(idx++);
		// JDBC reads a NULL note id as 0, so a missing note leaves the box without a note.
		po.setPackingNote(id > 0 ? new PackingNote(id) : null);
		po.setBoxNumber(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx));
	}

	/** The objects the statement selects (COLUMNS first), with the parameters bound in order. */
	private ArrayList<PackingNoteBox> query(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<PackingNoteBox> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Parameters are bound with setObject in order, so the placeholders in the SQL must
			// match params one to one.
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PackingNoteBox po = new PackingNoteBox(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		}
		catch (SQLException e)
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
	public long existsBoxLabelWithNumber(long packingNoteID, int boxNumber) throws ServerArchipelException
	{
		// Returns the id of the first matching box, or -1 when the note has no box with that
		// number.
		ArrayList<PackingNoteBox> boxes = query(SELECT + "where PACKINGNOTE_ID = ? and BOXNUMBER = ?", packingNoteID, boxNumber);
		return boxes.isEmpty() ? -1 : boxes.get(0).getID();
	}

	/** The highest box number of the note plus 1; when completed (everything delivered is boxed) no new box is started and the highest number is kept. */
	@Override
	public int getNextBoxLabelNumber(long packingNoteID, boolean completed) throws ServerArchipelException
	{
		// Example: boxes numbered 1, 2 and 4 give last 4, so the result is 4 when completed and 5
		// otherwise. A note with no box gives 1 either way, because last stays 0.
		int last = 0;
		for (PackingNoteBox box : query(SELECT + "where PACKINGNOTE_ID = ?", packingNoteID))
			last = Math.max(last, box.getBoxNumber());
		return completed && last > 0 ? last : last + 1;
	}
}
