/*
 * Persists invoice correction types; besides the inherited operations it swaps the sequence of the
 * types passed in an untyped list.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.dal.IPersistenceDelegate;

public interface IPDInvoiceCorrectionType extends IPersistenceDelegate<InvoiceCorrectionType>
{

	void swapSequence(ArrayList invCorrectionTypes) throws ServerArchipelException;
}
