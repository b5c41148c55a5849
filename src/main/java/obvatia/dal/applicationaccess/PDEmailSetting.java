/*
 * Reads and writes e-mail setting rows in EMAILSETTING, using the SQL strings the constructor
 * assigns to fields inherited from PersistenceDelegate. create and store both call bind, which
 * fills the nine columns the two statements share and returns the next placeholder index. create
 * then binds the session's plant and the new id, while store binds the id for its where clause.
 * loadInfo reads one row by id in LOAD's column order, and existEmailSettingForDocType checks
 * whether a row exists for a plant and document type.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the e-mail settings (table EMAILSETTING), one per plant (PLANT_ID) and document type (DOCUMENTTYPE). */
@Repository
public class PDEmailSetting extends PersistenceDelegate<EmailSetting> implements IPDEmailSetting
{
	public PDEmailSetting()
	{
		// The column order is the nine columns bind fills, then PLANT_ID, then EMAILSETTING_ID,
		// which is the order create binds them in.
		CREATE = "insert into EMAILSETTING (FROMACCOUNT, TOCC, TOBCC, SUBJECT, BODY, DELAY, DOCUMENTTYPE, SYSTEMUSER_ID, TIMESTAMP, PLANT_ID, EMAILSETTING_ID) values ("
				+ getParams(11) + ")";
		LOAD = "select EMAILSETTING_ID, FROMACCOUNT, TOCC, TOBCC, SUBJECT, BODY, DELAY, DOCUMENTTYPE, SYSTEMUSER_ID, TIMESTAMP from EMAILSETTING where EMAILSETTING_ID = ?";
		// The id is placeholder 10, right after bind's nine values. PLANT_ID is not in the set
		// list, so a setting keeps the plant it was created under.
		STORE = "update EMAILSETTING set FROMACCOUNT = ?, TOCC = ?, TOBCC = ?, SUBJECT = ?, BODY = ?, DELAY = ?, DOCUMENTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where EMAILSETTING_ID = ?";
		REMOVE = "delete from EMAILSETTING where EMAILSETTING_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from EMAILSETTING where EMAILSETTING_ID = ? for update";
		TABLENAME = "EMAILSETTING";
		TABLENAME_ID = "EMAILSETTING_ID";
	}

	@Override
	public long create(PreparedStatement stmt, EmailSetting setting, long sysUserID) throws Exception
	{
		// The new id is written onto the object before the insert, so the object holds it even if
		// the insert then fails.
		setting.setID(getTableNextID(Transaction.getConnection(), "EMAILSETTING"));
		int i = bind(stmt, setting, sysUserID);
		Session session = getSession();
		// With no session or no current plant, PLANT_ID is stored as NULL, and
		// existEmailSettingForDocType can never find such a row.
		if ( session != null && session.getCurrentPlant() != null )
			stmt.setLong(i++, session.getCurrentPlant().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setLong(i, setting.getID());
		stmt.executeUpdate();
		return setting.getID();
	}

	@Override
	public void store(PreparedStatement stmt, EmailSetting setting, long sysUserID) throws Exception
	{
		int i = bind(stmt, setting, sysUserID);
		stmt.setLong(i, setting.getID());
		// An update that touches zero rows means the id does not exist, and it is reported as
		// no-data-found.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns up to the timestamp; returns the next index. */
	private static int bind(PreparedStatement stmt, EmailSetting setting, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, setting.getFromAccount());
		stmt.setString(i++, setting.getToCC());
		stmt.setString(i++, setting.getToBCC());
		stmt.setString(i++, setting.getSubject());
		stmt.setString(i++, setting.getBody());
		stmt.setLong(i++, setting.getDelay());
		stmt.setInt(i++, setting.getDocumentType());
		stmt.setLong(i++, sysUserID);
		// The timestamp is always the current time, not the object's value. After nine columns
		// bind returns 10.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmailSetting setting) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, setting.getID());
			rs = stmt.executeQuery();
			// An unknown id becomes a no-data-found SQLException instead of an empty object.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int i = 1;
			setting.setID(rs.getLong(i++));
			setting.setFromAccount(rs.getString(i++));
			setting.setToCC(rs.getString(i++));
			setting.setToBCC(rs.getString(i++));
			setting.setSubject(rs.getString(i++));
			setting.setBody(rs.getString(i++));
			setting.setDelay(rs.getLong(i++));
			setting.setDocumentType(rs.getInt(i++));
			setting.setSystemUserID(rs.getLong(i++));
			setting.setTimestamp(rs.getTimestamp(i));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public boolean existEmailSettingForDocType(long plantID, int documentType) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select 1 from EMAILSETTING where PLANT_ID = ? and DOCUMENTTYPE = ?");
			stmt.setLong(1, plantID);
			stmt.setInt(2, documentType);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch ( SQLException e)
		{
			// If the handler does not rethrow, a failed query looks the same as a plant and
			// document type with no setting.
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
