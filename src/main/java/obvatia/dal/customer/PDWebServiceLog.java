/*
 * Writes and reads WEBSERVICELOG rows. create always writes the type TYPE_SOAP, store never
 * touches TYPE, and LOAD does not read it back, so the object never carries a type. getWebSrvLog
 * finds the highest id for a code and type, then loads that row by id into a new WebServiceLog.
 * Failed updates and missing rows surface as a SQLException with the NO_DATA_FOUND vendor code.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.WebServiceLog;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The web service log (table WEBSERVICELOG): one row per message of a call of an outside web
 * service, written by the SOAP logging handler (type SOAP), keyed by the call's code (its
 * transaction id), with the return code and the message.
 */
@Repository
public class PDWebServiceLog extends PersistenceDelegate<WebServiceLog> implements IPDWebServiceLog
{
	/** the type of the entries the SOAP logging handler writes */
	public static final String TYPE_SOAP = "SOAP";

	public PDWebServiceLog()
	{
		// There are seven parameters with the id last, matching the setter positions 1 to 7 in
		// create.
		CREATE = "insert into WEBSERVICELOG (CODE, TYPE, RETURNCODE, MESSAGE, SYSTEMUSER_ID, TIMESTAMP, WEBSERVICELOG_ID) values (" + getParams(7) + ")";
		// Only five columns are read, at positions 1 to 5 as loadInfo expects. The id is already
		// known and the type is not loaded.
		LOAD = "select CODE, RETURNCODE, MESSAGE, SYSTEMUSER_ID, TIMESTAMP from WEBSERVICELOG where WEBSERVICELOG_ID = ?";
		STORE = "update WEBSERVICELOG set CODE = ?, RETURNCODE = ?, MESSAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBSERVICELOG_ID = ?";
		REMOVE = "delete from WEBSERVICELOG where WEBSERVICELOG_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEBSERVICELOG where WEBSERVICELOG_ID = ? for update";
		TABLENAME = "WEBSERVICELOG";
		TABLENAME_ID = "WEBSERVICELOG_ID";
	}

	@Override
	public long create(PreparedStatement stmt, WebServiceLog po, long sysUserID) throws Exception
	{
		po.setID(getTableNextID(Transaction.getConnection(), "WEBSERVICELOG"));
		stmt.setString(1, po.getCode());
		// The type is always the SOAP constant, whatever the object holds.
		stmt.setString(2, TYPE_SOAP);
		stmt.setString(3, po.getReturnCode());
		stmt.setString(4, po.getMessage());
		stmt.setLong(5, sysUserID);
		// The timestamp is the current server time, not a value from the object. The same holds in
		// store.
		stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(7, po.getID());
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WebServiceLog po, long sysUserID) throws Exception
	{
		stmt.setString(1, po.getCode());
		stmt.setString(2, po.getReturnCode());
		stmt.setString(3, po.getMessage());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(6, po.getID());
		// When no row has the id, nothing is updated and this is reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebServiceLog po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row throws before any setter runs, so po is never left half filled.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setCode(rs.getString(1));
			po.setReturnCode(rs.getString(2));
			po.setMessage(rs.getString(3));
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
		}
	}

	/** The last entry with the code and type; null when there is none. */
	@Override
	public WebServiceLog getWebSrvLog(String code, String type) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The highest id with this code and type is taken as the last entry.
			stmt = Transaction.getConnection().prepareStatement("select max(WEBSERVICELOG_ID) from WEBSERVICELOG where CODE = ? and TYPE = ?");
			stmt.setString(1, code);
			stmt.setString(2, type);
			rs = stmt.executeQuery();
			// max over no matching rows still returns one row holding SQL NULL, which getLong
			// reads as 0. So 0 means no entry, and null is returned.
			if ( !rs.next() || rs.getLong(1) == 0 )
				return null;
			WebServiceLog log = new WebServiceLog(rs.getLong(1));
			loadInfo(log);
			return log;
		}
		catch ( SQLException e)
		{
			// If the handler returns instead of throwing, the method returns null.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			// The result set and statement are closed on every path, including the early return
			// null.
			DbUtils.close(rs, stmt);
		}
	}
}
