/*
 * Standard inventories of customers: a raw-list load for the RA download over several customers,
 * and a bulk create for one wearer function.
 */
package obvatia.dal.garment;

import java.util.List;

import obvatia.bl.contract.ContractStdInventory;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The standard inventories of customers. */
public interface IPDStandardInventory extends IPersistenceDelegateBasic
{
	List getAllStandardInventoryForRA(List<Long> customerIDs) throws ServerArchipelException;

	void createAll(long wearerFunctionID, List<ContractStdInventory> inventories) throws ServerArchipelException;
}
