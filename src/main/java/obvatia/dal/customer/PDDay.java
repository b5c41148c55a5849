/*
 * Loads the days of the week. Only LOAD is set here, and it fetches the day number, while
 * loadDetails adds the descriptions in every language through a helper bound to DAY_DESC.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Day;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The days of the week (DAY) with their day number and their descriptions per language (DAY_DESC). */
@Repository
public final class PDDay extends PersistenceDelegate<Day>
{
	private final DescriptionObjectPDHelper pdDescr;

	public PDDay(DescriptionObjectPDHelper pdDescr)
	{
		this.pdDescr = pdDescr;
		// The helper must know its description table before loadDetails calls loadDescriptions.
		pdDescr.initialize("DAY_DESC");
		LOAD = "select DAYNUMBER from DAY where DAY_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Day day) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, day.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			day.setDayNumber(rs.getByte(1));
		}
		finally
		{
			// Only the result set is closed here, because the statement is passed in by the
			// caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(Day day) throws ServerArchipelException
	{
		try
		{
			day.setAllDescriptions(pdDescr.loadDescriptions(day.getID()));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}
}
