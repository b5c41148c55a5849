/*
 * Declares the data access for the special charges of contracts beyond the generic delegate:
 * lookups by selection criteria, storing a contract's charges from plain SpecialCharge objects,
 * removing a charge's child rows, linking a charge to a customer and loading a customer's charges.
 */
package obvatia.dal.contract;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.contract.ContractSpecialCharge;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Persistence delegate for ContractSpecialCharge, the special charges of a contract. */
public interface IPDContractSpecialCharge extends IPersistenceDelegate<ContractSpecialCharge>
{
	ArrayList<ContractSpecialCharge> getCollection(SelectionCriteria sc) throws ServerArchipelException;
	/**
	 * Takes a raw list and a contract id and answers a raw List, so callers cast the elements
	 * themselves.
	 */
	List convertToContractSpecialCharge(List specialChargeList, long contractID) throws ServerArchipelException;
	List storeContractSpecialCharges(long contractID,List<SpecialCharge> specialCharges) throws ServerArchipelException;
	void removeContractSpecialChargeChilds(long contractID, long specialchargeID) throws ServerArchipelException;
	void createContractSpecialChargeCust(ContractSpecialCharge csc, long customerID) throws ServerArchipelException;
	List<ContractSpecialCharge> loadAllContractSpecialChargesForCustomer(long customerID) throws ServerArchipelException;
	String getDBColumnByProperty(String property);
}
