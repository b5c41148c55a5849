package obvatia.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Reads and writes the BLOB column of a row through two statements of its delegate: the load
 * statement selects the column by the row's key, the store statement sets it ("set COL = ?")
 * by the same key. The key is the id, and for rows with two key parts a type number after it.
 */
public class BlobPDHelper
{
	private final String loadBlob;
	private final String storeBlob;

	public BlobPDHelper(String loadBlob, String storeBlob)
	{
		this.loadBlob = loadBlob;
		this.storeBlob = storeBlob;
	}

	/** The blob of the row with the id; null when the row or its blob is missing. */
	public byte[] loadInfo(long id) throws ServerArchipelException
	{
		return load(id, null);
	}

	/** The blob of the row with the id and type; null when the row or its blob is missing. */
	public byte[] loadInfo(long id, int type) throws ServerArchipelException
	{
		return load(id, type);
	}

	/** Writes the blob into the row with the id. */
	public void storeBlob(long id, byte[] data) throws ServerArchipelException
	{
		store(id, null, data);
	}

	/** Writes the blob into the row with the id and type. */
	public void storeBlob(long id, byte[] data, int type) throws ServerArchipelException
	{
		store(id, type, data);
	}

	private byte[] load(long id, Integer type) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Runs on the thread's transaction connection; only the result set and statement are
			// closed here.
			stmt = Transaction.getConnection().prepareStatement(loadBlob);
			// The load statement binds the id first and the type, when given, second.
			stmt.setLong(1, id);
			if ( type != null )
				stmt.setInt(2, type);
			rs = stmt.executeQuery();
			// Only the first row is read; a null column also gives null.
			return rs.next() ? rs.getBytes(1) : null;
		}
		catch ( SQLException e)
		{
			// Null is returned only if handle returns instead of throwing.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private void store(long id, Integer type, byte[] data) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(storeBlob);
			// Null data writes SQL NULL, clearing the blob instead of skipping the write.
			if ( data == null )
				stmt.setNull(1, Types.BLOB);
			else
				stmt.setBytes(1, data);
			// The blob is parameter 1 of the store statement, so the key starts at 2: id, then
			// type at 3.
			stmt.setLong(2, id);
			if ( type != null )
				stmt.setInt(3, type);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
