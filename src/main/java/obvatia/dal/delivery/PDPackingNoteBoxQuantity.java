/*
 * Stores, loads and queries the delivered quantity of each packing note line per box, on top of
 * PersistenceDelegate. The constructor fills the base class's SQL, create and store go through
 * bind, and loadInfo and query go through read, all in COLUMNS order. getPackingNoteBoxQuantitySum
 * totals one line's quantities over its boxes. loadAllDeliveryBoxesForDeliveryNote joins each
 * quantity to its box so it can filter by note and box number and fill in the box's note and
 * number.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteBox;
import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/** Persistence of the quantities of packing note lines put in a box (PACKINGNOTEBOXQUANTITY). */
@Repository
public class PDPackingNoteBoxQuantity extends PersistenceDelegate<PackingNoteBoxQuantity> implements IPDPackingNoteBoxQuantity
{
	private static final String COLUMNS = "PACKINGNOTEBOXQUANTITY_ID, PACKINGNOTEBOX_ID, PACKINGNOTELINE_ID, DELIVEREDQUANTITY, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select " + COLUMNS + " from PACKINGNOTEBOXQUANTITY ";

	public PDPackingNoteBoxQuantity()
	{
		// Six placeholders: the id plus the five columns that bind fills.
		CREATE = "insert into PACKINGNOTEBOXQUANTITY (" + COLUMNS + ") values (" + getParams(6) + ")";
		STORE = "update PACKINGNOTEBOXQUANTITY set PACKINGNOTEBOX_ID = ?, PACKINGNOTELINE_ID = ?, DELIVEREDQUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTEBOXQUANTITY_ID = ?";
		REMOVE = "delete from PACKINGNOTEBOXQUANTITY where PACKINGNOTEBOXQUANTITY_ID = ?";
		LOAD = SELECT + "where PACKINGNOTEBOXQUANTITY_ID = ?";
		// Locks the row and reads back who last changed it and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTEBOXQUANTITY where PACKINGNOTEBOXQUANTITY_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteBoxQuantity po, long sysUserID) throws Exception
	{
		// The id is bound at 1 and bind fills 2 to 6, which matches the column order of CREATE.
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTEBOXQUANTITY");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteBoxQuantity po, long sysUserID) throws Exception
	{
		// bind fills 1 to 5 and returns 6, the id placeholder of the where clause. An update that
		// changes no row raises NO_DATA_FOUND.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id; returns the next index. */
	private static int bind(PreparedStatement stmt, int idx, PackingNoteBoxQuantity po, long sysUserID) throws SQLException
	{
		// The box and the line are written as SQL NULL when they are unset or their id is 0 or
		// below.
		setID(stmt, idx++, po.getPackingNoteBox());
		setID(stmt, idx++, po.getPackingNoteLine());
		stmt.setInt(idx++, po.getDeliveredQuantity());
		stmt.setLong(idx++, sysUserID);
		// Every create and store stamps the current time, whatever the object holds.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	/**
	 * Writes the id, or SQL NULL for a missing object or an id of 0 or below.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteBoxQuantity po) throws Exception
	{
		// The statement belongs to the caller. Its one parameter is the id, and only the result
		// set is closed here.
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
	private static void read(ResultSet rs, PackingNoteBoxQuantity po) throws SQLException
	{
		// Column 1 is the id, which the caller passes to the constructor, so reading starts at 2.
		int idx = 2;
		long id;
		id = rs.getLong(idx++);
		// JDBC reads a NULL id as 0, so a missing box or line becomes null on the object.
		po.setPackingNoteBox(id > 0 ? new PackingNoteBox(id) : null);
		id = rs.getLong(idx++);
		po.setPackingNoteLine(id > 0 ? new PackingNoteLine(id) : null);
		po.setDeliveredQuantity(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx));
	}

	/** The objects the statement selects (COLUMNS first), with the parameters bound in order. */
	private ArrayList<PackingNoteBoxQuantity> query(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<PackingNoteBoxQuantity> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Parameters are bound with setObject in order and must match the placeholders one to
			// one.
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The id in column 1 builds the object, and read fills in the rest.
				PackingNoteBoxQuantity po = new PackingNoteBoxQuantity(rs.getLong(1));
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

	/**
	 * Example: 3 pieces in one box and 4 in another give 7.0. A line that is in no box sums to 0.
	 */
	@Override
	public double getPackingNoteBoxQuantitySum(long packingNoteLineID) throws ServerArchipelException
	{
		double sum = 0;
		for (PackingNoteBoxQuantity quantity : query(SELECT + "where PACKINGNOTELINE_ID = ?", packingNoteLineID))
			sum += quantity.getDeliveredQuantity();
		return sum;
	}

	/**
	 * The box quantities of the note (only of the box with the number when above 0) that match the
	 * conditions (on the PACKINGNOTEBOXQUANTITY columns), each with its box; with box labels usage 1
	 * only the quantities above 0. Ordered by box number and line.
	 */
	@Override
	public ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteID, int boxNumber, SelectionCriteria conditions,
			int boxLabelsUsage) throws ServerArchipelException
	{
		// A null where means there are no extra conditions. Otherwise the fragment refers to the
		// columns of the inner query, and its bind variables follow the three fixed ones.
		String where = getSQLWhere(conditions);
		// The inner query adds the box's note and number to each quantity row so the outer where
		// can filter on them. A boxNumber of 0 or below makes (? <= 0 or BOXNUMBER = ?) true and
		// keeps every box, while 3 keeps only box 3. With usage 1, quantities of 0 or less are
		// dropped.
		String sql = "select " + COLUMNS + ", BOXNUMBER from (select PNBQ.*, PNB.PACKINGNOTE_ID, PNB.BOXNUMBER from PACKINGNOTEBOXQUANTITY PNBQ, PACKINGNOTEBOX PNB "
				+ "where PNB.PACKINGNOTEBOX_ID = PNBQ.PACKINGNOTEBOX_ID) Q where PACKINGNOTE_ID = ? and (? <= 0 or BOXNUMBER = ?) "
				+ (boxLabelsUsage == 1 ? "and DELIVEREDQUANTITY > 0 " : "") + (where != null ? "and " + where + " " : "") + "order by BOXNUMBER, PACKINGNOTELINE_ID";
		ArrayList<PackingNoteBoxQuantity> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Placeholders 1 to 3 are the note and then the box number twice. The variables of the
			// conditions start at 4.
			stmt.setLong(1, packingNoteID);
			stmt.setInt(2, boxNumber);
			stmt.setInt(3, boxNumber);
			if (where != null)
				doBindVariables(4, stmt, conditions);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PackingNoteBoxQuantity quantity = new PackingNoteBoxQuantity(rs.getLong(1));
				read(rs, quantity);
				// The box read from the row carries only its id. It gets the note id the query
				// filtered on and, from the extra column, its number.
				quantity.getPackingNoteBox().setPackingNote(new PackingNote(packingNoteID));
				// COLUMNS has 6 names, so BOXNUMBER, which the outer select lists right after
				// them, is column 7.
				quantity.getPackingNoteBox().setBoxNumber(rs.getInt(COLUMNS.split(", ").length + 1));
				result.add(quantity);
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
}
