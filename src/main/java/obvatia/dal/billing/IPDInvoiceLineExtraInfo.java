package obvatia.dal.billing;

import obvatia.dto.ra.TransactionDTO;

import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the extra (tax service) information of invoice lines. */
public interface IPDInvoiceLineExtraInfo extends IPersistenceDelegate<InvoiceLineExtraInfo>
{
	/** Copies the extra info of the original invoice line to the credit invoice line, amounts negated. */
	void copyLinesForCreditInvoice(long origInvoiceLineID, long creditInvoiceLineID, boolean partlyCreditedPercentageSpecialChargeLine)
			throws ServerArchipelException;

	/** Creates or updates the extra info of the invoice's lines from the tax service log of the batch. */
	void createOrUpdateLinesForVertex(long batchID, String invoiceNumber, long invoiceHeaderID) throws ServerArchipelException;

	/**
	 * Deletes the extra info of every line of the invoice at once, keyed by the header id rather
	 * than a line id.
	 */
	void deleteLinesForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException;

	/** The tax area id of the invoice line; null when none. */
	String getLineTaxAreaID(long invoiceLineID) throws ServerArchipelException;

	/** The total tax of all lines of the invoice. */
	double getSumTotalTax(long invoiceHeaderID) throws ServerArchipelException;

	/** The total tax of the invoice line. */
	double getTotalTax(long invoiceLineID) throws ServerArchipelException;

	/** Sets the line's total tax from the adjustment transaction (no transaction: zero); returns the rows updated. */
	int updateInvoiceLineExtraInfoTotalTax(long invoiceLineID, TransactionDTO transaction) throws ServerArchipelException;
}
