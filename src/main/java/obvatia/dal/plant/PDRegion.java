/*
 * Loads a region's code from REGION by its id. The constructor sets only the load statement and
 * the table names.
 */
package obvatia.dal.plant;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.plant.Region;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/** The regions business units belong to (REGION), with their code. */
@Repository
public class PDRegion extends PersistenceDelegate<Region>
{
	public PDRegion()
	{
		LOAD = "select CODE from REGION where REGION_ID = ?";
		TABLENAME = "REGION";
		TABLENAME_ID = "REGION_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Region po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing region raises an SQLException with the NO_DATA_FOUND code and leaves the
			// region unchanged.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setCode(rs.getString(1));
		}
	}
}
