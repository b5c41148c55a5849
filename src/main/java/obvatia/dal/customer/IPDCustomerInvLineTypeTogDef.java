package obvatia.dal.customer;

import java.util.Map;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CustomerInvLineTypeTogDef;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerInvLineTypeTogDef records.
 */
public interface IPDCustomerInvLineTypeTogDef extends IPersistenceDelegate<CustomerInvLineTypeTogDef>
{
	/**
	 * Returns a String-keyed map of doubles, with the number of decimals passed in by the caller.
	 */
	public Map<String, Double> getCustomerProductTogForInvoiceLine(long customerID, InvoiceLine invoiceLine, int decimals) throws ServerArchipelException;

	/** Removes the customer's turnover group of the invoice line type. */
	public void removeCustomerInvLineTypeTogDef(long customerID, long invoiceLineTypeID, long turnoverGroupID) throws ServerArchipelException;
}
