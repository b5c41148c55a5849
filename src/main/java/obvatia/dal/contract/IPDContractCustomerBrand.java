/*
 * Adds brand queries to the generic delegate for ContractCustomerBrand. The existence checks
 * return booleans, and the two list queries return an ArrayList of ContractCustomerBrand for one
 * brand. getSelectedContractCustomersForBrand needs only the brand ID, while
 * getAvailableContractCustomersForBrand also takes the contract ID. Every method declares
 * ServerArchipelException.
 */
package obvatia.dal.contract;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.contract.ContractCustomerBrand;
import obvatia.bl.contract.ContractProductBrand;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the brands of contract customers. */
public interface IPDContractCustomerBrand extends IPersistenceDelegate<ContractCustomerBrand>
{
	boolean existsContractCustomerBrand(long contractCustomerID, long contractBrandID) throws ServerArchipelException;

	ArrayList<ContractCustomerBrand> getSelectedContractCustomersForBrand(long brandID) throws ServerArchipelException;

	ArrayList<ContractCustomerBrand> getAvailableContractCustomersForBrand(long contractID, long brandID) throws ServerArchipelException;

	boolean existCustomersUsingBrand(long brandID) throws ServerArchipelException;

	/**
	 * Checks one customer of one contract against a whole list of contract product IDs and gives a
	 * single boolean for the list, not one answer per ID.
	 */
	boolean checkIfCustomerProductsAreInThisBrandOrBrandLess(long customerID, long contractID, List<Long> contractProductIDs) throws ServerArchipelException;

	/** True when any of the contract customers has a product of the brand's contract product. */
	boolean checkIfCustomersHavePLPCForThisContractProduct(ContractProductBrand contractProductBrand, List<Long> contractCustomerIDs) throws ServerArchipelException;
}
