/*
 * Maps plant departments to and from PLANTDEPARTMENT. One bind method serves both insert and
 * update. One read method turns a row of SELECT into a PlantDepartment, and loadInfo, the batch
 * loader and the list queries run through GarmentJdbc.queryList all use it. A plant id of 0 or
 * NULL maps to no plant, and no plant is written back as NULL.
 */
package obvatia.dal.plant;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The departments of the plants (PLANTDEPARTMENT): code, description, plant and default flag. */
@Repository
public class PDPlantDepartment extends PersistenceDelegate<PlantDepartment> implements IPDPlantDepartment
{
	/**
	 * read relies on this column order: id, code, description, plant.
	 */
	private static final String SELECT = "select PD.PLANTDEPARTMENT_ID, PD.CODE, PD.DESCRIPTION, PD.PLANT_ID from PLANTDEPARTMENT PD ";

	public PDPlantDepartment()
	{
		// The id is placed last to match the where parameter of STORE. This lets bind fill the
		// same four positions for both statements.
		CREATE = "insert into PLANTDEPARTMENT (CODE, DESCRIPTION, PLANT_ID, PLANTDEPARTMENT_ID) values (" + getParams(4) + ")";
		LOAD = SELECT + "where PD.PLANTDEPARTMENT_ID = ?";
		STORE = "update PLANTDEPARTMENT set CODE = ?, DESCRIPTION = ?, PLANT_ID = ? where PLANTDEPARTMENT_ID = ?";
		REMOVE = "delete from PLANTDEPARTMENT where PLANTDEPARTMENT_ID = ?";
		TABLENAME = "PLANTDEPARTMENT";
		TABLENAME_ID = "PLANTDEPARTMENT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, PlantDepartment plantDepartment, long sysUserID) throws Exception
	{
		// The new id is set on the object before bind, because bind writes it into the fourth
		// parameter.
		plantDepartment.setID(getTableNextID(Transaction.getConnection(), "PLANTDEPARTMENT"));
		bind(stmt, plantDepartment);
		stmt.executeUpdate();
		return plantDepartment.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PlantDepartment plantDepartment, long sysUserID) throws Exception
	{
		bind(stmt, plantDepartment);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, PlantDepartment plantDepartment) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, plantDepartment.getCode());
		stmt.setString(i++, plantDepartment.getDescription());
		// Both branches advance i, so the id always lands at index 4.
		if ( plantDepartment.getPlant() != null )
			stmt.setLong(i++, plantDepartment.getPlant().getID());
		else
			stmt.setNull(i++, java.sql.Types.NUMERIC);
		stmt.setLong(i, plantDepartment.getID());
	}

	/**
	 * Returns the same object so that it can serve directly as a row mapper in queryList. A NULL
	 * plant id reads as 0 and gives a null plant.
	 */
	private static PlantDepartment read(ResultSet rs, PlantDepartment plantDepartment) throws SQLException
	{
		plantDepartment.setID(rs.getLong(1));
		plantDepartment.setCode(rs.getString(2));
		plantDepartment.setDescription(rs.getString(3));
		long plantID = rs.getLong(4);
		plantDepartment.setPlant(plantID > 0 ? new Plant(plantID) : null);
		return plantDepartment;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantDepartment plantDepartment) throws Exception
	{
		stmt.setLong(1, plantDepartment.getID());
		// The result set from reload is closed on leaving the block. The statement belongs to the
		// caller.
		try (ResultSet rs = reload(stmt, plantDepartment))
		{
			read(rs, plantDepartment);
		}
	}

	/** The plant's department flagged DEFAULTDEPARTMENT = 'Y'; null when the plant has none. */
	@Override
	public PlantDepartment getDefaultPlantDepartment(long plantID) throws ServerArchipelException
	{
		// Sorting by id means the lowest id wins when several departments of the plant are flagged
		// as default.
		List<PlantDepartment> list = GarmentJdbc.queryList(SELECT + "where PD.PLANT_ID = ? and PD.DEFAULTDEPARTMENT = 'Y' order by PD.PLANTDEPARTMENT_ID",
				rs -> read(rs, new PlantDepartment()), plantID);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public PlantDepartment getPlantDepartmentCodeAndDesc(long plantDepartmentID) throws ServerArchipelException
	{
		// The id comes from the argument, not from the row. The method returns null when no row
		// matches.
		List<PlantDepartment> list = GarmentJdbc.queryList("select CODE, DESCRIPTION from PLANTDEPARTMENT where PLANTDEPARTMENT_ID = ?", rs -> {
			PlantDepartment plantDepartment = new PlantDepartment(plantDepartmentID);
			plantDepartment.setCode(rs.getString(1));
			plantDepartment.setDescription(rs.getString(2));
			return plantDepartment;
		}, plantDepartmentID);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public void loadInfoMultiple(Map<Long, PlantDepartment> plantDepartments) throws ServerArchipelException
	{
		// A null or empty map returns at once, and no query is run.
		if ( plantDepartments == null || plantDepartments.isEmpty() )
			return;
		// Copying the keys fixes an order, so parameter i + 1 is bound to ids.get(i). This matches
		// the condition built for ids.size() ids.
		ArrayList<Long> ids = new ArrayList<>(plantDepartments.keySet());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + prepareConditionsForSqlInSplitted("PD.PLANTDEPARTMENT_ID", ids.size()));
			for ( int i = 0; i < ids.size(); i++)
				stmt.setLong(i + 1, ids.get(i));
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				long id = rs.getLong(1);
				PlantDepartment plantDepartment = plantDepartments.get(id);
				// A row whose id has no entry gets a new department added to the caller's map.
				// Entries with no row stay as they were.
				if ( plantDepartment == null )
				{
					plantDepartment = new PlantDepartment(id);
					plantDepartments.put(id, plantDepartment);
				}
				read(rs, plantDepartment);
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<PlantDepartment> getAllPlantDepartments(long plantID) throws ServerArchipelException
	{
		// Returns every department of the plant, sorted by code.
		return GarmentJdbc.queryList(SELECT + "where PD.PLANT_ID = ? order by PD.CODE", rs -> read(rs, new PlantDepartment()), plantID);
	}
}
