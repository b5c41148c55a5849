package obvatia.dal.contract;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.contract.ContractProductBrand;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the contract products of the brands. */
public interface IPDContractProductBrand extends IPersistenceDelegate<ContractProductBrand>
{
	/** The contract products of the contract not yet in the brand. */
	ArrayList<ContractProductBrand> getAvailableContractProductsForBrand(long contractID, long brandID) throws ServerArchipelException;

	/**
	 * Takes only the brand ID, unlike getAvailableContractProductsForBrand, and gives the contract
	 * products already in the brand.
	 */
	ArrayList<ContractProductBrand> getSelectedContractProductsForBrand(long brandID) throws ServerArchipelException;

	/** True when the contract product of the product and finishing method is in no brand. */
	boolean isContractProductBrandless(long contractID, long productID, long finishingMethodID) throws ServerArchipelException;

	/** The contract products of the brand that the contract wearer function does not have yet. */
	List<ContractProductBrand> getContractProductsForAddingWearerFunctionToBrand(long contractWearerFunctionID, long brandID) throws ServerArchipelException;
}
