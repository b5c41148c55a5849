/*
 * Maps CommunicationMethod objects to COMMUNICATIONMETHOD rows for the generic
 * PersistenceDelegate. The constructor fills the inherited SQL strings, and create, store and
 * loadInfo bind or read a prepared statement passed in to them. create and store share one bind
 * order, so the ID is always the last parameter, which fits both the insert column list and the
 * update's where clause. The audit columns are written from the caller's system user ID and the
 * current time.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.CommunicationMethod;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence of the ways customers are communicated with (table COMMUNICATIONMETHOD): code and description. */
@Repository
public class PDCommunicationMethod extends PersistenceDelegate<CommunicationMethod> implements IPDCommunicationMethod
{
	/**
	 * The inherited SQL fields are set per instance here; TABLENAME and TABLENAME_ID name the
	 * table and key column for the base class.
	 */
	public PDCommunicationMethod()
	{
		// Five placeholders, one per listed column, with the ID column last so that the shared
		// bind order fits.
		CREATE = "insert into COMMUNICATIONMETHOD (CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, COMMUNICATIONMETHOD_ID) values (" + getParams(5) + ")";
		LOAD = "select CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from COMMUNICATIONMETHOD where COMMUNICATIONMETHOD_ID = ?";
		STORE = "update COMMUNICATIONMETHOD set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COMMUNICATIONMETHOD_ID = ?";
		REMOVE = "delete from COMMUNICATIONMETHOD where COMMUNICATIONMETHOD_ID = ?";
		// Reads only the audit columns and locks the row with for update.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COMMUNICATIONMETHOD where COMMUNICATIONMETHOD_ID = ? for update";
		TABLENAME = "COMMUNICATIONMETHOD";
		TABLENAME_ID = "COMMUNICATIONMETHOD_ID";
	}

	@Override
	public long create(PreparedStatement stmt, CommunicationMethod po, long sysUserID) throws Exception
	{
		// The ID is set before bind so that parameter 5 carries the new key; it comes from
		// getTableNextID on the transaction's connection for this table.
		po.setID(getTableNextID(Transaction.getConnection(), "COMMUNICATIONMETHOD"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CommunicationMethod po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Zero updated rows means no row has this ID, which is reported as an SQLException
		// carrying NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * The parameter order fits both CREATE and STORE: code, description, user, time, then the ID,
	 * which is the insert's last value and the update's where key.
	 */
	private static void bind(PreparedStatement stmt, CommunicationMethod po, long sysUserID) throws SQLException
	{
		stmt.setString(1, po.getCode());
		stmt.setString(2, po.getDescription());
		stmt.setLong(3, sysUserID);
		// The timestamp is the current time at bind, not a value held by the object.
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CommunicationMethod po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row is reported as in store, through an SQLException with NO_DATA_FOUND.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Columns are read by position in LOAD order; the ID is not selected, since it was
			// already set on the object.
			po.setCode(rs.getString(1));
			po.setDescription(rs.getString(2));
			po.setSystemUserID(rs.getLong(3));
			po.setTimestamp(rs.getTimestamp(4));
		}
	}
}
