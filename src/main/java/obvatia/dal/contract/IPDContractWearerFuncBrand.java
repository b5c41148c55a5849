package obvatia.dal.contract;

import java.util.ArrayList;

import obvatia.bl.contract.ContractWearerFuncBrand;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the contract wearer functions of the brands. */
public interface IPDContractWearerFuncBrand extends IPersistenceDelegate<ContractWearerFuncBrand>
{
	/** The wearer functions of the contract not yet in the brand. */
	ArrayList<ContractWearerFuncBrand> getAvailableContractWearerFunctionsForBrand(long contractID, long brandID) throws ServerArchipelException;
}
