package obvatia.dal.customer;

import java.util.ArrayList;

import obvatia.bl.customer.CostCenter;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the cost centers of customers. */
public interface IPDCostCenter extends IPersistenceDelegate<CostCenter>
{
	/** The code (index 0) and description (index 1) of the cost center of a distribution point link of a customer link; empty when none. */
	ArrayList getHistoryCostCenter(long distributionPointLinkID, long customerLinkID) throws ServerArchipelException;
	void connectUnlinkedCostCentersToCostCenterGroup(long customerID) throws ServerArchipelException;
	/**
	 * Invoice address ID comes first and customer ID second, the same order as the method of that
	 * name on IPDCostCenterGroup.
	 */
	void removeInvoiceAddressForCustomer(long invoiceAddressID, long customerID) throws ServerArchipelException;
	/**
	 * Moves the cost centers of contactPersonID over to newContactPersonID, with the old person
	 * first.
	 */
	void updateCostCenterForReplacedPerson(long contactPersonID, long newContactPersonID) throws ServerArchipelException;
	/**
	 * Like its neighbours, this takes the invoice address before the customer, unlike the
	 * customer-first methods elsewhere in this package.
	 */
	void updateCostCenterGroupInvoiceAddressForCustomer(long invoiceAddressID, long customerID) throws ServerArchipelException;
	void updateCostCenterInvoiceAddressForCustomer(long invoiceAddressID, long customerID) throws ServerArchipelException;
}
