/*
 * Maps ActiveStockDeliveryDetail objects to rows of ACTIVESTOCKDELIVERYDETAIL using the SQL set up
 * in the constructor for PersistenceDelegate. One bind method fills the insert and the update with
 * the id last, and one read method turns a row in SELECT column order into an object, used both by
 * loadInfo and by loadAll. loadAll returns the details of one delivery, either all of them or only
 * those whose DETAILINFO is 6, ordered by id.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.scan.ActiveStockDelivery;
import obvatia.bl.scan.ActiveStockDeliveryDetail;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.ors.ORSSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The details of active stock deliveries (ACTIVESTOCKDELIVERYDETAIL); detail info 6 marks a quit mat. */
@Repository
public class PDActiveStockDeliveryDetail extends PersistenceDelegate<ActiveStockDeliveryDetail> implements IPDActiveStockDeliveryDetail
{
	/**
	 * The detail info value that loadAll uses when only quit mats are wanted.
	 */
	private static final int DETAILINFO_QUITMAT = 6;
	/**
	 * The column order here is the order read consumes columns, starting with the id at column 1.
	 */
	private static final String SELECT = "select ACTIVESTOCKDELIVERYDETAIL_ID, ACTIVESTOCKDELIVERY_ID, DETAILINFO, ACTIVESTOCKLOCATION_ID, UNIQUEID, SYSTEMUSER_ID, TIMESTAMP "
			+ "from ACTIVESTOCKDELIVERYDETAIL ";

	public PDActiveStockDeliveryDetail()
	{
		// Seven placeholders: six data columns plus the id last, matching the order in bind.
		CREATE = "insert into ACTIVESTOCKDELIVERYDETAIL (ACTIVESTOCKDELIVERY_ID, DETAILINFO, ACTIVESTOCKLOCATION_ID, UNIQUEID, SYSTEMUSER_ID, TIMESTAMP, "
				+ "ACTIVESTOCKDELIVERYDETAIL_ID) values (" + getParams(7) + ")";
		LOAD = SELECT + "where ACTIVESTOCKDELIVERYDETAIL_ID = ?";
		STORE = "update ACTIVESTOCKDELIVERYDETAIL set ACTIVESTOCKDELIVERY_ID = ?, DETAILINFO = ?, ACTIVESTOCKLOCATION_ID = ?, UNIQUEID = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where ACTIVESTOCKDELIVERYDETAIL_ID = ?";
		REMOVE = "delete from ACTIVESTOCKDELIVERYDETAIL where ACTIVESTOCKDELIVERYDETAIL_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ACTIVESTOCKDELIVERYDETAIL where ACTIVESTOCKDELIVERYDETAIL_ID = ? for update";
		TABLENAME = "ACTIVESTOCKDELIVERYDETAIL";
		TABLENAME_ID = "ACTIVESTOCKDELIVERYDETAIL_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockDeliveryDetail detail, long sysUserID) throws Exception
	{
		// The id is drawn before bind, since bind puts it in the last parameter used as the
		// inserted id.
		detail.setID(getTableNextID(Transaction.getConnection(), "ACTIVESTOCKDELIVERYDETAIL"));
		bind(stmt, detail, sysUserID);
		stmt.executeUpdate();
		return detail.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockDeliveryDetail detail, long sysUserID) throws Exception
	{
		bind(stmt, detail, sysUserID);
		// Zero updated rows become a NO_DATA_FOUND SQLException, so a store on a missing row fails
		// loudly.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ActiveStockDeliveryDetail detail, long sysUserID) throws SQLException
	{
		int i = 1;
		// A missing delivery or location reference is written as SQL NULL rather than
		// dereferenced.
		if ( detail.getActiveStockDelivery() != null )
			stmt.setLong(i++, detail.getActiveStockDelivery().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setInt(i++, detail.getDetailInfo());
		if ( detail.getActiveStockLocation() != null )
			stmt.setLong(i++, detail.getActiveStockLocation().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		// UNIQUEID is bound as a String and may be null if the object holds null.
		stmt.setString(i++, detail.getUniqueID());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// The same final parameter is the inserted id in CREATE and the where-clause id in STORE.
		stmt.setLong(i, detail.getID());
	}

	private static ActiveStockDeliveryDetail read(ResultSet rs, ActiveStockDeliveryDetail detail) throws SQLException
	{
		int i = 1;
		detail.setID(rs.getLong(i++));
		// wasNull is checked right after each getLong, so a NULL foreign key gives a null
		// reference instead of an object with id 0.
		long deliveryID = rs.getLong(i++);
		detail.setActiveStockDelivery(rs.wasNull() ? null : new ActiveStockDelivery(deliveryID));
		detail.setDetailInfo(rs.getInt(i++));
		long locationID = rs.getLong(i++);
		detail.setActiveStockLocation(rs.wasNull() ? null : new ActiveStockLocation(locationID));
		detail.setUniqueID(rs.getString(i++));
		detail.setSystemUserID(rs.getLong(i++));
		detail.setTimestamp(rs.getTimestamp(i));
		return detail;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockDeliveryDetail detail) throws Exception
	{
		stmt.setLong(1, detail.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, detail);
		}
	}

	/** The details of the delivery; quitMatsOnly: only the quit mats (detail info 6). */
	@Override
	public ArrayList<ActiveStockDeliveryDetail> loadAll(long activeStockDeliveryID, boolean quitMatsOnly) throws ServerArchipelException
	{
		// The flag is bound as 1 or 0: with quitMatsOnly false the test "0 = 0" is true and every
		// detail of the delivery is returned; with true, "1 = 0" fails and only rows with
		// DETAILINFO 6 pass. Results are in detail id order.
		return ORSSql.query(SELECT + "where ACTIVESTOCKDELIVERY_ID = ? and (? = 0 or DETAILINFO = ?) order by ACTIVESTOCKDELIVERYDETAIL_ID",
				rs -> read(rs, new ActiveStockDeliveryDetail()), activeStockDeliveryID, quitMatsOnly ? 1 : 0, DETAILINFO_QUITMAT);
	}
}
