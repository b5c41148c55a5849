/*
 * Declares invoice appendix persistence: checks whether an invoice header or customer has data for
 * a given kind of appendix, and loaders for the appendixes of direct invoices.
 * checkAppendixGarmentCharges is overloaded; without a language code it answers yes or no, and
 * with one it returns an untyped list.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import obvatia.bl.billing.InvoiceAppendix;
import obvatia.dal.IPersistenceDelegate;

public interface IPDInvoiceAppendix extends IPersistenceDelegate<InvoiceAppendix>
{

	boolean checkAppendixGarmentCharges(long invHeaderID) throws ServerArchipelException;

	ArrayList checkAppendixGarmentCharges(long invHeaderID, String languageCode) throws ServerArchipelException;

	boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException;

	boolean checkAppendixInvoiceAdditionsBNL(long invoiceHeaderID, String languageCode) throws ServerArchipelException;

	boolean checkAppendixInvoiceAdditions(long invHeaderID) throws ServerArchipelException;

	ArrayList getDNAppendixesForDirectInvoice(long objID) throws ServerArchipelException;

	ArrayList getCollectionForDirectInvoiceAppendixes(SelectionCriteria sc) throws ServerArchipelException;

	boolean hasInvoiceAppendixesForSalesNote(long customerCode) throws ServerArchipelException;
}
