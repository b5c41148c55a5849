/*
 * Writes and reads the three-level process log over the current Transaction connection: a caller
 * starts a job, adds parts to it, stores lines under a part, then stamps the end of each part and
 * of the job. Before each insert, nextVal draws the row id from a database sequence. The private
 * update method stamps the current time into ENDTIMESTAMP. Ids of zero or below are written as SQL
 * NULL for the user profile and route control columns, and reading returns only the lines of the
 * part with the lowest id.
 */
package obvatia.bl.applicationaccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * The process log in the database: a job per run (ABSLOGPROCESSJOB), a part per log of the run
 * (ABSLOGPROCESSJOBPART) and its lines (ABSLOGPROCESSJOBLINE). Each write is committed in its own
 * transaction, so the log stays when the logged work is rolled back.
 */
@Service
public class LogProcessJob extends GenericService
{
	private static final String INSERT_JOB = "INSERT INTO ABSLOGPROCESSJOB (ABSLOGPROCESSJOB_ID, NAME, SYSUSERPROFILE_ID, STARTTIMESTAMP) VALUES (?, ?, ?, ?)";
	private static final String UPDATE_JOB_END = "UPDATE ABSLOGPROCESSJOB SET ENDTIMESTAMP = ? WHERE ABSLOGPROCESSJOB_ID = ?";
	private static final String INSERT_PART = "INSERT INTO ABSLOGPROCESSJOBPART (ABSLOGPROCESSJOBPART_ID, ABSLOGPROCESSJOB_ID, NAME, STARTTIMESTAMP) VALUES (?, ?, ?, ?)";
	private static final String UPDATE_PART_END = "UPDATE ABSLOGPROCESSJOBPART SET ENDTIMESTAMP = ? WHERE ABSLOGPROCESSJOBPART_ID = ?";
	private static final String INSERT_LINE = "INSERT INTO ABSLOGPROCESSJOBLINE (ABSLOGPROCESSJOBLINE_ID, ABSLOGPROCESSJOBPART_ID, LINENUMBER, PRIORITY, ROUTECONTROL_ID, MESSAGE, LOGTIMESTAMP) VALUES (?, ?, ?, ?, ?, ?, ?)";
	/**
	 * The subquery picks the part with the smallest id of the job; if the job has no parts it
	 * yields NULL, no line matches, and the caller gets an empty list.
	 */
	private static final String SELECT_FIRST_PART_LINES = "SELECT ABSLOGPROCESSJOBLINE_ID, ABSLOGPROCESSJOBPART_ID, LINENUMBER, PRIORITY, ROUTECONTROL_ID, MESSAGE, LOGTIMESTAMP"
			+ " FROM ABSLOGPROCESSJOBLINE WHERE ABSLOGPROCESSJOBPART_ID = (SELECT MIN(ABSLOGPROCESSJOBPART_ID) FROM ABSLOGPROCESSJOBPART WHERE ABSLOGPROCESSJOB_ID = ?)"
			+ " ORDER BY LINENUMBER";

