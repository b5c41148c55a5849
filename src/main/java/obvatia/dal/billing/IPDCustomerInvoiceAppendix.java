package obvatia.dal.billing;

import java.util.ArrayList;

import obvatia.exceptions.ServerArchipelException;

/** Persistence of the invoice appendixes chosen per customer. */
public interface IPDCustomerInvoiceAppendix
{
	/**
	 * The customer's invoice appendixes (persistent objects, one per appendix), all of them or only
	 * the active ones.
	 */
	ArrayList loadAllCustomerInvoiceAppendixes(long customerID, boolean onlyActive) throws ServerArchipelException;

	/**
	 * Removes by customer and appendix id together. The load above returns a raw ArrayList, so
	 * callers cast its elements.
	 */
	void removeCustomerInvoiceAppendix(long customerID, long invoiceAppendixID) throws ServerArchipelException;
}
