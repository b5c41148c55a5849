/*
 * Removes a route control's entries from the route document generation queue.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.RouteControl;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The queue of route documents to generate (ROUTEDOCUMENTGENERATIONQ), one row per queued route control. */
@Repository
public class PDRouteDocumentGenerationQ implements IPDRouteDocumentGenerationQ
{
	@Override
	public void deleteRouteAfterCancelInvoice(RouteControl routeControl) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Every queued row of the route control is deleted, and if none is queued, zero rows
			// are updated. routeControl must not be null, because its id is read.
			stmt = Transaction.getConnection().prepareStatement("delete from ROUTEDOCUMENTGENERATIONQ where ROUTECONTROL_ID = ?");
			stmt.setLong(1, routeControl.getID());
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
