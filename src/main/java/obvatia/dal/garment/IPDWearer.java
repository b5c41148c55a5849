package obvatia.dal.garment;

import java.sql.Date;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of wearers, the employees of customers who wear the rented garments. */
public interface IPDWearer extends IPersistenceDelegate<Wearer>
{
	/** The delivery point of the wearer's employment with the sequence number; -1 when it has none. */
	long getDeliveryPointOfEmployment(long wearerID, int sequenceNumber) throws ServerArchipelException;

	/**
	 * The wanted wearer number when no wearer of the customer holds it, else the first free number
	 * from the lower bound on, below the upper bound when one is given (null for none).
	 */
	long getFirstFreeWearerPerCustomerNumber(long customerID, long wantedWearerNumber, int lowerBound, Long upperBound) throws ServerArchipelException;

	/** Makes every wearer of the customer inactive from the date. */
	void setWearerInactive(Customer customer, Date inactiveDate) throws ServerArchipelException;

	/** Sets the install date of the wearers charged on the invoice. */
	void updateWearerInstallDate(InvoiceHeader invoice) throws ServerArchipelException;

	/** Sets the install date of the wearers charged on the invoice with the id. */
	void updateWearerInstallDate(long invoiceHeaderID) throws ServerArchipelException;
}
