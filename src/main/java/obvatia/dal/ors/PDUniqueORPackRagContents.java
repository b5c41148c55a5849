/*
 * Records which ragged item filled each OR pack contents line. The row's key is the contents line
 * id, not a generated one. create copies that line id onto the object and bind writes it last for
 * both insert and update. A static read method builds objects for loadInfo and for the list per
 * ragged item, and a targeted delete removes the pairing of one line with one item.
 */
package obvatia.dal.ors;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.ors.UniqueORPackContents;
import obvatia.bl.ors.UniqueORPackRagContents;
import obvatia.bl.scan.RaggedItem;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The ragged items (RAGGEDITEM_ID) that filled OR pack contents lines (UNIQUEORPACKRAGCONTENTS); a
 * row is keyed by its contents line, so the object's ID is the UNIQUEORPACKCONTENTS_ID.
 */
@Repository
public class PDUniqueORPackRagContents extends PersistenceDelegate<UniqueORPackRagContents> implements IPDUniqueORPackRagContents
{
	/**
	 * Column 1 is the contents line id, which read uses both as the object's id and as its
	 * contents line.
	 */
	private static final String SELECT = "select UNIQUEORPACKCONTENTS_ID, RAGGEDITEM_ID, SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACKRAGCONTENTS ";

	public PDUniqueORPackRagContents()
	{
		CREATE = "insert into UNIQUEORPACKRAGCONTENTS (RAGGEDITEM_ID, SYSTEMUSER_ID, TIMESTAMP, UNIQUEORPACKCONTENTS_ID) values (?, ?, ?, ?)";
		LOAD = SELECT + "where UNIQUEORPACKCONTENTS_ID = ?";
		STORE = "update UNIQUEORPACKRAGCONTENTS set RAGGEDITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEORPACKCONTENTS_ID = ?";
		REMOVE = "delete from UNIQUEORPACKRAGCONTENTS where UNIQUEORPACKCONTENTS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACKRAGCONTENTS where UNIQUEORPACKCONTENTS_ID = ? for update";
		TABLENAME = "UNIQUEORPACKRAGCONTENTS";
		TABLENAME_ID = "UNIQUEORPACKCONTENTS_ID";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueORPackRagContents contents, long sysUserID) throws Exception
	{
		// No next-id lookup: the id is the contents line's id. Without a line, the id already on
		// the object is used.
		if ( contents.getUniqueORPackContents() != null )
			contents.setID(contents.getUniqueORPackContents().getID());
		bind(stmt, contents, sysUserID);
		stmt.executeUpdate();
		return contents.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueORPackRagContents contents, long sysUserID) throws Exception
	{
		bind(stmt, contents, sysUserID);
		// An update that matches no row throws an SQLException with vendor code NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, UniqueORPackRagContents contents, long sysUserID) throws SQLException
	{
		// A missing ragged item is bound as NULL. Parameter 4 is the key for both CREATE and
		// STORE.
		if ( contents.getRaggedItem() != null )
			stmt.setLong(1, contents.getRaggedItem().getID());
		else
			stmt.setNull(1, Types.NUMERIC);
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, contents.getID());
	}

	private static UniqueORPackRagContents read(ResultSet rs) throws SQLException
	{
		UniqueORPackRagContents contents = new UniqueORPackRagContents(rs.getLong(1));
		contents.setUniqueORPackContents(new UniqueORPackContents(rs.getLong(1)));
		long raggedItemID = rs.getLong(2);
		// wasNull tells a NULL ragged item apart from an id of 0.
		contents.setRaggedItem(rs.wasNull() ? null : new RaggedItem(raggedItemID));
		contents.setSystemUserID(rs.getLong(3));
		contents.setTimestamp(rs.getTimestamp(4));
		return contents;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueORPackRagContents contents) throws Exception
	{
		stmt.setLong(1, contents.getID());
		// This method runs the query and checks for a row itself, throwing NO_DATA_FOUND when the
		// line has no row.
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// read builds a new object, so its fields are copied into the caller's object, whose
			// id is left unchanged.
			UniqueORPackRagContents read = read(rs);
			contents.setUniqueORPackContents(read.getUniqueORPackContents());
			contents.setRaggedItem(read.getRaggedItem());
			contents.setSystemUserID(read.getSystemUserID());
			contents.setTimestamp(read.getTimestamp());
		}
	}

	@Override
	public ArrayList<UniqueORPackRagContents> getAllUniqueORPackRagContentsForRaggedItem(long raggedItemID) throws ServerArchipelException
	{
		// Returns every contents line the ragged item filled, sorted by line id.
		return ORSSql.query(SELECT + "where RAGGEDITEM_ID = ? order by UNIQUEORPACKCONTENTS_ID", PDUniqueORPackRagContents::read, raggedItemID);
	}

	@Override
	public void deleteORPackRagContentsForRaggedItem(long uniqueORPackContentsID, long raggedItemID) throws ServerArchipelException
	{
		// Deletes only when both the line and the item match. If the line holds a different item,
		// no row is removed.
		ORSSql.update("delete from UNIQUEORPACKRAGCONTENTS where UNIQUEORPACKCONTENTS_ID = ? and RAGGEDITEM_ID = ?", uniqueORPackContentsID, raggedItemID);
	}
}
