/*
 * Reads the activities a business unit has. loadAll fetches the unit's activity ids in order, then
 * loads each one with loadBUA. loadBUA runs its own query per activity and resolves which unit
 * invoices that activity.
 */
package obvatia.dal.plant;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Reads the activities of business units (BUSINESSUNITACTIVITIES). */
@Repository
public class PDBusinessUnitActivities extends PDPOChild<BusinessUnitActivities> implements IPDBusinessUnitActivities
{
	/** The activities of the business unit (parent), as the unit's load reads them. */
	@Override
	public ArrayList<BusinessUnitActivities> loadAll(long parentID) throws ServerArchipelException
	{
		ArrayList<BusinessUnitActivities> all = new ArrayList<>();
		// One extra query runs for each listed activity, and the list keeps the ACTIVITY_ID order
		// of the first query.
		for ( Long activityID : GarmentJdbc.queryList("select ACTIVITY_ID from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ? order by ACTIVITY_ID", rs -> rs.getLong(1), parentID))
			all.add(loadBUA(activityID, parentID));
		return all;
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		return 0;
	}

	private static final String SQL_LOAD_BUA = "select INVOICEDBYBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from BUSINESSUNITACTIVITIES where ACTIVITY_ID = ? and BUSINESSUNIT_ID = ?";

	@Override
	public BusinessUnitActivities loadBUA(long activityID, long businessUnitID) throws ServerArchipelException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SQL_LOAD_BUA))
		{
			stmt.setLong(1, activityID);
			stmt.setLong(2, businessUnitID);
			try (ResultSet rs = stmt.executeQuery())
			{
				// No row for this activity and unit pair gives null.
				if ( !rs.next() )
					return null;
				// The object's id is the activity id, not a row id of its own.
				BusinessUnitActivities bua = new BusinessUnitActivities(activityID);
				// When INVOICEDBYBUSINESSUNIT_ID is NULL the unit invoices itself. For example,
				// activity 5 of unit 12 with no invoicing unit set points to business unit 12;
				// with 30 set, it points to 30.
				long invoicedByID = rs.getLong(1);
				bua.setInvoicedbyBussinesUnit(new BusinessUnit(rs.wasNull() ? businessUnitID : invoicedByID));
				bua.setSystemUserID(rs.getLong(2));
				bua.setTimestamp(rs.getTimestamp(3));
				return bua;
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}
}
