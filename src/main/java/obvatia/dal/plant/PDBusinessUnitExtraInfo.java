/*
 * Loads the audit fields (system user and timestamp) of a business unit's extra settings row. The
 * row shares its key with the business unit, so the object's id is the unit id.
 */
package obvatia.dal.plant;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

import obvatia.bl.plant.BusinessUnitExtraInfo;
import obvatia.dal.PersistenceDelegate;

/** The extra settings of a business unit (BUSINESSUNITEXTRAINFO), keyed by the business unit id. */
@Repository
public class PDBusinessUnitExtraInfo extends PersistenceDelegate<BusinessUnitExtraInfo>
{
	public PDBusinessUnitExtraInfo()
	{
		LOAD = "select SYSTEMUSER_ID, TIMESTAMP from BUSINESSUNITEXTRAINFO where BUSINESSUNIT_ID = ?";
		TABLENAME = "BUSINESSUNITEXTRAINFO";
		TABLENAME_ID = "BUSINESSUNIT_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BusinessUnitExtraInfo po) throws Exception
	{
		stmt.setLong(1, po.getID());
		// The bound statement is run through the inherited reload, and its result set is closed
		// when the block ends.
		try (ResultSet rs = reload(stmt, po))
		{
			po.setSystemUserID(rs.getLong(1));
			po.setTimestamp(rs.getTimestamp(2));
		}
	}
}
