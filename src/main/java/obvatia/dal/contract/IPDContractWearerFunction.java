package obvatia.dal.contract;

import java.util.ArrayList;

import obvatia.bl.contract.ContractWearerFunction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the wearer functions of contracts. */
public interface IPDContractWearerFunction extends IPersistenceDelegate<ContractWearerFunction>
{
	/** Links the contract wearer function to the customer's wearer function made from it. */
	void createContractWearerFunctionCust(long contractWearerFunctionID, long wearerFunctionID) throws ServerArchipelException;

	/** Loads the wearer prices of the function. */
	void loadPrices(ContractWearerFunction contractWearerFunction) throws ServerArchipelException;

	/**
	 * Takes only the contract ID, unlike the brand variant, so no brand narrows the list.
	 */
	ArrayList<ContractWearerFunction> getAvailableContractWearerFunctions(long contractID) throws ServerArchipelException;
}
