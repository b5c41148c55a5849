/*
 * Reads the internal calculation settings rows of business units. loadAllBUInternalCalcInfos lists
 * a unit's rows as objects holding only their id, and loadInfo then fills the audit fields (system
 * user and timestamp) of one row through the LOAD statement set up in the constructor.
 */
package obvatia.dal.plant;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.plant.BUInternalCalcInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The internal calculation settings of a business unit (BUINTERNALCALCINFO). */
@Repository
public class PDBUInternalCalcInfo extends PersistenceDelegate<BUInternalCalcInfo> implements IPDBUInternalCalcInfo
{
	public PDBUInternalCalcInfo()
	{
		LOAD = "select SYSTEMUSER_ID, TIMESTAMP from BUINTERNALCALCINFO where BUINTERNALCALCINFO_ID = ?";
		TABLENAME = "BUINTERNALCALCINFO";
		TABLENAME_ID = "BUINTERNALCALCINFO_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BUInternalCalcInfo po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row is raised as an SQLException carrying the NO_DATA_FOUND code rather
			// than leaving the object half filled.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setSystemUserID(rs.getLong(1));
			po.setTimestamp(rs.getTimestamp(2));
		}
	}

	@Override
	public ArrayList<BUInternalCalcInfo> loadAllBUInternalCalcInfos(long businessUnitID) throws ServerArchipelException
	{
		ArrayList<BUInternalCalcInfo> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Rows come back in id order, so the list order is the same between calls; an unknown
			// unit gives an empty list, not null.
			stmt = Transaction.getConnection().prepareStatement("select BUINTERNALCALCINFO_ID from BUINTERNALCALCINFO where BUSINESSUNIT_ID = ? order by BUINTERNALCALCINFO_ID");
			stmt.setLong(1, businessUnitID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(new BUInternalCalcInfo(rs.getLong(1)));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closing in finally releases the result set and statement on both the normal and the
			// error path.
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
