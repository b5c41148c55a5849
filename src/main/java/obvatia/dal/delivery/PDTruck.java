/*
 * Maps trucks to and from TRUCK rows and answers plant-scoped queries about them. create and store
 * share bind, which fills the columns up to the timestamp, and each then adds its own trailing
 * parameters. loadInfo and the active-truck list share read, which walks the SELECT columns in
 * order. PLANT_ID is written only by create, from the session's current plant, and the capacity,
 * list and mileage statements all filter on it.
 */
package obvatia.dal.delivery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the trucks of a plant (table TRUCK); a route control names its truck by code (TRUCKCODE). */
@Repository
public class PDTruck extends PersistenceDelegate<Truck> implements IPDTruck
{
	/**
	 * read takes these columns in this order, id first, so a change here needs the same change in
	 * read.
	 */
	private static final String SELECT = "select T.TRUCK_ID, T.CODE, T.DESCRIPTION, T.MAXCONTAINERS, T.STOCKROOM_ID, T.STOCKROOMLOCATION_ID, "
			+ "T.SYSTEMUSER_ID, T.TIMESTAMP from TRUCK T ";

	public PDTruck()
	{
		// create binds the seven shared values at 1 to 7, then PLANT_ID at 8 and TRUCK_ID at 9.
		CREATE = "insert into TRUCK (CODE, DESCRIPTION, MAXCONTAINERS, STOCKROOM_ID, STOCKROOMLOCATION_ID, SYSTEMUSER_ID, TIMESTAMP, PLANT_ID, TRUCK_ID) values ("
				+ getParams(9) + ")";
		LOAD = SELECT + "where T.TRUCK_ID = ?";
		STORE = "update TRUCK set CODE = ?, DESCRIPTION = ?, MAXCONTAINERS = ?, STOCKROOM_ID = ?, STOCKROOMLOCATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where TRUCK_ID = ?";
		REMOVE = "delete from TRUCK where TRUCK_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from TRUCK where TRUCK_ID = ? for update";
		TABLENAME = "TRUCK";
		TABLENAME_ID = "TRUCK_ID";
	}

	@Override
	public long create(PreparedStatement stmt, Truck truck, long sysUserID) throws Exception
	{
		truck.setID(getTableNextID(Transaction.getConnection(), "TRUCK"));
		int i = bind(stmt, truck, sysUserID);
		Session session = getSession();
		// Without a session or current plant the row gets a null PLANT_ID. The plant queries
		// compare PLANT_ID with =, so such a truck never matches them.
		if ( session != null && session.getCurrentPlant() != null )
			stmt.setLong(i++, session.getCurrentPlant().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setLong(i, truck.getID());
		stmt.executeUpdate();
		return truck.getID();
	}

	@Override
	public void store(PreparedStatement stmt, Truck truck, long sysUserID) throws Exception
	{
		int i = bind(stmt, truck, sysUserID);
		// bind returned 8, which is the TRUCK_ID placeholder of STORE.
		stmt.setLong(i, truck.getID());
		// Zero rows updated means the id is unknown, and that is reported with the NO_DATA_FOUND
		// code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns up to the timestamp; returns the next index. */
	private static int bind(PreparedStatement stmt, Truck truck, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, truck.getCode());
		stmt.setString(i++, truck.getDescription());
		stmt.setInt(i++, truck.getMaxContainers());
		// An id of 0 or below binds null. read turns that null back into a null reference, because
		// getLong returns it as 0, so both directions agree.
		if ( truck.getStockRoom() != null && truck.getStockRoom().getID() > 0 )
			stmt.setLong(i++, truck.getStockRoom().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		if ( truck.getStockRoomLocation() != null && truck.getStockRoomLocation().getID() > 0 )
			stmt.setLong(i++, truck.getStockRoomLocation().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static Truck read(ResultSet rs, Truck truck) throws SQLException
	{
		int i = 1;
		truck.setID(rs.getLong(i++));
		truck.setCode(rs.getString(i++));
		truck.setDescription(rs.getString(i++));
		truck.setMaxContainers(rs.getInt(i++));
		long stockRoomID = rs.getLong(i++);
		truck.setStockRoom(stockRoomID > 0 ? new StockRoom(stockRoomID) : null);
		long locationID = rs.getLong(i++);
		truck.setStockRoomLocation(locationID > 0 ? new StockRoomLocation(locationID) : null);
		truck.setSystemUserID(rs.getLong(i++));
		truck.setTimestamp(rs.getTimestamp(i));
		return truck;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Truck truck) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, truck.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, truck);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The maximum number of containers of the plant's truck whose code the route control carries; 0 when none. */
	@Override
	public long getTruckCapacityForRouteControl(long routeControlID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Code and plant must both match, so trucks with the same code in other plants are
			// ignored. With several matches, only the first row's capacity is returned.
			stmt = Transaction.getConnection().prepareStatement("select T.MAXCONTAINERS from ROUTECONTROL RC "
					+ "join TRUCK T on T.CODE = RC.TRUCKCODE and T.PLANT_ID = RC.PLANT_ID where RC.ROUTECONTROL_ID = ?");
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// Reached only if the handler returns without throwing; the caller then sees 0, the
			// same as when no truck matches.
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The active trucks (Truck) of the plant, by code. */
	@Override
	public ArrayList getActiveTrucksforRA(long plantID) throws ServerArchipelException
	{
		ArrayList<Truck> trucks = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// coalesce makes a null ACTIVE count as active; only an explicit value other than 'Y'
			// excludes a truck.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where T.PLANT_ID = ? and coalesce(T.ACTIVE, 'Y') = 'Y' order by T.CODE");
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				trucks.add(read(rs, new Truck()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return trucks;
	}

	@Override
	public void updateTruckMileage(String code, long plantID, double mileage) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Every truck with this code in the plant gets the mileage. No match updates nothing
			// and raises no error.
			stmt = Transaction.getConnection().prepareStatement("update TRUCK set MILEAGE = ? where CODE = ? and PLANT_ID = ?");
			stmt.setDouble(1, mileage);
			stmt.setString(2, code);
			stmt.setLong(3, plantID);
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
