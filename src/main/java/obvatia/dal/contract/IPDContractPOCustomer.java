/*
 * Adds a lookup and two date updates to the generic delegate for ContractPOCustomer. The lookup
 * returns the links of one contract purchase order, and both updates take their dates as long
 * values.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPOCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/** Persistence delegate for ContractPOCustomer, the links of contract purchase orders to contract customers. */
public interface IPDContractPOCustomer extends IPersistenceDelegate<ContractPOCustomer>
{
	ArrayList<ContractPOCustomer> getContractPOCustomerForContractPurchaseOrderID(long contractPurchaseOrderID) throws ServerArchipelException;

	/**
	 * Works on one link object at a time, while the reactivation update below takes the whole
	 * Contract and a new end date.
	 */
	void updateContractPOCustomerForTerminatedContract(ContractPOCustomer contractPOCustomer, long terminationDate) throws ServerArchipelException;

	void updateContractPOCustomersForReactivatedContract(Contract contract, long newContractEndDate) throws ServerArchipelException;
}
