/*
 * Persists the embroidery colors of a line through the PDPOChild base, with one bind method
 * filling both the insert and the update. Because the insert lists its ID column last, as the
 * update's where clause does, the same parameter order serves both. create and store copy the
 * parent ID onto the color before binding, so each row is written under the line passed in. A
 * missing color is written as NULL and read back as null. loadAll returns the colors of one line
 * ordered by sequence number.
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
import obvatia.bl.garment.EmbroideryColor;
import obvatia.bl.product.Color;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The embroidery colors of a customer emblem template line (EMBROIDERYCOLOR), children of
 * the line EMBLEMTEMPLATELINE_ID names, in sequence order: loaded and stored with the line.
 */
@Repository
public class PDEmbroideryColor extends PDPOChild<EmbroideryColor>
{
	private static final String COLUMNS = "EMBROIDERYCOLOR_ID, EMBLEMTEMPLATELINE_ID, SEQUENCENUMBER, COLOR_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDEmbroideryColor()
	{
		// EMBROIDERYCOLOR_ID is the last column here, matching the position of the where parameter
		// in the update, which lets bind write the ID as parameter 6 for both.
		super("insert into EMBROIDERYCOLOR (EMBLEMTEMPLATELINE_ID, SEQUENCENUMBER, COLOR_ID, SYSTEMUSER_ID, TIMESTAMP, EMBROIDERYCOLOR_ID) values ("
				+ getParams(6) + ")",
				"update EMBROIDERYCOLOR set EMBLEMTEMPLATELINE_ID = ?, SEQUENCENUMBER = ?, COLOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBROIDERYCOLOR_ID = ?",
				"delete from EMBROIDERYCOLOR where EMBROIDERYCOLOR_ID = ?");
		LOAD = "select " + COLUMNS + " from EMBROIDERYCOLOR where EMBROIDERYCOLOR_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from EMBROIDERYCOLOR where EMBROIDERYCOLOR_ID = ? for update";
		TABLENAME = "EMBROIDERYCOLOR";
		TABLENAME_ID = "EMBROIDERYCOLOR_ID";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		// The parent ID is a plain field on the color rather than a line object.
		return ((EmbroideryColor) po).getEmblemTemplateLineID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, EmbroideryColor po, long sysUserID) throws Exception
	{
		// the new id is returned, not set here, so that storeAll marks the color as stored
		long id = getTableNextID(Transaction.getConnection(), "EMBROIDERYCOLOR");
		// The parent ID is set first because bind reads it from po for parameter 1.
		po.setEmblemTemplateLineID(parentID);
		bind(stmt, po, sysUserID, id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, EmbroideryColor po, long sysUserID) throws Exception
	{
		// The update writes EMBLEMTEMPLATELINE_ID too, so storing under another parentID moves the
		// color to that line.
		po.setEmblemTemplateLineID(parentID);
		bind(stmt, po, sysUserID, po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, EmbroideryColor po, long sysUserID, long id) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, po.getEmblemTemplateLineID());
		stmt.setInt(i++, po.getSequenceNumber());
		// A color without a Color object is stored as NULL in COLOR_ID.
		if ( po.getColor() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getColor().getID());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, id);
	}

	private static EmbroideryColor read(ResultSet rs, EmbroideryColor po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setEmblemTemplateLineID(rs.getLong(2));
		po.setSequenceNumber(rs.getInt(3));
		// getLong returns 0 for SQL NULL, so wasNull is what tells a missing color from an ID of
		// 0.
		long colorID = rs.getLong(4);
		po.setColor(rs.wasNull() ? null : new Color(colorID));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmbroideryColor po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
	}

	@Override
	public ArrayList<EmbroideryColor> loadAll(long parentID) throws ServerArchipelException
	{
		ArrayList<EmbroideryColor> children = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The sequence number sets the list order.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from EMBROIDERYCOLOR where EMBLEMTEMPLATELINE_ID = ? order by SEQUENCENUMBER");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while ( rs.next())
				children.add(read(rs, new EmbroideryColor()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// An empty list is returned when the line has no colors.
		return children;
	}
}
