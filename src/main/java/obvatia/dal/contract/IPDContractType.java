package obvatia.dal.contract;

import obvatia.bl.contract.ContractType;
import obvatia.dal.IPersistenceDelegate;

/** Persistence of the contract types. */
public interface IPDContractType extends IPersistenceDelegate<ContractType>
{
}
