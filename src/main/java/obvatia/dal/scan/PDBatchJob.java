/*
 * Maps BatchJob objects to rows of BATCHJOB through the SQL strings the constructor hands to
 * PersistenceDelegate. bind fills the insert and the update in one order with the id last, and
 * read turns a row in SELECT column order into an object, used by loadInfo and by
 * getFirstFreeBatchJob. That lookup picks, within a plant department, the first job not in status
 * 3 whose workstation matches, with -1 standing for no workstation.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.BatchJob;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.ors.ORSSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The batch jobs (BATCHJOB) of plant departments; a job is taken by the workstation it is bound to, status 3 is closed. */
@Repository
public class PDBatchJob extends PersistenceDelegate<BatchJob> implements IPDBatchJob
{
	/**
	 * The status value getFirstFreeBatchJob skips.
	 */
	private static final int STATUS_CLOSED = 3;
	private static final String SELECT = "select BATCHJOB_ID, PLANTDEPARTMENT_ID, BATCHNUMBER, WORKSTATION_ID, STATUS, SYSTEMUSER_ID, TIMESTAMP from BATCHJOB ";

	public PDBatchJob()
	{
		// Seven placeholders with BATCHJOB_ID last, matching the order in bind.
		CREATE = "insert into BATCHJOB (PLANTDEPARTMENT_ID, BATCHNUMBER, WORKSTATION_ID, STATUS, SYSTEMUSER_ID, TIMESTAMP, BATCHJOB_ID) values (" + getParams(7) + ")";
		LOAD = SELECT + "where BATCHJOB_ID = ?";
		STORE = "update BATCHJOB set PLANTDEPARTMENT_ID = ?, BATCHNUMBER = ?, WORKSTATION_ID = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCHJOB_ID = ?";
		REMOVE = "delete from BATCHJOB where BATCHJOB_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from BATCHJOB where BATCHJOB_ID = ? for update";
		TABLENAME = "BATCHJOB";
		TABLENAME_ID = "BATCHJOB_ID";
	}

	@Override
	public long create(PreparedStatement stmt, BatchJob batchJob, long sysUserID) throws Exception
	{
		// The id is drawn before bind, because bind writes it into the last parameter.
		batchJob.setID(getTableNextID(Transaction.getConnection(), "BATCHJOB"));
		bind(stmt, batchJob, sysUserID);
		stmt.executeUpdate();
		return batchJob.getID();
	}

	@Override
	public void store(PreparedStatement stmt, BatchJob batchJob, long sysUserID) throws Exception
	{
		bind(stmt, batchJob, sysUserID);
		// Zero updated rows become a NO_DATA_FOUND SQLException.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, BatchJob batchJob, long sysUserID) throws SQLException
	{
		int i = 1;
		if ( batchJob.getPlantDepartment() != null )
			stmt.setLong(i++, batchJob.getPlantDepartment().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		// The batch number is always bound as a number; only the department and workstation can be
		// NULL.
		stmt.setLong(i++, batchJob.getBatchNumber());
		if ( batchJob.getWorkstation() != null )
			stmt.setLong(i++, batchJob.getWorkstation().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setInt(i++, batchJob.getStatus());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, batchJob.getID());
	}

	private static BatchJob read(ResultSet rs, BatchJob batchJob) throws SQLException
	{
		int i = 1;
		batchJob.setID(rs.getLong(i++));
		// wasNull is checked right after each getLong, so NULL foreign keys give null references
		// instead of objects with id 0.
		long plantDepartmentID = rs.getLong(i++);
		batchJob.setPlantDepartment(rs.wasNull() ? null : new PlantDepartment(plantDepartmentID));
		batchJob.setBatchNumber(rs.getLong(i++));
		long workstationID = rs.getLong(i++);
		batchJob.setWorkstation(rs.wasNull() ? null : new Workstation(workstationID));
		batchJob.setStatus(rs.getInt(i++));
		batchJob.setSystemUserID(rs.getLong(i++));
		batchJob.setTimestamp(rs.getTimestamp(i));
		return batchJob;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BatchJob batchJob) throws Exception
	{
		stmt.setLong(1, batchJob.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, batchJob);
		}
	}

	/** Workstation -1: the first open job bound to no workstation; else the first open job bound to that workstation. */
	@Override
	public BatchJob getFirstFreeBatchJob(long plantDepartmentID, long workstationID) throws ServerArchipelException
	{
		// nvl counts a NULL status as open and a NULL workstation as -1. Example: with job A
		// (batch 5, no workstation) and job B (batch 3, workstation 7), both open, workstation -1
		// gives A and workstation 7 gives B; order by batch number, then id, fixes which job comes
		// first.
		return ORSSql.queryFirst(SELECT + "where PLANTDEPARTMENT_ID = ? and nvl(STATUS, 0) <> ? and nvl(WORKSTATION_ID, -1) = ? order by BATCHNUMBER, BATCHJOB_ID",
				rs -> read(rs, new BatchJob()), plantDepartmentID, STATUS_CLOSED, workstationID);
	}
}
