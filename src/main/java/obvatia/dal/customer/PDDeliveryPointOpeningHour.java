/*
 * Persists the opening hours of delivery points in DELIVERYPOINTOPENINGHOUR as children of the
 * delivery point, for the child-persistence base class. The two-argument create and store take the
 * parent id from the hour's own delivery point and pass it to the parent-aware versions. Those
 * versions bind every column by hand in the order of their statement. loadInfo and loadAll both
 * map rows through read, and loadAll lists a delivery point's hours by day and start time.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the opening hours of a delivery point, stored as children of the delivery point.
 */
@Repository
public final class PDDeliveryPointOpeningHour extends PDPOChild<DeliveryPointOpeningHour>
{
	/**
	 * read depends on this column order, beginning at DELIVERYPOINT_ID in column two.
	 */
	private static final String SELECT = "select DELIVERYPOINTOPENINGHOUR_ID, DELIVERYPOINT_ID, DAY_ID, STARTTIME, ENDTIME, SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINTOPENINGHOUR ";

	public PDDeliveryPointOpeningHour()
	{
		super("insert into DELIVERYPOINTOPENINGHOUR (DELIVERYPOINTOPENINGHOUR_ID, DELIVERYPOINT_ID, DAY_ID, STARTTIME, ENDTIME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")",
				"update DELIVERYPOINTOPENINGHOUR set DELIVERYPOINT_ID = ?, DAY_ID = ?, STARTTIME = ?, ENDTIME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYPOINTOPENINGHOUR_ID = ?",
				"delete from DELIVERYPOINTOPENINGHOUR where DELIVERYPOINTOPENINGHOUR_ID = ?");
		LOAD = SELECT + "where DELIVERYPOINTOPENINGHOUR_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINTOPENINGHOUR where DELIVERYPOINTOPENINGHOUR_ID = ? for update";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		DeliveryPoint deliveryPoint = ((DeliveryPointOpeningHour) po).getDeliveryPoint();
		// An hour without a delivery point yields -1, which is then bound as DELIVERYPOINT_ID.
		return deliveryPoint != null ? deliveryPoint.getID() : -1;
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryPointOpeningHour po, long sysUserID) throws Exception
	{
		return create(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, DeliveryPointOpeningHour po, long sysUserID) throws Exception
	{
		// The id comes first in the insert, so it is bound as parameter one, before the delivery
		// point.
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYPOINTOPENINGHOUR");
		int idx = 1;
		stmt.setLong(idx++, id);
		stmt.setLong(idx++, parentID);
		// getDay must be non-null here, and in store, or binding fails with a
		// NullPointerException.
		stmt.setLong(idx++, po.getDay().getID());
		stmt.setTime(idx++, po.getStartTime());
		stmt.setTime(idx++, po.getEndTime());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryPointOpeningHour po, long sysUserID) throws Exception
	{
		store(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, DeliveryPointOpeningHour po, long sysUserID) throws Exception
	{
		int idx = 1;
		// Unlike the insert, the update takes the delivery point first and the id last, as
		// parameter seven in its where clause.
		stmt.setLong(idx++, parentID);
		stmt.setLong(idx++, po.getDay().getID());
		stmt.setTime(idx++, po.getStartTime());
		stmt.setTime(idx++, po.getEndTime());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx, po.getID());
		// Zero rows updated means the id is not in the table, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryPointOpeningHour po) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, po);
		}
		finally
		{
			// Only the result set is closed, because the statement is passed in by the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<DeliveryPointOpeningHour> loadAll(long deliveryPointID) throws ServerArchipelException
	{
		ArrayList<DeliveryPointOpeningHour> openingHours = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Hours are ordered by DAY_ID and then STARTTIME, so each day's hours come out
			// earliest first, and days follow DAY_ID values rather than day numbers.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where DELIVERYPOINT_ID = ? order by DAY_ID, STARTTIME");
			stmt.setLong(1, deliveryPointID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The id is given to the constructor because read leaves column one alone.
				DeliveryPointOpeningHour openingHour = new DeliveryPointOpeningHour(rs.getLong(1));
				read(rs, openingHour);
				openingHours.add(openingHour);
			}
		}
		catch (Exception e)
		{
			// Any exception, not only SQL ones, goes to the handler, and if the handler returns,
			// the hours read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Both the result set and the statement are closed, since this method prepared the
			// statement.
			DbUtils.close(rs, stmt);
		}
		return openingHours;
	}

	private void read(ResultSet rs, DeliveryPointOpeningHour openingHour) throws SQLException
	{
		// The delivery point and day are built from their ids alone, and their other fields are
		// not loaded here.
		openingHour.setDeliveryPoint(new DeliveryPoint(rs.getLong(2)));
		openingHour.setDay(new Day(rs.getLong(3)));
		openingHour.setStartTime(rs.getTime(4));
		openingHour.setEndTime(rs.getTime(5));
		openingHour.setSystemUserID(rs.getLong(6));
		openingHour.setTimestamp(rs.getTimestamp(7));
		// The db flag is set to 'X', the same value storeAllCustomerWeightDiscounts gives a line
		// once it is written, so a freshly loaded hour carries no I, U or D flag.
		openingHour.setDbFlag('X');
	}
}
