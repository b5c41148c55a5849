package obvatia.dal.contract;

import obvatia.bl.contract.ContractStdInventory;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the standard inventories of contract wearer functions (children of the function). */
public interface IPDContractStdInventory extends IPDPOChild<ContractStdInventory>
{
	/** Whether the customer has a product list line for the line's product. */
	boolean existsPLPC(long customerID, ContractStdInventory contractStdInventory) throws ServerArchipelException;

	/** Loads the default prices of the line. */
	void loadPrices(ContractStdInventory contractStdInventory) throws ServerArchipelException;

	/** Removes the standard inventories the customer got from the contract. */
	void removeContractCustomerStandardInventory(long contractID, long customerID) throws ServerArchipelException;
}
