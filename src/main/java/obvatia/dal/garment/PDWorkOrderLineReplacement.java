/*
 * Maps each replacement row to and from the WORKORDERLINEREPLACEMENT table through the
 * PersistenceDelegate statements set in the constructor. create and store share one binding
 * because both statements put the same five columns first and the row id sixth. loadInfo rebuilds
 * the linked objects from the id columns, and updateWorkOrderLineReplacementForIssue fills in the
 * replacement item on an open row when an item is issued.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineReplacement;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The unique items a work order line replaces (WORKORDERLINEREPLACEMENT) and the item issued in their place. */
@Repository
public class PDWorkOrderLineReplacement extends PersistenceDelegate<WorkOrderLineReplacement> implements IPDWorkOrderLineReplacement
{
	private static final String COLUMNS = "WORKORDERLINE_ID, UNIQUEITEM_LINK_ID, REPLACEMENTUNIQUEITEM_LINK_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDWorkOrderLineReplacement()
	{
		// The id comes last in the column list, so that CREATE and STORE both take it as parameter
		// 6.
		CREATE = "insert into WORKORDERLINEREPLACEMENT (" + COLUMNS + ", WORKORDERLINEREPLACEMENT_ID) values (" + getParams(6) + ")";
		LOAD = "select WORKORDERLINEREPLACEMENT_ID, " + COLUMNS + " from WORKORDERLINEREPLACEMENT where WORKORDERLINEREPLACEMENT_ID = ?";
		// Turns each comma into " = ?," and then appends " = ?", giving "WORKORDERLINE_ID = ?,
		// ..., TIMESTAMP = ? where WORKORDERLINEREPLACEMENT_ID = ?", the same parameter order as
		// CREATE.
		STORE = "update WORKORDERLINEREPLACEMENT set " + COLUMNS.replace(",", " = ?,") + " = ? where WORKORDERLINEREPLACEMENT_ID = ?";
		REMOVE = "delete from WORKORDERLINEREPLACEMENT where WORKORDERLINEREPLACEMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINEREPLACEMENT where WORKORDERLINEREPLACEMENT_ID = ? for update";
		TABLENAME = "WORKORDERLINEREPLACEMENT";
		TABLENAME_ID = "WORKORDERLINEREPLACEMENT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, WorkOrderLineReplacement po, long sysUserID) throws Exception
	{
		// The id must be set before bind, because bind writes po.getID() into parameter 6.
		po.setID(getTableNextID(Transaction.getConnection(), "WORKORDERLINEREPLACEMENT"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WorkOrderLineReplacement po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// A store that updates no row is reported as NO_DATA_FOUND rather than passing unnoticed.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, WorkOrderLineReplacement po, long sysUserID) throws SQLException
	{
		setID(stmt, 1, po.getWorkOrderLine());
		setID(stmt, 2, po.getUniqueItemLink());
		setID(stmt, 3, po.getReplacementUniqueitemLink());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(6, po.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// A missing object or an id of 0 or less is written as SQL NULL, never as the number
		// itself.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrderLineReplacement po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			// Columns are read in LOAD order, with the id first, so the indexes are shifted by one
			// from the bind order.
			long id;
			po.setID(rs.getLong(1));
			// getLong gives 0 for a NULL column, so an id of 0 or less becomes a null link.
			po.setWorkOrderLine((id = rs.getLong(2)) > 0 ? new WorkOrderLine(id) : null);
			po.setUniqueItemLink((id = rs.getLong(3)) > 0 ? new UniqueItemLink(id) : null);
			po.setReplacementUniqueitemLink((id = rs.getLong(4)) > 0 ? new UniqueItemLink(id) : null);
			po.setSystemUserID(rs.getLong(5));
			po.setTimestamp(rs.getTimestamp(6));
		}
	}

	/**
	 * The issued unique item (third argument) becomes the replacement on the line's row of the
	 * replaced item (second argument, as the issue passes it); with none (-1) on the line's first
	 * row that has no replacement yet. The wearer inventory (fourth) is not stored on the row.
	 */
	@Override
	public void updateWorkOrderLineReplacementForIssue(long workOrderLineID, long replacedUniqueItemID, long uniqueItemID, long wearerInventoryID)
			throws ServerArchipelException
	{
		// A replaced id of 0 or less matches any open row of the line; for example, -1 picks among
		// all the rows whose REPLACEMENTUNIQUEITEM_LINK_ID is still null.
		long rowID = GarmentJdbc.queryLong("select WORKORDERLINEREPLACEMENT_ID from WORKORDERLINEREPLACEMENT where WORKORDERLINE_ID = ? "
				+ "and REPLACEMENTUNIQUEITEM_LINK_ID is null and (? <= 0 or UNIQUEITEM_LINK_ID = ?) order by WORKORDERLINEREPLACEMENT_ID", workOrderLineID,
				replacedUniqueItemID, replacedUniqueItemID);
		// When no id above 0 comes back, the line is left unchanged.
		if ( rowID > 0 )
			GarmentJdbc.update("update WORKORDERLINEREPLACEMENT set REPLACEMENTUNIQUEITEM_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERLINEREPLACEMENT_ID = ?",
					uniqueItemID, getSysUserID(), new Timestamp(System.currentTimeMillis()), rowID);
	}
}
