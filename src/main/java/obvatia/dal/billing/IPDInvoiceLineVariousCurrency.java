/*
 * Persists invoice line amounts in various currencies, and loads the list that belongs to one
 * invoice line id.
 */
package obvatia.dal.billing;

import java.util.List;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.InvoiceLineVariousCurrency;
import obvatia.dal.IPersistenceDelegate;

public interface IPDInvoiceLineVariousCurrency extends IPersistenceDelegate<InvoiceLineVariousCurrency>
{

	List<InvoiceLineVariousCurrency> loadAll(long invLineID) throws ServerArchipelException;
}
