package obvatia.dal.customer;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence delegate for PriceListPerCustomer records; most lookups take a main customer ID plus
 * a price index or type.
 */
public interface IPDPriceListPerCustomer extends IPersistenceDelegate<PriceListPerCustomer>
{
	/**
	 * hasClause is passed alongside the selection criteria, as in getFirstPriorityNotUsed.
	 */
	public ArrayList getCollection(SelectionCriteria selectionCriteria, boolean hasClause) throws ServerArchipelException;
	
	/**
	 * priceIndex is an int here, while some other methods take a long price index or a short price
	 * type.
	 */
	public boolean existsCustomerSpecificPrice(long mainCustomerID, int priceIndex) throws ServerArchipelException;
	
	/**
	 * The translator, process log file and progress listener let long MA runs write log entries
	 * and report progress.
	 */
	public void addPriceListOfMA(ABSResourceBundle translator, ScheduledProcessLogFile processLogFile, ProxyCallbackProgressListener progressListener, PriceListPerCustomer priceListPerCustomer)
		throws ServerArchipelException;
	
	/**
	 * Takes the same reporting arguments as the add variant.
	 */
	public void deletePriceListOfMA(ABSResourceBundle translator, ScheduledProcessLogFile processLogFile, ProxyCallbackProgressListener progressListener, PriceListPerCustomer priceListPerCustomer)
		throws ServerArchipelException;
	
	/**
	 * referencePriceListPerCustomer is passed as the reference for the update.
	 */
	public void updatePriceListOfMA(ABSResourceBundle translator, ScheduledProcessLogFile processLogFile, ProxyCallbackProgressListener progressListener, PriceListPerCustomer priceListPerCustomer,
		PriceListPerCustomer referencePriceListPerCustomer) throws ServerArchipelException;
	
	/**
	 * All four IDs together form the lookup key.
	 */
	public boolean isProductDefinedInPriceListPerCustomer(long deliveryPointID, long articleNrID, long priorityID, long priceListID)
		throws ServerArchipelException;
	
	/**
	 * Sets newStartDate for the given price list ID.
	 */
	public void updatePriceListPerCustomerForContractPriceListStartDate(long priceListID, Date newStartDate) throws ServerArchipelException;
	
	/**
	 * Selection is made by criteria and returns a raw ArrayList.
	 */
	public ArrayList getPriceListsPerContractCustomer(SelectionCriteria priceListCriteria) 	throws ServerArchipelException;
	
	/**
	 * Checks the customer, price index and priority as one combination.
	 */
	public boolean existsCustAndPriceTypeAndPriorityCombination(long mainCustomerId, int priceIndex, int priority) throws ServerArchipelException;
	
	/**
	 * Same check as the method above, but uses the price list code instead of the priority.
	 */
	public boolean existsCustAndPriceTypeAndPriceListCodeCombination(long mainCustomerId, int priceIndex, long priceListCode) throws ServerArchipelException;
	
	/**
	 * Returns the first free priority for the customer and price index.
	 */
	public int getFirstPriorityNotUsed(long mainCustomerId, int priceIndex, boolean hasClause) throws ServerArchipelException;
	
	/**
	 * The date parameter is a java.sql.Date, the same type as the Date imported in this file.
	 */
	public PriceListPerCustomer getPriceListPerCustomer(long mainCustomerID, int priceLiIndex,long priceListCode, java.sql.Date startDate) 
		throws ServerArchipelException ;
	
	/**
	 * The old price index code is given as a String.
	 */
	public void updatePriceListPerCustomer(long priceListPerContractId, String oldPriceIndexCode, java.sql.Date InactiveDate)
	throws ServerArchipelException ;
	
	/**
	 * priceType is an int here, but a long in removePriceListPerCustomerForCPLAndCustomer.
	 */
	public void disconnectPriceListFromContract(long priceListId, int priceType) throws ServerArchipelException;
	
	/**
	 * Answers whether the price list is used by customers.
	 */
	public boolean isPriceListInUseByCustomers(long priceListPerCustomerID, int priceIndex) throws ServerArchipelException;
	
	/**
	 * All links are passed as IDs apart from the customer object.
	 */
	public void addPriceListPerCustomer(Customer mainCustomer, long priorityID, long priceListID, long priceIndexID) throws ServerArchipelException;
	
	public boolean customerHasPriceList(Customer mainCustomer, long priceListID)
			throws ServerArchipelException;
	
	public void updatePriceListPerCustomerWithDates(Customer mainCustomer, long priceListID)
			throws ServerArchipelException;
	
	/**
	 * Together with confirmRatification and deleteForRatification this forms the ratification
	 * dialog flow.
	 */
	public List<DTOPriceRatification> getCustomerPricesForRatificationDialog(long customerId, int priceIndex, long priceIndexCode) throws ServerArchipelException;
	
	/**
	 * Confirms all entries in the given list.
	 */
	public void confirmRatification(List<DTOPriceRatification> priceList) throws ServerArchipelException;
	
	/**
	 * Deletes the entries in the given list.
	 */
	public void deleteForRatification(List<DTOPriceRatification> irrelevantPriceLists) throws ServerArchipelException;

