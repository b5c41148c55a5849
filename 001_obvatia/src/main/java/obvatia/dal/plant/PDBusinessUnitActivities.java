package obvatia.dal.plant;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Reads the activities of business units (BUSINESSUNITACTIVITIES). */
@Repository
public class PDBusinessUnitActivities implements IPDBusinessUnitActivities
{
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
				if ( !rs.next() )
					return null;
				BusinessUnitActivities bua = new BusinessUnitActivities(activityID);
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
