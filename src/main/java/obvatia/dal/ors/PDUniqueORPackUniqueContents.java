/*
 * Maps the unique item that fills an OR pack contents line to a UNIQUEORPACKUNIQUECONTENTS row
 * keyed by that line's id. The constructor fills the SQL strings that the PersistenceDelegate base
 * runs. create and store share bind, since CREATE and STORE both take the unique item, user and
 * timestamp, followed by the key. loadInfo rebuilds the contents line and the unique item from the
 * LOAD row.
 */
package obvatia.dal.ors;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.ors.UniqueORPackContents;
import obvatia.bl.ors.UniqueORPackUniqueContents;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/**
 * The unique items filling OR pack contents lines (UNIQUEORPACKUNIQUECONTENTS); a row is keyed by
 * its contents line, so the object's ID is the UNIQUEORPACKCONTENTS_ID.
 */
@Repository
public class PDUniqueORPackUniqueContents extends PersistenceDelegate<UniqueORPackUniqueContents> implements IPDUniqueORPackUniqueContents
{
	public PDUniqueORPackUniqueContents()
	{
		// No id is generated here: the key is the contents line's id, placed last.
		CREATE = "insert into UNIQUEORPACKUNIQUECONTENTS (UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP, UNIQUEORPACKCONTENTS_ID) values (?, ?, ?, ?)";
		LOAD = "select UNIQUEORPACKCONTENTS_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACKUNIQUECONTENTS where UNIQUEORPACKCONTENTS_ID = ?";
		STORE = "update UNIQUEORPACKUNIQUECONTENTS set UNIQUEITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEORPACKCONTENTS_ID = ?";
		REMOVE = "delete from UNIQUEORPACKUNIQUECONTENTS where UNIQUEORPACKCONTENTS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACKUNIQUECONTENTS where UNIQUEORPACKCONTENTS_ID = ? for update";
		TABLENAME = "UNIQUEORPACKUNIQUECONTENTS";
		TABLENAME_ID = "UNIQUEORPACKCONTENTS_ID";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueORPackUniqueContents contents, long sysUserID) throws Exception
	{
		// Without a contents line, the ID already set on the object is inserted as the key.
		if ( contents.getUniqueORPackContents() != null )
			contents.setID(contents.getUniqueORPackContents().getID());
		bind(stmt, contents, sysUserID);
		stmt.executeUpdate();
		return contents.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueORPackUniqueContents contents, long sysUserID) throws Exception
	{
		bind(stmt, contents, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, UniqueORPackUniqueContents contents, long sysUserID) throws SQLException
	{
		// A missing unique item is stored as NULL, which leaves the contents line unfilled.
		if ( contents.getUniqueItem() != null )
			stmt.setLong(1, contents.getUniqueItem().getID());
		else
			stmt.setNull(1, Types.NUMERIC);
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		// Placeholder 4 is the key, which is the insert's last value or the update's where key.
		stmt.setLong(4, contents.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueORPackUniqueContents contents) throws Exception
	{
		stmt.setLong(1, contents.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the key, which is the contents line's own id, so the line is rebuilt
			// from it.
			contents.setUniqueORPackContents(new UniqueORPackContents(rs.getLong(1)));
			long uniqueItemID = rs.getLong(2);
			// wasNull is checked right after getLong, because getLong returns 0 for a null column;
			// a null column becomes a missing unique item.
			contents.setUniqueItem(rs.wasNull() ? null : new UniqueItemPool(uniqueItemID));
			contents.setSystemUserID(rs.getLong(3));
			contents.setTimestamp(rs.getTimestamp(4));
		}
	}
}