	/**
	 * Obtine toate gesturile tarifare care apartin contractului dat si se gasesc
	 * in listele de preturi corespunzatoare cu contractul autoinsumarii.
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<PriceListPerCustomer> getAllPriceListsPerCustomersForTerminatedContract(Contract contractExtended, 
			ContractPriceList contractPriceList, ContractCustomer contractCustomer) throws ServerArchipelException;
	
	/**
	 * Handles the extended-contract case; the terminated case has its own method.
	 */
	public void updatePriceListsPerCustomersForExtendedContract(PriceListPerCustomer pplpc, long customerId)
		throws ServerArchipelException;
	
	/**
	 * Handles the terminated-contract case.
	 */
	public void updatePriceListsPerCustomersForTerminatedContract(PriceListPerCustomer pplpc, long customerId)
		throws ServerArchipelException;
	
	/**
	 * Both priceType and priceGroup are short, so values must fit in a short.
	 */
	public short getMinPriorityForCustomerAndPriceType(long customerId, short priceType, short priceGroup) throws ServerArchipelException;
	
	/**
	 * priceType is a long here.
	 */
	public void removePriceListPerCustomerForCPLAndCustomer(ContractPriceList contractPriceList, long priceType, long contractId)
		throws ServerArchipelException;
	
	/**
	 * startDate is a long here rather than a Date.
	 */
	public void updatePriceListPerCustomerForCPLAndCustomer(ContractPriceList contractPriceList, long startDate, long newContractId)
		throws ServerArchipelException;
	
	/**
	 * Returns the available price types as boxed Integers.
	 */
	public ArrayList<Integer> getAllPriceTypeAvailable() throws ServerArchipelException;
	
	/**
	 * Adauga in tabela PricelistPerCustomer, pentru listele de preturi generice, clientii care 
	 * au cel putin un produs trecut peste pretul negociat in CPL si customer pentru care exista tip de pret 1 specific
	 * @param contractId Id-ul contractului
	 * @param priceTypeId;
	 */
	public ArrayList<PriceListPerCustomer> populatePriceListsPerContractTable(long contractId, long priceTypeId)throws ServerArchipelException;
	
	/**
	 * Returns an int count.
	 */
	public int updateInactiveDateOldPriceListPerCustomer(long mainCustomerID, long priceListCode) throws ServerArchipelException;
	
	/**
	 * priceIndex is a long here.
	 */
	public void updatePriceListsPerCustomersEndDate(long contractId, long priceIndex) 	throws ServerArchipelException; 
	
	/**
	 * Returns price lists per customer for processing, selected by contract and price type.
	 */
	public ArrayList<PriceListPerCustomer> getPriceListPerCustomerForProcessing(long contractId, long priceTypeId)throws ServerArchipelException;
	
	/**
	 * Verifica daca acel customer are definita lista de preturi de tip priceIndex
	 * @param mainCustomerId
	 * @param priceIndex
	 * @return
	 */
	public boolean existsCustAndPriceType(long mainCustomerId, int priceIndex) throws ServerArchipelException;
	
	/**
	 * requestedPriority is an int, while the result is a short.
	 */
	public short getAvailablePriorityForCustomerAndPriceType(long customerId, short priceType, short priceGroup, int requestedPriority) throws ServerArchipelException;
	
	/**
	 * checks if a price type is available for a specific usergroup
	 * @param userGroupId the id of the used user group
	 * @param priceTypeId the price type id
	 * @return true or false
	 * @throws ServerArchipelException
	 */
	public boolean hasAccessForUserGroup(long userGroupId, long priceTypeId)
		throws ServerArchipelException;
	
	
	/**
	 * The name says insurance price lists.
	 */
	public boolean existsCustomerSpecificInsurancePriceList(long mainCustomerId) throws ServerArchipelException;
	
	/**
	 * Removes entries for the given general price list and main customer.
	 */
	public void removePriceListPerCustomerForContractCustomer(GeneralPriceList generalPriceList, long mainCustomerId)
		throws ServerArchipelException;
	 
	/**
	 * Checks if a customer specific price list for the given customer id and price type id exists or not.
	 * @param mainCustomerId id of the customer
	 * @param priceTypeId id of the price type
	 * @return true if exists at least one customer specific price list for the given price type, false otherwise
	 * @throws ServerArchipelException
	 */
	public boolean existsCustomerSpecificPriceListPerCustomerForType(long mainCustomerId, int priceTypeId)
			throws ServerArchipelException;
	
	/**
	 * Uses referenceDate to pick the active customer specific list.
	 */
	public int getPriorityForActiveCustomerSpecificList(long mainCustomerId, int priceIndex, Date referenceDate) 
		throws ServerArchipelException;
	
	/**
	 * Returns the price index code as a String.
	 */
	public String getPriceIndexCodeForCustomerAndPriceType(long customerId, 
		int priceType) throws ServerArchipelException;
	
	/**
	 * Se obtin toate gesturile tarifare aferente contractului cu 
	 * reference start_date < start date auto-insumare (pt contractele extended)
	 * respectiv end_date > end date (pt contractele terminated)
	 *   
	 * @param contractExtendedReferenceId
	 * @param startDate
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<PriceListPerCustomer> getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract(long contractExtendedReferenceId, Date startDate) 
		throws ServerArchipelException;
}
