/*
 * Persists plant-to-turnover-group rows, which can be addressed either by their generated id or by
 * the plant and turnover group pair. create draws the next id for the table, and store falls back
 * to looking the id up by the pair. Both share bind because CREATE and STORE take the same five
 * values in the same order. loadInfo finishes by loading the turnover group itself. The removal
 * and check methods run their own SQL through the private idOf and update helpers.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.PlantTurnoverGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The turnover groups used by a plant (PLANTTURNOVERGROUP: one row per plant and turnover group);
 * a row is found by its id or by the plant and turnover group. The turnover group is loaded with it.
 */
@Repository
public class PDPlantTurnoverGroup extends PersistenceDelegate<PlantTurnoverGroup> implements IPDPlantTurnoverGroup
{
	private static final String SELECT = "select PTG.PLANTTURNOVERGROUP_ID, PTG.PLANT_ID, PTG.TURNOVERGROUP_ID, PTG.SYSTEMUSER_ID, PTG.TIMESTAMP from PLANTTURNOVERGROUP PTG ";

	public PDPlantTurnoverGroup()
	{
		// PLANTTURNOVERGROUP_ID is listed last so the column order matches STORE, which lets bind
		// fill both statements.
		CREATE = "insert into PLANTTURNOVERGROUP (PLANT_ID, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP, PLANTTURNOVERGROUP_ID) values (" + getParams(5) + ")";
		// One statement serves both lookups. loadInfo binds -1 for a missing plant or group, so
		// then only the id can match; otherwise a row matches by id or by the pair.
		LOAD = SELECT + "where PTG.PLANTTURNOVERGROUP_ID = ? or (PTG.PLANT_ID = ? and PTG.TURNOVERGROUP_ID = ?)";
		STORE = "update PLANTTURNOVERGROUP set PLANT_ID = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTTURNOVERGROUP_ID = ?";
		REMOVE = "delete from PLANTTURNOVERGROUP where PLANTTURNOVERGROUP_ID = ?";
		TABLENAME = "PLANTTURNOVERGROUP";
		TABLENAME_ID = "PLANTTURNOVERGROUP_ID";
	}

	@Override
	public long create(PreparedStatement stmt, PlantTurnoverGroup ptg, long sysUserID) throws Exception
	{
		// The id is set on the object before binding, since bind writes it as the fifth parameter.
		ptg.setID(getTableNextID(Transaction.getConnection(), "PLANTTURNOVERGROUP"));
		bind(stmt, ptg, sysUserID);
		stmt.executeUpdate();
		return ptg.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PlantTurnoverGroup ptg, long sysUserID) throws Exception
	{
		if ( ptg.getID() <= 0 )
			ptg.setID(idOf(ptg.getPlant().getID(), ptg.getTurnoverGroup().getID()));
		bind(stmt, ptg, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, PlantTurnoverGroup ptg, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, ptg.getPlant().getID());
		stmt.setLong(i++, ptg.getTurnoverGroup().getID());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, ptg.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantTurnoverGroup ptg) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, ptg.getID());
			stmt.setLong(2, ptg.getPlant() != null ? ptg.getPlant().getID() : -1);
			stmt.setLong(3, ptg.getTurnoverGroup() != null ? ptg.getTurnoverGroup().getID() : -1);
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int i = 1;
			ptg.setID(rs.getLong(i++));
			ptg.setPlant(new Plant(rs.getLong(i++)));
			ptg.setTurnoverGroup(new TurnoverGroup(rs.getLong(i++)));
			ptg.setSystemUserID(rs.getLong(i++));
			ptg.setTimestamp(rs.getTimestamp(i));
		}
		finally
		{
			// The result set is closed before genericLoadInfo is called for the turnover group.
			DbUtils.close(rs);
		}
		genericLoadInfo(ptg.getTurnoverGroup());
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		switch ( property )
		{
			case "ID":
			case "id":
				return "PLANTTURNOVERGROUP_ID";
			case "plant":
				return "PLANT_ID";
			case "turnoverGroup":
				return "TURNOVERGROUP_ID";
			default:
				return null;
		}
	}

	/** Removes the plant's row of the turnover group; with bDeleteEmpTurnOverGroup also the turnover group of the plant's employees. */
	@Override
	public void removePlantTurnoverGroup(long plantID, long turnoverGroupID, boolean bDeleteEmpTurnOverGroup) throws ServerArchipelException
	{
		// Employee rows are deleted first, limited to employees whose PLANT_ID is this plant, so
		// the same turnover group stays on employees of other plants.
		if ( bDeleteEmpTurnOverGroup )
			update("delete from EMPLOYEETURNOVERGROUP where TURNOVERGROUP_ID = ? and EMPLOYEE_ID in (select EMPLOYEE_ID from EMPLOYEE where PLANT_ID = ?)", turnoverGroupID,
					plantID);
		update("delete from PLANTTURNOVERGROUP where PLANT_ID = ? and TURNOVERGROUP_ID = ?", plantID, turnoverGroupID);
	}

	/** Whether an employee has the turnover group. */
	@Override
	public boolean hasEmployeeTurnOverGroup(long turnoverGroupID) throws ServerArchipelException
	{
		// The select returns 1 when a row exists and idOf gives -1 for no row, so the test is
		// whether the result is above zero.
		return idOf("select 1 from EMPLOYEETURNOVERGROUP where TURNOVERGROUP_ID = ?", turnoverGroupID) > 0;
	}

	private long idOf(long plantID, long turnoverGroupID) throws ServerArchipelException
	{
		return idOf("select PLANTTURNOVERGROUP_ID from PLANTTURNOVERGROUP where PLANT_ID = ? and TURNOVERGROUP_ID = ?", plantID, turnoverGroupID);
	}

	private long idOf(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// -1 stands for no row; a NULL first column reads as 0 from getLong.
			return rs.next() ? rs.getLong(1) : -1;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// Reached only when the handler returns instead of throwing, so callers then see the
			// same -1 as for no row.
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private void update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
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
