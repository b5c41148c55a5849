package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Removes the invoices of a selection with their additional information (BillingService.deleteOneInvoice):
 * action type 1 the generated invoices (status IN 1), 2 and 3 the finalized ones (status IN 2; 2 with
 * restore of what they invoiced when isRestore), as IPDInvoiceHeader.getInvoicesToDelete selects them
 * (also counted by BillingMgr.countInvoicesToDelete).
 */
@Service
public class CleanupInvoices implements MethodObject
{
	private BillingService billingService;
	private IPDInvoiceHeader pdInvoiceHeader;

	public int cleanupInvoices(ProxyCallbackProgressListener proxyPL, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr,
			long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, Date fromDate, Date toDate, boolean isRestore, boolean excludeCustInACluster,
			boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo,
			boolean cleanRevenueInvoices) throws ServerArchipelException
	{
		// The whole selection is read before the first delete, so deletions do not change which
		// invoices are taken.
		List<Long> ids = new ArrayList<>();
		for (Object invoice : pdInvoiceHeader.getInvoicesToDelete(actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr,
				maxInvoiceNr, fromDate, toDate, excludeCustInACluster, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo,
				cleanRevenueInvoices))
			ids.add(((InvoiceHeader) invoice).getID());
		if (proxyPL != null)
		{
			// A process already started by the caller is kept. It is not ended here.
			if (!proxyPL.isProcessStarted())
				proxyPL.startProcess();
			// At least one unit, so an empty selection still gets a valid bar.
			proxyPL.setNoOfUnitsBar(Math.max(ids.size(), 1));
		}
		for (Long id : ids)
		{
			// An exception ends the loop, leaving the remaining invoices, and no count is
			// returned.
			billingService.deleteOneInvoice(actionType, id, isRestore);
			if (proxyPL != null)
				proxyPL.incrementBar();
		}
		if (proxyPL != null)
			proxyPL.setMessage(ids.size() + " invoices removed");
		return ids.size();
	}
}
