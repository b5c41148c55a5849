package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentMisc;
import obvatia.dal.IPersistenceDelegate;

/** Persistence delegate for ContractComponentMisc. */
public interface IPDContractComponentMisc extends IPersistenceDelegate<ContractComponentMisc>
{
}
