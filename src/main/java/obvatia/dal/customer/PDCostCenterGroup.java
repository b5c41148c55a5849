package obvatia.dal.customer;

import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/** The customers' groups of cost centers (table COSTCENTERGROUP), invoiced together to one invoice address. */
@Repository
public class PDCostCenterGroup implements IPDCostCenterGroup
{
	/** The customer's groups that send their invoices to the address no longer do (it is removed). */
	@Override
	public void removeInvoiceAddressForCustomer(long invoiceAddressID, long customerID) throws ServerArchipelException
	{
		// The customer id comes first, as in the where clause, though it is the method's second
		// argument.
		PDQueries.update("update COSTCENTERGROUP set INVOICEADDRESS_ID = null where CUSTOMER_ID = ? and INVOICEADDRESS_ID = ?", customerID, invoiceAddressID);
	}
}
