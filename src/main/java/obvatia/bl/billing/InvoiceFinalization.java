/*
 * Turns generated invoices into finalized ones. Each public overload carries the same
 * transactional annotation and passes the id list, a print flag, the business unit and the ledger
 * flag to finalizeList. finalizeList works through the list in order. For each invoice it locks
 * the header, numbers it if it has no number, writes the finalized status and calls createDebit to
 * store its debit. At the end it hands every invoice it finalized, in one batch, to printing and
 * to ledger export.
 */
package obvatia.bl.billing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Finalizes generated invoices: each invoice of the list (ids) that is still generated (status IN 1)
 * gets its invoice number when it has none (numbering of its business unit), the finalized status (IN
 * 2) and its debit AR transaction (type D1) for the amount to pay. Returns the finalized invoices; they
 * are printed when printInvoices and posted to the ledger when postRevenueToLedger. A finalization is
 * kept in its own transaction, as the revenue forecast removes its finalized invoices in another one.
 */
@Service
public class InvoiceFinalization implements MethodObject
{
	/**
	 * Data access for invoice headers (lock, numbering, header and status updates) and for AR
	 * transactions. finalizeList and createDebit both use it.
	 */
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDARTransaction pdARTransaction;
	private AppServerCache appServerCache;

	/**
	 * Overload for the bulk run, and the only one that passes printInvoices through. The result
	 * depends on the ids, printInvoices, businessUnit and postRevenueToLedger alone.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, ArrayList invoiceIDs, long clusterID, long invoiceFrequencyID, long minCustomerNr,
			long maxCustomerNr, boolean printInvoices, Date fromDate, Date toDate, boolean pwbCustomers, boolean pwbClients, long minClientNo, long maxClientNo,
			boolean includeExternalInvoices, boolean includePayByInvoices, BusinessUnit businessUnit, boolean finalizeRevenueInvoices,
			boolean postRevenueToLedger, boolean fillWeekStatistics) throws ServerArchipelException, IOException
	{
		return finalizeList(proxyPL, invoiceIDs, printInvoices, businessUnit, postRevenueToLedger);
	}

	/** The finalization of manual and single invoices (date, customer and client selections unused; they are not printed here). */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, ArrayList invoiceIDs, long clusterID, long invoiceFrequencyID, long minCustomerNr,
			long maxCustomerNr, Date fromDate, boolean manualInvoices, boolean singleInvoice, boolean pwbCustomers, boolean excludeCustInACluster, Date toDate,
			boolean allCustomers, boolean pwbClients, long minClientNo, long maxClientNo, boolean includeExternalInvoices, boolean includePayByInvoices,
			boolean allClients, long pwbSelection, BusinessUnit businessUnit, boolean finalizeRevenueInvoices, boolean postRevenueToLedger,
			boolean fillWeekStatistics) throws ServerArchipelException, IOException
	{
		// Printing is never requested from here, whatever the caller selects.
		return finalizeList(proxyPL, invoiceIDs, false, businessUnit, postRevenueToLedger);
	}

	/** As above, called from invoice maintenance. */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, ArrayList invoiceIDs, long clusterID, long invoiceFrequencyID, long minCustomerNr,
			long maxCustomerNr, Date fromDate, boolean manualInvoices, boolean singleInvoice, boolean pwbCustomers, boolean excludeCustInACluster, Date toDate,
			boolean allCustomers, boolean pwbClients, long minClientNo, long maxClientNo, boolean includeExternalInvoices, boolean includePayByInvoices,
			boolean allClients, long pwbSelection, BusinessUnit businessUnit, boolean finalizeRevenueInvoices, boolean postRevenueToLedger,
			boolean fillWeekStatistics, boolean fromMaintainInvoices) throws ServerArchipelException, IOException
	{
		// Runs the same finalization as the overload above, with printing off.
		return finalizeList(proxyPL, invoiceIDs, false, businessUnit, postRevenueToLedger);
	}

	/**
	 * Returns only the invoices it finalized. An element may be an InvoiceHeader, whose id is
	 * used, or any Number; other element types fail the cast. An invoice that is no longer
	 * generated is skipped but still moves the progress bar. So a list of three with one already
	 * finalized returns two.
	 */
	private ArrayList finalizeList(ProxyCallbackProgressListener proxyPL, ArrayList invoiceIDs, boolean printInvoices, BusinessUnit businessUnit,
			boolean postRevenueToLedger) throws ServerArchipelException, IOException
	{
		// Both status ids are looked up in status group IN, codes 1 and 2, for the current locale,
		// and are used for every invoice in the list.
		long generated = appServerCache.getStatusID("IN", "1", getCurrentLocale());
		long finalized = appServerCache.getStatusID("IN", "2", getCurrentLocale());
		// The debit transaction type is read once for the whole list and passed to each
		// createDebit call.
		long arTypeD1 = Main.getBean(SettlementUtilityBean.class).getArType1();
		// An explicit business unit wins over the session's. It numbers invoices that have no
		// business unit of their own and becomes the processing unit of every debit.
		BusinessUnit bu = businessUnit != null ? businessUnit : getCurrentBusinessUnit();
		ArrayList<InvoiceHeader> result = new ArrayList<>();
		// A null list gives an empty result before the progress bar is touched.
		if (invoiceIDs == null)
			return result;
		// The bar gets at least one subunit, so an empty list sets a size of 1, not 0.
		if (proxyPL != null)
			proxyPL.setNoOfSubunitsBar(Math.max(invoiceIDs.size(), 1));
		for (Object id : invoiceIDs)
		{
			// A fresh header is built from the id even when an InvoiceHeader was passed, so that
			// object's field values are not used; the row is loaded again.
			InvoiceHeader invoice = new InvoiceHeader(id instanceof InvoiceHeader ? ((InvoiceHeader) id).getID() : ((Number) id).longValue());
			// Loaded with a lock because the status check and the updates below depend on the row
			// as read here.
			pdInvoiceHeader.loadWithLock(invoice);
			// A missing status counts as generated; any other status, such as finalized, leaves
			// the invoice out.
			if (invoice.getStatus() == null || invoice.getStatus().getID() == generated)
			{
				// A number above 0 is kept. A number of 0 or below is assigned from the invoice's
				// own business unit, or else from bu.
				if (invoice.getInvoiceNumber() <= 0)
					pdInvoiceHeader.getInvoiceNumber(invoice, invoice.getInvoiceBusinessUnit() != null ? invoice.getInvoiceBusinessUnit() : bu);
				// The status is set on the object before the header update, so both the update and
				// the returned invoice carry the finalized status.
				invoice.setStatus(new Status(finalized));
				pdInvoiceHeader.updateInvoiceForFinalizeInvoices(invoice);
				pdInvoiceHeader.updateStatus(invoice.getID(), finalized);
				// The debit comes after numbering, so it carries the number just assigned.
				createDebit(invoice, arTypeD1, bu);
				result.add(invoice);
				if (proxyPL != null)
					proxyPL.setMessage("Invoice " + invoice.getInvoiceNumber() + " finalized");
			}
			if (proxyPL != null)
				proxyPL.incrementSubUnitsBar();
		}
		// Printing and ledger export each run once over all finalized invoices, and only when at
		// least one invoice was finalized.
		if (printInvoices && !result.isEmpty())
			Main.getBean(PrintInvoiceToTextFile.class).printInvoicesOnTrans(proxyPL, result);
		if (postRevenueToLedger && !result.isEmpty())
			Main.getBean(ExportRevenueInvoices.class).exportInvoices(proxyPL, result, null);
		return result;
	}

	/** The invoice's debit: bill-to the debtor, deliver-to the customer, dated on the invoice date. */
	private void createDebit(InvoiceHeader invoice, long arTypeD1, BusinessUnit bu) throws ServerArchipelException
	{
		ARTransaction debit = new ARTransaction();
		ARTransactionType type = new ARTransactionType();
		type.setID(arTypeD1);
		debit.setARTransactionType(type);
		debit.setDebitCredit("D");
		// The owning unit is the invoice's business unit when it has one, else bu. The processing
		// unit is always bu.
		debit.setBusinessUnit(invoice.getInvoiceBusinessUnit() != null ? invoice.getInvoiceBusinessUnit() : bu);
		debit.setProcessBusinessUnit(bu);
		if (invoice.getDebtor() != null)
			debit.setBillToCustomerLinK(new CustomerLink(invoice.getDebtor().getID()));
		else if (invoice.getCustomer() != null)
			debit.setBillToCustomerLinK(new CustomerLink(invoice.getCustomer().getID()));
		if (invoice.getCustomer() != null)
			debit.setDelToCustomerLink(new CustomerLink(invoice.getCustomer().getID()));
		debit.setArtransactionDate(invoice.getInvoiceDate());
		debit.setCurrency(invoice.getCurrency());
		debit.setInvoiceHeader(invoice);
		debit.setInvoiceNumber(invoice.getInvoiceNumber());
		debit.setAmount(invoice.getPayThisAmount());
		debit.setTotalAppliedAmount(0);
		// Open whenever there is an amount: 120.00 and -15.00 both stay open, and only exactly 0
		// gives a closed debit.
		debit.setIsOpen_YN(invoice.getPayThisAmount() != 0);
		debit.setExportStatus(0);
		// The id returned by create is stored back on the debit.
		debit.setID(pdARTransaction.create(debit));
	}
}
