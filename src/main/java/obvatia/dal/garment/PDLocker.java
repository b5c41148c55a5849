/*
 * Maps lockers to LOCKER rows and runs the locker queries. bind and read walk an index through the
 * columns and return or consume them in COLUMNS order. This lets create and store bind at
 * different start positions, and lets select read rows whose first column is the id. Absent
 * customer, delivery point and tracking link references travel as NULL in both directions. The
 * finder methods all go through select and take the first row or the whole list.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.LockerTrackingIdLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of lockers (table LOCKER): a customer's bank and locker, free (status 1) or in use
 * (status 2); a wearer employment holds its locker in WEAREREMPLOYMENT.LOCKER_ID.
 */
@Repository
public class PDLocker extends PersistenceDelegate<Locker> implements IPDLocker
{
	/**
	 * These are eight columns without LOCKER_ID. read consumes them in this order, so a change
	 * here must match read, bind and the insert and update column lists.
	 */
	private static final String COLUMNS = "L.CUSTOMER_ID, L.DELIVERYPOINT_ID, L.BANK, L.LOCKER, L.LOCKERSTATUS, L.LOCKERTRACKINGIDLINK_ID, L.SYSTEMUSER_ID, L.TIMESTAMP";

	public PDLocker()
	{
		// The id is first in the insert but last in STORE, so create and store start bind at
		// different indexes.
		CREATE = "insert into LOCKER (LOCKER_ID, CUSTOMER_ID, DELIVERYPOINT_ID, BANK, LOCKER, LOCKERSTATUS, LOCKERTRACKINGIDLINK_ID, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (" + getParams(9) + ")";
		STORE = "update LOCKER set CUSTOMER_ID = ?, DELIVERYPOINT_ID = ?, BANK = ?, LOCKER = ?, LOCKERSTATUS = ?, LOCKERTRACKINGIDLINK_ID = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where LOCKER_ID = ?";
		LOAD = "select " + COLUMNS + " from LOCKER L where L.LOCKER_ID = ?";
		REMOVE = "delete from LOCKER where LOCKER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LOCKER where LOCKER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, Locker po, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "LOCKER");
		stmt.setLong(1, id);
		// With the id at parameter 1, bind starting at 2 fills parameters 2 to 9.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		// The id reaches the object only after the insert has run, so a failing insert leaves the
		// object's id unchanged.
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Locker po, long sysUserID) throws Exception
	{
		// Starting at 1, bind fills parameters 1 to 8 and returns 9, which is the placeholder for
		// LOCKER_ID in the WHERE clause.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, int idx, Locker po, long sysUserID) throws SQLException
	{
		// An absent reference is passed as -1 so that setID stores NULL.
		setID(stmt, idx++, po.getCustomer() != null ? po.getCustomer().getID() : -1);
		setID(stmt, idx++, po.getDeliveryPoint() != null ? po.getDeliveryPoint().getID() : -1);
		stmt.setString(idx++, po.getBank());
		stmt.setString(idx++, po.getLocker());
		stmt.setShort(idx++, po.getLockerStatus());
		setID(stmt, idx++, po.getLockerTrackingIdLink() != null ? po.getLockerTrackingIdLink().getID() : -1);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The return value is the next free index, one past the timestamp.
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException
	{
		// Any id of 0 or below is written as SQL NULL.
		if ( id > 0 )
			stmt.setLong(idx, id);
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Locker po) throws Exception
	{
		stmt.setLong(1, po.getID());
		// This runs the query itself instead of calling reload, so a missing row must be turned
		// into no-data-found here.
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, 1, po);
		}
	}

	/** Fills the locker from the COLUMNS of the row, the first of them at the index. */
	private static void read(ResultSet rs, int idx, Locker po) throws SQLException
	{
		// getLong returns 0 for NULL, so wasNull, checked right after each read, separates a
		// missing reference from a real id.
		long customerID = rs.getLong(idx++);
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long deliveryPointID = rs.getLong(idx++);
		po.setDeliveryPoint(rs.wasNull() ? null : new DeliveryPoint(deliveryPointID));
		po.setBank(rs.getString(idx++));
		po.setLocker(rs.getString(idx++));
		po.setLockerStatus(rs.getShort(idx++));
		long trackingID = rs.getLong(idx++);
		po.setLockerTrackingIdLink(rs.wasNull() ? null : new LockerTrackingIdLink(trackingID));
		po.setSystemUserID(rs.getLong(idx++));
		// The index is not advanced because the timestamp is the last of the COLUMNS.
		po.setTimestamp(rs.getTimestamp(idx));
	}

