package obvatia.dal.contract;

import java.util.ArrayList;

import obvatia.bl.contract.ContractCustomerQM;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the contract customers in quantity management groups. */
public interface IPDContractCustomerQM extends IPersistenceDelegate<ContractCustomerQM>
{
	/** The active contract customers of the contract not yet in the quantity management group. */
	ArrayList<ContractCustomerQM> getAvailableContractCustomersForQM(long contractID, long qmGroupID) throws ServerArchipelException;

	/**
	 * True when any contract customer is in the group.
	 */
	boolean existCustomersUsingQM(long qmGroupID) throws ServerArchipelException;

	/**
	 * Takes only the customer, not a group.
	 */
	boolean isCustomerInQMG(long customerID) throws ServerArchipelException;
}
