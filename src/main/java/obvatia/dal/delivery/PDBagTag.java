/*
 * Stores and loads bag tags in the BAGTAG table and applies the bag-tag changes that follow moving
 * a stop or changing a route control's driving date. The constructor sets the inherited SQL texts.
 * create and store fill their parameters through bind, and loadInfo and query read rows through
 * read, so COLUMNS, bind and read must keep one column order. The helpers prepare statements on
 * the current transaction's connection, pass SQL errors to ExceptionHandlerServer and close what
 * they opened.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Stay;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/** Persistence of bag tags (BAGTAG): the tags of the bags delivered and picked up at the stops. */
@Repository
public class PDBagTag extends PersistenceDelegate<BagTag> implements IPDBagTag
{
	/**
	 * Column 1 is the id and columns 2 to 15 follow in this order; bind and read depend on it, so
	 * a new column means changing both and the count in getParams(15).
	 */
	private static final String COLUMNS = "BAGTAG_ID, PRIMARYID, PACKINGNOTE_ID, DISTRIBUTIONPOINT_ID, ROUTE_ID, STOP_ID, DELIVERYDATE, PLANNEDDELIVERYDATE, STAY_ID, STATUS, PRIORITY, UNEXPECTED, EXTRABAG, SYSTEMUSER_ID, TIMESTAMP";
	/**
	 * The trailing space lets a where clause be appended directly.
	 */
	private static final String SELECT = "select " + COLUMNS + " from BAGTAG ";

