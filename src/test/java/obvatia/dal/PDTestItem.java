/*
 * Persistence delegate for the test table T_PDTEST. The constructor fills the CREATE, LOAD, STORE,
 * REMOVE and lock statements. The base PersistenceDelegate runs them and passes the prepared
 * statement to create, store or loadInfo to bind. Each write stamps the writing user and the
 * current time, and that timestamp is what the stale-copy test compares.
 */
package obvatia.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.exceptions.ExceptionHandlerServer;

/** The persistence delegate of TestItem, written as the program's delegates are. */
@Repository
public class PDTestItem extends PersistenceDelegate<TestItem>
{
	public PDTestItem()
	{
		CREATE = "insert into T_PDTEST (T_PDTEST_ID, NAME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		LOAD = "select NAME, SYSTEMUSER_ID, TIMESTAMP from T_PDTEST where T_PDTEST_ID = ?";
		STORE = "update T_PDTEST set NAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where T_PDTEST_ID = ?";
		REMOVE = "delete from T_PDTEST where T_PDTEST_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from T_PDTEST where T_PDTEST_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, TestItem po, long sysUserID) throws Exception
	{
		// The id is taken from getTableNextID before the insert, so the caller gets it without
		// reading the row back.
		long id = getTableNextID(Transaction.getConnection(), "T_PDTEST");
		stmt.setLong(1, id);
		stmt.setString(2, po.getName());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TestItem po, long sysUserID) throws Exception
	{
		stmt.setString(1, po.getName());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, po.getID());
		// An update that touches no row, for example after a remove, is raised as a SQLException
		// whose vendor code is NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TestItem po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing id fails the same way, and a caller loading a removed row sees it as
			// NoDataFoundException.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setName(rs.getString(1));
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		}
	}

	/** The list columns of a test item: 0 its name. */
	@Override
	public String getDBColumnNameByIndex(int index)
	{
		return index == 0 ? "NAME" : null;
	}
}
