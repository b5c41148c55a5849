/*
 * Persists web service transaction rows: create binds a newly drawn id and the nine COLUMNS
 * fields, loadInfo reads the same columns back in the same order, store rewrites only the
 * processed mark with the user and time, and REMOVE deletes by id. The shared COLUMNS string keeps
 * the insert and select column order in step with the positional binds and reads.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.scan.WebServiceTransaction;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/** The changes to be told to customers' web services (WEBSERVICETRANSACTION), processed in order of creation. */
@Repository
public class PDWebServiceTransaction extends PersistenceDelegate<WebServiceTransaction>
{
	/**
	 * The order here fixes the bind positions in create (2 to 10) and the read positions in
	 * loadInfo (1 to 9); reordering it shifts every value.
	 */
	private static final String COLUMNS = "TABLENAME, RECORD_ID, ACTION, SCAN_ID, CUSTOMER_ID, CREATIONDATE, PROCESSED, SYSTEMUSER_ID, TIMESTAMP";

	public PDWebServiceTransaction()
	{
		// Ten placeholders: the id plus the nine columns.
		CREATE = "insert into WEBSERVICETRANSACTION (WEBSERVICETRANSACTION_ID, " + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Once created, only the processed mark and the update info change.
		STORE = "update WEBSERVICETRANSACTION set PROCESSED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBSERVICETRANSACTION_ID = ?";
		LOAD = "select " + COLUMNS + " from WEBSERVICETRANSACTION where WEBSERVICETRANSACTION_ID = ?";
		REMOVE = "delete from WEBSERVICETRANSACTION where WEBSERVICETRANSACTION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WebServiceTransaction wst, long sysUserID) throws Exception
	{
		long id = getTableNextID("WEBSERVICETRANSACTION");
		int idx = 1;
		stmt.setLong(idx++, id);
		stmt.setString(idx++, wst.getTableName());
		stmt.setLong(idx++, wst.getRecordID());
		stmt.setString(idx++, wst.getAction());
		stmt.setLong(idx++, wst.getScanID());
		stmt.setLong(idx++, wst.getCustomerID());
		// Without a creation date the row gets the current time.
		stmt.setTimestamp(idx++, wst.getCreationDate() != null ? wst.getCreationDate() : new Timestamp(System.currentTimeMillis()));
		stmt.setString(idx++, wst.isProcessed() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The id is put on the object only after the insert succeeds, so a failing insert leaves
		// the object's id as it was.
		wst.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WebServiceTransaction wst, long sysUserID) throws Exception
	{
		stmt.setString(1, wst.isProcessed() ? "Y" : "N");
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, wst.getID());
		// No updated row means no row with this id, reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebServiceTransaction wst) throws Exception
	{
		stmt.setLong(1, wst.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			wst.setTableName(rs.getString(idx++));
			wst.setRecordID(rs.getLong(idx++));
			wst.setAction(rs.getString(idx++));
			wst.setScanID(rs.getLong(idx++));
			wst.setCustomerID(rs.getLong(idx++));
			wst.setCreationDate(rs.getTimestamp(idx++));
			// Anything but "Y", null included, reads as not processed.
			wst.setProcessed("Y".equals(rs.getString(idx++)));
			wst.setSystemUserID(rs.getLong(idx++));
			wst.setTimestamp(rs.getTimestamp(idx++));
		}
	}
}
