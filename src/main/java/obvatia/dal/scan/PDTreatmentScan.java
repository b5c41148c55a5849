/*
 * Reads and writes treatment scans in TREATMENTSCAN and loads the characteristics that point to
 * them. create and store share one bind routine, and loadInfo reads only the row's own columns.
 * loadDetails fills the characteristic list separately, with each characteristic holding only its
 * ID. The remove hook deletes the scan's characteristic rows.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TreatmentScan;
import obvatia.bl.scan.TreatmentScanCharacteristic;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.ors.ORSSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The treatment scans (TREATMENTSCAN); their characteristics are in TREATMENTSCANCHARACTERISTIC. */
@Repository
public class PDTreatmentScan extends PersistenceDelegate<TreatmentScan> implements IPDTreatmentScan
{
	public PDTreatmentScan()
	{
		// TREATMENTSCAN_ID comes last both in CREATE and in the where clause of STORE, after the
		// same six columns, so bind serves both statements.
		CREATE = "insert into TREATMENTSCAN (SCAN_ID, TREATMENTDATE, TREATMENTTYPE_ID, NOTES, SYSTEMUSER_ID, TIMESTAMP, TREATMENTSCAN_ID) values (" + getParams(7) + ")";
		LOAD = "select TREATMENTSCAN_ID, SCAN_ID, TREATMENTDATE, TREATMENTTYPE_ID, NOTES, SYSTEMUSER_ID, TIMESTAMP from TREATMENTSCAN where TREATMENTSCAN_ID = ?";
		STORE = "update TREATMENTSCAN set SCAN_ID = ?, TREATMENTDATE = ?, TREATMENTTYPE_ID = ?, NOTES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTSCAN_ID = ?";
		REMOVE = "delete from TREATMENTSCAN where TREATMENTSCAN_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from TREATMENTSCAN where TREATMENTSCAN_ID = ? for update";
		TABLENAME = "TREATMENTSCAN";
		TABLENAME_ID = "TREATMENTSCAN_ID";
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		// Deletes every characteristic row of this treatment scan, keyed by TREATMENTSCAN_ID.
		removeRecords("TREATMENTSCANCHARACTERISTIC", "TREATMENTSCAN_ID", id);
	}

	@Override
	public long create(PreparedStatement stmt, TreatmentScan treatmentScan, long sysUserID) throws Exception
	{
		// The ID is set first because bind writes it as the seventh parameter; characteristics are
		// not written here.
		treatmentScan.setID(getTableNextID(Transaction.getConnection(), "TREATMENTSCAN"));
		bind(stmt, treatmentScan, sysUserID);
		stmt.executeUpdate();
		return treatmentScan.getID();
	}

	@Override
	public void store(PreparedStatement stmt, TreatmentScan treatmentScan, long sysUserID) throws Exception
	{
		bind(stmt, treatmentScan, sysUserID);
		// No updated row means there is no TREATMENTSCAN row with this ID, which is reported as
		// NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, TreatmentScan treatmentScan, long sysUserID) throws SQLException
	{
		int i = 1;
		// A missing scan or treatment type is bound as NULL, and loadInfo turns that NULL back
		// into null through wasNull.
		if ( treatmentScan.getScan() != null )
			stmt.setLong(i++, treatmentScan.getScan().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setDate(i++, treatmentScan.getTreatmentDate());
		if ( treatmentScan.getTreatmentType() != null )
			stmt.setLong(i++, treatmentScan.getTreatmentType().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setString(i++, treatmentScan.getNotes());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, treatmentScan.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentScan treatmentScan) throws Exception
	{
		stmt.setLong(1, treatmentScan.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the TREATMENTSCAN_ID that is already known.
			int i = 2;
			long scanID = rs.getLong(i++);
			// wasNull is checked right after getLong, which returns 0 for NULL.
			treatmentScan.setScan(rs.wasNull() ? null : new Scan(scanID));
			treatmentScan.setTreatmentDate(rs.getDate(i++));
			long treatmentTypeID = rs.getLong(i++);
			treatmentScan.setTreatmentType(rs.wasNull() ? null : new TreatmentType(treatmentTypeID));
			treatmentScan.setNotes(rs.getString(i++));
			treatmentScan.setSystemUserID(rs.getLong(i++));
			treatmentScan.setTimestamp(rs.getTimestamp(i));
		}
	}

	/** The characteristics of the treatment scan. */
	@Override
	public void loadDetails(TreatmentScan treatmentScan) throws ServerArchipelException
	{
		// Only the IDs are read, in ascending order, and each characteristic is created holding
		// just its ID.
		ArrayList<TreatmentScanCharacteristic> characteristics = ORSSql.query(
				"select TREATMENTSCANCHARACTERISTIC_ID from TREATMENTSCANCHARACTERISTIC where TREATMENTSCAN_ID = ? order by TREATMENTSCANCHARACTERISTIC_ID",
				rs -> new TreatmentScanCharacteristic(rs.getLong(1)), treatmentScan.getID());
		// Each characteristic gets this treatment scan as its parent before the list is set on the
		// scan.
		for ( TreatmentScanCharacteristic characteristic : characteristics )
			characteristic.setTreatmentScan(treatmentScan);
		treatmentScan.setAllTreatmentScanCharacteristics(characteristics);
	}
}
