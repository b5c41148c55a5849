package obvatia.dal.delivery;

import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.List;

/**
 * Persistence of unrelated loans per customer and product. Processing books a quantity against the
 * loans and returns the rest: booking 10 against loans open for 6 returns 4, and 0 means every
 * piece was booked.
 */
public interface IPDUnrelatedLoan extends IPersistenceDelegate<UnrelatedLoan>
{
	/**
	 * Deletes the customer's unrelated loans with the reference number and delivery date.
	 */
	void deleteUnrelatedLoans(Date deliveryDate, String referenceNumber, long customerID) throws ServerArchipelException;

	/** The unrelated loans of the customer open on the count date that a soil ticket takes back. */
	List<UnrelatedLoan> getCollectionForSoilTicket(long customerID, Date countDate, boolean fromCleanroomBatch) throws ServerArchipelException;

	/**
	 * Books the quantity of the product against the customer's unrelated loans in the column
	 * (returnedqty, billedforlossqty); returns the quantity that no loan took.
	 */
	double processUnrelatedLoan(long customerID, long productID, long sizeID, double quantity, String referenceNumber, String column, boolean flag) throws ServerArchipelException;

	/** As processUnrelatedLoan, for the loans open on the date. */
	double processUnrelatedLoan(long customerID, long productID, long sizeID, double quantity, String referenceNumber, String column, boolean flag, Date date) throws ServerArchipelException;
}
