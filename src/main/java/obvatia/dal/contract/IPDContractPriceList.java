/*
 * Extends the child-object delegate IPDPOChild for ContractPriceList with reads and bulk updates
 * that span contract, customer and product. Reads come in three shapes: collections chosen by
 * SelectionCriteria or IDs, per price type answers as lists or as maps keyed by a Long per
 * customer, and per contract product compliancy maps and checks. The updates follow a contract's
 * life: extension, termination and reactivation each take the Contract, with dates passed as long
 * values.
 */
package obvatia.dal.contract;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.dto.contract.DTOCompliantForChargePercentages;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Persistence delegate for ContractPriceList, the price lists of a contract. */
public interface IPDContractPriceList extends IPDPOChild<ContractPriceList>
{
	/**
	 * Returns a raw ArrayList, so callers must cast its elements themselves.
	 */
	ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException;
	/**
	 * Fills the ContractPriceList it is given instead of returning a new one. loadDetails is the
	 * only other input.
	 */
	void loadContractPriceList(ContractPriceList po, boolean loadDetails) throws ServerArchipelException;
	/**
	 * Keyed by a general price list ID, not a contract ID, and also returns a raw ArrayList.
	 */
	ArrayList getAllContractPriceLists(long generalPriceListID) throws ServerArchipelException;
	boolean isProductDefinedInCustomerContract(long productID, long customerID) throws ServerArchipelException;
	/**
	 * Takes the contract end date as a long, while getAvailableContractPriceLists takes
	 * java.sql.Date start and end bounds.
	 */
	ArrayList<ContractPriceList> getActiveContractCustomerForContractID(long contractID, long contractEndDateLong) throws ServerArchipelException;
	List<ContractPriceList> getAllContractPriceListsForContractID(long contractID) throws ServerArchipelException;
	void updateContractPriceListsForExtendedContract(Contract contract, long contractEndDateLong, long newEndDateLong) throws ServerArchipelException;
	/**
	 * Has the same date inputs as the extension update plus the shouldTerminateComponents flag,
	 * which the extension variant lacks.
	 */
	void updateContractPriceListsForTerminatedContract(Contract contract, long contractEndDateLong, long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException;
	ArrayList<ContractPriceList> getAvailableContractPriceLists(long contractID, Date contractStartDate, Date contractEndDate) throws ServerArchipelException;
	List<ContractPriceList> getAvailableContractPriceListsWherePriceListsAreNotOnCustomer(long customerID, long contractID, int priceType) throws ServerArchipelException;
	ContractPriceList getGeneralPriceListForContract(int priceType, Contract contract, boolean checkOnlyActiveGPL) throws ServerArchipelException;
	/**
	 * Takes both the budget protection prices and a list of general price lists, and returns the
	 * resulting ContractPriceList.
	 */
	ContractPriceList createOrUpdateGeneralBgProtectionPriceListForContract(int priceType, Contract contract, List<GeneralBgProtectionPrice> prices, List<GeneralPriceList> contractPriceLists) throws ServerArchipelException;
	/**
	 * Single-customer form that returns a plain list of price types. The method after it takes a
	 * list of customer IDs and returns one list per Long key.
	 */
	List<Integer> getPriceTypeForCustomerPriceListAttached(List<Integer> priceTypeList, long customerID) throws ServerArchipelException;
	Map<Long, List<Integer>> getPriceTypeForCustomersPriceListAttached(List<Integer> priceTypeList, List<Long> customerIds) throws ServerArchipelException;
	List<Integer> getPriceTypeForCustomerDiscountListAttached(List<Integer> priceTypeList, long customerID) throws ServerArchipelException;
	/**
	 * Shares its name with the method above and differs only in taking List<Long> instead of a
	 * long. Which overload runs depends on the static type of the second argument.
	 */
	Map<Long, List<Integer>> getPriceTypeForCustomerDiscountListAttached(List<Integer> priceTypeList, List<Long> customerIds) throws ServerArchipelException;
	/**
	 * Takes the price type as a boxed Integer, while most other methods here take an int.
	 */
	List<Long> hasCustomerPriceForPriceType(long contractID, List<Long> customerIds, Integer priceType) throws ServerArchipelException;
	/**
	 * Returns one DTOCompliantForChargePercentages per Long key, for the customers given within
	 * one contract.
	 */
	Map<Long, DTOCompliantForChargePercentages> getCompliantForChargePercentagesInfo(long contractID, List<Long> customerIds) throws ServerArchipelException;
	/**
	 * This method and the next three form one set, one for each of wash, rent, replacement and
	 * sales prices. Each maps a Long key to a Boolean compliancy flag for one contract and
	 * customer.
	 */
	Map<Long, Boolean> getContractProductWashPriceCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;
	Map<Long, Boolean> getContractProductRentPriceCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;
	Map<Long, Boolean> getContractProductReplacementPriceCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;
	Map<Long, Boolean> getContractProductSalesPriceCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;
	/**
	 * This method and the next three cover the same four kinds, narrowed to one contract product,
	 * and return the price lists as strings.
	 */
	List<String> getContractProductWashPriceLists(long contractID, long customerID, long contractProductID) throws ServerArchipelException;
	List<String> getContractProductRentPriceLists(long contractID, long customerID, long contractProductID) throws ServerArchipelException;
	List<String> getContractProductReplacementPriceLists(long contractID, long customerID, long contractProductID) throws ServerArchipelException;
	List<String> getContractProductSalesPriceLists(long contractID, long customerID, long contractProductID) throws ServerArchipelException;
	/**
	 * This method and the next three give one boolean for each of rent, wash, sales and
	 * replacement, for one contract product of one customer.
	 */
	boolean hasCustomerPriceForRentForContractProduct(long contractID, long customerID, long contractProductID) throws ServerArchipelException;
	boolean hasCustomerPriceForWashForContractProduct(long contractID, long customerID, long contractProductID) throws ServerArchipelException;
	boolean hasCustomerPriceForSalesForContractProduct(long contractID, long customerID, long contractProductID) throws ServerArchipelException;
	boolean hasCustomerPriceForReplacementForContractProduct(long contractID, long customerID, long contractProductID) throws ServerArchipelException;
	/**
	 * The only check here keyed by product and size definition IDs instead of a contract product
	 * ID. It also takes the list of price types to check.
	 */
	boolean hasCustomerAllPriceListsFromContractForProduct(List<Integer> priceTypeList, long contractID, long customerID, long productID, long sizeDefinitionID) throws ServerArchipelException;
	/**
	 * Returns a nested map: an outer Long key, then an Integer key, then a Boolean flag. The
	 * priceComponents list is passed in with the contract and customer.
	 */
	Map<Long, Map<Integer, Boolean>> getProductBgProtectionPricingCompliancyStatus(long contractID, long customerID, List<Integer> priceComponents) throws ServerArchipelException;
	/**
	 * One of two reactivation updates. This one takes the new end date, while the PRPC variant
	 * below takes only the Contract.
	 */
	void updateEndDatesForReactivatedContract(Contract contract, long newContractEndDate) throws ServerArchipelException;
	void updateEndDatesForPRPCForReactivatedContract(Contract contract) throws ServerArchipelException;
	/**
	 * Reactivation here is scoped to one contract and one customer, and it returns an int.
	 */
	int reactivateContractPriceListsForGeneralPriceListPerCustomer(long contractID, long customerID) throws ServerArchipelException;
}
