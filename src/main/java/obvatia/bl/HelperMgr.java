/*
 * Reads or sets one column of a table row for callers outside the services, each call in its own
 * transaction. getIDByCode turns a missing row into NoDataFoundException; updateColumn commits its
 * write.
 */
package obvatia.bl;

import java.util.Collections;

import org.springframework.stereotype.Service;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

@Service
public class HelperMgr implements IHelperMgr
{
	private HelperService helperService;

	@Override
	@AbsTransactional
	public long getIDByCode(String table, String keyColumn, String resultColumn, Object keyValue) throws ServerArchipelException
	{
		try
		{
			return HelperService.getIDByCode(table, keyColumn, resultColumn, keyValue);
		}
		catch ( ExhaustedResultSetException e)
		{
			// The lookup's missing-row exception becomes the NoDataFoundException that IHelperMgr
			// promises its callers.
			throw new NoDataFoundException(e.getMessage(), null);
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateColumn(String table, String column, long id, Object value) throws ServerArchipelException
	{
		// For table CUSTOMER the key column is CUSTOMER_ID; zero rows updated means no row has
		// that id, which is thrown rather than ignored.
		if ( helperService.updateColumns(table, table + "_ID", id, Collections.singletonMap(column, value)) == 0 )
			throw new NoDataFoundException("No " + table + " row with id " + id, null);
	}
}
