package obvatia.dal.billing;

import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of miscellaneous charges; besides the inherited operations, reads open charges and
 * links them to an invoice.
 */
public interface IPDMiscellaneousCharge extends IPersistenceDelegate<MiscellaneousCharge>
{

	/** The customer's miscellaneous charges of the status and business unit up to the date not yet invoiced. */
	ArrayList<MiscellaneousCharge> getNotInvoicedLines(long customerID, int status, long businessUnitID, Date date) throws ServerArchipelException;

	/** Links the charges to the invoice. */
	void setLinesToInvoiced(List<MiscellaneousCharge> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/** Links the cancelled charges of the invoice's customer to the invoice. */
	void setCancelledLinesToInvoiced(InvoiceHeader invoiceHeader) throws ServerArchipelException;
}
