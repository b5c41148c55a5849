package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentGrmCharges;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractComponentGrmCharges, the garment charge settings of a contract. */
public interface IPDContractComponentGrmCharges extends IPersistenceDelegate<ContractComponentGrmCharges>
{
	/**
	 * Takes a contract id, whereas the quantity control checks take customer ids.
	 */
	boolean isContractProdSizeSurchargePricing(long contractID) throws ServerArchipelException;

	int getContractGarmentRentSpecification(long contractID) throws ServerArchipelException;

	/** Switches the loss charge and residual value charging of the contract on or off for BillAssure. */
	void updateChargeLossChargeAndResidualValueForBillAssure(boolean enableBillAssure, long contractID) throws ServerArchipelException;
}
