package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServerCache;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Removes the invoices of a selection with their additional information (BillingService.deleteOneInvoice):
 * action type 1 the generated invoices (status IN 1), 2 and 3 the finalized ones (status IN 2; 2 with
 * restore of what they invoiced when isRestore). Selection: invoice frequency when above 0, the
 * invoiced customers' numbers and invoice numbers in their ranges when above 0, invoice dates (revenue
 * invoices: made from the from date on).
 */
@Service
public class CleanupInvoices implements MethodObject
{
	private BillingService billingService;
	private AppServerCache appServerCache;

	public int cleanupInvoices(ProxyCallbackProgressListener proxyPL, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr,
			long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, Date fromDate, Date toDate, boolean isRestore, boolean excludeCustInACluster,
			boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo,
			boolean cleanRevenueInvoices) throws ServerArchipelException
	{
		// revenue (test) invoices are selected from the day they were made
		StringBuilder sql = new StringBuilder("select INVOICEHEADER_ID from INVOICEHEADER where STATUS_ID = ? and "
				+ (cleanRevenueInvoices ? "CREATIONTIMESTAMP >= ? and INVOICEDATE <= ?" : "INVOICEDATE between ? and ?"));
		List<Object> params = new ArrayList<>();
		params.add(appServerCache.getStatusID("IN", actionType == 1 ? "1" : "2", getCurrentLocale()));
		params.add(fromDate != null ? fromDate : new java.sql.Date(0));
		params.add(toDate != null ? toDate : java.sql.Date.valueOf("9999-12-31"));
		if (invoiceFrequencyID > 0)
		{
			sql.append(" and INVOICEFREQUENCY_ID = ?");
			params.add(invoiceFrequencyID);
		}
		range(sql, params, "(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = DELTOCUSTOMER_LINK_ID)", minCustomerNr, maxCustomerNr);
		range(sql, params, "INVOICENUMBER", minInvoiceNr, maxInvoiceNr);
		List<Long> ids = BillingExportFile.selectIDs(sql.toString(), params.toArray());
		if (proxyPL != null)
		{
			if (!proxyPL.isProcessStarted())
				proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(Math.max(ids.size(), 1));
		}
		for (Long id : ids)
		{
			billingService.deleteOneInvoice(actionType, id, isRestore);
			if (proxyPL != null)
				proxyPL.incrementBar();
		}
		if (proxyPL != null)
			proxyPL.setMessage(ids.size() + " invoices removed");
		return ids.size();
	}

	private static void range(StringBuilder sql, List<Object> params, String column, long min, long max)
	{
		if (min > 0)
		{
			sql.append(" and ").append(column).append(" >= ?");
			params.add(min);
		}
		if (max > 0)
		{
			sql.append(" and ").append(column).append(" <= ?");
			params.add(max);
		}
	}
}
