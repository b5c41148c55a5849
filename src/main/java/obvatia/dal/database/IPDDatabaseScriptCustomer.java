package obvatia.dal.database;

import java.util.List;

import obvatia.bl.database.DatabaseScript;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The database scripts linked to customers. */
public interface IPDDatabaseScriptCustomer extends IPersistenceDelegateBasic
{
	/** The scripts to run for the invoices of the customer. */
	List<DatabaseScript> getDatabaseScriptsForInvoice(long customerID) throws ServerArchipelException;
}
