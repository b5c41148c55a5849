package obvatia.dal.scan;

import obvatia.bl.scan.IssueHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;

/** Persistence of the issue history of garments. */
public interface IPDIssueHistory extends IPersistenceDelegate<IssueHistory>
{

	/** The customer's issues of the business unit up to the date not yet invoiced. */
	ArrayList<IssueHistory> getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date date) throws ServerArchipelException;

	/** Links the issues to the invoice. */
	void setLinesToInvoiced(List<IssueHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/** Links the issues charged for special sizes to the invoice. */
	void setLinesToInvoicedForSpecialSizeCharge(List<IssueHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/** Links the issues charged as exchanges to the invoice. */
	void setLinesToInvoicedForExchangeCharge(List<IssueHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/** True when the wearer employment was issued anything before. */
	boolean hasIssueHistoryForEmployment(long wearerEmploymentID) throws ServerArchipelException;
}
