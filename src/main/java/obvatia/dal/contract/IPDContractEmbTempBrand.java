package obvatia.dal.contract;

import java.util.ArrayList;

import obvatia.bl.contract.ContractEmbTempBrand;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the contract emblem templates of the brands. */
public interface IPDContractEmbTempBrand extends IPersistenceDelegate<ContractEmbTempBrand>
{
	/** The emblem templates of the contract not yet in the brand. */
	ArrayList<ContractEmbTempBrand> getAvailableContractEmblemTemplatesForBrand(long contractID, long brandID) throws ServerArchipelException;
}
