/*
 * Keeps SAFETYCHECKPERTRUCK rows, one per truck and safety check. The shared SELECT joins TRUCK
 * and SAFETYCHECK, and the private read depends on its column order; LOAD and getCollection both
 * go through it, so every object read carries the truck code and the check's code, description and
 * frequency. create and store share bind, with the id last. storeSafetyCheckPerTruck first updates
 * by truck and check, and creates a row only when nothing was updated. The ABS max date stands for
 * "never checked": read turns a null column into it, and storeSafetyCheckPerTruck turns it back
 * into null.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.SafetyCheck;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.bl.delivery.Truck;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

/**
 * The safety checks of trucks (SAFETYCHECKPERTRUCK: one row per truck and safety check) with the
 * date each was last done; read with the check (SAFETYCHECK: code, description, frequency) and
 * the truck's code. A check never done reads as checked on the ABS max date.
 */
@Repository
public class PDSafetyCheckPerTruck extends PersistenceDelegate<SafetyCheckPerTruck> implements IPDSafetyCheckPerTruck
{
	/**
	 * The trailing space lets callers append "where ..." directly after the joins.
	 */
	private static final String SELECT = "select SCT.SAFETYCHECKPERTRUCK_ID, SCT.TRUCK_ID, T.CODE, SCT.SAFETYCHECK_ID, SC.CODE, SC.DESCRIPTION, SC.FREQUENCY, "
			+ "SCT.LASTCHECKDATE, SCT.SYSTEMUSER_ID, SCT.TIMESTAMP from SAFETYCHECKPERTRUCK SCT join TRUCK T on T.TRUCK_ID = SCT.TRUCK_ID "
			+ "join SAFETYCHECK SC on SC.SAFETYCHECK_ID = SCT.SAFETYCHECK_ID ";

	public PDSafetyCheckPerTruck()
	{
		// The six placeholders follow bind's order, with the id last to match STORE's where
		// clause.
		CREATE = "insert into SAFETYCHECKPERTRUCK (TRUCK_ID, SAFETYCHECK_ID, LASTCHECKDATE, SYSTEMUSER_ID, TIMESTAMP, SAFETYCHECKPERTRUCK_ID) values (" + getParams(6) + ")";
		LOAD = SELECT + "where SCT.SAFETYCHECKPERTRUCK_ID = ?";
		STORE = "update SAFETYCHECKPERTRUCK set TRUCK_ID = ?, SAFETYCHECK_ID = ?, LASTCHECKDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SAFETYCHECKPERTRUCK_ID = ?";
		REMOVE = "delete from SAFETYCHECKPERTRUCK where SAFETYCHECKPERTRUCK_ID = ?";
		TABLENAME = "SAFETYCHECKPERTRUCK";
		TABLENAME_ID = "SAFETYCHECKPERTRUCK_ID";
	}

	@Override
	public long create(PreparedStatement stmt, SafetyCheckPerTruck sct, long sysUserID) throws Exception
	{
		// The id is set before binding because bind writes it as the last parameter.
		sct.setID(getTableNextID(Transaction.getConnection(), "SAFETYCHECKPERTRUCK"));
		bind(stmt, sct, sysUserID);
		stmt.executeUpdate();
		return sct.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SafetyCheckPerTruck sct, long sysUserID) throws Exception
	{
		bind(stmt, sct, sysUserID);
		// Zero rows updated means there is no row with this id, which is reported as
		// NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, SafetyCheckPerTruck sct, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, sct.getTruck().getID());
		stmt.setLong(i++, sct.getSafetyCheck().getID());
		// bind writes the date exactly as given; only storeSafetyCheckPerTruck maps the max date
		// back to null.
		stmt.setDate(i++, sct.getLastCheckDate());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, sct.getID());
	}

	private static SafetyCheckPerTruck read(ResultSet rs, SafetyCheckPerTruck sct) throws SQLException
	{
		int i = 1;
		sct.setID(rs.getLong(i++));
		Truck truck = new Truck(rs.getLong(i++));
		truck.setCode(rs.getString(i++));
		sct.setTruck(truck);
		SafetyCheck check = new SafetyCheck(rs.getLong(i++));
		check.setCode(rs.getString(i++));
		check.setDescription(rs.getString(i++));
		check.setFrequency(rs.getInt(i++));
		sct.setSafetyCheck(check);
		java.sql.Date last = rs.getDate(i++);
		// A null LASTCHECKDATE becomes the ABS max date, so callers never get a null last check
		// date.
		sct.setLastCheckDate(last != null ? last : ABSDateUtils.getABSMaxDate());
		sct.setSystemUserID(rs.getLong(i++));
		sct.setTimestamp(rs.getTimestamp(i));
		return sct;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SafetyCheckPerTruck sct) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, sct.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, sct);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** Criteria on the truck (code, plant) and the safety check (safetycheck_code). */
	@Override
	public String getDBColumnByProperty(String property)
	{
		switch ( property )
		{
			case "code":
			case "truck_code":
				// "code" and "truck_code" both filter on the truck's code.
				return "T.CODE";
			case "plant":
				return "T.PLANT_ID";
			case "truck":
				return "SCT.TRUCK_ID";
			case "safetycheck_code":
				return "SC.CODE";
			case "safetyCheck":
				return "SCT.SAFETYCHECK_ID";
			default:
				return null;
		}
	}

	@Override
	public ArrayList<SafetyCheckPerTruck> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// A null where string means there are no conditions, so no where clause is added and no
		// variables are bound.
		String where = getSQLWhere(sc);
		ArrayList<SafetyCheckPerTruck> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Results are sorted by truck code, then by check code.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by T.CODE, SC.CODE");
			if ( where != null )
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(read(rs, new SafetyCheckPerTruck()));
		}
		catch ( SQLException e)
		{
			// If the handler returns instead of throwing, the rows read before the error are
			// returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public void removeSafetyCheckPerTruck(long parentID, long safetyCheckID) throws ServerArchipelException
	{
		// Deletes by the truck and check pair rather than by row id, so every row for that pair
		// goes.
		update("delete from SAFETYCHECKPERTRUCK where TRUCK_ID = ? and SAFETYCHECK_ID = ?", parentID, safetyCheckID);
	}

	/** Stores the truck's row of the safety check (its last check date); creates it when the truck has none. */
	@Override
	public void storeSafetyCheckPerTruck(long truckID, SafetyCheckPerTruck sct) throws ServerArchipelException
	{
		java.sql.Date last = sct.getLastCheckDate();
		// A date equal to the max date is the "never checked" placeholder from read. Saving such
		// an object unchanged therefore writes null again, not the max date.
		if ( last != null && ABSDateUtils.compareSQLDates(last, ABSDateUtils.getABSMaxDate()) == 0 )
			last = null;
		// update returns the number of rows changed. It also returns 0 when an SQL error is
		// handled without throwing, and in both cases the code goes on to create a row.
		if ( update("update SAFETYCHECKPERTRUCK set LASTCHECKDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TRUCK_ID = ? and SAFETYCHECK_ID = ?", last, getSysUserID(),
				new Timestamp(System.currentTimeMillis()), truckID, sct.getSafetyCheck().getID()) == 0 )
		{
			// The new row is tied to the truck given as the argument, whatever truck the object
			// carried.
			if ( sct.getTruck() == null || sct.getTruck().getID() != truckID )
				sct.setTruck(new Truck(truckID));
			create(sct);
		}
	}

	private int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The parameters are bound in order, starting at index 1.
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			return stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
