package obvatia.dal.applicationaccess;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** Reads of single values of the application server's tables. */
public interface IPDApplicationServer extends IPersistenceDelegateBasic
{
	/** The value of the column of the row found by the key columns and values, converted to the type; null when there is no row. */
	<T> T getObjectByCode(String table, String resultColumn, int count, String[] fieldNames, Object[] values, Class<T> type) throws ServerArchipelException;
}
