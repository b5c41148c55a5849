package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractCustomerDTO;
import obvatia.bl.customer.Customer;
import obvatia.dal.IPDPOChild;
import obvatia.dto.DTOCode;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IPDContractCustomer extends IPDPOChild<ContractCustomer> {

	/**
	 * This method will be used to load the collection of available contracts for a specific customer ID (which belongs to a primary contract)
	 * The available contracts are all contracts that use this customer for primary contract and have status "Active". In other words, this customer 
	 * could link only to primary contracts.
	 * 
	 * @param criteria
	 * @param startRow
	 * @param endRow
	 * @param customerId	the customer ID
	 * @return	a list of active contracts that use the customer with customerId for primary contract
	 * @throws ServerArchipelException
	 */
	ArrayList loadAllAvailableContracts(SelectionCriteria criteria, int startRow, String endRow, long customerId, long customerContractId) throws ServerArchipelException;

	/**
	 * @param	contractCust	a valid ContractCustomer instance
	 * @param	fromDeleteLine	true if the end date of the price lists is modified from delete line, else false  
	 */
	void putEndDateOnCustPriceLists(ContractCustomer contractCust, boolean fromDeleteLine) throws ServerArchipelException;

	/**
	 * @param	customerId	the Id of the customer
	 * @param	date	the date at which the contract customer should be active
	 * @return	the requested contractCustomer (instance of ContractCustomer) or null if this contractCustomer could not be found
	 * @throws ServerArchipelException 
	 */
	ContractCustomer getActiveContractCustomer(long customerId, Date date) throws ServerArchipelException;

	/**
	 * @param	colContractCustView	an ArrayList containing JavaBeans, corresponding to a particular view loaded by the client	
	 */
	void storeContractCustomer(long contractId, ArrayList colContractCustView) throws ServerArchipelException;

	/**
	 * This method will be used by a contract that will switch to inactive status. It sets the end date or termination date of a contract to every contractcustomer that links to this contract
	 * 
	 * @param	progressListener	the listener to which progress is reported
	 * @param	customer	the parent customer that called this method
	 * @param	date	the date to use
	 * @throws ServerArchipelException
	 */
	ArrayList<Contract> setContractsPerCustomerInactive(ProxyCallbackProgressListener progressListener, Customer customer, Date date) throws ServerArchipelException;

	/**
	 * This method will be used to determine if a customer has defined a contract or not
	 * 
	 * @param	customerId	the ID of the customer
	 * @return	true if the customer has defined a contract (primary or secondary), else false
	 * @throws ServerArchipelException
	 */
	boolean hasCustomerDefinedAnyContract(long customerId) throws ServerArchipelException;

	/**
	 * This method will be used to load the collection of all Customers and CustomerContracts that belong to the contract with contractId
	 * If showOnlyActive is true, then only the active ContractProducts will be loaded
	 * 
	 * @param	contractId	the contract ID
	 * @param	showOnlyActive	true if only active ContractProducts should be loaded, else false
	 * @return a collection of ContractCustomer instances
	 * @throws ServerArchipelException 
	 */
	ArrayList loadAll(long contractId, boolean showOnlyActive) throws ServerArchipelException;

	/**
	 * This method will be used to check if both customers are linked to the SAME contract. If they are not linked to the same contract or one or none
	 * is linked at all, a master account cannot be set for this customer
	 * 
	 * @param	customerId	the customer ID
	 * @param	customerMasterAccId	the ID of the masterAccount
	 * @return true if both customers are linked to same contracts, else false
	 */
	boolean hasDifferentMasterAccount(long customerId, long customerMasterAccId) throws ServerArchipelException;

	/**
	 * This method will be used to save all changes in the PO of a contractcustomer instance
	 */
	void updatePO(ContractCustomer contractCustomer) throws ServerArchipelException;

	/**
	 * This method will be used to save the end date of the contractCustomer instance
	 */
	void updateEndDateOnCustContract(ContractCustomer contractCustomer) throws ServerArchipelException;

	/**
	 * @param	contractId	the ID of the contract
	 * @param	lazyLoad	true to load only the basic information, else false
	 * @return	the collection of active ContractCustomers for the specific contractId, or an empty ArrayList if no such ContractCustomers could be found
	 */
	ArrayList<ContractCustomer> getActiveContractCustomersForContractID(long contractId, boolean lazyLoad) throws ServerArchipelException;

	/**
	 * This method will be used to load the ContractsCustomers (and associated Customers) for a specific contract that have the same end date
	 * @param	contractId	the ID of the contract
	 * @param	endDate	the end date of the contract 
	 * @return	the requested collection of ContractCustomers or an empty ArrayList if no such ContractCustomers could be found
	 */
	ArrayList<ContractCustomer> getContractCustomersForContractIDAndEndDate(long contractId, long endDate) throws ServerArchipelException;
	
	/**
	 * This method will be used to load the collection of ContractCustomers (and associated Customers) for a specific contract that have the same termination date
	 * @param	contractId	the ID of the contract
	 * @param	terminationDate	the termination date of the contract 
	 * @return	a collection of ContractCustomers or an empty ArrayList if no such ContractCustomers could be found
	 */
	ArrayList<ContractCustomer> getContractCustomersForContractIDAndTerminationDate(long contractId, long terminationDate) throws ServerArchipelException;

	/**
	 * This method will be used to set the "extended contract ID" for the collection of all contractCustomer instances only
	 * when extending a contract.
	 * 
	 * @param contractCustomerCollection	the collection of all ContractCustomer instances that should be updated
	 * @param extendedContractId	the id of the extended contract
	 * @param previousContractID	the id of the previous contract (table: CONTRACT_CUSTOMER.CONTRACT_ID) 
	 */
	void updateContractCustomersForExtendedContract(List<ContractCustomer> contractCustomerCollection, long extendedContractId, long previousContractID) throws ServerArchipelException;

	/**
	 * This method will be used to set the "end date" on price list, contract product price list and contract customer to the collection of all contractCustomer instances
	 * The end date is set to date of termination, since no information will be available in the future for the terminated contract. 
	 * When the contract terminates, billing changes as well. Information should be available for the claim date. Any info relied on the end date for the future should be removed
	 * @param	contractCustomerCollection collection of contract customers to modify 
	 * @param	terminationDate	contract customer end date will be stored on contract product prices and price lists
	 * @throws	ServerArchipelException
	 */
	void updateContractCustomersForTerminatedContract(ArrayList<ContractCustomer> contractCustomerCollection, long terminationDate) throws ServerArchipelException;

	/**
	 * @param contractId	the Id of the contract to which this contractCustomer links
	 * @param showOnlyActive	true if only active contract customers should be loaded, else false
	 * @return	the collection of contract customers that link to the same contract with {@code contractId}
	 * @throws	a ServerArchipelException
	 */
	ArrayList<ContractCustomer> getContractCustomerForContractID(long contractId, boolean showOnlyActive) throws ServerArchipelException;

	/**
	 * This method will be used to load the list of customers (ContractCustomers) that link to the specific combo of contract/customer
	 * @param	contractId	the ID of the contract
	 * @param	customerId	the ID of the customer
	 * @param	comboId	the ID of the combo
	 * @return 	a collection of ContractCustomer instances or an empty ArrayList if no such ContractCustomers could be found
	 * @throws ServerArchipelException
	 */
	ArrayList<ContractCustomer> getContractCustomerCollectionForCombo(long contractId, long customerId, long comboId) throws ServerArchipelException;

	/**
	 * This method will be used to determine whether a customer has one contract (billing or AllInclusive), other than the specified secondary (sub-) contract 
	 *  
	 * @param	contractId	the ID of the contract
	 * @param	customerId	the ID of the customer
	 * @param	contractCustId	the ID of the contractcustomer, linking the contract with the customer
	 * @return	true if the customer has an active contract (billing or AllInclusive), else false
	 * @throws ServerArchipelException
	 */
	boolean hasCustomerAlreadyBillingOrAllInclusiveContract(long contractId, long customerId, long contractCustId) throws ServerArchipelException;

	/**
	 * This method will be used to update a specific contractCustomer instance
	 *  
	 * @param	ccsToUpdate	the contract customer to update
	 * @throws ServerArchipelException
	 */
	void updateContractCustomer(ContractCustomer ccsToUpdate) throws ServerArchipelException;

	/**
	 * This method will be used to load the collection of contract customers belonging to contracts of type "Billing" for which the customerId of those contractCustomers
	 * is the same as the customerId of the processing instance.
	 *  
	 * @param	processingId	the ID of the processing for which we wish the collection of available contract customers
	 * @return	the collection of available contractcustomers or an empty ArrayList if couldn't be found
	 * @throws	a ServerArchipelException
	 */
	ArrayList<ContractCustomer> getAllContractCustomerForProcessing(long processingId) throws ServerArchipelException;

	/**
	 * This method will be used to load a collection of all contracts in status other than 'Inactive' and 'Under Setup' that: 
	 * Have product id defined or have block(s) defined or are using default settings 
	 * 
	 * @param	customerId	the ID of the customer
	 * @param	productId	the ID of the product
	 * @param	oldContractId	the ID of a contract (if not 0, then the method is used to add contract to all contract customers that link to oldContractId
	 * @param	contractId	the ID of the old contract
	 * @return	the collection of available contracts or an empty ArrayList if no such contracts could be found
	 * @throws ServerArchipelException
	 */
	ArrayList<Contract> getAllActiveContractAs(long customerId, long productId, long oldContractId, long contractId) throws ServerArchipelException;

	/**
	 * This method loads the compliant rule state of contracts linked to this customer
	 * @param	customerId	the ID of the customer
	 * @return	the collection of DTOCustomerContractCompliancy beans or an empty collection
	 * @throws ServerArchipelException
	 */
	ArrayList<DTOCustomerContractCompliancy> getCustomerContractCompliancyList(long customerId) throws ServerArchipelException;

	/**
	 * @param	customerId	the ID of a Customer 
	 * @return	the collection of contract products in the collection of active contracts that link to this customer 
	 */
	List<DTOCustomerContractCompliancy> getCustomerContractProductBillingCompliancy(long customerId) throws ServerArchipelException;

	/**
	 * @param	customerId	the ID of a Customer 
	 * @return	the collection of contract products for logistics in the collection of active contracts that link to this customer 
	 */
	List<DTOCustomerContractCompliancy> getCustomerContractProductLogisticsCompliancy(long customerId) throws ServerArchipelException;
	
	/**
	 * @param	customerId	the ID of a Customer 
	 * @return	the collection of contract products for bad practices in the collection of active contracts that link to this customer 
	 */
	List<DTOCustomerContractCompliancy> getCustomerContractProductMiscellaneousCompliancy(long customerId) throws ServerArchipelException;

	/**
	 * @param	customerId	the ID of a Customer 
	 * @return	the collection of contract products for Budget Protection in the collection of active contracts that link to this customer 
	 */
	List<DTOCustomerContractCompliancy> getCustomerContractProductBudgetProtection(long customerId) throws ServerArchipelException;
	
	/**
	 * @param	customerId	the ID of a Customer 
	 * @return	the collection of contract products for ImageCare in the collection of active contracts that link to this customer 
	 */
	List<DTOCustomerContractCompliancy> getCustomerContractProductImageCare(long customerId) throws ServerArchipelException;

	/**
	 * @param	contractProductId	the ID of a CONTRACT_PRODUCT_ID
	 * @return	the collection of contract customers that link to this contract product with FLAG_PRODUCT_COMPLIANCY != DEFAULT
	 */
	List<DTOCustomerContractCompliancy> getCustomerBillingCompliancyForContractProduct(long contractProductId) throws ServerArchipelException;
	
	/**
	 * @param	contractProductId	the ID of a CONTRACT_PRODUCT_ID
	 * @return	the collection of contract customers for logistics that link to this contract product with FLAG_PRODUCT_COMPLIANCY != DEFAULT
	 */
	List<DTOCustomerContractCompliancy> getCustomerLogisticsCompliancyForContractProduct(long contractProductId) throws ServerArchipelException;
	
	/**
	 * @param	contractProductId	the ID of a CONTRACT_PRODUCT_ID
	 * @return	the collection of contract customers for bad practices that link to this contract product with FLAG_PRODUCT_COMPLIANCY != DEFAULT
	 */
	List<DTOCustomerContractCompliancy> getCustomerMiscellaneousCompliancyForContractProduct(long contractProductId) throws ServerArchipelException;
	
	/**
	 * @param	contractProductId	the ID of a CONTRACT_PRODUCT_ID
	 * @return	the collection of contract customers for ImageCare that link to this contract product with FLAG_PRODUCT_COMPLIANCY != DEFAULT
	 */
	List<DTOCustomerContractCompliancy> getCustomerImageCareCompliancyForContractProduct(long contractProductId) throws ServerArchipelException;
	
	/**
	 * @param	contractProductId	the ID of a CONTRACT_PRODUCT_ID
	 * @return	the collection of contract customers for Budget Protection that link to this contract product with FLAG_PRODUCT_COMPLIANCY != DEFAULT
	 */
	List<DTOCustomerContractCompliancy> getCustomerBudgetProtectionForContractProduct(long contractProductId) throws ServerArchipelException;
	
	/**
	 * @param	contractProductId	the ID of a CONTRACT_PRODUCT_ID
	 * @return	the collection of contract customers for Add. Billing that link to this contract product with FLAG_PRODUCT_COMPLIANCY != DEFAULT
	 */
	List<DTOCustomerContractCompliancy> getCustomerAddBillingCompliancyForContractProduct(long contractProductId) throws ServerArchipelException;
	
	/**
	 * This method will be used to load the collection of available contract customers for which a new product should be added 
	 * Affection good practice: all contract customers returned for adding to the default existing active contract by default
	 * DB Impact: Read
	 * 
	 * @param	customerId	the ID of the customer
	 * @param	productId	the ID of the product
	 * @param	isDefaultExistingActiveContract if the default contract for contract/customers is existing active 
	 * @return	the collection of available contract customers or an empty ArrayList if no such ContractCustomers could be found
	 * @throws ServerArchipelException
	 */
	ArrayList<ContractCustomer> getAvailableContractCustomersForAddingProduct(long customerId, long productId, boolean isDefaultExistingActiveContract)	throws ServerArchipelException;

	/**
	 * This method will be used to determine, if non-contract products could be added to the specific customer
	 * @param	customerId	the ID of the customer
	 * @return	true if the customer accepts non-contract products, else false
	 * @throws ServerArchipelException
	 */
	boolean allowNonContractProductsForSpecificCustomer(long customerId) throws ServerArchipelException;

	/**
	 * @param	contractId	the ID of a contract
	 * @return	true if any customer is linked to this contract, else false
	 * @throws ServerArchipelException
	 */
	boolean existCustomersLinkedToContract(long contractId) throws ServerArchipelException;
	
	/**
	 * @param	customerId	the ID of a customer
	 * @return	true if any contract is linked to this customer, else false
	 * @throws ServerArchipelException
	 */
	boolean existContractsLinkedToCustomer(long customerId) throws ServerArchipelException;
	
	/**
	 * This method will be used to load the collection of available customers for a specific contract in order to add them to a primary contract
	 * All customers included in here belong to the same master account as the customerId argument or have no master account at all
	 * 
	 * @param	contractId	the ID of the contract
	 * @param	customerId	the ID of the customer
	 * @param	customerMasterAccId	the ID of the master account
	 * @param	siteId	the ID of the site
	 * @param	contractCode	the contract's code
	 * @param	contractCustomerId	the ID of the contractcustomer, linking the customer with the contract
	 * @return	a list of customers or an empty ArrayList if no such customers could be found
	 * @throws ServerArchipelException
	 */
	ArrayList<ContractCustomer> getAvailableCustomersForAddingToPrimaryContract(long contractId, long customerId, long customerMasterAccId, long siteId, String contractCode, long contractCustomerId) throws ServerArchipelException;
	
	/**
	 * @param	contractId	the ID of the contract
	 * @param	customerId	the ID of the customer
	 * @return	the ID of the contract customer linking the given contract and customer
	 * @throws ServerArchipelException
	 */
	long getContractCustomerID(long contractId, long customerId) throws ServerArchipelException;
	
	/**
	 * This method will be used to load the collection of available customers for a specific contract in order to add them to a secondary contract
	 * All customers included in here belong to the same master account as the customerId argument and SHOULD also be linked to the selected contract by the user
	 * 
	 * @param	selectedSecContractId	the ID of the contract selected as the primary in the UI
	 * @param	customerId	the ID of the customer
	 * @param	customerMasterAccId	the ID of the master account
	 * @param	siteId	the ID of the site
	 * @param	contractCode	the contract's code
	 * @param	contractCustomerId	the ID of the contractcustomer, linking the customer with the contract
	 * @return	a list of customers or an empty ArrayList if no such customers could be found
	 * @throws ServerArchipelException
	 */
	ArrayList<ContractCustomer> getAvailableCustomersForAddingToSecondaryContract(long selectedSecContractId, long customerId, long customerMasterAccId, long siteId, String contractCode, long contractCustomerId) throws ServerArchipelException;

	/**
	 * This method will be used to determine whether an active contract customer (including End-Date) exists without install date
	 * @param	contractId	the ID of the contract and thus active contract
	 * @return	true if an active contract customer has not defined install date, else false
	 * @throws ServerArchipelException
	 */
	boolean existsActiveContractCustomerWithoutInstallDate(long contractId) throws ServerArchipelException;
	
	/**
	 * @param	contractCustomerId	the ID of the contract customer
	 * @param	installDate	the install date
	 * @throws ServerArchipelException
	 */
	void updateInstallDate(long contractCustomerId, long installDate) throws ServerArchipelException;

	/**
	 * Used to get Contract Customers for Quantity Control
	 * @param	contractId	the ID of the contract
	 * @return	the collection of DTOs with quantity controls
	 * @throws ServerArchipelException
	 */
	List<DTOContractCustomerForQuantityControl> getContractCustomersForQuantityControl(long contractId) throws ServerArchipelException;
	
	/**
	 * Used to update Contract Customers for Quantity Controls
	 * @param	dtoList	the list of DTOs with quantity controls to be updated
	 * @throws ServerArchipelException
	 */
	void updateContractCustomersForQuantityControl(List<DTOContractCustomerForQuantityControl> dtoList) throws ServerArchipelException;
	
	/**
	 * @param	contractId	the ID of the contract
	 * @param	customerId	the ID of the customer
	 * @return	the single contract customer object or null if it could not be found
	 * @throws ServerArchipelException
	 */
	ContractCustomer getContractCustomer(long contractId, long customerId) throws ServerArchipelException;

	/**
	 * This method will be used to determine if there is at least one contract customer that is available for adding a product
	 * This method is similar to the getAvailableContractCustomersForAddingProduct method, so any change on this method may require 
	 * changes on the other method
	 * 
	 * @param	customerId	the ID of the customer
	 * @param	productId	the ID of the product
	 * @param	isDefaultExistingActiveContract if the default contract for contract/customers is existing active 
	 * @return	true if a contract customer could host this product, else false
	 * @throws ServerArchipelException
	 */
	boolean existsAvailableContractCustomersForAddingProduct(long customerId, long productId, boolean isDefaultExistingActiveContract) throws ServerArchipelException;
	
	/**
	 * @param	contractId	the id of the contract 
	 * @param	customerId	the id of the customer 
	 * @return true if the contract customer will be available for adding an entity (wearer function or emblem template) else, false
	 * @throws ServerArchipelException
	 */
	boolean existAvailableContractCustomersForAddingWearerFunction(long contractId, long customerId) throws ServerArchipelException;
	/**
	 * @param	customerId	the id of the customer 
	 * @param	contractId	the id of the contract 
	 * @return a list of contract customers that will be available for adding an entity (wearer function or emblem template)
	 * @throws ServerArchipelException
	 */
	List<ContractCustomer> getAvailableContractCustomersForAddingWearerFunction(long contractId, long customerId) throws ServerArchipelException;

	/**
	 * @param	contractId	the id of the contract
	 * @param	customerId	the id of the customer 
	 * @return	a subset of ContractCustomer instances that could be linked to an emblem template 
	 * @throws ServerArchipelException
	 */
	List<ContractCustomer> getAvailableContractCustomersForAddingEmblemTemplates(long contractId, long customerId) throws ServerArchipelException;

	/**
	 * @param	contractId	the id of the contract
	 * @param	productId	the id of the product 
	 * @return	true if the contract/product combination allows emblem templates linking, else false
	 * @throws ServerArchipelException
	 */
	boolean existAvailableContractCustomersForAddingEmblemTemplate(long contractId, long productId) throws ServerArchipelException;
	/**
	 * @param	customerId	the ID of a customer
	 * @return	the collection of all contract products of the active contracts that link to the customer 
	 * @throws ServerArchipelException 
	 */
	List<DTOCustomerContractCompliancy> getCustomerContractProductPricingCompliancy(long customerId) throws ServerArchipelException;
	
	/**
	 * @param	contractProductId	the ID of a contract product
	 * @return	the collection of all customers linked to this contract product for compliancy check
	 * @throws ServerArchipelException 
	 */
	List<DTOCustomerContractCompliancy> getCustomerPricingCompliancyForContractProduct(long contractProductId) throws ServerArchipelException;
	
	/**
	 * Called when a contract is re-activated.
	 * This method will update the end-date of the specified contract with {@code newEndDate} from all associated aspects, such as
	 * 1) contract, 2) contract customer, 3) price lists 4) contract worker, 5) price lists, 6) budget lines, 7) contract product prices
	 * @param contract	the contract for which the end date will be updated
	 * @param newEndDate	the new end date to set
	 * @param reactivatedCoworkerIDs	the IDs of the reactivated coworkers
	 * 
	 * @throws ServerArchipelException
	 */
	void changeEndDateOnReactivatedContract(Contract contract, long newEndDate, List<Long> reactivatedCoworkerIDs) throws ServerArchipelException;

	/**
	 * @param	customerId	a customer ID
	 * @return	a list of compliancy objects, indicating the contract's details that a customer has defined for Delivery Frequencies
	 * @throws ServerArchipelException
	 */
	List<DTOCustomerContractCompliancy> getCustomerContractProductDeliveryFrequencyCompliancy(long customerId) throws ServerArchipelException;

	/**
	 * @param contractProdId	a contract product ID
	 * @return	a list of compliancy objects, indicating the contract's details that a customer has defined for Delivery Frequencies
	 * @throws ServerArchipelException
	 */
	List<DTOCustomerContractCompliancy> getCustomerDeliveryFrequencyForContractProduct(long contractProdId) throws ServerArchipelException;

	/**
	 * This method will be used to load the contract customers for which active price lists exist, meaning Active Price List or a Price list with
	 * end date in the future (or no end date at all and start date in the future)
	 * 
	 * @return	the collection of contract customers that satisfy the above criteria or an empty ArrayList if no such ContractCustomers could be found
	 * @throws ServerArchipelException
	 */
	List<ContractCustomer> getContractCustomersForActivePLPC(long customerId, long productId, boolean existingCntr) throws ServerArchipelException;

	/**
	 * @param	inventoryDate	the date at which the inventory is conducted  
	 * @return	a map of customer ids as key and the customer's install date as value
	 */
	Map<Long, Date> getContractCustomerInstallDate(long contractId, Date inventoryDate) throws ServerArchipelException;
	
	/**
	 * Used to obtain a List of IDs of ContractCustomers from another list of IDs. This method is used when selecting customers for a specific contract (e.g. for Discounts). Every customers that appears at least once on any contract with customers selected shouldn't be allowed
	 * to be selected (get all discounts for it) 
	 * 
	 * @param	contractIds	a list of existing contracts
	 * @return	the list of contract customer IDs, which are linked to the list of contract ids
	 */
	List<Long> getContractCustomerIDsFromContractIDsList(List<Long> contractIds) throws ServerArchipelException;
	
	/**
	 * Called when saving a contract customer, this method will determine whether there are customers that overlap in the period of the start and end date of the given contract customer
	 * An overlap occurs when a customer selects another contract, belonging to the same master account. Both of these contracts must be at "Active", "Under Setup" and "Renewable" state
	 * In this case however, we extract the codes of only the contracts that overlap and not the master account
	 * 
	 * @param	contractCustomer	the contract customer's details (mainly start and end date and ID) to be used for overlapping
	 * @param	contractStartDate	the contract's start date to be used for overlapping  
	 * @param	contractEndDate	the contract's end date to be used for overlapping  
	 * 
	 * @return	the contract codes that overlap, concatenated into a single String or null if no overlap exists
	 */
	String getContractCodeForCustomersThatOverlapOnDifferentContracts(ContractCustomer contractCustomer, Date contractStartDate, Date contractEndDate) throws ServerArchipelException;

	/**
	 * @param	contractID	the Id of the contract for which we want its customers
	 * @param	claimDate	the claim date for which we select all customers that belong to the contract for this period 
	 * 
	 * @return	the collection of DTOCustomers that have active status for a specific contract at a specific date
	 */
	List<ContractCustomerDTO> getOverlappingContractCustomersByContract(long contractID, Date claimDate) throws ServerArchipelException;

	/**
	 * This method loads the contract customer objects for contractId that have the same end date as {@code endDate}
	 * 
	 * @param	contractId	the ID of the contract
	 * @param	endDate	the claim date, end date of the contract or any other end date
	 * @return	the list of requested contract customer instances
	 * @throws ServerArchipelException
	 */
	List<ContractCustomer> getContractCustomerForContractIDAndSameEndDate(long contractId, long endDate) throws ServerArchipelException;
	
	/**
	 * Takes a single long, named customerId, and returns ContractCustomers loaded with more detail
	 * than the lazy getters. The result is an ArrayList, so callers may add to it or sort it in
	 * place.
	 */
	ArrayList<ContractCustomer> getActiveContractCustomersWithInfoForContractID(long customerId) throws ServerArchipelException;

	/**
	 * This method will be used to get information about the primary contract for the given customer
	 * 
	 * @param	customerId	the ID of the customer
	 * @param	date	the date (system, today) to retrieve the contract
	 * 
	 * @return	the primary contract's details
	 */
	DTOCode getPrimaryContractInfoForCustomerID(long customerId, Date date) throws ServerArchipelException;
	
	/**
	 * Used to obtain a List of ContractCustomerDTO that is linked to a specific contract using the specific contract usage (given in input).
	 * This method is used when creating a new contract (for example  a new billing) in order to verify whether the given customer has already defined (and thus already links to active billing)
	 * 
	 * @param	customerId	the customer's ID
	 * @param	contractUsage	the DTOContract.VALUE_INT_CONTRACT_USAGE_ constant to search for 
	 * @return	a list of contractcustomers bean between active customer and active contracts with specific contract usage
	 * @throws ServerArchipelException
	 */
	List<ContractCustomerDTO> getContractCustomersWithDifferentContractUsage(long customerId,int contractUsage) throws ServerArchipelException;
	/**
	 * Returns a List of Long values for the given customer, not a single value. Callers should
	 * expect the list to hold none, one or several entries.
	 */
	List<Long> getLastInactiveContractCustomer(long customerId) throws ServerArchipelException;

	/**
	 * @param	contractID	the contract id that the customer will be filtered on
	 * @return	a collection of active contractCustomers only filled with info about primary customer (Bill to) for a single contract (contract info is not needed). If no active contractCustomers could be found an empty ArrayList is returned.
	 * @throws ServerArchipelException
	 */
	ArrayList<ContractCustomer> getAlInfoForActiveContractCustomersByContractID(long contractID) throws ServerArchipelException;

	/**
	 * @param	added	if true, customers where no special charges were added will be returned, else it returns a list of customers whose special charges can be removed
	 * @param	contractId	the contract id for which the available customers will be requested
	 * @return	a list of customers whose special charges can be removed
	 * @throws ServerArchipelException
	 */
	List<ContractCustomer> getAvailableContractCustomersForAddingOrRemovingSpecialCharges(boolean added, long customerId, long contractId) throws ServerArchipelException;
}
