package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/** Persistence delegate for ContractPurchaseOrder, the purchase orders of a contract. */
public interface IPDContractPurchaseOrder extends IPersistenceDelegate<ContractPurchaseOrder>
{
	/** True when customers linked to the purchase order have different default business units. */
	boolean existDifferentDefBUForCustLinkedToPO(long contractPurchaseOrderID) throws ServerArchipelException;

	/**
	 * Returns every match; the overload with showOnlyActive can limit the list to purchase orders
	 * not yet expired.
	 */
	ArrayList<ContractPurchaseOrder> getCollection(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList<DTOContractPurchaseOrderUsage> getCollectionForContractPurchaseOrderUsage(long contractPurchaseOrderID) throws ServerArchipelException;

	/**
	 * The termination date is a long here.
	 */
	ArrayList<ContractPurchaseOrder> getContractPurchaseOrderForContractIDAndTerminationDate(long contractID, long terminationDate) throws ServerArchipelException;

	/** The purchase order number printed on the invoice. */
	String getPurchaseOrderForInvoice(long invoiceHeaderID) throws ServerArchipelException;

	/**
	 * Returns nothing, so the results are set on the passed purchase order.
	 */
	void loadMinimalInfo(ContractPurchaseOrder contractPurchaseOrder) throws ServerArchipelException;

	void updateContractPurchaseOrderForTerminatedContract(ContractPurchaseOrder contractPurchaseOrder, long terminationDate) throws ServerArchipelException;

	/**
	 * invoiceDate is a long, while getAvailableContractPurchaseOrders takes java.sql.Date.
	 */
	void updateContractPurchaseOrdersStartDateEndDate(ContractDTO contract, long invoiceDate) throws ServerArchipelException;

	void updatePurchaseOrdersOnReactivatedContract(Contract contract, long newContractEndDate) throws ServerArchipelException;

	/** The purchase orders of the contract valid between the dates for the business units. */
	ArrayList<ContractPurchaseOrder> getAvailableContractPurchaseOrders(long contractID, Date startDate, Date endDate, List<Long> businessUnitIDs) throws ServerArchipelException;

	/** The purchase orders matching the criteria; with showOnlyActive only those not yet expired. */
	ArrayList<ContractPurchaseOrder> getCollection(SelectionCriteria sc, boolean showOnlyActive) throws ServerArchipelException;

	/** Adds the amount to what was invoiced on the purchase order. */
	void updateInvoicedAmount(long contractPurchaseOrderID, double amount) throws ServerArchipelException;

	/** The purchase orders of the customer's contract valid on the date, each with the value not yet invoiced. */
	ArrayList<DTOContractPONumber> getListDtoContractPOWithRemainedValues(long customerID, Date date) throws ServerArchipelException;
}