	/** Starts a log job for the context's process, stamped with its start time and the session's user; null when it cannot be written. */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public AbsLogProcessJob createAbsLogProcessJobObject(ContextAbsLogProcessJobCreation context)
	{
		try
		{
			// The id is drawn before the insert so the returned job already carries it for later
			// part and end calls.
			AbsLogProcessJob job = new AbsLogProcessJob(nextVal("SEQ_ABSLOGPROCESSJOB"));
			job.setName(context.getName());
			// Gives -1 when there is no session or no user profile, which setLongOrNull then
			// stores as NULL.
			job.setSysUserProfileID(getSysUserProfileID());
			job.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
			try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(INSERT_JOB))
			{
				stmt.setLong(1, job.getID());
				stmt.setString(2, job.getName());
				setLongOrNull(stmt, 3, job.getSysUserProfileID());
				stmt.setTimestamp(4, job.getStartTimestamp());
				stmt.executeUpdate();
			}
			return job;
		}
		catch (SQLException | ServerArchipelException e)
		{
			// Unlike the other writers here, this failure is logged and turned into null rather
			// than thrown, so callers must check for null before using the job.
			logger.error("Failed to create the process log job " + context.getName(), e);
			return null;
		}
	}

	/** Stamps the end of the job's run. */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateAbsLogProcessJobForEndTimestamp(long absLogProcessJobID) throws ServerArchipelException
	{
		update(UPDATE_JOB_END, absLogProcessJobID);
	}

	/** Adds a part (one log of the run) to the job; answers the part's id. */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public long createAbsLogProcessJobPart(long absLogProcessJobID, String name) throws ServerArchipelException
	{
		// Drawn before the insert so the caller gets the id it needs for line inserts and for
		// endAbsLogProcessJobPart.
		long partID = nextVal("SEQ_ABSLOGPROCESSJOBPART");
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(INSERT_PART))
		{
			stmt.setLong(1, partID);
			stmt.setLong(2, absLogProcessJobID);
			stmt.setString(3, name);
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new ServerArchipelException("Failed to create a part of process log job " + absLogProcessJobID, e.getMessage());
		}
		return partID;
	}

	/** Stamps the end of a part. */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void endAbsLogProcessJobPart(long absLogProcessJobPartID) throws ServerArchipelException
	{
		update(UPDATE_PART_END, absLogProcessJobPartID);
	}

	/** Stores one log line of a part. */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void addAbsLogProcessJobLine(AbsLogProcessJobLine line) throws ServerArchipelException
	{
		// Any id the caller set on the line is overwritten, and the caller's object is changed in
		// place.
		line.setID(nextVal("SEQ_ABSLOGPROCESSJOBLINE"));
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(INSERT_LINE))
		{
			stmt.setLong(1, line.getID());
			stmt.setLong(2, line.getAbsLogProcessJobPartID());
			stmt.setInt(3, line.getLineNumber());
			stmt.setInt(4, line.getPriority());
			// A route control id of 0 or below, such as the default -1, is stored as NULL.
			setLongOrNull(stmt, 5, line.getRouteControlID());
			stmt.setString(6, line.getMessage());
			stmt.setTimestamp(7, line.getLogTimestamp());
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new ServerArchipelException("Failed to store a process log line", e.getMessage());
		}
	}

	/** The lines of the first part of a job, in order. */
	@AbsTransactional
	public List<AbsLogProcessJobLine> getLinesOfFirstLogPart(long absLogProcessJobID) throws ServerArchipelException
	{
		List<AbsLogProcessJobLine> lines = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT_FIRST_PART_LINES);
			stmt.setLong(1, absLogProcessJobID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				AbsLogProcessJobLine line = new AbsLogProcessJobLine(rs.getLong(1));
				line.setAbsLogProcessJobPartID(rs.getLong(2));
				line.setLineNumber(rs.getInt(3));
				line.setPriority(rs.getInt(4));
				// getLong gives 0 for a NULL column, so wasNull maps NULL back to -1, the no-value
				// mark used elsewhere in this class.
				long routeControlID = rs.getLong(5);
				line.setRouteControlID(rs.wasNull() ? -1 : routeControlID);
				line.setMessage(rs.getString(6));
				line.setLogTimestamp(rs.getTimestamp(7));
				lines.add(line);
			}
		}
		catch (SQLException e)
		{
			throw new ServerArchipelException("Failed to read process log job " + absLogProcessJobID, e.getMessage());
		}
		finally
		{
			// Closes the result set and statement even when reading fails; the connection is not
			// passed here.
			DbUtils.close(rs, stmt);
		}
		return lines;
	}

	/**
	 * Used by both end stamps: parameter 1 is the current time and parameter 2 the row id, so the
	 * SQL must keep its placeholders in that order. An id with no row updates nothing and raises
	 * no error.
	 */
	private void update(String sql, long id) throws ServerArchipelException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(2, id);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new ServerArchipelException("Failed to update process log " + id, e.getMessage());
		}
	}

	/**
	 * The sequence name is concatenated into the query and is called only with the constant names
	 * of this class; rs.next() is not checked because a nextval query from dual returns one row.
	 */
	private long nextVal(String sequence) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		try (PreparedStatement stmt = con.prepareStatement("select " + sequence + ".nextval from dual"); ResultSet rs = stmt.executeQuery())
		{
			rs.next();
			return rs.getLong(1);
		}
		catch (SQLException e)
		{
			throw new ServerArchipelException("Failed to read sequence " + sequence, e.getMessage());
		}
	}

	private long getSysUserProfileID()
	{
		Session session = getSession();
		return session != null && session.getSysUserProfile() != null ? session.getSysUserProfile().getID() : -1;
	}

	/**
	 * For example, 42 is bound as 42, while 0 and -1 both become NUMERIC NULL, so a real id of 0
	 * cannot be stored.
	 */
	private static void setLongOrNull(PreparedStatement stmt, int index, long value) throws SQLException
	{
		if (value > 0)
			stmt.setLong(index, value);
		else
			stmt.setNull(index, Types.NUMERIC);
	}
}
