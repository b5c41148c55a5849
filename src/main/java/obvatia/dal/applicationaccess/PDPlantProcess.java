/*
 * Loads PLANTPROCESS rows joined with their PROCESS, tells which plant processes are active, and
 * records the time and status of each run. The constructor sets only the load and lock statements.
 * getActivePlantProcessIDs lists ids across all plants, while isProcessActiveForCurrentPlant
 * checks only the session's current plant. updateRun writes LASTRUN and STATUS with its own update
 * statement.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcess;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the plants' scheduled processes (PLANTPROCESS), with their process (PROCESS). */
@Repository
public class PDPlantProcess extends PersistenceDelegate<PlantProcess> implements IPDPlantProcess
{
	public PDPlantProcess()
	{
		// loadInfo reads these nine columns by a running index, so any column added or moved here
		// must be matched there.
		LOAD = "select PP.PLANT_ID, PP.PROCESS_ID, P.CODE, P.DESCRIPTION, P.LOGFILENAME, PP.LASTRUN, PP.STATUS, PP.SYSTEMUSER_ID, PP.TIMESTAMP "
				+ "from PLANTPROCESS PP join PROCESS P on P.PROCESS_ID = PP.PROCESS_ID where PP.PLANTPROCESS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLANTPROCESS where PLANTPROCESS_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantProcess po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			// The plant gets only its id, while the process gets its id, code, description and log
			// file name from the PROCESS join.
			po.setPlant(new Plant(rs.getLong(idx++)));
			ScheduledProcess process = new ScheduledProcess(rs.getLong(idx++));
			process.setCode(rs.getString(idx++));
			process.setDescription(rs.getString(idx++));
			process.setLogFileName(rs.getString(idx++));
			po.setProcess(process);
			po.setLastRun(rs.getTimestamp(idx++));
			po.setStatus(rs.getInt(idx++));
			po.setSystemUserID(rs.getLong(idx++));
			po.setTimestamp(rs.getTimestamp(idx++));
		}
	}

	@Override
	public boolean isProcessActiveForCurrentPlant(long processID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Counting rows means one or several active rows give true, and zero rows give false.
			stmt = Transaction.getConnection().prepareStatement("select count(*) from PLANTPROCESS where PLANT_ID = ? and PROCESS_ID = ? and ACTIVE = 'Y'");
			stmt.setLong(1, getSession().getCurrentPlantID());
			stmt.setLong(2, processID);
			rs = stmt.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<Long> getActivePlantProcessIDs() throws ServerArchipelException
	{
		List<Long> ids = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// There is no plant filter, so ids of every plant are returned in ascending order; if
			// no row is active, the list is empty.
			stmt = Transaction.getConnection().prepareStatement("select PLANTPROCESS_ID from PLANTPROCESS where ACTIVE = ? order by PLANTPROCESS_ID");
			stmt.setString(1, "Y");
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
			return ids;
		}
		catch (SQLException e)
		{
			throw new ServerArchipelException("Failed to read the active plant processes", e.getMessage());
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void updateRun(long plantProcessID, Timestamp lastRun, int status) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("update PLANTPROCESS set LASTRUN = ?, STATUS = ? where PLANTPROCESS_ID = ?");
			stmt.setTimestamp(1, lastRun);
			stmt.setInt(2, status);
			stmt.setLong(3, plantProcessID);
			// The updated-row count is not checked, so an unknown id changes nothing and raises no
			// error; SYSTEMUSER_ID and TIMESTAMP keep their values.
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new ServerArchipelException("Failed to record the run of plant process " + plantProcessID, e.getMessage());
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
