/*
 * Maps BatchJobContent objects to BATCHJOBCONTENT rows for the inherited persistence flow, which
 * runs the CREATE, STORE and LOAD statements set in the constructor through create, store and
 * loadInfo. Both create and store fill the seven data columns through one bind routine. The column
 * order in COLUMNS, the SQL texts and bind must therefore stay in step. A separate query tells
 * whether a batch job still has any open content.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Department;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.scan.BatchJobContent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The contents of sort batch jobs (BATCHJOBCONTENT): a department to deliver on a date; status 0 open, 1 done. */
@Repository
public class PDBatchJobContent extends PersistenceDelegate<BatchJobContent> implements IPDBatchJobContent
{
	/**
	 * Shared by the insert and the load; its order is the order in which bind writes and loadInfo
	 * reads.
	 */
	private static final String COLUMNS = "BATCHJOB_ID, DEPARTMENT_LINK_ID, PLANNEDDELIVERYDATE, BULK, STATUS, SYSTEMUSER_ID, TIMESTAMP";

	public PDBatchJobContent()
	{
		CREATE = "insert into BATCHJOBCONTENT (BATCHJOBCONTENT_ID, " + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update BATCHJOBCONTENT set BATCHJOB_ID = ?, DEPARTMENT_LINK_ID = ?, PLANNEDDELIVERYDATE = ?, BULK = ?, STATUS = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where BATCHJOBCONTENT_ID = ?";
		LOAD = "select " + COLUMNS + " from BATCHJOBCONTENT where BATCHJOBCONTENT_ID = ?";
		REMOVE = "delete from BATCHJOBCONTENT where BATCHJOBCONTENT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, BatchJobContent content, long sysUserID) throws Exception
	{
		// The new key is bound as parameter 1, ahead of the seven values that bind writes from
		// index 2.
		long id = getTableNextID("BATCHJOBCONTENT");
		stmt.setLong(1, id);
		bind(stmt, 2, content, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BatchJobContent content, long sysUserID) throws Exception
	{
		// In STORE the key comes last: bind fills parameters 1 to 7 and returns 8, the index of
		// the where clause.
		int idx = bind(stmt, 1, content, sysUserID);
		stmt.setLong(idx, content.getID());
		// An update that hits no row means the id is unknown, and it is reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, int idx, BatchJobContent content, long sysUserID) throws SQLException
	{
		// A batch job without a positive id is written as NULL, while a present department's id is
		// written whatever its value.
		if ( content.getBatchJob() != null && content.getBatchJob().getID() > 0 )
			stmt.setLong(idx++, content.getBatchJob().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		if ( content.getDepartment() != null )
			stmt.setLong(idx++, content.getDepartment().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setDate(idx++, content.getPlannedDeliveryDate());
		stmt.setString(idx++, content.isBulk() ? "Y" : "N");
		stmt.setInt(idx++, content.getStatus());
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP always gets the time of this write, never the object's own value.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BatchJobContent content) throws Exception
	{
		stmt.setLong(1, content.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// getLong answers 0 for SQL NULL, so a missing batch job or department comes back as a
			// null reference.
			long id = rs.getLong(1);
			content.setBatchJob(id > 0 ? new BatchJob(id) : null);
			id = rs.getLong(2);
			content.setDepartment(id > 0 ? new Department(id) : null);
			content.setPlannedDeliveryDate(rs.getDate(3));
			content.setBulk("Y".equals(rs.getString(4)));
			content.setStatus(rs.getInt(5));
			content.setSystemUserID(rs.getLong(6));
			content.setTimestamp(rs.getTimestamp(7));
		}
	}

	@Override
	public boolean hasAnotherBatchJobContent(long batchJobID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Any single row of the batch job with STATUS 0 makes the answer true.
			stmt = Transaction.getConnection().prepareStatement("select 1 from BATCHJOBCONTENT where BATCHJOB_ID = ? and STATUS = 0");
			stmt.setLong(1, batchJobID);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch ( SQLException e )
		{
			// If the handler returns instead of throwing, the answer is false.
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