	public PDBagTag()
	{
		CREATE = "insert into BAGTAG (" + COLUMNS + ") values (" + getParams(15) + ")";
		// Same columns as COLUMNS without the id, which moves to the 15th parameter; bind from 1
		// plus the id lines up with it.
		STORE = "update BAGTAG set PRIMARYID = ?, PACKINGNOTE_ID = ?, DISTRIBUTIONPOINT_ID = ?, ROUTE_ID = ?, STOP_ID = ?, DELIVERYDATE = ?, PLANNEDDELIVERYDATE = ?, STAY_ID = ?, STATUS = ?, PRIORITY = ?, UNEXPECTED = ?, EXTRABAG = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BAGTAG_ID = ?";
		REMOVE = "delete from BAGTAG where BAGTAG_ID = ?";
		LOAD = SELECT + "where BAGTAG_ID = ?";
		// The row lock with "for update" also returns the last change's user and timestamp.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from BAGTAG where BAGTAG_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, BagTag po, long sysUserID) throws Exception
	{
		// The id is taken before binding because it fills parameter 1; it is returned so the
		// caller learns the new key.
		long id = getTableNextID(Transaction.getConnection(), "BAGTAG");
		stmt.setLong(1, id);
		// bind starts at 2 because parameter 1 already holds the id.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BagTag po, long sysUserID) throws Exception
	{
		// bind from 1 sets 14 parameters and returns 15, the index of BAGTAG_ID in the where
		// clause.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No updated row means no tag with that id; this becomes an SQLException with the
		// NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id; returns the next index. */
	private static int bind(PreparedStatement stmt, int idx, BagTag po, long sysUserID) throws SQLException
	{
		// Each call uses idx and then advances it: starting at 2 it ends by returning 16, and
		// starting at 1 it returns 15.
		stmt.setString(idx++, po.getPrimaryID());
		setID(stmt, idx++, po.getPackingNote());
		setID(stmt, idx++, po.getDistributionPoint());
		setID(stmt, idx++, po.getRoute());
		setID(stmt, idx++, po.getStop());
		stmt.setDate(idx++, po.getDeliveryDate());
		stmt.setDate(idx++, po.getPlannedDeliveryDate());
		setID(stmt, idx++, po.getStay());
		stmt.setInt(idx++, po.getStatus());
		stmt.setInt(idx++, po.getPriority());
		// Flags are written as "Y" or "N"; read treats any other value, null included, as false.
		stmt.setString(idx++, po.isUnexpected() ? "Y" : "N");
		stmt.setString(idx++, po.isExtraBag() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The stored timestamp is always the server's current time, never the object's own
		// timestamp.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// A null reference or an id of 0 or below is written as SQL NULL, so no key column ever
		// holds 0.
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BagTag po) throws Exception
	{
		// The caller owns the statement; only the result set is closed here. A missing row raises
		// NO_DATA_FOUND.
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS (the id first) into the object. */
	private static void read(ResultSet rs, BagTag po) throws SQLException
	{
		// Starts at 2 because the caller already has the id. getLong gives 0 for SQL NULL, so
		// empty key columns come back as null references, the reverse of setID.
		int idx = 2;
		long id;
		po.setPrimaryID(rs.getString(idx++));
		id = rs.getLong(idx++);
		po.setPackingNote(id > 0 ? new PackingNote(id) : null);
		id = rs.getLong(idx++);
		po.setDistributionPoint(id > 0 ? new DistributionPoint(id) : null);
		id = rs.getLong(idx++);
		po.setRoute(id > 0 ? new Route(id) : null);
		id = rs.getLong(idx++);
		po.setStop(id > 0 ? new Stop(id) : null);
		po.setDeliveryDate(rs.getDate(idx++));
		po.setPlannedDeliveryDate(rs.getDate(idx++));
		id = rs.getLong(idx++);
		po.setStay(id > 0 ? new Stay(id) : null);
		po.setStatus(rs.getInt(idx++));
		po.setPriority(rs.getInt(idx++));
		po.setUnexpected("Y".equals(rs.getString(idx++)));
		po.setExtraBag("Y".equals(rs.getString(idx++)));
		po.setSystemUserID(rs.getLong(idx++));
		// The 15th and last column, so idx is not advanced.
		po.setTimestamp(rs.getTimestamp(idx));
	}

	/** The objects the statement selects (COLUMNS first), with the parameters bound in order. */
	private ArrayList<BagTag> query(String sql, Object... params) throws ServerArchipelException
	{
		// Parameters are bound with setObject in order. When handle returns after an SQL error,
		// the rows read so far are returned.
		ArrayList<BagTag> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				BagTag po = new BagTag(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns the first column of the first row; no row, or a handled error, gives 0, which
	 * callers read as "none".
	 */
	private long queryLong(String sql, long... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setLong(i + 1, params[i]);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The updated row count is ignored, so matching no row is not an error here, unlike in store.
	 */
	private void update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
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

	@Override
	public RouteControl getBagTagRouteControl(long bagTagID) throws ServerArchipelException
	{
		// A tag with no stop, or an unknown tag, joins to no row, so queryLong gives 0 and the
		// method returns null.
		long routeControlID = queryLong("select S.ROUTECONTROL_ID from BAGTAG BT, STOP S where BT.BAGTAG_ID = ? and S.STOP_ID = BT.STOP_ID", bagTagID);
		if (routeControlID <= 0)
			return null;
		RouteControl routeControl = new RouteControl(routeControlID);
		genericLoadInfo(routeControl);
		return routeControl;
	}

	@Override
	public int getNumberOfBagsAttachedToStop(long stopID) throws ServerArchipelException
	{
		return (int) queryLong("select count(*) from BAGTAG where STOP_ID = ?", stopID);
	}

	@Override
	public void updateBagTagsForMoveStop(Stop stop, Stop newStop) throws ServerArchipelException
	{
		// Moves every tag of the old stop to the new one. nvl keeps the current route and planned
		// date when a null is bound: a new stop with no route control changes only STOP_ID.
		RouteControl rc = newStop.getRouteControl();
		update("update BAGTAG set STOP_ID = ?, ROUTE_ID = nvl(?, ROUTE_ID), PLANNEDDELIVERYDATE = nvl(?, PLANNEDDELIVERYDATE) where STOP_ID = ?",
				newStop.getID(), rc != null && rc.getRoute() != null ? Long.valueOf(rc.getRoute().getID()) : null, rc != null ? rc.getDrivingDate() : null,
				stop.getID());
	}

	@Override
	public void updateDrivingDate(long routeControlID) throws ServerArchipelException
	{
		// The route control id is bound twice, once for its driving date and once to select its
		// stops' tags.
		update("update BAGTAG set PLANNEDDELIVERYDATE = (select RC.DRIVINGDATE from ROUTECONTROL RC where RC.ROUTECONTROL_ID = ?) "
				+ "where STOP_ID in (select S.STOP_ID from STOP S where S.ROUTECONTROL_ID = ?)", routeControlID, routeControlID);
	}

	/** Status 1: sorted. */
	@Override
	public void updateSortedBagTag(long bagTagID) throws ServerArchipelException
	{
		// Only STATUS and TIMESTAMP change; SYSTEMUSER_ID keeps its last value.
		update("update BAGTAG set STATUS = 1, TIMESTAMP = ? where BAGTAG_ID = ?", new Timestamp(System.currentTimeMillis()), bagTagID);
	}
}
