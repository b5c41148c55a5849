/*
 * Reads and writes the emblems of work order lines in WORKORDERLINEEMBLEM through JDBC. create and
 * store fill a statement the caller supplies through bind, after getParentID finds the owning
 * line, and loadInfo and loadAll fill emblems through read. bind, read and the SQL built in the
 * constructor all use the single column order of COLUMNS.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Placement;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the emblems of work order lines (WORKORDERLINEEMBLEM), children of the line. */
@Repository
public class PDWorkOrderLineEmblem extends PDPOChild<WorkOrderLineEmblem> implements IPDWorkOrderLineEmblem
{
	/**
	 * These 14 columns fix the placeholder order in bind and the result order in read. The emblem
	 * id comes last in both the insert and the update, so together they take 15 parameters.
	 */
	private static final String COLUMNS = "WORKORDERLINE_ID, EMBLEMTEMPLATELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, PLACEMENT_ID, ATTACHMENTBY, "
			+ "EMBROIDERYLETTERING, EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3, QTYREQUESTED, QTYISSUED, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select WORKORDERLINEEMBLEM_ID, " + COLUMNS + " from WORKORDERLINEEMBLEM ";

	public PDWorkOrderLineEmblem()
	{
		super("insert into WORKORDERLINEEMBLEM (" + COLUMNS + ", WORKORDERLINEEMBLEM_ID) values (" + getParams(15) + ")",
				"update WORKORDERLINEEMBLEM set " + COLUMNS.replace(",", " = ?,") + " = ? where WORKORDERLINEEMBLEM_ID = ?",
				"delete from WORKORDERLINEEMBLEM where WORKORDERLINEEMBLEM_ID = ?");
		// Takes one parameter, the emblem id, which loadInfo binds at position 1.
		LOAD = SELECT + "where WORKORDERLINEEMBLEM_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINEEMBLEM where WORKORDERLINEEMBLEM_ID = ? for update";
		TABLENAME = "WORKORDERLINEEMBLEM";
		TABLENAME_ID = "WORKORDERLINEEMBLEM_ID";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		// Returns -1 when there is no line, and bind then writes WORKORDERLINE_ID as NULL.
		WorkOrderLine line = ((WorkOrderLineEmblem) po).getWorkOrderLine();
		return line != null ? line.getID() : -1;
	}

	@Override
	public long create(PreparedStatement stmt, WorkOrderLineEmblem po, long sysUserID) throws Exception
	{
		return create(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WorkOrderLineEmblem po, long sysUserID) throws Exception
	{
		// The id is set before bind, which writes it into the last placeholder; the caller also
		// gets it back.
		po.setID(getTableNextID(Transaction.getConnection(), "WORKORDERLINEEMBLEM"));
		bind(stmt, parentID, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WorkOrderLineEmblem po, long sysUserID) throws Exception
	{
		store(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WorkOrderLineEmblem po, long sysUserID) throws Exception
	{
		bind(stmt, parentID, po, sysUserID);
		// An update that touches no row fails with NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * The four references are checked for null here; each missing one, and any id of 0 or less, is
	 * stored as NULL. The user and the current time go at 13 and 14, and the emblem id at 15.
	 */
	private static void bind(PreparedStatement stmt, long parentID, WorkOrderLineEmblem e, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, parentID);
		setID(stmt, i++, e.getEmblemTemplateLine() != null ? e.getEmblemTemplateLine().getID() : -1);
		setID(stmt, i++, e.getProduct() != null ? e.getProduct().getID() : -1);
		setID(stmt, i++, e.getSizeDefinition() != null ? e.getSizeDefinition().getID() : -1);
		setID(stmt, i++, e.getPlacement() != null ? e.getPlacement().getID() : -1);
		stmt.setInt(i++, e.getAttachmentBy());
		stmt.setString(i++, e.isEmbroideryLettering() ? "Y" : "N");
		stmt.setString(i++, e.getEmbroideryLetteringLine1());
		stmt.setString(i++, e.getEmbroideryLetteringLine2());
		stmt.setString(i++, e.getEmbroideryLetteringLine3());
		stmt.setInt(i++, e.getQtyRequested());
		stmt.setInt(i++, e.getQtyIssued());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, e.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException
	{
		if ( id > 0 )
			stmt.setLong(idx, id);
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	private static long id(ResultSet rs, int idx) throws SQLException
	{
		// Tells NULL apart from a stored 0, so that read leaves a missing reference null.
		long id = rs.getLong(idx);
		return rs.wasNull() ? -1 : id;
	}

	private static WorkOrderLineEmblem read(ResultSet rs, WorkOrderLineEmblem e) throws SQLException
	{
		int i = 1;
		long id;
		// Follows the column order of SELECT. References hold only their ids, NULL quantities read
		// as 0, and lettering is true only for 'Y'.
		e.setID(rs.getLong(i++));
		e.setWorkOrderLine((id = id(rs, i++)) > 0 ? new WorkOrderLine(id) : null);
		e.setEmblemTemplateLine((id = id(rs, i++)) > 0 ? new EmblemTemplateLine(id) : null);
		e.setProduct((id = id(rs, i++)) > 0 ? new Product(id) : null);
		e.setSizeDefinition((id = id(rs, i++)) > 0 ? new SizeDefinition(id) : null);
		e.setPlacement((id = id(rs, i++)) > 0 ? new Placement(id) : null);
		e.setAttachmentBy(rs.getInt(i++));
		e.setEmbroideryLettering("Y".equals(rs.getString(i++)));
		e.setEmbroideryLetteringLine1(rs.getString(i++));
		e.setEmbroideryLetteringLine2(rs.getString(i++));
		e.setEmbroideryLetteringLine3(rs.getString(i++));
		e.setQtyRequested(rs.getInt(i++));
		e.setQtyIssued(rs.getInt(i++));
		e.setSystemUserID(rs.getLong(i++));
		e.setTimestamp(rs.getTimestamp(i));
		e.setDbFlag('X');
		return e;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrderLineEmblem po) throws Exception
	{
		stmt.setLong(1, po.getID());
		// The result set is closed automatically after read, even when read fails.
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
	}

	@Override
	public ArrayList<WorkOrderLineEmblem> loadAll(long workOrderLineID) throws ServerArchipelException
	{
		// Emblems come back in emblem id order.
		return new ArrayList<>(GarmentJdbc.queryList(SELECT + "where WORKORDERLINE_ID = ? order by WORKORDERLINEEMBLEM_ID", rs -> read(rs, new WorkOrderLineEmblem()),
				workOrderLineID));
	}
}
