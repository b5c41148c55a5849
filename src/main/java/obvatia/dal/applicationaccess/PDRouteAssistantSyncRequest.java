package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.DTOFirebaseToken;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The requests to the route assistant devices of route controls to synchronise (table ROUTEASSISTANTSYNCREQUEST); a request
 * waits until its device has synchronised (SYNCTIMESTAMP). The devices' Firebase tokens are kept in ROUTECONTROLEXTRAINFO.
 */
@Repository
public class PDRouteAssistantSyncRequest implements IPDRouteAssistantSyncRequest
{
	@Override
	public List<DTOFirebaseToken> getTokensFromRouteControls() throws ServerArchipelException
	{
		List<DTOFirebaseToken> tokens = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only route controls with a token and at least one request still waiting
			// (SYNCTIMESTAMP null) are returned. distinct gives one entry per route control and
			// token, however many requests wait.
			stmt = Transaction.getConnection().prepareStatement("select distinct RCEI.ROUTECONTROL_ID, RCEI.TOKEN from ROUTECONTROLEXTRAINFO RCEI "
					+ "join ROUTEASSISTANTSYNCREQUEST RASR on RASR.ROUTECONTROL_ID = RCEI.ROUTECONTROL_ID "
					+ "where RASR.SYNCTIMESTAMP is null and RCEI.TOKEN is not null order by RCEI.ROUTECONTROL_ID");
			rs = stmt.executeQuery();
			while ( rs.next() )
				tokens.add(new DTOFirebaseToken(rs.getLong(1), rs.getString(2)));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return tokens;
	}

	@Override
	public void updateSentTimeStamp(long routeAssistantSyncID) throws ServerArchipelException
	{
		update("update ROUTEASSISTANTSYNCREQUEST set SENTTIMESTAMP = ? where ROUTEASSISTANTSYNCREQUEST_ID = ?", routeAssistantSyncID);
	}

	/** Marks the waiting sync requests of the route control as sent now. */
	@Override
	public void updateSentTimeStampForRouteControl(long routeControlID) throws ServerArchipelException
	{
		// Requests that are already synchronised keep their earlier sent time.
		update("update ROUTEASSISTANTSYNCREQUEST set SENTTIMESTAMP = ? where ROUTECONTROL_ID = ? and SYNCTIMESTAMP is null", routeControlID);
	}

	/** Marks the waiting sync requests of the route control as synchronised now. */
	@Override
	public void updateSyncTimestamp(long routeControlID) throws ServerArchipelException
	{
		// Once stamped, the requests no longer qualify in getTokensFromRouteControls.
		update("update ROUTEASSISTANTSYNCREQUEST set SYNCTIMESTAMP = ? where ROUTECONTROL_ID = ? and SYNCTIMESTAMP is null", routeControlID);
	}

	/** Runs the update with the current time and the id as its parameters. */
	private static void update(String sql, long id) throws ServerArchipelException
	{
		// Every statement passed in must take the timestamp as parameter 1 and the ID as parameter
		// 2.
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The time is the application server's clock.
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(2, id);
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
