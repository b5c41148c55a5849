package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.RouteControlFinalization;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the finalization runs of route controls (ROUTECONTROLFINALIZATION): one row per run,
 * its start written when the run begins, its end when it is over. A run whose latest row has no end
 * is in progress.
 */
@Repository
public class PDRouteControlFinalization extends PersistenceDelegate<RouteControlFinalization>
{
	public PDRouteControlFinalization()
	{
		// loadInfo binds the finalization ID as the only parameter of this statement and reads the
		// two timestamps by position.
		LOAD = "select STARTFINALIZATIONTIMESTAMP, ENDFINALIZATIONTIMESTAMP from ROUTECONTROLFINALIZATION where ROUTECONTROLFINALIZATION_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteControlFinalization po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row is reported as NO_DATA_FOUND rather than leaving the object unchanged.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			Timestamp start = rs.getTimestamp(1);
			Timestamp end = rs.getTimestamp(2);
			// A NULL timestamp stays null on the object. A null end means the run is still in
			// progress.
			po.setStartFinalizationTimestamp(start == null ? null : start.toLocalDateTime());
			po.setEndFinalizationTimestamp(end == null ? null : end.toLocalDateTime());
		}
	}

	/** Writes the start of a new finalization run of the route control. */
	public void createRouteFinalization(long routeControlID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// The same instant is written as the start and as the row timestamp.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			stmt = Transaction.getConnection().prepareStatement("insert into ROUTECONTROLFINALIZATION (ROUTECONTROLFINALIZATION_ID, ROUTECONTROL_ID, "
					+ "STARTFINALIZATIONTIMESTAMP, ENDFINALIZATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, null, ?, ?)");
			// The ID comes from the SEQ_ROUTECONTROLFINALIZATION sequence, not from getTableNextID
			// as in the other delegates.
			stmt.setLong(1, getSequenceNextVal("SEQ_ROUTECONTROLFINALIZATION"));
			stmt.setLong(2, routeControlID);
			stmt.setTimestamp(3, now);
			stmt.setLong(4, getSysUserID());
			stmt.setTimestamp(5, now);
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

	/** Writes the end of the route control's runs that have none yet. */
	public void updateRouteFinalization(long routeControlID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Every open run of the route control is closed. If several rows lack an end, they all
			// get the same end time.
			stmt = Transaction.getConnection().prepareStatement("update ROUTECONTROLFINALIZATION set ENDFINALIZATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where ROUTECONTROL_ID = ? and ENDFINALIZATIONTIMESTAMP is null");
			stmt.setTimestamp(1, now);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, now);
			stmt.setLong(4, routeControlID);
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

	/** The start of the route control's latest run when it has not ended; null when none is in progress. */
	public Timestamp getStartOfActiveFinalization(long routeControlID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Start descending puts the latest run first. The ID breaks ties between runs that
			// started at the same instant.
			stmt = Transaction.getConnection().prepareStatement("select STARTFINALIZATIONTIMESTAMP, ENDFINALIZATIONTIMESTAMP from ROUTECONTROLFINALIZATION "
					+ "where ROUTECONTROL_ID = ? order by STARTFINALIZATIONTIMESTAMP desc, ROUTECONTROLFINALIZATION_ID desc");
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			// Only the latest row is checked. If it has ended, null is returned even when an older
			// row has no end.
			if (rs.next() && rs.getTimestamp(2) == null)
				return rs.getTimestamp(1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Also reached when the handler returns after an SQL error, so a failure reads as no
		// active run.
		return null;
	}
}
