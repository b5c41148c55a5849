/*
 * Reads and writes the sort address of a product in SORTADDRESSPERPRODUCT, keyed by plant and
 * product, the plant being that of the current session's business unit. Both public methods
 * resolve the plant through getPlantID first and give up, returning null or writing nothing, when
 * the ID is negative. The write updates the row and inserts one only when the update changed
 * nothing. Any exception goes to ExceptionHandlerServer.handle.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The sort address of a product, kept per plant (the plant of the current business unit). */
@Repository
public class PDSortAddressProduct implements IPersistenceDelegateBasic
{
	private Session getSession()
	{
		return ServerSessionMgr.getCurrentSession();
	}

	/**
	 * Returns -1 as the no-plant mark; both callers test for a negative value, so only a real
	 * plant ID reaches the SQL.
	 */
	private long getPlantID()
	{
		Session session = getSession();
		// Each link is tested in turn, so a missing session, business unit or plant gives -1
		// rather than a NullPointerException.
		if ( session == null || session.getCurrentBusinessUnit() == null || session.getCurrentBusinessUnit().getPlant() == null )
			return -1;
		return session.getCurrentBusinessUnit().getPlant().getID();
	}

	/** The sort address of the product in the current plant; null when none is kept. */
	public String getSortAddress(long productID) throws ServerArchipelException
	{
		long plantID = getPlantID();
		if ( plantID < 0 )
			return null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement("select SAP.SORTADDRESS from SORTADDRESSPERPRODUCT SAP where SAP.PLANT_ID = ? and SAP.PRODUCT_ID = ?");
			stmt.setLong(1, plantID);
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			// Only the first matching row is read.
			if ( rs.next() )
				return rs.getString(1);
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached when no row matched, or when handle returned instead of throwing.
		return null;
	}

	/** Writes the sort address of the product for the current plant: updates the row, or inserts one when there is none. */
	public void storeSortAddress(long productID, String sortAddress) throws ServerArchipelException
	{
		long plantID = getPlantID();
		if ( plantID < 0 )
			return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// User and time are taken once so the update and a following insert write the same
			// values.
			long sysUserID = ServerSessionMgr.getCurrentSysUserID();
			Timestamp now = new Timestamp(System.currentTimeMillis());
			stmt = con.prepareStatement("update SORTADDRESSPERPRODUCT set SORTADDRESS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANT_ID = ? and PRODUCT_ID = ?");
			stmt.setString(1, sortAddress);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, now);
			stmt.setLong(4, plantID);
			stmt.setLong(5, productID);
			// executeUpdate gives the number of rows changed, and 0 means the plant has no row for
			// the product yet. Example: the first store for product 7 in plant 3 updates 0 rows
			// and inserts, and a second store updates 1 row.
			if ( stmt.executeUpdate() == 0 )
			{
				// The update statement is closed before stmt points to the insert, since the
				// finally block closes only the statement stmt holds at the end.
				stmt.close();
				stmt = con.prepareStatement("insert into SORTADDRESSPERPRODUCT (PLANT_ID, PRODUCT_ID, SORTADDRESS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)");
				stmt.setLong(1, plantID);
				stmt.setLong(2, productID);
				stmt.setString(3, sortAddress);
				stmt.setLong(4, sysUserID);
				stmt.setTimestamp(5, now);
				stmt.executeUpdate();
			}
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
