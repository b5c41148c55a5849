/*
 * Adds four quantity control lookups to the generic delegate for ContractComponentQtyCtrl. One
 * reads a contract's component by contract ID, and three answer yes or no questions keyed by a
 * customer ID.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentQtyCtrl;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the quantity control settings of contracts. */
public interface IPDContractComponentQtyCtrl extends IPersistenceDelegate<ContractComponentQtyCtrl>
{
	ContractComponentQtyCtrl getContractComponentQtyControl(long contractID) throws ServerArchipelException;

	/**
	 * Takes the full product key of product, size definition and finishing method, plus an int
	 * requiredQtyControl. doesProductHaveQtyControl takes only customer and product.
	 */
	boolean getQtyControl(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int requiredQtyControl) throws ServerArchipelException;

	boolean doesProductHaveQtyControl(long customerID, long productID) throws ServerArchipelException;

	boolean getConsumptionPointQtyControl(long customerID) throws ServerArchipelException;
}