	/** The lockers the statement selects (LOCKER_ID followed by COLUMNS), in its order. */
	private List<Locker> select(String sql, Object... params) throws ServerArchipelException
	{
		// The transaction's connection is used and left open; only the statement and result set
		// are closed, in finally.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Locker> lockers = new ArrayList<>();
		try
		{
			stmt = con.prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				// Column 1 is LOCKER_ID, so read starts at column 2.
				Locker locker = new Locker(rs.getLong(1));
				read(rs, 2, locker);
				lockers.add(locker);
			}
		}
		catch ( Exception e )
		{
			// Any error, SQL or otherwise, is passed to ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return lockers;
	}

	private static Locker first(List<Locker> lockers)
	{
		return lockers.isEmpty() ? null : lockers.get(0);
	}

	@Override
	public Locker getLockerByBankAndLocker(long customerID, String bank, String locker) throws ServerArchipelException
	{
		// A null bank needs "is null", because "BANK = ?" bound to null matches no row in SQL.
		if ( bank == null )
			return first(select("select L.LOCKER_ID, " + COLUMNS + " from LOCKER L where L.CUSTOMER_ID = ? and L.BANK is null and L.LOCKER = ?",
					customerID, locker));
		return first(select("select L.LOCKER_ID, " + COLUMNS + " from LOCKER L where L.CUSTOMER_ID = ? and L.BANK = ? and L.LOCKER = ?",
				customerID, bank, locker));
	}

	/** The customer's first locker (by bank and locker) with the status; null when it has none. */
	@Override
	public Locker getFirstLockerFromCustomerByStatus(long customerID, int status) throws ServerArchipelException
	{
		return first(select("select L.LOCKER_ID, " + COLUMNS + " from LOCKER L where L.CUSTOMER_ID = ? and L.LOCKERSTATUS = ? order by L.BANK, L.LOCKER",
				customerID, status));
	}

	@Override
	public List<Locker> getAllLockersForRA(List<Long> customerIDs) throws ServerArchipelException
	{
		if ( customerIDs == null || customerIDs.isEmpty() )
			return new ArrayList<>();
		// The early return above keeps this from building an "in" list with no markers.
		return select("select L.LOCKER_ID, " + COLUMNS + " from LOCKER L where L.CUSTOMER_ID in " + addMarksInSQLStatement(customerIDs.size())
				+ " order by L.CUSTOMER_ID, L.BANK, L.LOCKER", customerIDs.toArray());
	}

	@Override
	public Locker getLockerForWearerEmploymentID(long wearerEmploymentID) throws ServerArchipelException
	{
		return first(select("select L.LOCKER_ID, " + COLUMNS + " from LOCKER L, WEAREREMPLOYMENT WE where WE.LOCKER_ID = L.LOCKER_ID and WE.WEAREREMPLOYMENT_ID = ?",
				wearerEmploymentID));
	}

	/** The locker of the wearer's latest employment with a locker; -1 when none has one. */
	@Override
	public long getLockerIDForWearer(long wearerID) throws ServerArchipelException
	{
		// Sorting by SEQUENCENUMBER descending puts the highest-numbered employment first. For
		// example, if employments 1 and 3 both have lockers, the locker of 3 is returned.
		List<Locker> lockers = select("select L.LOCKER_ID, " + COLUMNS + " from LOCKER L, WEAREREMPLOYMENT WE where WE.LOCKER_ID = L.LOCKER_ID and WE.WEARER_ID = ? "
				+ "order by WE.SEQUENCENUMBER desc", wearerID);
		return lockers.isEmpty() ? -1 : lockers.get(0).getID();
	}
}
