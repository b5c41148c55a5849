/*
 * Stores and loads STOPGPSDATA rows, the positions recorded at a stop, either for one stop or for
 * a batch of stops. The field list puts the id last in both the insert and the update, so one bind
 * method fills both: eleven fields in positions 1 to 11 and the id at 12. create takes the next id
 * from the table and sets it on the object before binding. The batch loader runs one query over
 * all the stop ids and gives each stop its own rows in the query's order.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopGPSData;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The GPS positions a route assistant recorded at a stop (STOPGPSDATA): event type, device,
 * driver, position and time, with the allowed and the calculated distance to the delivery point.
 */
@Repository
public class PDStopGPSData extends PersistenceDelegate<StopGPSData> implements IPDStopGPSData
{
	/**
	 * This order is shared by the insert, the update, the select after the id, and by bind and
	 * read.
	 */
	private static final String FIELDS = "STOP_ID, EVENTTYPE, MOBILEDEVICE_ID, EMPLOYEE_ID, GPSLATITUDE, GPSLONGITUDE, GPSTIMESTAMP, ALLOWEDDISTANCE, CALCULATEDDISTANCE, "
			+ "SYSTEMUSER_ID, TIMESTAMP";

	private static final String SELECT = "select STOPGPSDATA_ID, " + FIELDS + " from STOPGPSDATA ";

	public PDStopGPSData()
	{
		// The id comes after the eleven fields, so the twelve values match bind, which writes the
		// id last.
		CREATE = "insert into STOPGPSDATA (" + FIELDS + ", STOPGPSDATA_ID) values (" + getParams(12) + ")";
		LOAD = SELECT + "where STOPGPSDATA_ID = ?";
		// Each comma becomes " = ?,", giving STOP_ID = ?, EVENTTYPE = ?, up to SYSTEMUSER_ID = ?,
		// and the appended " = ?" completes TIMESTAMP. The id is then the twelfth placeholder.
		STORE = "update STOPGPSDATA set " + FIELDS.replace(",", " = ?,") + " = ? where STOPGPSDATA_ID = ?";
		REMOVE = "delete from STOPGPSDATA where STOPGPSDATA_ID = ?";
		TABLENAME = "STOPGPSDATA";
		TABLENAME_ID = "STOPGPSDATA_ID";
	}

	@Override
	public long create(PreparedStatement stmt, StopGPSData data, long sysUserID) throws Exception
	{
		// The id is set before bind so it lands in the last placeholder, and it stays on the
		// object after the insert.
		data.setID(getTableNextID(Transaction.getConnection(), "STOPGPSDATA"));
		bind(stmt, data, sysUserID);
		stmt.executeUpdate();
		return data.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StopGPSData data, long sysUserID) throws Exception
	{
		bind(stmt, data, sysUserID);
		// If no row was updated, no-data-found is raised.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bindID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		// A missing reference, or one with id 0 or below, is stored as NULL.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(i, po.getID());
		else
			stmt.setNull(i, Types.NUMERIC);
	}

	private static void bind(PreparedStatement stmt, StopGPSData data, long sysUserID) throws SQLException
	{
		int i = 1;
		bindID(stmt, i++, data.getStop());
		stmt.setInt(i++, data.getEventType());
		bindID(stmt, i++, data.getMobileDevice());
		bindID(stmt, i++, data.getEmployee());
		stmt.setString(i++, data.getGpsLatitude());
		stmt.setString(i++, data.getGpsLongitude());
		stmt.setTimestamp(i++, data.getGpsTimestamp());
		stmt.setDouble(i++, data.getAllowedDistance());
		stmt.setDouble(i++, data.getCalculatedDistance());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// The id goes last: it is the insert's final column and the update's where value.
		stmt.setLong(i, data.getID());
	}

	private static StopGPSData read(ResultSet rs, StopGPSData data) throws SQLException
	{
		int i = 1;
		data.setID(rs.getLong(i++));
		// The stop is read without a null check, so a NULL STOP_ID gives a stub with id 0, because
		// getLong returns 0 for NULL.
		data.setStop(new Stop(rs.getLong(i++)));
		data.setEventType(rs.getInt(i++));
		long id = rs.getLong(i++);
		data.setMobileDevice(rs.wasNull() ? null : new MobileDevice(id));
		id = rs.getLong(i++);
		data.setEmployee(rs.wasNull() ? null : new Employee(id));
		data.setGpsLatitude(rs.getString(i++));
		data.setGpsLongitude(rs.getString(i++));
		data.setGpsTimestamp(rs.getTimestamp(i++));
		data.setAllowedDistance(rs.getDouble(i++));
		data.setCalculatedDistance(rs.getDouble(i++));
		data.setSystemUserID(rs.getLong(i++));
		data.setTimestamp(rs.getTimestamp(i));
		return data;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StopGPSData data) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, data.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, data);
		}
		finally
		{
			// Only the result set is closed; the statement is passed in and remains the caller's.
			DbUtils.close(rs);
		}
	}

	/** The positions recorded at the stop, in event order. */
	@Override
	public List<StopGPSData> loadStopGPSData(long stopID) throws ServerArchipelException
	{
		List<Long> ids = new ArrayList<>();
		ids.add(stopID);
		return query(ids);
	}

	/** Sets on each stop of the list (Stop objects) the positions recorded at it. */
	@Override
	public void loadStopGPSDataForStops(ArrayList stops) throws ServerArchipelException
	{
		// A null or empty list, or one that holds no Stop, is left unchanged and runs no query.
		if ( stops == null || stops.isEmpty() )
			return;
		List<Long> ids = new ArrayList<>();
		for ( Object o : stops)
			if ( o instanceof Stop )
				ids.add(((Stop) o).getID());
		if ( ids.isEmpty() )
			return;
		Map<Long, List<StopGPSData>> perStop = new HashMap<>();
		for ( StopGPSData data : query(ids))
			perStop.computeIfAbsent(data.getStop().getID(), k -> new ArrayList<>()).add(data);
		for ( Object o : stops)
			if ( o instanceof Stop )
				((Stop) o).setStopGPSDataList(perStop.getOrDefault(((Stop) o).getID(), new ArrayList<>()));
	}

	private List<StopGPSData> query(List<Long> stopIDs) throws ServerArchipelException
	{
		List<StopGPSData> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Each stop's rows are ordered by GPS time, then event type, then id, so rows with
			// equal times keep a fixed order.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + prepareConditionsForSqlInSplitted("STOP_ID", stopIDs.size())
					+ " order by STOP_ID, GPSTIMESTAMP, EVENTTYPE, STOPGPSDATA_ID");
			for ( int i = 0; i < stopIDs.size(); i++)
				stmt.setLong(i + 1, stopIDs.get(i));
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(read(rs, new StopGPSData()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
