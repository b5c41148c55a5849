/*
 * Reads and writes SYSTEMUSER rows and looks users up by name, holding the employee, user group
 * and language as references that carry only an id. create and store share bind, and the loads
 * share read, so the column order of SELECT, CREATE and STORE must stay in step with them.
 * getSysUserProfileByUsername calls findSysUser and then fills the user group through pdUserGroup.
 * isReadOnlyAccesToDialog checks USERGROUPDIALOGACCESS for the current session user.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the system users (table SYSTEMUSER); the dialogs a user group may only read are in USERGROUPDIALOGACCESS. */
@Repository
public class PDSysUserProfile extends PersistenceDelegate<SysUserProfile> implements IPDSysUserProfile
{
	/**
	 * The trailing space lets callers append a where clause directly, and the column order is the
	 * one read expects.
	 */
	private static final String SELECT = "select SYSTEMUSER_ID, USERNAME, FULLNAME, EMPLOYEE_ID, USERGROUP_ID, LANGUAGE_ID, TIMESTAMP from SYSTEMUSER ";

	/**
	 * Loads the full user group in getSysUserProfileByUsername.
	 */
	private IPDUserGroup pdUserGroup;

	public PDSysUserProfile()
	{
		// The seven parameters match bind: name, full name, employee, group, language, timestamp,
		// with the id last.
		CREATE = "insert into SYSTEMUSER (USERNAME, FULLNAME, EMPLOYEE_ID, USERGROUP_ID, LANGUAGE_ID, TIMESTAMP, SYSTEMUSER_ID) values (" + getParams(7) + ")";
		LOAD = SELECT + "where SYSTEMUSER_ID = ?";
		STORE = "update SYSTEMUSER set USERNAME = ?, FULLNAME = ?, EMPLOYEE_ID = ?, USERGROUP_ID = ?, LANGUAGE_ID = ?, TIMESTAMP = ? where SYSTEMUSER_ID = ?";
		REMOVE = "delete from SYSTEMUSER where SYSTEMUSER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SYSTEMUSER where SYSTEMUSER_ID = ? for update";
		TABLENAME = "SYSTEMUSER";
		TABLENAME_ID = "SYSTEMUSER_ID";
	}

	@Override
	public long create(PreparedStatement stmt, SysUserProfile user, long sysUserID) throws Exception
	{
		user.setID(getTableNextID(Transaction.getConnection(), "SYSTEMUSER"));
		// sysUserID is not bound here: the row's SYSTEMUSER_ID is the user's own id, which bind
		// writes last.
		bind(stmt, user);
		stmt.executeUpdate();
		return user.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SysUserProfile user, long sysUserID) throws Exception
	{
		bind(stmt, user);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, SysUserProfile user) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, user.getName());
		stmt.setString(i++, user.getFullName());
		setID(stmt, i++, user.getEmployee());
		setID(stmt, i++, user.getUserGroup());
		setID(stmt, i++, user.getLanguage());
		// Each create or store stamps the row with the server's current time.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, user.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// A missing reference, or one with an id of 0 or below, is written as NULL.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	private static SysUserProfile read(ResultSet rs, SysUserProfile user) throws SQLException
	{
		int i = 1;
		user.setID(rs.getLong(i++));
		user.setName(rs.getString(i++));
		user.setFullName(rs.getString(i++));
		// getLong returns 0 for a NULL column, so a missing employee, group or language becomes a
		// null reference rather than an object with id 0.
		long employeeID = rs.getLong(i++);
		user.setEmployee(employeeID > 0 ? new Employee(employeeID) : null);
		long userGroupID = rs.getLong(i++);
		user.setUserGroup(userGroupID > 0 ? new UserGroup(userGroupID) : null);
		long languageID = rs.getLong(i++);
		user.setLanguage(languageID > 0 ? new Language(languageID) : null);
		// The audit user is not selected, so it is not set here.
		user.setTimestamp(rs.getTimestamp(i));
		return user;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SysUserProfile user) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, user.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, user);
		}
		finally
		{
			// Only the result set is closed here, because the statement is passed in by the
			// caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public SysUserProfile findSysUser(String username) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// When several rows share the user name, ordering by SYSTEMUSER_ID returns the one
			// with the lowest id; no match gives null.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where USERNAME = ? order by SYSTEMUSER_ID");
			stmt.setString(1, username);
			rs = stmt.executeQuery();
			return rs.next() ? read(rs, new SysUserProfile()) : null;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** As findSysUser, with the user's group (its profile) loaded. */
	@Override
	public SysUserProfile getSysUserProfileByUsername(String username) throws ServerArchipelException
	{
		SysUserProfile user = findSysUser(username);
		// A user without a group is returned as found, with no group loaded.
		if ( user != null && user.getUserGroup() != null )
			pdUserGroup.loadInfo(user.getUserGroup());
		return user;
	}

	/** Whether the dialog (by code) is marked read-only for the user group of the current user. */
	@Override
	public boolean isReadOnlyAccesToDialog(String dialogName) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select 1 from SYSTEMUSER SU join USERGROUPDIALOGACCESS UGDA on UGDA.USERGROUP_ID = SU.USERGROUP_ID "
					+ "join DIALOGS D on D.DIALOG_ID = UGDA.DIALOG_ID where SU.SYSTEMUSER_ID = ? and D.CODE = ? and UGDA.READONLY = 'Y'");
			// The check is for the session's current user: any matching row with READONLY 'Y'
			// makes the result true, and no row makes it false.
			stmt.setLong(1, getSysUserID());
			stmt.setString(2, dialogName);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
