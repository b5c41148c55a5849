/*
 * Declares the persistence delegate for ContractProduct with three groups of calls. The first
 * group exports data for the route assistant, keyed by contract or RS contract product IDs plus a
 * route date. The second group reads compliancy status for one contract and customer as lists of
 * DTOs. The third group updates end dates and release state. Several methods translate between
 * contract products and a customer's product by product, size definition and finishing method IDs.
 */
package obvatia.dal.contract;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTODeliveryCompliancyStatus;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.dto.ra.RSContractProdChngDTO;
import obvatia.dto.ra.RSContractProdDTO;
import obvatia.dto.ra.RSContractProdDelFDTO;
import obvatia.dto.ra.RSContractProdInsPDTO;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Persistence delegate for ContractProduct, the products of a contract. */
public interface IPDContractProduct extends IPersistenceDelegate<ContractProduct>
{
	/**
	 * Returns a raw ArrayList, so callers must cast its elements.
	 */
	ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException;
	/**
	 * Maps each contract product to a list of contract products for the selected IDs within one
	 * contract. brandRestriction and contractCustomerID are further inputs.
	 */
	Map<ContractProduct, List<ContractProduct>> getContractProductsForCopyPLPC(long contractID, List<Long> selectedContractProductIDs, boolean brandRestriction, long contractCustomerID) throws ServerArchipelException;
	List<RSContractProdDTO> getAllRSContractProductsForRA(List<Long> contractIDs, Date routeDate, long plantID) throws ServerArchipelException;
	/**
	 * The change and delivery exports take RS contract product IDs rather than contract IDs, with
	 * the same route date parameter as the product export above.
	 */
	List<RSContractProdChngDTO> getAllRSContractProdChngForRA(List<Long> rsContractProdIDs, Date routeDate) throws ServerArchipelException;
	List<RSContractProdDelFDTO> getAllRSContractProdDelForRA(List<Long> rsContractProdIDs, Date routeDate) throws ServerArchipelException;
	/**
	 * Three separate flags choose budget protection, image care and budget protection MLP, next to
	 * separate garment and linen ID lists.
	 */
	List<RSContractProdInsPDTO> getRSContractProdInsuranceForImageCareOrBudgetProtection(List<Long> rsContractProdIDs, List<Long> garmentIDs, List<Long> linenIDs, Date routeDate, boolean hasBudgetProtection, boolean hasImageCare, boolean hasBudgetProtectionMLP) throws ServerArchipelException;
	/**
	 * The final modifiers on interface parameters do not bind callers or implementations, so they
	 * have no effect on how this is called.
	 */
	List<DTOProductCompliancyStatus> getProductBillingCompliancyStatus(final long contractID, final long customerID) throws ServerArchipelException;
	/**
	 * Takes the price type and discount type contract attributes as two lists of Integer codes.
	 */
	List<DTOCustomerContractCompliancy> getAllCustomersWithContractProducts(final long contractID, final List<Integer> priceTypeContractAttributes, final List<Integer> discountTypeContractAttributes) throws ServerArchipelException;
	List<DTOProductCompliancyStatus> getProductLogisticsCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;
	List<DTOProductCompliancyStatus> getProductMiscellaneousCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;
	long getContractIDForContractProduct(long contractProductID) throws ServerArchipelException;
	List<DTOProductCompliancyStatus> getAllContractProductsForCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;
	int getContractCategory(long contractProductID) throws ServerArchipelException;
	boolean isReleased(long contractProductID) throws ServerArchipelException;
	List<DTOCustomerContractCompliancy> getCustomersUsingContractProduct(long contractProductID) throws ServerArchipelException;
	List<DTOProductCompliancyStatus> getProductBgProtectionComponentCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;
	List<DTOProductCompliancyStatus> getProductImageCareCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;
	/**
	 * Resolves a contract product ID from product, size definition and finishing method, starting
	 * from a customer. getContractProductForContractAndPLPC starts from a contract instead.
	 */
	long getContractProductForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;
	/**
	 * priceType is a long here, while IPDContractPriceList takes price types as int.
	 */
	ContractPriceList getContractPriceListForContractAndPriceType(ContractProduct contractProduct, Date startDate, long priceType) throws ServerArchipelException;
	GeneralSalesPrice getGeneralSalesPriceForContractProduct(ContractProduct contractProduct, Date startDate) throws ServerArchipelException;
	/**
	 * Sets the state that isReleased reads. It is keyed by contract product ID, like isReleased.
	 */
	void updateRelease(long contractproductID) throws ServerArchipelException;
	boolean isProductNotDefinedForAllCustomers(ContractProduct contractProduct) throws ServerArchipelException;
	ContractProduct getActiveContractForPLPC(long productListPerCustomerID) throws ServerArchipelException;
	long getContractProductForContractAndPLPC(long contractID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;
	boolean isContractProductNotUsed(ContractProduct contractProduct) throws ServerArchipelException;
	/**
	 * Takes a ContractDTO rather than a Contract, plus a first invoice date as a long and an
	 * updateEndDates flag.
	 */
	void updateContractProductsEndDates(ContractDTO contract, long firstInvoiceDateLong, boolean updateEndDates) throws ServerArchipelException;
	/**
	 * The three lifecycle updates (reactivation, extension and termination) take the same argument
	 * shapes as the matching updates in IPDContractPriceList.
	 */
	void updateContractProductsForReactivatedContract(Contract contract, long newContractEndDate) throws ServerArchipelException;
	List<DTODeliveryCompliancyStatus> getProductDeliveryFrequencyCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;
	long getProductIDForContractProduct(long contractProductID) throws ServerArchipelException;
	void updateContractProductsForExtendedContract(Contract contract, long contractEndDateLong, long newEndDateLong) throws ServerArchipelException;
	void updateContractProductsForTerminatedContract(Contract contract, long newTerminationDateLong) throws ServerArchipelException;
	/**
	 * Takes only the contract product ID, so no new end date is passed in.
	 */
	void updateEndDate(long contractProductID) throws ServerArchipelException;
}
