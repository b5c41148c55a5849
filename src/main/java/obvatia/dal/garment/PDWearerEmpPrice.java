/*
 * Stores and reads the dated price history of a wearer employment. The PDPOChild base receives the
 * insert, update and delete SQL. create and store bind those statements by position, and
 * getParentID supplies the parent key. Each row read goes through read. select runs a query with
 * the parent ID and an optional date, and getActualPrice takes the newest price whose start date
 * is on or before a given date.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The prices of wearer employments (table WEAREREMPPRICE); a price applies from its start date until the next one starts. */
@Repository
public class PDWearerEmpPrice extends PDPOChild<WearerEmpPrice> implements IPDWearerEmpPrice
{
	/**
	 * read relies on this order, indexes 1 to 6.
	 */
	private static final String COLUMNS = "WEAREREMPPRICE_ID, WEAREREMPLOYMENT_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP";

	public PDWearerEmpPrice()
	{
		// The update binds start date, price, user, timestamp and then ID; store follows this
		// order.
		super("insert into WEAREREMPPRICE (WEAREREMPPRICE_ID, WEAREREMPLOYMENT_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
				"update WEAREREMPPRICE set STARTDATE = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPPRICE_ID = ?",
				"delete from WEAREREMPPRICE where WEAREREMPPRICE_ID = ?");
		LOAD = "select " + COLUMNS + " from WEAREREMPPRICE where WEAREREMPPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEAREREMPPRICE where WEAREREMPPRICE_ID = ? for update";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		WearerEmpPrice price = (WearerEmpPrice) po;
		// Gives -1 when no employment is attached.
		return price.getWearerEmployment() != null ? price.getWearerEmployment().getID() : -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WearerEmpPrice po, long sysUserID) throws Exception
	{
		// The new ID is set on the object only after executeUpdate succeeds.
		long id = getTableNextID(Transaction.getConnection(), "WEAREREMPPRICE");
		stmt.setLong(1, id);
		stmt.setLong(2, parentID);
		stmt.setDate(3, po.getStartDate());
		stmt.setDouble(4, po.getPrice());
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WearerEmpPrice po, long sysUserID) throws Exception
	{
		stmt.setDate(1, po.getStartDate());
		stmt.setDouble(2, po.getPrice());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, po.getID());
		// Zero updated rows means the row is gone, reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerEmpPrice po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row is reported as NO_DATA_FOUND instead of leaving the object unfilled.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	private static void read(ResultSet rs, WearerEmpPrice po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
		po.setStartDate(rs.getDate(3));
		po.setPrice(rs.getDouble(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
		// Every row read here gets flag 'X', from single loads and from list queries alike.
		po.setDbFlag('X');
	}

	/** All prices of the parent, oldest first. */
	@Override
	public ArrayList<WearerEmpPrice> loadAll(long parentID) throws ServerArchipelException
	{
		// Passing a null date makes select bind only the parent ID.
		return select("select " + COLUMNS + " from WEAREREMPPRICE where WEAREREMPLOYMENT_ID = ? order by STARTDATE", parentID, null);
	}

	@Override
	public WearerEmpPrice getActualPrice(long parentID) throws ServerArchipelException
	{
		return getActualPrice(parentID, new Date(System.currentTimeMillis()));
	}

	@Override
	public WearerEmpPrice getActualPrice(long parentID, Date date) throws ServerArchipelException
	{
		// The descending order puts the latest start on or before the date first. For example,
		// with starts on day 10 and day 40 and date day 25, the result is the day 10 price. The
		// result is null when no price has started yet.
		ArrayList<WearerEmpPrice> prices = select("select " + COLUMNS + " from WEAREREMPPRICE where WEAREREMPLOYMENT_ID = ? and STARTDATE <= ? order by STARTDATE desc", parentID, date);
		return prices.isEmpty() ? null : prices.get(0);
	}

	private ArrayList<WearerEmpPrice> select(String sql, long parentID, Date date) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WearerEmpPrice> prices = new ArrayList<WearerEmpPrice>();
		try
		{
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, parentID);
			// Only the getActualPrice query has the second placeholder.
			if ( date != null )
				stmt.setDate(2, date);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				// read overwrites the -1 ID.
				WearerEmpPrice price = new WearerEmpPrice(-1);
				read(rs, price);
				prices.add(price);
			}
		}
		catch ( Exception e )
		{
			// Failures go to ExceptionHandlerServer.handle; if it returns, the caller gets the
			// rows read so far.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// The result set and statement are closed in every case; the connection belongs to
			// Transaction and is not closed here.
			DbUtils.close(rs, stmt);
		}
		return prices;
	}
}
