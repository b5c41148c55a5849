/*
 * Loads Workstation objects from the WORKSTATION table by id and finds them either by code or by
 * multi-read transaction type within a plant. It also measures the minutes since each
 * workstation's last scan of a transaction type in SCAN, matching SCANSTATION against the
 * workstation's code. Both lookups first collect ids and then call the inherited loadInfo once per
 * id, so each workstation found costs one more query. The constructor sets only the load and lock
 * statements. The two graph-value methods return new empty maps.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.dto.uhf.ReaderViewWorkstationGraphValueDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of workstations (table WORKSTATION): loading, finding one by its code, and the
 * unattended (UHF) workstations of a plant with the time of their last scan (SCAN, by the
 * workstation's code as scan station).
 */
@Repository
public class PDWorkstation extends PersistenceDelegate<Workstation> implements IPDWorkstation
{
	/** the transaction type of the production process scans */
	private static final long PRODUCTION_PROCESS_SCAN = 19L;

	/**
	 * Only LOAD and LOCK_AND_GET_UPD_INFO are set here; the other inherited SQL fields are left as
	 * the base class has them.
	 */
	public PDWorkstation()
	{
		LOAD = "select CODE, DESCRIPTION, PLANTDEPARTMENT_ID, BUSINESSUNIT_ID, DELNOTEALLPLANTDEPARTMENTS, DELNOTEHISTORYCONSULT, SYSTEMUSER_ID, TIMESTAMP "
				+ "from WORKSTATION where WORKSTATION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WORKSTATION where WORKSTATION_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Workstation po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Each idx++ follows the column order of LOAD, so any change to that select needs the
			// same change here.
			int idx = 1;
			po.setCode(rs.getString(idx++));
			po.setDescription(rs.getString(idx++));
			long plantDepartmentID = rs.getLong(idx++);
			// getLong returns 0 for SQL NULL, so wasNull is what tells a missing department apart
			// from id 0; a NULL gives no department at all. The business unit below works the same
			// way.
			po.setPlantDepartment(rs.wasNull() ? null : new PlantDepartment(plantDepartmentID));
			long businessUnitID = rs.getLong(idx++);
			po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
			po.setDelNoteAllPlantDepartments(rs.getInt(idx++));
			po.setDelNoteHistoryConsult(rs.getInt(idx++));
			po.setSystemUserID(rs.getLong(idx++));
			po.setTimestamp(rs.getTimestamp(idx++));
		}
	}

	/** The workstation with the code, loaded; null when there is none. */
	public Workstation getWorkstation(String code) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The value -1 stays when no row matches, or when handle returns after an SQL error, and
		// then the method returns null.
		long id = -1;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select WORKSTATION_ID from WORKSTATION where CODE = ?");
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			// There is no order by, so if several rows share the code, the first row the database
			// returns is used.
			if (rs.next())
				id = rs.getLong(1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		if (id < 0)
			return null;
		Workstation workstation = new Workstation(id);
		// The full load runs as a second query through the inherited loadInfo, after the id
		// statement is already closed.
		loadInfo(workstation);
		return workstation;
	}

	/** The unattended workstations (MULTIREADTRANSACTIONTYPE_ID set to the type) of the plant's business units, by code. */
	@Override
	public List<Workstation> getWorkstationsByMultiReadTransactionType(long transactionTypeID, long plantID) throws ServerArchipelException
	{
		// The inner join keeps only workstations whose business unit belongs to the plant; a
		// workstation without a business unit is left out.
		List<Long> ids = GarmentJdbc.queryList("select W.WORKSTATION_ID from WORKSTATION W join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = W.BUSINESSUNIT_ID "
				+ "where W.MULTIREADTRANSACTIONTYPE_ID = ? and BU.PLANT_ID = ? order by W.CODE", rs -> rs.getLong(1), transactionTypeID, plantID);
		List<Workstation> workstations = new ArrayList<>();
		for ( Long id : ids )
		{
			Workstation workstation = new Workstation(id);
			loadInfo(workstation);
			workstations.add(workstation);
		}
		return workstations;
	}

	@Override
	public Map<Workstation, Integer> getTimeLastScanUhfMonitorProductionProcessScan(List<Workstation> workstations, long plantID) throws ServerArchipelException
	{
		// Passes the fixed transaction type 19 and forwards plantID unchanged.
		return getTimeLastScanUhfMonitorStandardScan(workstations, plantID, PRODUCTION_PROCESS_SCAN);
	}

	/** The whole minutes since the workstation's last scan of the type; workstations that never scanned it are left out. */
	@Override
	public Map<Workstation, Integer> getTimeLastScanUhfMonitorStandardScan(List<Workstation> workstations, long plantID, long transactionTypeID)
			throws ServerArchipelException
	{
		Map<Workstation, Integer> minutes = new HashMap<>();
		// Taken once, so every workstation is measured against the same instant.
		long now = System.currentTimeMillis();
		for ( Workstation workstation : workstations )
		{
			// This runs one query per workstation. max() over no matching scans still returns one
			// row, holding null, which is why the null check follows.
			List<Timestamp> last = GarmentJdbc.queryList("select max(SCANTIMESTAMP) from SCAN where SCANSTATION = ? and TRANSACTIONTYPE_ID = ?",
					rs -> rs.getTimestamp(1), workstation.getCode(), transactionTypeID);
			if ( !last.isEmpty() && last.get(0) != null )
				minutes.put(workstation, (int) ((now - last.get(0).getTime()) / 60000L));
		}
		return minutes;
	}

	/** The graph values hold nothing to read: no workstation gets any. */
	@Override
	public Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> getUnattendedWorkstationScannedGraphValuesForProductionProcessScan(
			List<Workstation> workstations, long plantID) throws ServerArchipelException
	{
		return new HashMap<>();
	}

	@Override
	public Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> getUnattendedWorkstationScannedGraphValues(List<Workstation> workstations,
			long plantID, long transactionTypeID) throws ServerArchipelException
	{
		return new HashMap<>();
	}
}
