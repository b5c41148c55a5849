package obvatia.dal.customer;

import java.sql.Date;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerDownPayment records.
 */
public interface IPDCustomerDownPayment extends IPDPOChild<CustomerDownPayment>
{
	/**
	 * Checks startDate to endDate for the customer and payment terms, and customerDownPaymentID
	 * names the record under check.
	 */
	public boolean existsCustomerDownPaymentOverlap(long customerDownPaymentID, long customerID, long paymentTermsID, Date startDate, Date endDate) throws ServerArchipelException;
	/** The customer's down payments running on the date (started, not ended) not yet charged for that date. */
	public java.util.ArrayList<CustomerDownPayment> getDownPaymentsToInvoice(long customerID, Date downPaymentsDate) throws ServerArchipelException;

	/**
	 * Same keys as the overlap check, but without the date range.
	 */
	public boolean existsMultiplePaymentTerms(long customerDownPaymentID, long customerID, long paymentTermsID) throws ServerArchipelException;
}
