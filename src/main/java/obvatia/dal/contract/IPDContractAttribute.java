package obvatia.dal.contract;

import java.util.List;

import obvatia.bl.contract.ContractAttribute;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractAttribute, the attributes of a contract. */
public interface IPDContractAttribute extends IPersistenceDelegate<ContractAttribute>
{
	/** The pricing attributes of the contract. */
	List<String> getContractAttributesForPricing(long contractID) throws ServerArchipelException;
}
