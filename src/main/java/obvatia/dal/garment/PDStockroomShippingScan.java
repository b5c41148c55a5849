/*
 * Maps the records of unique items scanned at a workstation against a work order line to rows of
 * STOCKROOMSHIPPINGSCAN. create gives the record a new table id and then binds it, store rebinds
 * it against the update and fails when no row matches, and loadInfo reads it back. The parameter
 * and column positions are written out as fixed numbers rather than counted.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.StockroomShippingScan;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** The unique items scanned at a workstation for shipping from the stock room on a work order line (STOCKROOMSHIPPINGSCAN). */
@Repository
public class PDStockroomShippingScan extends PersistenceDelegate<StockroomShippingScan> implements IPDStockroomShippingScan
{
	/**
	 * Five columns; with the id they make the six parameters of the insert and the update.
	 */
	private static final String COLUMNS = "WORKORDERLINE_ID, WORKSTATION_ID, UNIQUEITEM_LINK_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDStockroomShippingScan()
	{
		CREATE = "insert into STOCKROOMSHIPPINGSCAN (" + COLUMNS + ", STOCKROOMSHIPPINGSCAN_ID) values (" + getParams(6) + ")";
		LOAD = "select STOCKROOMSHIPPINGSCAN_ID, " + COLUMNS + " from STOCKROOMSHIPPINGSCAN where STOCKROOMSHIPPINGSCAN_ID = ?";
		// The comma replacement yields "WORKORDERLINE_ID = ?, ..., TIMESTAMP = ?" followed by the
		// id, so the update uses the same positions 1 to 6 as the insert.
		STORE = "update STOCKROOMSHIPPINGSCAN set " + COLUMNS.replace(",", " = ?,") + " = ? where STOCKROOMSHIPPINGSCAN_ID = ?";
		REMOVE = "delete from STOCKROOMSHIPPINGSCAN where STOCKROOMSHIPPINGSCAN_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKROOMSHIPPINGSCAN where STOCKROOMSHIPPINGSCAN_ID = ? for update";
		TABLENAME = "STOCKROOMSHIPPINGSCAN";
		TABLENAME_ID = "STOCKROOMSHIPPINGSCAN_ID";
	}

	@Override
	public long create(PreparedStatement stmt, StockroomShippingScan po, long sysUserID) throws Exception
	{
		po.setID(getTableNextID(Transaction.getConnection(), "STOCKROOMSHIPPINGSCAN"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StockroomShippingScan po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * The positions are fixed: 1 to 3 are the links, 4 is the user, 5 is the time and 6 is the id.
	 * A new column means renumbering both this method and loadInfo.
	 */
	private static void bind(PreparedStatement stmt, StockroomShippingScan s, long sysUserID) throws SQLException
	{
		setID(stmt, 1, s.getWorkOrderLine());
		setID(stmt, 2, s.getWorkstation());
		// The unique item is stored in UNIQUEITEM_LINK_ID, and null or unsaved becomes SQL NULL.
		setID(stmt, 3, s.getUniqueItem());
		stmt.setLong(4, sysUserID);
		// The time of the write, not a value held by the object.
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(6, s.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockroomShippingScan s) throws Exception
	{
		stmt.setLong(1, s.getID());
		try (ResultSet rs = reload(stmt, s))
		{
			long id;
			// Column 1 is the id, because the select puts it before COLUMNS.
			s.setID(rs.getLong(1));
			s.setWorkOrderLine((id = rs.getLong(2)) > 0 ? new WorkOrderLine(id) : null);
			s.setWorkstation((id = rs.getLong(3)) > 0 ? new Workstation(id) : null);
			// A NULL column reads as 0 and so gives a null item.
			s.setUniqueItem((id = rs.getLong(4)) > 0 ? new UniqueItemLink(id) : null);
			s.setSystemUserID(rs.getLong(5));
			s.setTimestamp(rs.getTimestamp(6));
		}
	}
}
