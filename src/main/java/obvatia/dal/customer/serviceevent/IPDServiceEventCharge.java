/*
 * Declares the storage operations on service event charges tied to rental quantity adjustments:
 * deleting them, checking for already charged ones, and reopening the charges billed on given
 * invoices.
 */
package obvatia.dal.customer.serviceevent;

import java.util.ArrayList;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the service event charges made for rental quantity adjustments.
 */
public interface IPDServiceEventCharge
{
	public void deleteServiceEventChargeForRQA(long rentalQuantityAdjustmentID) throws ServerArchipelException;
	public boolean existsServiceEventChargeWithStatusChargedForRQA(long rentalQuantityAdjustmentID) throws ServerArchipelException;
	public void resetServiceEventCharges(ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException;
}
