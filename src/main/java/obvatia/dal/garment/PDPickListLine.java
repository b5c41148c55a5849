/*
 * Maps pick list lines to PICKLISTLINE rows and loads each line's locations with it. create draws
 * a new id before binding, and create and store share a bind that writes the id last. loadInfo
 * reads the line first and then fills its location list from a second query. Deleting by grade
 * reservation removes the child rows before the lines themselves.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The lines of pick lists (PICKLISTLINE): the stock (grade reservation, stock type) to pick, at the locations in PICKLISTLINELOCATION. */
@Repository
public class PDPickListLine extends PersistenceDelegate<PickListLine> implements IPDPickListLine
{
	public PDPickListLine()
	{
		// The id is last in both the insert and STORE, so bind fills parameters 1 to 5 the same
		// way for both.
		CREATE = "insert into PICKLISTLINE (STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, SYSTEMUSER_ID, TIMESTAMP, PICKLISTLINE_ID) values (" + getParams(5) + ")";
		LOAD = "select PICKLISTLINE_ID, STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, SYSTEMUSER_ID, TIMESTAMP from PICKLISTLINE where PICKLISTLINE_ID = ?";
		STORE = "update PICKLISTLINE set STOCKRESERVATIONPERGRADE_ID = ?, STOCKTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINE_ID = ?";
		REMOVE = "delete from PICKLISTLINE where PICKLISTLINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PICKLISTLINE where PICKLISTLINE_ID = ? for update";
		TABLENAME = "PICKLISTLINE";
		TABLENAME_ID = "PICKLISTLINE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, PickListLine po, long sysUserID) throws Exception
	{
		// The id must be on the line before bind writes it into parameter 5.
		po.setID(getTableNextID(Transaction.getConnection(), "PICKLISTLINE"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PickListLine po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, PickListLine l, long sysUserID) throws SQLException
	{
		// A missing or unsaved grade reservation is stored as NULL.
		if ( l.getStockReservationPerGrade() != null && l.getStockReservationPerGrade().getID() > 0 )
			stmt.setLong(1, l.getStockReservationPerGrade().getID());
		else
			stmt.setNull(1, Types.NUMERIC);
		stmt.setInt(2, l.getStockType());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, l.getID());
	}

	/** Loads the line with its locations. */
	@Override
	public void loadInfo(PreparedStatement stmt, PickListLine l) throws Exception
	{
		stmt.setLong(1, l.getID());
		try (ResultSet rs = reload(stmt, l))
		{
			l.setID(rs.getLong(1));
			long id = rs.getLong(2);
			// A NULL reservation reads as 0 through getLong and becomes null.
			l.setStockReservationPerGrade(id > 0 ? new StockReservationPerGrade(id) : null);
			l.setStockType(rs.getInt(3));
			l.setSystemUserID(rs.getLong(4));
			l.setTimestamp(rs.getTimestamp(5));
		}
		// The locations are read after the line's result set is closed, in PICKLISTLINELOCATION_ID
		// order, and copied into a new ArrayList.
		l.setAllPickListLineLocation(new ArrayList<>(GarmentJdbc.queryList("select PICKLISTLINELOCATION_ID, STOCKROOMLOCATION_ID from PICKLISTLINELOCATION "
				+ "where PICKLISTLINE_ID = ? order by PICKLISTLINELOCATION_ID", rs -> {
					PickListLineLocation location = new PickListLineLocation(rs.getLong(1));
					long locationID = rs.getLong(2);
					// A NULL stock room location id reads as 0 and is kept as a null location.
					location.setStockRoomLocation(locationID > 0 ? new StockRoomLocation(locationID) : null);
					return location;
				}, l.getID())));
	}

	/** Deletes the lines of the stock reservation per grade with their locations and origins; a failure is logged. */
	@Override
	public void deletePickListLineForStockReservationPerGradeId(Long stockReservationPerGradeId)
	{
		try
		{
			// This subquery is shared by both child deletes and selects the lines by their
			// reservation.
			String lines = "select PICKLISTLINE_ID from PICKLISTLINE where STOCKRESERVATIONPERGRADE_ID = ?";
			// The child rows go first. Once the PICKLISTLINE rows are deleted, this subquery finds
			// no lines, so their location and origin rows would be left behind.
			GarmentJdbc.update("delete from PICKLISTLINELOCATION where PICKLISTLINE_ID in (" + lines + ")", stockReservationPerGradeId);
			GarmentJdbc.update("delete from PICKLISTLINEORIGIN where PICKLISTLINE_ID in (" + lines + ")", stockReservationPerGradeId);
			GarmentJdbc.update("delete from PICKLISTLINE where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeId);
		}
		catch ( ServerArchipelException e)
		{
			// The error is logged and not rethrown, so the caller sees no failure. Deletes that
			// already ran in this call are not undone here.
			logger.error("Deleting the pick list lines of stock reservation per grade " + stockReservationPerGradeId + " failed", e);
		}
	}
}
