/*
 * Persists invoice line adjustments using only the inherited delegate operations.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.dal.IPersistenceDelegate;

public interface IPDInvoiceLineAdjust extends IPersistenceDelegate<InvoiceLineAdjust>
{
}
