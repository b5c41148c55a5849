/*
 * Persists invoice header currency records, and adds a query by selection criteria and a loader of
 * all records of one original invoice header id.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import obvatia.bl.billing.InvoiceHeaderCurrency;
import obvatia.dal.IPersistenceDelegate;

public interface IPDInvoiceHeaderCurrency extends IPersistenceDelegate<InvoiceHeaderCurrency>
{

	ArrayList<InvoiceHeaderCurrency> getInvoiceHeaderCurrencies(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList<InvoiceHeaderCurrency> loadAll(long originalInvoiceHeaderID) throws ServerArchipelException;
}
