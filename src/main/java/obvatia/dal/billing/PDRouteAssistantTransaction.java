/*
 * Maps ROUTEASSISTANTTRANSACTION rows to RouteAssistantTransaction objects and back. create, store
 * and loadInfo receive a prepared statement for the texts set in the constructor, and fill or read
 * it through bind and read, which both follow one column order. The other methods prepare their
 * own statements on Transaction.getConnection(), pass any SQLException to
 * ExceptionHandlerServer.handle and close what they opened in finally. The three
 * updateRouteAssistantTransaction overloads share markProcessed, which sets the processed status
 * and records the row that was made for the transaction.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Route assistant transactions (ROUTEASSISTANTTRANSACTION): changes sent by a route assistant for
 * a route control (type 1 new product, 2 quit product, 3 modify quantity, 4 new temporary stop, 5
 * stop change), pending until processed (status 2) or rejected (status 4).
 */
@Repository
public class PDRouteAssistantTransaction extends PDPOChild<RouteAssistantTransaction> implements IPDRouteAssistantTransaction
{
	/** The status of a transaction the office has carried out. */
	private static final int STATUS_PROCESSED = 2;

	/**
	 * The column order here is the index order read uses; LOAD and loadAll both append their where
	 * clause, so the text must end in a space.
	 */
	private static final String SELECT = "select RAT.ROUTEASSISTANTTRANSACTION_ID, RAT.ROUTECONTROL_ID, RAT.STATUS, RAT.TRANSACTIONTYPE, RAT.STOP_ID, RAT.DATEACTIVE, "
			+ "RAT.NEWSTOPNUMBER, RAT.SYSTEMUSER_ID, RAT.TIMESTAMP from ROUTEASSISTANTTRANSACTION RAT ";

	public PDRouteAssistantTransaction()
	{
		// The id is placed last so that bind's parameter order fits both this insert and STORE,
		// whose ninth parameter is the id in its where clause.
		CREATE = "insert into ROUTEASSISTANTTRANSACTION (ROUTECONTROL_ID, STATUS, TRANSACTIONTYPE, STOP_ID, DATEACTIVE, NEWSTOPNUMBER, SYSTEMUSER_ID, TIMESTAMP, "
				+ "ROUTEASSISTANTTRANSACTION_ID) values (" + getParams(9) + ")";
		LOAD = SELECT + "where RAT.ROUTEASSISTANTTRANSACTION_ID = ?";
		STORE = "update ROUTEASSISTANTTRANSACTION set ROUTECONTROL_ID = ?, STATUS = ?, TRANSACTIONTYPE = ?, STOP_ID = ?, DATEACTIVE = ?, NEWSTOPNUMBER = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTEASSISTANTTRANSACTION_ID = ?";
		REMOVE = "delete from ROUTEASSISTANTTRANSACTION where ROUTEASSISTANTTRANSACTION_ID = ?";
		TABLENAME = "ROUTEASSISTANTTRANSACTION";
		TABLENAME_ID = "ROUTEASSISTANTTRANSACTION_ID";
	}

	/**
	 * The route control is the transaction's parent; the cast means any other kind of
	 * PersistentObject fails with a ClassCastException.
	 */
	@Override
	protected long getParentID(PersistentObject po)
	{
		return ((RouteAssistantTransaction) po).getRouteControlID();
	}

	@Override
	public long create(PreparedStatement stmt, RouteAssistantTransaction rat, long sysUserID) throws Exception
	{
		// The id must be set before bind, because bind writes it as the last parameter; the
		// insert's update count is not checked.
		rat.setID(getTableNextID(Transaction.getConnection(), "ROUTEASSISTANTTRANSACTION"));
		bind(stmt, rat, sysUserID);
		stmt.executeUpdate();
		return rat.getID();
	}

	@Override
	public void store(PreparedStatement stmt, RouteAssistantTransaction rat, long sysUserID) throws Exception
	{
		bind(stmt, rat, sysUserID);
		// Zero updated rows means no row has this id, which is reported as a NO_DATA_FOUND
		// SQLException.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds route control, status, type, stop, active date, new stop number, user and the current
	 * time, then the id as the ninth parameter; the stored timestamp is the time of binding, not
	 * the object's own.
	 */
	private static void bind(PreparedStatement stmt, RouteAssistantTransaction rat, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, rat.getRouteControlID());
		stmt.setInt(i++, rat.getStatus());
		stmt.setInt(i++, rat.getTransactionType());
		// A stop with an id of 0 or less counts as no stop and is written as NULL.
		if ( rat.getStop() != null && rat.getStop().getID() > 0 )
			stmt.setLong(i++, rat.getStop().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setDate(i++, rat.getDateActive());
		stmt.setInt(i++, rat.getNewStopNumber());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, rat.getID());
	}

