package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentBgProtection;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractComponentBgProtection, the budget protection component of a contract. */
public interface IPDContractComponentBgProtection extends IPersistenceDelegate<ContractComponentBgProtection>
{
	/** The budget protection component of the contract, or null when it has none. */
	ContractComponentBgProtection getContractComponentBgProtectionByContractID(long contractID) throws ServerArchipelException;
}
