/*
 * Maps UserGroup objects to rows of the USERGROUP table for the PersistenceDelegate base class.
 * The constructor fills the inherited SQL fields, and create, store and loadInfo bind or read the
 * statements built from them. bind and read each rely on one fixed column order: bind sets name,
 * user, timestamp and id, which matches the placeholders of CREATE and STORE. read takes id, name,
 * user and timestamp, which matches the SELECT columns. getUserGroupsForContract reads every group
 * on the current Transaction connection, sorted by name and then by id.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.UserGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the user groups (table USERGROUP). */
@Repository
public class PDUserGroup extends PersistenceDelegate<UserGroup> implements IPDUserGroup
{
	/**
	 * read() takes these columns by position (1 id, 2 name, 3 user, 4 timestamp), and both LOAD
	 * and getUserGroupsForContract reuse this select, so its column order must not change on its
	 * own.
	 */
	private static final String SELECT = "select USERGROUP_ID, GROUPNAME, SYSTEMUSER_ID, TIMESTAMP from USERGROUP ";

	public PDUserGroup()
	{
		// The id is listed last in the insert so that it is parameter 4 in both CREATE and STORE,
		// which lets one bind() serve both statements.
		CREATE = "insert into USERGROUP (GROUPNAME, SYSTEMUSER_ID, TIMESTAMP, USERGROUP_ID) values (" + getParams(4) + ")";
		LOAD = SELECT + "where USERGROUP_ID = ?";
		STORE = "update USERGROUP set GROUPNAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERGROUP_ID = ?";
		REMOVE = "delete from USERGROUP where USERGROUP_ID = ?";
		// The for update clause locks the group's row for the rest of the transaction and returns
		// its last writer and timestamp.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from USERGROUP where USERGROUP_ID = ? for update";
		TABLENAME = "USERGROUP";
		TABLENAME_ID = "USERGROUP_ID";
	}

	@Override
	public long create(PreparedStatement stmt, UserGroup group, long sysUserID) throws Exception
	{
		// The id must be set before bind(), because bind writes group.getID() into parameter 4;
		// the caller gets the same id back.
		group.setID(getTableNextID(Transaction.getConnection(), "USERGROUP"));
		bind(stmt, group, sysUserID);
		// Unlike store(), the update count is not checked here.
		stmt.executeUpdate();
		return group.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UserGroup group, long sysUserID) throws Exception
	{
		bind(stmt, group, sysUserID);
		// Zero updated rows means no row has this id; that is reported as an SQLException carrying
		// NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Each write stamps the current server time and the caller's sysUserID, never the timestamp or
	 * user held by the group itself.
	 */
	private static void bind(PreparedStatement stmt, UserGroup group, long sysUserID) throws SQLException
	{
		stmt.setString(1, group.getGroupName());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, group.getID());
	}

	/**
	 * Fills the given object in place and returns it, so a new object can be read and added to a
	 * list in one expression.
	 */
	private static UserGroup read(ResultSet rs, UserGroup group) throws SQLException
	{
		group.setID(rs.getLong(1));
		group.setGroupName(rs.getString(2));
		group.setSystemUserID(rs.getLong(3));
		group.setTimestamp(rs.getTimestamp(4));
		return group;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UserGroup group) throws Exception
	{
		stmt.setLong(1, group.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row is reported with NO_DATA_FOUND instead of leaving the group unfilled.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, group);
		}
	}

	/** All user groups, by name: any of them can be chosen to restrict a contract to. */
	@Override
	public ArrayList<UserGroup> getUserGroupsForContract() throws ServerArchipelException
	{
		ArrayList<UserGroup> groups = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Sorting on USERGROUP_ID after the name gives a fixed order to groups that share a
			// name.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "order by GROUPNAME, USERGROUP_ID");
			rs = stmt.executeQuery();
			while ( rs.next() )
				groups.add(read(rs, new UserGroup()));
		}
		catch ( SQLException e)
		{
			// If handle returns instead of throwing, the method returns the groups read before the
			// error.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closes the result set and the statement on success and on failure alike.
			DbUtils.close(rs, stmt);
		}
		return groups;
	}
}
