/*
 * Declares one lookup that returns a list for an AR transaction id; the raw List leaves the
 * element type open, so callers must cast.
 */
package obvatia.dal.billing;

import java.util.List;
import obvatia.exceptions.ServerArchipelException;

public interface IPDARTransLedgerAccounts
{

	List loadAll(long arTransactionID) throws ServerArchipelException;
}
