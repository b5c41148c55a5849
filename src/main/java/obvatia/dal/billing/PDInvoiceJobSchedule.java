/*
 * Reads and maps the planned invoice runs stored in INVOICEJOBSCHEDULE. The constructor fills the
 * base class's single-row load, remove and row-lock statements for the id column. loadInfo and the
 * list query both pass each row to read, which maps columns by their position in COLUMNS, so the
 * select lists and read must change together. getInvoiceJobSchedules builds its SQL from optional
 * filters and binds the placeholders in the same order it appended them.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The planned invoice jobs (INVOICEJOBSCHEDULE): per business unit and invoice frequency the date an
 * invoice run is processed on, and whether it is scheduled (SCHEDULED 'Y') for the scheduler.
 */
@Repository
public class PDInvoiceJobSchedule extends PersistenceDelegate<InvoiceJobSchedule> implements IPDInvoiceJobSchedule
{
	/**
	 * This order fixes the column positions read expects: id is 1, code is 2, and so on up to
	 * timestamp at 9.
	 */
	private static final String COLUMNS = "INVOICEJOBSCHEDULE_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, INVOICEFREQUENCY_ID, PROCESSINGDATE, SCHEDULED, SYSTEMUSER_ID, TIMESTAMP";

	public PDInvoiceJobSchedule()
	{
		LOAD = "select " + COLUMNS + " from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = ?";
		REMOVE = "delete from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = ? for update";
		TABLENAME = "INVOICEJOBSCHEDULE";
		TABLENAME_ID = "INVOICEJOBSCHEDULE_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceJobSchedule po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing id is reported as an SQLException with an empty reason and state and with
			// NO_DATA_FOUND as its vendor code.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only three bean properties map to columns; any other property, including a misspelled
		// one, yields null.
		switch ( property )
		{
			case "code":
				return "CODE";
			case "businessUnit":
				return "BUSINESSUNIT_ID";
			case "invoiceFrequency":
				return "INVOICEFREQUENCY_ID";
			default:
				return null;
		}
	}

	/**
	 * The jobs of the criteria processed on the date (all dates without one), only the scheduled ones
	 * when asked, in the order of their processing dates and codes.
	 */
	@Override
	public ArrayList getInvoiceJobSchedules(SelectionCriteria sc, Date date, boolean onlyScheduledJobs) throws ServerArchipelException
	{
		String where = getSQLWhere(sc);
		// The constant condition 1 = 1 lets each optional filter be appended with a leading and,
		// whichever filters are present.
		StringBuilder sql = new StringBuilder("select " + COLUMNS + " from INVOICEJOBSCHEDULE where 1 = 1");
		if ( where != null )
			sql.append(" and ").append(where);
		if ( date != null )
			sql.append(" and PROCESSINGDATE = ?");
		if ( onlyScheduledJobs )
			sql.append(" and SCHEDULED = 'Y'");
		sql.append(" order by PROCESSINGDATE, CODE");
		ArrayList<InvoiceJobSchedule> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql.toString());
			// Placeholders are bound in the order the filters were appended: the criteria's
			// variables first, then the date at the index they leave. For example, if
			// bindVariables returns 2, the index goes from 1 to 3.
			int index = 1;
			if ( where != null )
				index += sc.bindVariables(stmt, index);
			if ( date != null )
				stmt.setDate(index, date);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				InvoiceJobSchedule schedule = new InvoiceJobSchedule();
				read(rs, schedule);
				result.add(schedule);
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private static void read(ResultSet rs, InvoiceJobSchedule schedule) throws SQLException
	{
		schedule.setID(rs.getLong(1));
		schedule.setCode(rs.getString(2));
		schedule.setDescription(rs.getString(3));
		schedule.setBusinessUnit(new BusinessUnit(rs.getLong(4)));
		// getLong gives 0 for a null column, so wasNull decides here: a null frequency leaves the
		// schedule's frequency unset, while a business unit is always built, with id 0 when its
		// column is null.
		long frequencyID = rs.getLong(5);
		if ( !rs.wasNull() )
			schedule.setInvoiceFrequency(new InvoiceFrequency(frequencyID));
		schedule.setProcessingDate(rs.getDate(6));
		// Only the exact text Y counts as scheduled; null or any other value reads as false.
		schedule.setScheduled("Y".equals(rs.getString(7)));
		schedule.setSystemUserID(rs.getLong(8));
		schedule.setTimestamp(rs.getTimestamp(9));
	}
}
