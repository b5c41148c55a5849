/*
 * Keeps one reservation row per line, stock type, stock reservation per grade and sequence number,
 * with quantity as the only stored value. create and store bind the quantity first and then the
 * key, because CREATE and STORE put their columns in that same order. loadInfo, the list query and
 * single-row removal all match on the KEY columns. The helper queries sum, list or delete rows
 * without loading an object first.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the stock reserved for work order lines (WORKORDERLINERESERVATION), keyed by
 * line, stock type, stock reservation per grade and sequence number.
 */
@Repository
public class PDWorkOrderLineReservation extends PersistenceDelegate<WorkOrderLineReservation> implements IPDWorkOrderLineReservation
{
	/**
	 * The four key columns, in the order bindKey binds them.
	 */
	private static final String KEY = "WORKORDERLINE_ID = ? and STOCKTYPE = ? and STOCKRESERVATIONPERGRADE_ID = ? and SEQUENCENUMBER = ?";
	/**
	 * The column order here fixes the indexes that read uses.
	 */
	private static final String SELECT = "select WORKORDERLINE_ID, STOCKTYPE, STOCKRESERVATIONPERGRADE_ID, SEQUENCENUMBER, QUANTITY from WORKORDERLINERESERVATION ";

	public PDWorkOrderLineReservation()
	{
		// Quantity comes first to match STORE, where it is the SET value ahead of the key.
		CREATE = "insert into WORKORDERLINERESERVATION (QUANTITY, WORKORDERLINE_ID, STOCKTYPE, STOCKRESERVATIONPERGRADE_ID, SEQUENCENUMBER) values ("
				+ getParams(5) + ")";
		LOAD = SELECT + "where " + KEY;
		STORE = "update WORKORDERLINERESERVATION set QUANTITY = ? where " + KEY;
		// Unlike the other statements, REMOVE deletes every reservation row of the line, not one
		// keyed row.
		REMOVE = "delete from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?";
		TABLENAME = "WORKORDERLINERESERVATION";
		TABLENAME_ID = "WORKORDERLINE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, WorkOrderLineReservation po, long sysUserID) throws Exception
	{
		stmt.setLong(1, po.getQuantity());
		bindKey(stmt, 2, po);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WorkOrderLineReservation po, long sysUserID) throws Exception
	{
		stmt.setLong(1, po.getQuantity());
		bindKey(stmt, 2, po);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bindKey(PreparedStatement stmt, int i, WorkOrderLineReservation po) throws SQLException
	{
		// Each i++ moves to the next placeholder, so the key fills four positions starting at i.
		stmt.setLong(i++, po.getWorkOrderLineID());
		stmt.setInt(i++, po.getStocktype());
		// A reservation without a stock reservation per grade is keyed with -1, so lookups and
		// removals must pass -1 to match it.
		stmt.setLong(i++, po.getStockReservationPerGrade() != null ? po.getStockReservationPerGrade().getID() : -1);
		stmt.setInt(i, po.getSequenceNumber());
	}

	private static WorkOrderLineReservation read(ResultSet rs, WorkOrderLineReservation r) throws SQLException
	{
		r.setWorkOrderLineID(rs.getLong(1));
		r.setStocktype(rs.getInt(2));
		// A StockReservationPerGrade object is always created, even when the stored id is -1.
		r.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(3)));
		r.setSequenceNumber(rs.getShort(4));
		r.setQuantity(rs.getLong(5));
		return r;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrderLineReservation po) throws Exception
	{
		// LOAD has only the key placeholders, so binding starts at 1.
		bindKey(stmt, 1, po);
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
	}

	@Override
	public void deleteWorkOrderLineReservationForStockReservationPerGradeId(Long stockReservationPerGradeId)
	{
		try
		{
			// A failed delete is only logged, and the caller carries on as if it had worked.
			GarmentJdbc.update("delete from WORKORDERLINERESERVATION where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeId);
		}
		catch ( ServerArchipelException e)
		{
			logger.error("Deleting the work order line reservations of stock reservation per grade " + stockReservationPerGradeId + " failed", e);
		}
	}

	@Override
	public int getQuantityReservedPerWOL(long workOrderLineID) throws ServerArchipelException
	{
		// nvl makes a line without reservations give 0 instead of NULL.
		return (int) GarmentJdbc.queryLong("select nvl(sum(QUANTITY), 0) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?", workOrderLineID);
	}

	/** The reservations of the line by sequence number, their rows locked when forUpdate. */
	@Override
	public ArrayList lockAllWorkOrderlineReservation(long workOrderLineID, boolean forUpdate) throws ServerArchipelException
	{
		// Sorted by sequence number so the reservations come back in the order they were made;
		// "for update" keeps the rows locked until the transaction ends.
		return new ArrayList<>(GarmentJdbc.queryList(SELECT + "where WORKORDERLINE_ID = ? order by SEQUENCENUMBER, STOCKTYPE, STOCKRESERVATIONPERGRADE_ID"
				+ (forUpdate ? " for update" : ""), rs -> read(rs, new WorkOrderLineReservation()), workOrderLineID));
	}

	@Override
	public void removeWorkOrderLineReservation(long workOrderLineID, int stockType, long stockReservationPerGradeID, int sequenceNumber)
			throws ServerArchipelException
	{
		// Deletes at most the one row that matches all four key values.
		GarmentJdbc.update("delete from WORKORDERLINERESERVATION where " + KEY, workOrderLineID, stockType, stockReservationPerGradeID, sequenceNumber);
	}
}
