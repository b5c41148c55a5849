package obvatia.dal.contract;

import obvatia.bl.contract.ContractUserGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Persistence delegate for ContractUserGroup, the user groups that may work with a contract. */
public interface IPDContractUserGroup extends IPersistenceDelegate<ContractUserGroup>
{
	/** True when the user of the session is in a user group of the contract of the contract product. */
	boolean isQualifiedUser(long contractProductID) throws ServerArchipelException;

	/**
	 * Batch load: each contract ID key maps to the user groups of that contract.
	 */
	Map<Long, List<ContractUserGroup>> loadAllByContractIds(Set<Long> contractIDs) throws ServerArchipelException;
}
