package obvatia.dal.contract;

import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractProductBilling, the billing settings of a contract product. */
public interface IPDContractProductBilling extends IPersistenceDelegate<ContractProductBilling>
{
	/** True when another product of the contract with the same product and size has the given billing method. */
	boolean existsAnotherProductContractBilling(ContractProduct contractProduct, int billingMethod) throws ServerArchipelException;

	/**
	 * The billing and pricing compliancy rules are separate int codes for the same contract
	 * product.
	 */
	int getBillingCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException;

	int getPricingCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException;

	/** The billing settings needed to find the rent price list of the contract product. */
	ContractProductBilling getInfoForRetrievingRentPriceList(long contractProductID) throws ServerArchipelException;

	/**
	 * Loads only part of the billing settings, unlike a full load of the object.
	 */
	ContractProductBilling getMinimalInfo(long contractProductID) throws ServerArchipelException;

	void updateCompliancyRuleFromAddBilling(long contractProductID, int compliancyRule) throws ServerArchipelException;

	/**
	 * Sets the pricing compliancy rule on every contract product of the contract, not on just one.
	 */
	void updateCompliancyRulePricingForAllContractProducts(long contractID, int compliancyRule) throws ServerArchipelException;
}
