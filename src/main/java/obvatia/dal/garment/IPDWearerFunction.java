/*
 * Adds two operations to the generic WearerFunction persistence delegate: a removal keyed by
 * contract and customer, and a list read over customer IDs.
 */
package obvatia.dal.garment;

import java.util.List;

import obvatia.bl.garment.WearerFunction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of wearer functions. */
public interface IPDWearerFunction extends IPersistenceDelegate<WearerFunction>
{
	void removeContractCustomerWearerFunctions(long contractID, long customerID) throws ServerArchipelException;

	List<WearerFunction> getAllWearerFunctionsForRA(List<Long> customerIDs) throws ServerArchipelException;
}