	private static RouteAssistantTransaction read(ResultSet rs, RouteAssistantTransaction rat) throws SQLException
	{
		int i = 1;
		rat.setID(rs.getLong(i++));
		rat.setRouteControlID(rs.getLong(i++));
		rat.setStatus(rs.getInt(i++));
		rat.setTransactionType(rs.getInt(i++));
		// getLong returns 0 for a NULL column, so wasNull is what tells "no stop" (null) apart
		// from a stop id.
		long stopID = rs.getLong(i++);
		rat.setStop(rs.wasNull() ? null : new Stop(stopID));
		rat.setDateActive(rs.getDate(i++));
		rat.setNewStopNumber(rs.getInt(i++));
		rat.setSystemUserID(rs.getLong(i++));
		rat.setTimestamp(rs.getTimestamp(i));
		return rat;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteAssistantTransaction rat) throws Exception
	{
		// Only the result set is closed here; the statement came from the caller.
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, rat.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, rat);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The transactions of the route control. */
	@Override
	public ArrayList<RouteAssistantTransaction> loadAll(long routeControlID) throws ServerArchipelException
	{
		ArrayList<RouteAssistantTransaction> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where RAT.ROUTECONTROL_ID = ? order by RAT.ROUTEASSISTANTTRANSACTION_ID");
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(read(rs, new RouteAssistantTransaction()));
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

	/** Marks the transaction processed by the standard delivery line made for it. */
	@Override
	public void updateRouteAssistantTransaction(long routeAssistantTransaction_ID, StandardDeliveryLine sdl) throws ServerArchipelException
	{
		markProcessed(routeAssistantTransaction_ID, "STANDARDDELIVERYLINE_ID", sdl.getID());
	}

	@Override
	public void updateRouteAssistantTransaction(long routeAssistantTransaction_ID, ProductListPerCustomer plpc) throws ServerArchipelException
	{
		markProcessed(routeAssistantTransaction_ID, "PRODUCTLISTPERCUSTOMER_ID", plpc.getID());
	}

	@Override
	public void updateRouteAssistantTransaction(long routeAssistantTransaction_ID, RentalQuantityAdjustment rqa) throws ServerArchipelException
	{
		markProcessed(routeAssistantTransaction_ID, "RENTALQUANTITYADJUSTMENT_ID", rqa.getID());
	}

	/**
	 * linkColumn is joined into the SQL text and is only given fixed column names by the three
	 * overloads above; the row gets status 2, the link id, the session's user and the current
	 * time.
	 */
	private void markProcessed(long ratID, String linkColumn, long linkID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("update ROUTEASSISTANTTRANSACTION set STATUS = ?, " + linkColumn
					+ " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTEASSISTANTTRANSACTION_ID = ?");
			stmt.setInt(1, STATUS_PROCESSED);
			stmt.setLong(2, linkID);
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(5, ratID);
			// When no row has the id, the NO_DATA_FOUND exception goes through the same handler as
			// any other SQL error.
			if ( stmt.executeUpdate() == 0 )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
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

	/** The transaction with its stop loaded (with the stop's route stop), for moving the stop permanently. */
	@Override
	public RouteAssistantTransaction loadRATforPermanentStopChange(long ratID) throws ServerArchipelException
	{
		RouteAssistantTransaction rat = new RouteAssistantTransaction(ratID);
		loadInfo(rat);
		// read leaves the stop holding only its id, so it is loaded in full here when there is
		// one.
		if ( rat.getStop() != null )
			genericLoadInfo(rat.getStop());
		return rat;
	}

	/** The route stops of the route active on the date, by stop number. */
	@Override
	public ArrayList getRouteStops(long routeID, Date date) throws ServerArchipelException
	{
		// The ids are collected and the result set closed first; each route stop is then loaded by
		// its own queries.
		List<Long> ids = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A route stop counts from its DATEACTIVE day inclusive up to, but not including, its
			// DATEINACTIVE day. For example, with a date of the 10th, a stop with DATEINACTIVE the
			// 10th is left out and one with DATEACTIVE the 10th is kept.
			stmt = Transaction.getConnection().prepareStatement("select ROUTESTOP_ID from ROUTESTOP where ROUTE_ID = ? and (DATEACTIVE is null or DATEACTIVE <= ?) "
					+ "and (DATEINACTIVE is null or DATEINACTIVE > ?) order by STOPNUMBER, ROUTESTOP_ID");
			stmt.setLong(1, routeID);
			stmt.setDate(2, date);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			while ( rs.next() )
				ids.add(rs.getLong(1));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		ArrayList<RouteStop> result = new ArrayList<>();
		for ( long id : ids)
		{
			RouteStop routeStop = new RouteStop(id);
			genericLoadInfo(routeStop);
			result.add(routeStop);
		}
		return result;
	}
}
