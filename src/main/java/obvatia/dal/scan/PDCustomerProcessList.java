/*
 * Removes every CUSTOMERPROCESSLIST row of one batch job content with a single ORSSql update; a
 * content without rows deletes nothing.
 */
package obvatia.dal.scan;

import org.springframework.stereotype.Repository;

import obvatia.dal.ors.ORSSql;
import obvatia.exceptions.ServerArchipelException;

/** The customer process lists of batch job contents (CUSTOMERPROCESSLIST). */
@Repository
public class PDCustomerProcessList implements IPDCustomerProcessList
{
	@Override
	public void deleteCPLForBatchJobContent(long batchJobContentID) throws ServerArchipelException
	{
		ORSSql.update("delete from CUSTOMERPROCESSLIST where BATCHJOBCONTENT_ID = ?", batchJobContentID);
	}
}
