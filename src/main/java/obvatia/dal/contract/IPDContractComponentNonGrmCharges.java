package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentNonGrmCharges;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractComponentNonGrmCharges, the non-garment charge settings of a contract. */
public interface IPDContractComponentNonGrmCharges extends IPersistenceDelegate<ContractComponentNonGrmCharges>
{
	/** Switches the non-garment loss and residual value charging of the contract on or off for BillAssure. */
	void updateChargeNonGarmentLossAndResidualValueForBillAssure(boolean enableBillAssure, long contractID) throws ServerArchipelException;
}
