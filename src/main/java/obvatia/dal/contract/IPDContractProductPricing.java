package obvatia.dal.contract;

import java.util.Map;

import obvatia.bl.contract.ContractProductPricing;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractProductPricing, the pricing settings of a contract product. */
public interface IPDContractProductPricing extends IPersistenceDelegate<ContractProductPricing>
{
	/** The charge percentages per contract product of the contract, with the customer's values, for the compliancy check. */
	Map<Long, Double[]> getContractProductChargeValuesForCompliancy(long contractID, long customerID) throws ServerArchipelException;
}
