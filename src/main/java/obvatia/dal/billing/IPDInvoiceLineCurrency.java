/*
 * Persists invoice line currency records, and loads those of one invoice line together with their
 * invoice header currency.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.InvoiceLineCurrency;
import obvatia.dal.IPersistenceDelegate;

public interface IPDInvoiceLineCurrency extends IPersistenceDelegate<InvoiceLineCurrency>
{

	ArrayList<InvoiceLineCurrency> getCollectionWithInvoiceHeaderCurrency(long invoiceLineID) throws ServerArchipelException;
}
