package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ContractProductOrderDelivery. Every query is keyed by a contract
 * product id. The two int getters return rule or option codes, the logistic compliancy rule and
 * the return-to-stock option, rather than quantities. Callers should compare the results against
 * the matching constants, not use them in arithmetic.
 */
public interface IPDContractProductOrderDelivery extends IPersistenceDelegate<ContractProductOrderDelivery> {
	
	/**
	 * @param	contractProductId	the ID of a contract product
	 * @return	true if contract product is in sales and display profession 
	 */
	boolean isContractProductAutomaticSales(long contractProductId) throws ServerArchipelException; 
	
	/**
	 * Gets the Logistic compliancy rule for the given contract product 
	 * 
	 * @param	contractProductId	the id of the contract_product
	 * @return	the rule for logistic compliancy 
	 */
	int getLogisticCompliancyRuleForContractProduct(long contractProductId) throws ServerArchipelException;
	
	/**
	 * This method will be used to determine whether the allow return to Stock option of the contract product with ID = {@code contractProductId}
	 *  
	 * @return	the ENFORCE_RETURN_TO_STOCK option of the contract product with ID = {@code contractProductId}
	 * @throws ServerArchipelException
	 */
	int getAllowReturnToStockForContractProduct(long contractProductId) throws ServerArchipelException;

	/**
	 * @param	contractProductID	the ID of the contract product
	 * 
	 * @throws ServerArchipelException
	 */
	void removeAutoSoilInformationOnProductContracts(long contractProductID) throws ServerArchipelException;
}
