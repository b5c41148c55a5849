package obvatia.dal.contract;

import java.util.List;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractDiscountList;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the general discount lists of contracts. */
public interface IPDContractDiscountList extends IPersistenceDelegate<ContractDiscountList>
{
	/** Creates the contract's general discount list of the price type, or updates it, with the discounts. */
	ContractDiscountList createOrUpdateGeneralDiscountListForContract(int priceType, Contract contract, List discounts) throws ServerArchipelException;

	/** Of the customers, those that have a discount list of the contract's list of the price type. */
	List<Long> hasCustomerDiscountForPriceType(long contractID, List<Long> customerIDs, int priceType) throws ServerArchipelException;

	/**
	 * The new termination date is passed as a long, like the end dates of the extension update
	 * below.
	 */
	void updateContractDiscountListsForTerminatedContract(Contract contract, long newTerminationDateLong) throws ServerArchipelException;

	/**
	 * Takes both the current and the new end date.
	 */
	void updateContractDiscountListsForExtendedContract(Contract contract, long contractEndDateLong, long newEndDateLong) throws ServerArchipelException;
}
