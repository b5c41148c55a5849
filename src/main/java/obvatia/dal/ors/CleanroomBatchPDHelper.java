package obvatia.dal.ors;

import obvatia.bl.ors.CRBCustomerStatus;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

/** Queries over the customers of cleanroom batches. */
@Repository
public class CleanroomBatchPDHelper
{
	/** Whether every customer entry of the cleanroom batch is closed (also true for a batch without entries). */
	public boolean hasAllCRBCClosed(long cleanroomBatchID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(
					"select count(*) from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCH_ID = ? and (CRBCUSTOMERSTATUS is null or CRBCUSTOMERSTATUS <> ?)");
			stmt.setLong(1, cleanroomBatchID);
			stmt.setObject(2, CRBCustomerStatus.CLOSED.get());
			rs = stmt.executeQuery();
			// count(*) returns one row even for a batch without entries, so such a batch gives
			// true.
			return rs.next() && rs.getLong(1) == 0;
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// A failed query reads as not all closed.
			return false;
		} finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
