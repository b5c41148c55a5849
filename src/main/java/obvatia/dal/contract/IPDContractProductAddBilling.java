package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractProductAddBilling, the additional billing settings of a contract product. */
public interface IPDContractProductAddBilling extends IPersistenceDelegate<ContractProductAddBilling>
{
	/** Whether the contract product has a residual value scheme. */
	boolean existsResidualValueScheme(long contractProductID) throws ServerArchipelException;
}
