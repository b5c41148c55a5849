/*
 * Persists invoice frequencies using only the inherited delegate operations.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.dal.IPersistenceDelegate;

public interface IPDInvoiceFrequency extends IPersistenceDelegate<InvoiceFrequency>
{
}
