package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of workstations (table WORKSTATION): loading, and finding one by its code. */
@Repository
public class PDWorkstation extends PersistenceDelegate<Workstation>
{
	public PDWorkstation()
	{
		LOAD = "select CODE, DESCRIPTION, PLANTDEPARTMENT_ID, BUSINESSUNIT_ID, DELNOTEALLPLANTDEPARTMENTS, DELNOTEHISTORYCONSULT, SYSTEMUSER_ID, TIMESTAMP "
				+ "from WORKSTATION where WORKSTATION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WORKSTATION where WORKSTATION_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Workstation po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			po.setCode(rs.getString(idx++));
			po.setDescription(rs.getString(idx++));
			long plantDepartmentID = rs.getLong(idx++);
			po.setPlantDepartment(rs.wasNull() ? null : new PlantDepartment(plantDepartmentID));
			long businessUnitID = rs.getLong(idx++);
			po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
			po.setDelNoteAllPlantDepartments(rs.getInt(idx++));
			po.setDelNoteHistoryConsult(rs.getInt(idx++));
			po.setSystemUserID(rs.getLong(idx++));
			po.setTimestamp(rs.getTimestamp(idx++));
		}
	}

	/** The workstation with the code, loaded; null when there is none. */
	public Workstation getWorkstation(String code) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select WORKSTATION_ID from WORKSTATION where CODE = ?");
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			if (rs.next())
				id = rs.getLong(1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		if (id < 0)
			return null;
		Workstation workstation = new Workstation(id);
		loadInfo(workstation);
		return workstation;
	}
}
