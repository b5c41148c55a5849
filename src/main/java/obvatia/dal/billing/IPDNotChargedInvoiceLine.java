/*
 * Persists not-charged invoice lines using only the inherited delegate operations.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.dal.IPersistenceDelegate;

public interface IPDNotChargedInvoiceLine extends IPersistenceDelegate<NotChargedInvoiceLine>
{
}
