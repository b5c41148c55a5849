/*
 * Loads the database scripts linked to a customer by joining the script table with its customer
 * link table. Each row is mapped to a DatabaseScript, and the results are ordered by code.
 */
package obvatia.dal.database;

import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.database.DatabaseScript;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/** The database scripts (DATABASESCRIPT) linked to customers (DATABASESCRIPTCUSTOMER). */
@Repository
public class PDDatabaseScriptCustomer implements IPersistenceDelegateBasic, IPDDatabaseScriptCustomer
{
	/** The scripts linked to the customer, by code. */
	@Override
	public List<DatabaseScript> getDatabaseScriptsForInvoice(long customerID) throws ServerArchipelException
	{
		return GarmentJdbc.queryList("select DS.DATABASESCRIPT_ID, DS.CODE, DS.SCRIPT from DATABASESCRIPT DS join DATABASESCRIPTCUSTOMER DSC "
				+ "on DSC.DATABASESCRIPT_ID = DS.DATABASESCRIPT_ID where DSC.CUSTOMER_ID = ? order by DS.CODE", rs -> {
					// Column positions 1 to 3 follow the select list (id, code, script), so
					// reordering the select breaks this mapping.
					DatabaseScript script = new DatabaseScript(rs.getLong(1));
					script.setCode(rs.getString(2));
					script.setScript(rs.getString(3));
					return script;
				}, customerID);
	}
}
