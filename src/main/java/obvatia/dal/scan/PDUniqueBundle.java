/*
 * Reads and writes unique bundles in UNIQUEBUNDLE, whose rows carry nothing but their ID and the
 * audit columns SYSTEMUSER_ID and TIMESTAMP.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.scan.UniqueBundle;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** The unique bundles (UNIQUEBUNDLE) unique items are bundled in (UNIQUEITEM.CURRENTUNIQUEBUNDLE_ID). */
@Repository
public class PDUniqueBundle extends PersistenceDelegate<UniqueBundle> implements IPDUniqueBundle
{
	public PDUniqueBundle()
	{
		// The bundle ID is the third parameter of both CREATE and STORE, so one bind routine fills
		// either statement.
		CREATE = "insert into UNIQUEBUNDLE (SYSTEMUSER_ID, TIMESTAMP, UNIQUEBUNDLE_ID) values (?, ?, ?)";
		LOAD = "select UNIQUEBUNDLE_ID, SYSTEMUSER_ID, TIMESTAMP from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = ?";
		STORE = "update UNIQUEBUNDLE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEBUNDLE_ID = ?";
		REMOVE = "delete from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = ? for update";
		TABLENAME = "UNIQUEBUNDLE";
		TABLENAME_ID = "UNIQUEBUNDLE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueBundle bundle, long sysUserID) throws Exception
	{
		// The new ID is set on the bundle before bind, which writes it as parameter 3.
		bundle.setID(getTableNextID(Transaction.getConnection(), "UNIQUEBUNDLE"));
		bind(stmt, bundle, sysUserID);
		stmt.executeUpdate();
		return bundle.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueBundle bundle, long sysUserID) throws Exception
	{
		bind(stmt, bundle, sysUserID);
		// No updated row means there is no bundle with this ID, which is reported as
		// NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, UniqueBundle bundle, long sysUserID) throws SQLException
	{
		stmt.setLong(1, sysUserID);
		// Each create or store stamps the current time, whatever timestamp the object held.
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, bundle.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueBundle bundle) throws Exception
	{
		stmt.setLong(1, bundle.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the bundle ID that is already known, so only the audit columns are read.
			bundle.setSystemUserID(rs.getLong(2));
			bundle.setTimestamp(rs.getTimestamp(3));
		}
	}
}
