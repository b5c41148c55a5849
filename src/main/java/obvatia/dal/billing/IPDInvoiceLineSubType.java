/*
 * Persists invoice line subtypes and adds three lookups, each taking a plant language id: subtypes
 * of a type within a min to max subtype range, subtypes for overuse of a customer's product, size
 * and finishing method, and subtypes for ruin.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.dal.IPersistenceDelegate;

public interface IPDInvoiceLineSubType extends IPersistenceDelegate<InvoiceLineSubType>
{

	ArrayList<InvoiceLineSubType> getDescriptionForInvoiceLineSubtypeBasedOnTypes(int invoicelineType, int invoicelineSubTypeMin, int invoicelineSubTypeMax, long plantLanguageID) throws ServerArchipelException;

	List<InvoiceLineSubType> getSubtypesForOveruse(long customerID, long productID, long sizeID, long finishingMethodID, long plantLanguageID) throws ServerArchipelException;

	List<InvoiceLineSubType> getSubtypesForRuin(long plantLanguageID) throws ServerArchipelException;
}
