/*
 * Answers single-value lookups by passing them to HelperService.getObjectByCode and turning its
 * ExhaustedResultSetException into a null result.
 */
package obvatia.dal.applicationaccess;

import org.springframework.stereotype.Repository;

import obvatia.bl.HelperService;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

/** Reads of single values of the application server's tables, through HelperService's lookups. */
@Repository
public class PDApplicationServer implements IPDApplicationServer
{
	@Override
	public <T> T getObjectByCode(String table, String resultColumn, int count, String[] fieldNames, Object[] values, Class<T> type)
			throws ServerArchipelException
	{
		try
		{
			return HelperService.getObjectByCode(table, resultColumn, count, fieldNames, values, type);
		}
		catch ( ExhaustedResultSetException e)
		{
			// A missing row arrives as ExhaustedResultSetException; any other
			// ServerArchipelException still reaches the caller.
			return null;
		}
	}
}
