package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductBgProtection;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractProductBgProtection, the budget protection settings of a contract product. */
public interface IPDContractProductBgProtection extends IPersistenceDelegate<ContractProductBgProtection>
{
	/** Clears the merchandise buyout charge settings of the contract product. */
	void clearMBYOForContractProduct(long contractProductID) throws ServerArchipelException;

	/**
	 * Returns the compliancy rule as an int code.
	 */
	int getBgProtectionCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException;

	boolean hasGarmentLossForContractProduct(long contractProductID) throws ServerArchipelException;

	boolean hasGarmentMaintenanceForContractProduct(long contractProductID) throws ServerArchipelException;

	/**
	 * MBYO is the merchandise buyout charge that clearMBYOForContractProduct clears.
	 */
	boolean hasMBYOForContractProduct(long contractProductID) throws ServerArchipelException;
}
