/*
 * Reads and writes treatment scan characteristics in TREATMENTSCANCHARACTERISTIC, whose rows hold
 * only the parent treatment scan and the audit columns. create and store bind the same four
 * parameters by fixed position. loadInfo reads the parent back as a TreatmentScan that holds only
 * its ID.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.scan.TreatmentScan;
import obvatia.bl.scan.TreatmentScanCharacteristic;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** The characteristics of treatment scans (TREATMENTSCANCHARACTERISTIC). */
@Repository
public class PDTreatmentScanCharacteristic extends PersistenceDelegate<TreatmentScanCharacteristic> implements IPDTreatmentScanCharacteristic
{
	public PDTreatmentScanCharacteristic()
	{
		// The characteristic ID is the fourth parameter in both CREATE and STORE, which the fixed
		// positions in bind rely on.
		CREATE = "insert into TREATMENTSCANCHARACTERISTIC (TREATMENTSCAN_ID, SYSTEMUSER_ID, TIMESTAMP, TREATMENTSCANCHARACTERISTIC_ID) values (?, ?, ?, ?)";
		LOAD = "select TREATMENTSCANCHARACTERISTIC_ID, TREATMENTSCAN_ID, SYSTEMUSER_ID, TIMESTAMP from TREATMENTSCANCHARACTERISTIC where TREATMENTSCANCHARACTERISTIC_ID = ?";
		STORE = "update TREATMENTSCANCHARACTERISTIC set TREATMENTSCAN_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTSCANCHARACTERISTIC_ID = ?";
		REMOVE = "delete from TREATMENTSCANCHARACTERISTIC where TREATMENTSCANCHARACTERISTIC_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from TREATMENTSCANCHARACTERISTIC where TREATMENTSCANCHARACTERISTIC_ID = ? for update";
		TABLENAME = "TREATMENTSCANCHARACTERISTIC";
		TABLENAME_ID = "TREATMENTSCANCHARACTERISTIC_ID";
	}

	/** A new row each time, also for a characteristic object reused for another treatment scan. */
	@Override
	public long create(PreparedStatement stmt, TreatmentScanCharacteristic characteristic, long sysUserID) throws Exception
	{
		// Any ID the object already had is overwritten before bind writes it as parameter 4.
		characteristic.setID(getTableNextID(Transaction.getConnection(), "TREATMENTSCANCHARACTERISTIC"));
		bind(stmt, characteristic, sysUserID);
		stmt.executeUpdate();
		return characteristic.getID();
	}

	@Override
	public void store(PreparedStatement stmt, TreatmentScanCharacteristic characteristic, long sysUserID) throws Exception
	{
		bind(stmt, characteristic, sysUserID);
		// An ID without a row updates nothing and is reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, TreatmentScanCharacteristic characteristic, long sysUserID) throws SQLException
	{
		// A characteristic without a treatment scan is stored with TREATMENTSCAN_ID NULL.
		if ( characteristic.getTreatmentScan() != null )
			stmt.setLong(1, characteristic.getTreatmentScan().getID());
		else
			stmt.setNull(1, Types.NUMERIC);
		stmt.setLong(2, sysUserID);
		// TIMESTAMP always gets the current time, not the object's own timestamp.
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, characteristic.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentScanCharacteristic characteristic) throws Exception
	{
		stmt.setLong(1, characteristic.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the known ID. getLong returns 0 for NULL, so wasNull decides whether a
			// parent is set.
			long treatmentScanID = rs.getLong(2);
			characteristic.setTreatmentScan(rs.wasNull() ? null : new TreatmentScan(treatmentScanID));
			characteristic.setSystemUserID(rs.getLong(3));
			characteristic.setTimestamp(rs.getTimestamp(4));
		}
	}
}
