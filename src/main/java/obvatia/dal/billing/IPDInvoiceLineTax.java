package obvatia.dal.billing;

import java.util.List;

import obvatia.bl.billing.InvoiceLineTax;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the taxes per tax authority of invoice lines. */
public interface IPDInvoiceLineTax extends IPersistenceDelegate<InvoiceLineTax>
{
	/** Copies the tax lines of the original invoice line to the credit invoice line, amounts negated. */
	void copyLinesForCreditInvoice(long origInvoiceLineID, long creditInvoiceLineID) throws ServerArchipelException;

	/** As copyLinesForCreditInvoice, for a percentage special charge line. */
	void copyLinesForCreditInvoiceSpecialChargeLine(long origInvoiceLineID, long creditInvoiceLineID) throws ServerArchipelException;

	/** Deletes the tax lines of all lines of the invoice. */
	void deleteTaxesForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException;

	/** The tax lines of the invoice line. */
	List<InvoiceLineTax> getInvoiceLineTaxDetails(long invoiceLineID) throws ServerArchipelException;
}
