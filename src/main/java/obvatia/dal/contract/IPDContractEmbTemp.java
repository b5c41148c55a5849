package obvatia.dal.contract;

import obvatia.bl.contract.ContractCompliancyHelper;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Persistence delegate for ContractEmbTemp, the emblem templates attached to a contract. It
 * extends IPersistenceDelegate directly rather than IPDPOChild. The compliancy methods are meant
 * to run in sequence. First, collectCompliancyEntityEmblemTemplate returns a Map keyed by customer
 * id, each holding a list of maps from String to ContractPair. The price, line, line-price and
 * embroidery-colour collectors then each take such a list and return another list of the same
 * shape. updateCompliancyEntityEmblemTemplate consumes a list of that shape and returns a boolean
 * compliance result. Keep this shape the same across all of these methods, so that the output of
 * one can be passed straight into the next. createContractEmbTempCust and
 * removeContractCustomerEmblemTemplates both take a contract id and a customer id. Per their
 * documentation, they create and remove the per-customer emblem template links when a customer is
 * linked to or unlinked from a contract.
 */
public interface IPDContractEmbTemp extends IPersistenceDelegate<ContractEmbTemp>{

	/**
	 * This method will be used to load the collection of ContractEmblemTemplates belonging to a  specific contract 
	 * 
	 * @param	contractId	the ID of the contract
	 * @return	the collection of contractEmblemTemplates (ContractEmbTemp) belonging to the contract with the given id
	 * @throws ServerArchipelException
	 */
	ArrayList<ContractEmbTemp> getAvailableContractEmblemTemplates(long contractId) throws ServerArchipelException;

	/**
	 * Used to load a collection of ContractEmbTemp instances, defined by the criteria instance, but should contain the contract that the emblem templates belong to <br>
	 * All relevant information will be loaded and returned as a collection.  
	 * 
	 *  @param criteria	the selection criteria that will be applied, contains also a reference to the contract
	 *  @param includeLines	true for customer lines to be included 
	 *  @param includePrices	true for all prices to be included, else false
	 *  @param	 lazyLoad	true to load only the basic information, else false to load everything
	 *  @return	the requested collection of ContractEmbTemp beans
	 * @throws ServerArchipelException
	 */
	ArrayList<ContractEmbTemp> getCollection(SelectionCriteria criteria, boolean includeLines, boolean includePrices, boolean lazyLoad) throws ServerArchipelException;
	
	/**
	 * @param contractID	the ID of the contract 
	 * @param customerID	the ID of the customer
	 * Used to create initial ContractCustomerEmblemTemplates, belonging to a primary or secondary contract
	 * It will take all emblem templates, belonging to the active contract and link them to the specified contract customer with the following limitations :
	 * 1. Only the emblem templates that belong to the contract with status "Active" will be linked
	 * 2. Only the end date of the link (is valid) and not one of the emblem templates are stored here
	 * 
	 * @throws ServerArchipelException
	 */
	void createContractEmbTempCust(long contractID, long customerID) throws ServerArchipelException;

	/**
	 * 
	 * @param	contractEmbTemp	the high level bean, associated with a contract emblem template instance
	 * @throws ServerArchipelException
	 */
	public  void loadLines(ContractEmbTemp contractEmbTemp) throws ServerArchipelException;

	/**
	 * @param	contractEmbTemp	a cctrEmbTemp instance 
	 * @throws ServerArchipelException
	 */
	public  void loadPrices(ContractEmbTemp contractEmbTemp) throws ServerArchipelException;

	/**
	 * @param	contractId	the ID of the contract  for which the customer emblem templates will be collected
	 * @param	customerIds	the ids of the customers for which the collection is built
	 * @return	all customer emblem template information for the given customers for contract contractId	
	 * @throws	ServerArchipelException
	 */
	public Map<Long, List<Map<String, ContractCompliancyHelper.ContractPair>>> collectCompliancyEntityEmblemTemplate(long contractId, List<Long> customerIds) throws ServerArchipelException;

	/**
	 * @param contractEmbCustomerCompliancyList	the list of all collectCompliancyEntityEmblemTemplate maps
	 * @return all customer emblem template order price information, stored in a list
	 */
	public List<Map<String, ContractCompliancyHelper.ContractPair>> collectCompliancyEntityEmblemTemplatePrice(
			List<Map<String, ContractCompliancyHelper.ContractPair>> contractEmbCustomerCompliancyList)  throws ServerArchipelException;

	/**
	 * @param contractEmbCustomerCompliancyList	the list of all collectCompliancyEntityEmblemTemplate maps
	 * @return all customer emblem template order line information, stored in a list
	 * @throws ServerArchipelException
	 */
	public List<Map<String, ContractCompliancyHelper.ContractPair>> collectCompliancyEntityEmblemTemplateLine(
			List<Map<String, ContractCompliancyHelper.ContractPair>> contractEmbCustomerCompliancyList) throws ServerArchipelException;

	/**
	 * @param contractEmbCustomerCompliancyList	the list of all collectCompliancyEntityEmblemTemplate maps
	 * @return all customer emblem template order line price information, stored in a list
	 * @throws ServerArchipelException
	 */
	public List<Map<String, ContractCompliancyHelper.ContractPair>> collectCompliancyEntityEmblemTemplateLinePrice(
			List<Map<String, ContractCompliancyHelper.ContractPair>> contractEmbCustomerCompliancyList) throws ServerArchipelException;

	/**
	 * @param contractEmbCustomerCompliancyList the list of all collectCompliancyEntityEmblemTemplate maps
	 * @return all customer embroidery color information, stored in a list
	 * @throws ServerArchipelException
	 */
	public List<Map<String, ContractCompliancyHelper.ContractPair>> collectCompliancyEntityEmbroideryColor(
			List<Map<String, ContractCompliancyHelper.ContractPair>> contractEmbCustomerCompliancyList) throws ServerArchipelException;

	/**
	 * @param	contractEmbTempCustCompliancy the collection of CustomerEmblemTemplate maps
	 * @return	true if compliant, else false
	 * @throws ServerArchipelException
	 */
	public  boolean updateCompliancyEntityEmblemTemplate(List<Map<String, ContractCompliancyHelper.ContractPair>> contractEmbTempCustCompliancy) throws ServerArchipelException;

	/**
	 * Used to load minimal information of the specific contractEmbTemp.
	 * 
	 *  @param	contractEmbTemp	the bean to load info 
	 * @throws ServerArchipelException
	 */
	void loadMinimalDetails(ContractEmbTemp contractEmbTemp) throws ServerArchipelException;
	
	/**
	 * Used to remove the ContractCustomerEmblemTemplate instances that belong to a specific contract customer, BUT do not have a link to an emblem template. In the case that a customer is unlinked from a specific contract, all emblem template links, related to the given contract should be removed.
	 * 
	 *  @param	contractID	the ID of the contract 
	 *  @param	customerID	the ID of the customer
	 *  
	 *  @throws ServerArchipelException
	 */
	void removeContractCustomerEmblemTemplates(long contractID, long customerID) throws ServerArchipelException;

	/**
	 * @param materialTypeID	a valid material type id to look for
	 * @return	true if a contract emblem template instance has been found, else false
	 * @throws ServerArchipelException
	 */
	boolean existsEmblemTemplateUsingWorkOrder(long materialTypeID) throws ServerArchipelException;
}
