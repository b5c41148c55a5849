/*
 * Loads the lost-in-plant entries of a unique item: loadInfo refreshes one entry by its id through
 * LOAD, and loadAll reads all entries of an item in id order. Both read only the id and the loss
 * status, columns 1 and 2 of SELECT.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItemLostInPlant;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The times a garment went lost in the plant (UNIQUEITEMLOSTINPLANT), children of the unique
 * item, read with it: loss status 0 is a loss still open.
 */
@Repository
public class PDUniqueItemLostInPlant extends PDPOChild<UniqueItemLostInPlant>
{
	private static final String SELECT = "select UNIQUEITEMLOSTINPLANT_ID, LOSSSTATUS from UNIQUEITEMLOSTINPLANT ";

	public PDUniqueItemLostInPlant()
	{
		LOAD = SELECT + "where UNIQUEITEMLOSTINPLANT_ID = ?";
		TABLENAME = "UNIQUEITEMLOSTINPLANT";
		TABLENAME_ID = "UNIQUEITEMLOSTINPLANT_ID";
	}

	/** The entry knows no unique item of its own; loadAll hands it on. */
	@Override
	protected long getParentID(PersistentObject po)
	{
		return -1;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemLostInPlant po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			// Column 2 of SELECT is the loss status; the id in column 1 is already known.
			po.setLossStatus(rs.getInt(2));
		}
	}

	@Override
	public ArrayList<UniqueItemLostInPlant> loadAll(long uniqueItemID) throws ServerArchipelException
	{
		ArrayList<UniqueItemLostInPlant> entries = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Ordered by entry id, so the list order is stable between calls.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where UNIQUEITEM_ID = ? order by UNIQUEITEMLOSTINPLANT_ID");
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			while ( rs.next())
			{
				UniqueItemLostInPlant entry = new UniqueItemLostInPlant();
				// Each entry gets only its id and loss status.
				entry.setID(rs.getLong(1));
				entry.setLossStatus(rs.getInt(2));
				entries.add(entry);
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// An item without entries yields an empty list, never null.
		return entries;
	}
}
