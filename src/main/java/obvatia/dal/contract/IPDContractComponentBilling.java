package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentBilling;
import obvatia.dal.IPersistenceDelegate;

/** Persistence delegate for ContractComponentBilling. */
public interface IPDContractComponentBilling extends IPersistenceDelegate<ContractComponentBilling>
{
}
