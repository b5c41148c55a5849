package obvatia.dal.contract;

import obvatia.bl.contract.ContractAmendment;
import obvatia.dal.IPersistenceDelegate;

/** Persistence delegate for ContractAmendment. */
public interface IPDContractAmendment extends IPersistenceDelegate<ContractAmendment>
{
}
