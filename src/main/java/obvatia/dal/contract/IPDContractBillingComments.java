package obvatia.dal.contract;

import java.util.ArrayList;

import obvatia.bl.contract.ContractBillingComments;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractBillingComments, the billing comments of a contract. */
public interface IPDContractBillingComments extends IPersistenceDelegate<ContractBillingComments>
{
	/**
	 * All the billing comments of the contract, of every type.
	 */
	ArrayList<ContractBillingComments> getContractBillingCommentsForContractID(long contractID) throws ServerArchipelException;

	/** The billing comments of the contract of the type; null when none. */
	ContractBillingComments getContractBillingCommentsForIDAndType(long contractID, int type) throws ServerArchipelException;
}
