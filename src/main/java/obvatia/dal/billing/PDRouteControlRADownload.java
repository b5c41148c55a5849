/*
 * Maps ROUTECONTROLRADOWNLOAD rows to RouteControlRADownload objects. create and store both fill
 * their statement through bind, with the id as the last parameter. loadInfo reads the LOAD columns
 * in order and raises NO_DATA_FOUND when there is no row.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.RouteControlRADownload;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence of the route assistant's downloads of a route control: when each began and ended (table ROUTECONTROLRADOWNLOAD). */
@Repository
public class PDRouteControlRADownload extends PersistenceDelegate<RouteControlRADownload> implements IPDRouteControlRADownload
{
	public PDRouteControlRADownload()
	{
		// The id comes last so that bind's order also fits STORE, whose final parameter is the id
		// in its where clause.
		CREATE = "insert into ROUTECONTROLRADOWNLOAD (ROUTECONTROL_ID, STARTDOWNLOADTIMESTAMP, ENDDOWNLOADTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP, ROUTECONTROLRADOWNLOAD_ID) "
				+ "values (" + getParams(6) + ")";
		LOAD = "select ROUTECONTROL_ID, STARTDOWNLOADTIMESTAMP, ENDDOWNLOADTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP from ROUTECONTROLRADOWNLOAD where ROUTECONTROLRADOWNLOAD_ID = ?";
		STORE = "update ROUTECONTROLRADOWNLOAD set ROUTECONTROL_ID = ?, STARTDOWNLOADTIMESTAMP = ?, ENDDOWNLOADTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where ROUTECONTROLRADOWNLOAD_ID = ?";
		REMOVE = "delete from ROUTECONTROLRADOWNLOAD where ROUTECONTROLRADOWNLOAD_ID = ?";
		TABLENAME = "ROUTECONTROLRADOWNLOAD";
		TABLENAME_ID = "ROUTECONTROLRADOWNLOAD_ID";
	}

	@Override
	public long create(PreparedStatement stmt, RouteControlRADownload po, long sysUserID) throws Exception
	{
		// The new id is set before bind, since bind writes it as the sixth parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "ROUTECONTROLRADOWNLOAD"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, RouteControlRADownload po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No updated row means the id does not exist, which is reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, RouteControlRADownload po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, po.getRouteControlId());
		stmt.setTimestamp(i++, po.getStartDownloadTimestamp());
		stmt.setTimestamp(i++, po.getEndDownloadTimestamp());
		stmt.setLong(i++, sysUserID);
		// The row's TIMESTAMP is always the time of binding, not the object's own timestamp.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteControlRADownload po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setRouteControlId(rs.getLong(1));
			po.setStartDownloadTimestamp(rs.getTimestamp(2));
			po.setEndDownloadTimestamp(rs.getTimestamp(3));
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
		}
	}
}
