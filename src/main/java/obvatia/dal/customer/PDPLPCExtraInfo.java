/*
 * Maps PLPCExtraInfo objects to PLPCEXTRAINFO, one row per product per customer, keyed by its id.
 * create and store share bind, and loadInfo reads the same columns back. existsPLPCExtraInfo
 * checks for a row without loading it.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.PLPCExtraInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the extra info of a product per customer (table PLPCEXTRAINFO, keyed by the
 * product per customer's id): its specific bulk packing type and whether Galaxie includes it in
 * the loss pool web service.
 */
@Repository
public class PDPLPCExtraInfo extends PersistenceDelegate<PLPCExtraInfo> implements IPDPLPCExtraInfo
{
	public PDPLPCExtraInfo()
	{
		CREATE = "insert into PLPCEXTRAINFO (SPECIFICBULKPACKINGTYPE, GALAXIEINCINLOSSPOOLWS, SYSTEMUSER_ID, TIMESTAMP, PRODUCTLISTPERCUSTOMER_ID) values (" + getParams(5) + ")";
		LOAD = "select SPECIFICBULKPACKINGTYPE, GALAXIEINCINLOSSPOOLWS, SYSTEMUSER_ID, TIMESTAMP from PLPCEXTRAINFO where PRODUCTLISTPERCUSTOMER_ID = ?";
		STORE = "update PLPCEXTRAINFO set SPECIFICBULKPACKINGTYPE = ?, GALAXIEINCINLOSSPOOLWS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?";
		REMOVE = "delete from PLPCEXTRAINFO where PRODUCTLISTPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLPCEXTRAINFO where PRODUCTLISTPERCUSTOMER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, PLPCExtraInfo info, long sysUserID) throws Exception
	{
		// No id is generated. The object's id is the product per customer's and is returned
		// unchanged.
		bind(stmt, info, sysUserID);
		stmt.executeUpdate();
		return info.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PLPCExtraInfo info, long sysUserID) throws Exception
	{
		bind(stmt, info, sysUserID);
		// No updated row raises an SQLException whose vendor code is NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, PLPCExtraInfo info, long sysUserID) throws SQLException
	{
		stmt.setInt(1, info.getSpecificBulkPackingType());
		// Written as Y or N, and loadInfo maps only Y back to true.
		stmt.setString(2, info.isGalaxieIncInLossPoolWs() ? "Y" : "N");
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, info.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PLPCExtraInfo info) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, info.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			info.setSpecificBulkPackingType(rs.getInt(1));
			info.setGalaxieIncInLossPoolWs("Y".equals(rs.getString(2)));
			info.setSystemUserID(rs.getLong(3));
			info.setTimestamp(rs.getTimestamp(4));
		}
		finally
		{
			// Only the result set is closed, because the statement is the caller's.
			DbUtils.close(rs);
		}
	}

	/**
	 * Tells whether a row exists for the product per customer. Selecting a constant avoids reading
	 * any column.
	 */
	public boolean existsPLPCExtraInfo(long plpcID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select 1 from PLPCEXTRAINFO where PRODUCTLISTPERCUSTOMER_ID = ?");
			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Both are closed on every path, because this method prepared the statement.
			DbUtils.close(rs, stmt);
		}
		// Reached only if the handler returns instead of throwing, so a failure then reads as no
		// row.
		return false;
	}

	/** Loads the extra info without logging a failure (a product without extra info is usual). */
	public void loadWithNotWriteToLog(PLPCExtraInfo plpcExtraInfo) throws ServerArchipelException
	{
		// Nothing is caught here, so whatever load throws for a missing row reaches the caller.
		load(plpcExtraInfo, false);
	}
}
