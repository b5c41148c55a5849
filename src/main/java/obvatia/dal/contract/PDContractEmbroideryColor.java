/*
 * Persists the embroidery colors of one emblem template line as children handled through
 * PDPOChild. create and store receive the parent line's id and write it into the object before
 * binding. loadAll reads every color of a line by sequence number. The insert and update share one
 * parameter layout with the row id last, so a single bind serves both. A missing color maps to a
 * NULL COLOR_ID and back to null.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractEmbroideryColor;
import obvatia.bl.product.Color;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The embroidery colors of a contract emblem template line (CONTRACTEMBROIDERYCOLOR), children of
 * the line CONTRACTEMBTEMPLINE_ID names, in sequence order: loaded and stored with the line.
 */
@Repository
public class PDContractEmbroideryColor extends PDPOChild<ContractEmbroideryColor>
{
	/**
	 * Shared by LOAD and loadAll so that read's fixed positions 1 to 6 fit both result sets.
	 */
	private static final String COLUMNS = "CONTRACTEMBROIDERYCOLOR_ID, CONTRACTEMBTEMPLINE_ID, SEQUENCENUMBER, COLOR_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDContractEmbroideryColor()
	{
		// The id column comes last in the insert, as in the update's where clause, so bind writes
		// the same six values for either statement.
		super("insert into CONTRACTEMBROIDERYCOLOR (CONTRACTEMBTEMPLINE_ID, SEQUENCENUMBER, COLOR_ID, SYSTEMUSER_ID, TIMESTAMP, CONTRACTEMBROIDERYCOLOR_ID) values ("
				+ getParams(6) + ")",
				"update CONTRACTEMBROIDERYCOLOR set CONTRACTEMBTEMPLINE_ID = ?, SEQUENCENUMBER = ?, COLOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTEMBROIDERYCOLOR_ID = ?",
				"delete from CONTRACTEMBROIDERYCOLOR where CONTRACTEMBROIDERYCOLOR_ID = ?");
		LOAD = "select " + COLUMNS + " from CONTRACTEMBROIDERYCOLOR where CONTRACTEMBROIDERYCOLOR_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBROIDERYCOLOR where CONTRACTEMBROIDERYCOLOR_ID = ? for update";
		TABLENAME = "CONTRACTEMBROIDERYCOLOR";
		TABLENAME_ID = "CONTRACTEMBROIDERYCOLOR_ID";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		// Gives the line the color belongs to; the cast expects a ContractEmbroideryColor.
		return ((ContractEmbroideryColor) po).getContractEmbTempLineID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ContractEmbroideryColor po, long sysUserID) throws Exception
	{
		// The parent id handed in overwrites whatever line id the object held, so the row is
		// written under that line.
		po.setContractEmbTempLineID(parentID);
		// The id must be set before bind, which writes po.getID() as its last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "CONTRACTEMBROIDERYCOLOR"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ContractEmbroideryColor po, long sysUserID) throws Exception
	{
		po.setContractEmbTempLineID(parentID);
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ContractEmbroideryColor po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, po.getContractEmbTempLineID());
		stmt.setInt(i++, po.getSequenceNumber());
		// A null color is written as SQL NULL of type NUMERIC; otherwise the color's id is
		// written.
		if ( po.getColor() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getColor().getID());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// The last parameter is the row id: the id column on insert, the where key on update.
		stmt.setLong(i, po.getID());
	}

	private static ContractEmbroideryColor read(ResultSet rs, ContractEmbroideryColor po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setContractEmbTempLineID(rs.getLong(2));
		po.setSequenceNumber(rs.getInt(3));
		// getLong gives 0 for SQL NULL, so wasNull distinguishes a null column from an id of 0. A
		// present id becomes a Color holding only that id.
		long colorID = rs.getLong(4);
		po.setColor(rs.wasNull() ? null : new Color(colorID));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractEmbroideryColor po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			// read does not call next; it takes the row the result set from reload currently
			// stands on.
			read(rs, po);
		}
	}

	@Override
	public ArrayList<ContractEmbroideryColor> loadAll(long parentID) throws ServerArchipelException
	{
		ArrayList<ContractEmbroideryColor> children = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Ordering by SEQUENCENUMBER makes list order follow sequence order. A line without
			// colors gives an empty list.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from CONTRACTEMBROIDERYCOLOR where CONTRACTEMBTEMPLINE_ID = ? order by SEQUENCENUMBER");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while ( rs.next())
				children.add(read(rs, new ContractEmbroideryColor()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return children;
	}
}
