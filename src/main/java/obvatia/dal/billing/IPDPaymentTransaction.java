package obvatia.dal.billing;

import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import obvatia.util.SelectionCriteria;

import obvatia.bl.billing.PaymentTransaction;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of payment transactions; the collection read filters by criteria and any mix of four
 * state flags.
 */
public interface IPDPaymentTransaction extends IPersistenceDelegate<PaymentTransaction>
{

	/** The payment transactions matching the criteria that are in one of the states asked for (new, corrected, in error, processed). */
	ArrayList getCollection(SelectionCriteria sc, boolean isNew, boolean isCorrected, boolean isError, boolean isProcessed) throws ServerArchipelException;
}
