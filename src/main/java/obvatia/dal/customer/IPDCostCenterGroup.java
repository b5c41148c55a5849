package obvatia.dal.customer;

import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the cost center groups of customers.
 */
public interface IPDCostCenterGroup
{
	/**
	 * Both arguments are long, so swapping the invoice address ID and the customer ID still
	 * compiles.
	 */
	public void removeInvoiceAddressForCustomer(long invoiceAddressID, long customerID) throws ServerArchipelException;
}
