/*
 * Finds, for one activity of one business unit, the business units that process it internally. It
 * runs one parameterised query over INTERNALBUACTIVITIES and turns each row into an
 * InternalBUActivities whose id is the processing unit's id.
 */
package obvatia.dal.plant;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.plant.InternalBUActivities;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The business units that process an activity of a business unit internally (INTERNALBUACTIVITIES):
 * each one's id is the processing business unit's.
 */
@Repository
public class PDInternalBUActivities extends PersistenceDelegate<InternalBUActivities> implements IPDInternalBUActivities
{
	public PDInternalBUActivities()
	{
		TABLENAME = "INTERNALBUACTIVITIES";
	}

	@Override
	public ArrayList<InternalBUActivities> getAllInternalBUActivitiesForActivityAndBU(long businessUnitActivityID, long businessUnitID) throws ServerArchipelException
	{
		ArrayList<InternalBUActivities> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Rows are sorted by processing unit id, so the list order is stable. With no matching
			// row the list is empty.
			stmt = Transaction.getConnection().prepareStatement("select INTERNALPROCESSINGBU_ID from INTERNALBUACTIVITIES where ACTIVITY_ID = ? and BUSINESSUNIT_ID = ?"
					+ " order by INTERNALPROCESSINGBU_ID");
			stmt.setLong(1, businessUnitActivityID);
			stmt.setLong(2, businessUnitID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(new InternalBUActivities(rs.getLong(1)));
		}
		catch ( SQLException e)
		{
			// The SQL failure is passed to the shared server handler instead of being thrown from
			// here.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
