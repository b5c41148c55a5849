package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentPayment;
import obvatia.dal.IPersistenceDelegate;

/** Persistence delegate for ContractComponentPayment. */
public interface IPDContractComponentPayment extends IPersistenceDelegate<ContractComponentPayment>
{
}
