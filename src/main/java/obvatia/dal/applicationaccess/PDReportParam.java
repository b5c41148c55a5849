/*
 * Stores the parameter list of a report run as REPORTPARAM rows that share one run id, and reads
 * it back in the same order. createReportParams draws the run id from SEQ_REPORTPARAM, numbers the
 * rows 1, 2, 3 in list order and inserts them in one batch. getReportParams returns the rows
 * ordered by that number, with each object's ID set to the run id.
 */
package obvatia.dal.applicationaccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of report run parameters (table REPORTPARAM, run ids from SEQ_REPORTPARAM). */
@Repository
public class PDReportParam extends PersistenceDelegate<ReportParam> implements IPDReportParam
{
	/**
	 * These are sixteen value columns. INSERT puts run id and sequence number before them and user
	 * and timestamp after, hence getParams(20) (2 + 16 + 2). The order must match the index steps
	 * in both methods.
	 */
	private static final String COLUMNS = "NUMBER_VALUE, COPYNUMBER, STRING_VALUE, STRING_VALUE1, STRING_VALUE2, NUMBER1_VALUE, NUMBER3_VALUE, "
			+ "NUMBER5_VALUE, NUMBER6_VALUE, NUMBER7_VALUE, NUMBER9_VALUE, DATE_VALUE1, DATE_VALUE2, DATE_VALUE3, DATE_VALUE4, DATE_VALUE5";
	private static final String INSERT = "insert into REPORTPARAM (REPORTPARAM_ID, SEQUENCENUMBER, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values ("
			+ getParams(20) + ")";
	/**
	 * Only the sixteen value columns are selected, so reading starts at index 1 with NUMBER_VALUE.
	 */
	private static final String SELECT = "select " + COLUMNS + " from REPORTPARAM where REPORTPARAM_ID = ? order by SEQUENCENUMBER";

	@Override
	public long createReportParams(List<ReportParam> reportParams) throws ServerArchipelException
	{
		// The run id is drawn before any insert, so an empty list still uses up and returns a run
		// id without writing any rows.
		long runID = getSequenceNextVal("SEQ_REPORTPARAM");
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			stmt = con.prepareStatement(INSERT);
			int sequence = 0;
			long sysUserID = getSysUserID();
			for (ReportParam rp : reportParams)
			{
				int idx = 1;
				stmt.setLong(idx++, runID);
				// The pre-increment numbers rows from 1, so a three-item list gets sequence
				// numbers 1, 2 and 3.
				stmt.setInt(idx++, ++sequence);
				stmt.setLong(idx++, rp.getNumberValue());
				stmt.setInt(idx++, rp.getCopyNumber());
				stmt.setString(idx++, rp.getStringValue());
				stmt.setString(idx++, rp.getStringValue1());
				stmt.setString(idx++, rp.getStringValue2());
				stmt.setDouble(idx++, rp.getNumber1Value());
				stmt.setDouble(idx++, rp.getNumber3Value());
				stmt.setDouble(idx++, rp.getNumber5Value());
				stmt.setDouble(idx++, rp.getNumber6Value());
				stmt.setDouble(idx++, rp.getNumber7Value());
				stmt.setDouble(idx++, rp.getNumber9Value());
				// The five dates fill positions 14 to 18, and a null date is bound as SQL NULL;
				// user and timestamp then take 19 and 20.
				for (java.sql.Date date : new java.sql.Date[] { rp.getDateValue1(), rp.getDateValue2(), rp.getDateValue3(), rp.getDateValue4(), rp.getDateValue5() })
				{
					if (date != null)
						stmt.setDate(idx++, date);
					else
						stmt.setNull(idx++, Types.DATE);
				}
				stmt.setLong(idx++, sysUserID);
				// Every row in the batch gets the same user, but each row takes its own current
				// time.
				stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
				stmt.addBatch();
			}
			// sequence counts the rows added, so executeBatch is skipped when the list was empty.
			if (sequence > 0)
				stmt.executeBatch();
		}
		catch (SQLException e)
		{
			throw new ServerArchipelException("Failed to write the report parameters", e.getMessage());
		}
		finally
		{
			DbUtils.close(stmt);
		}
		return runID;
	}

	@Override
	public List<ReportParam> getReportParams(long reportRunID) throws ServerArchipelException
	{
		List<ReportParam> params = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT);
			stmt.setLong(1, reportRunID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				int idx = 1;
				// The first three columns, NUMBER_VALUE, COPYNUMBER and STRING_VALUE, go to the
				// constructor; a NULL number reads as 0 through getLong, getInt and getDouble.
				ReportParam rp = new ReportParam(rs.getLong(idx++), rs.getInt(idx++), rs.getString(idx++));
				// Each returned parameter carries the run id as its ID, not an id of its own row.
				rp.setID(reportRunID);
				rp.setStringValue1(rs.getString(idx++));
				rp.setStringValue2(rs.getString(idx++));
				rp.setNumber1Value(rs.getDouble(idx++));
				rp.setNumber3Value(rs.getDouble(idx++));
				rp.setNumber5Value(rs.getDouble(idx++));
				rp.setNumber6Value(rs.getDouble(idx++));
				rp.setNumber7Value(rs.getDouble(idx++));
				rp.setNumber9Value(rs.getDouble(idx++));
				rp.setDateValue1(rs.getDate(idx++));
				rp.setDateValue2(rs.getDate(idx++));
				rp.setDateValue3(rs.getDate(idx++));
				rp.setDateValue4(rs.getDate(idx++));
				rp.setDateValue5(rs.getDate(idx++));
				params.add(rp);
			}
		}
		catch (SQLException e)
		{
			throw new ServerArchipelException("Failed to read the report parameters of run " + reportRunID, e.getMessage());
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// An unknown run id gives an empty list.
		return params;
	}
}
