package obvatia.bl;

import obvatia.exceptions.ServerArchipelException;

/**
 * Reads and sets single columns of a row, for callers outside the server's services.
 */
public interface IHelperMgr
{
	/** The resultColumn of the row whose keyColumn is keyValue; NoDataFoundException when there is none. */
	public long getIDByCode(String table, String keyColumn, String resultColumn, Object keyValue) throws ServerArchipelException;

	/** Sets the column of the row whose id (column table_ID) is id, committing it. */
	public void updateColumn(String table, String column, long id, Object value) throws ServerArchipelException;
}
