package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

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
}
