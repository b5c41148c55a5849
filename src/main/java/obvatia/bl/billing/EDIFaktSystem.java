package obvatia.bl.billing;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * The EDI (EDIFACT) invoice system, an outside system: the finalized invoices of customers that take
 * their invoices by EDI (CUSTOMER.EDIMETHOD > 0) are written as one row each to a text file in the EDI
 * folder (setting EDIEXPORTPATH), which that system picks up.
 */
@Service
public class EDIFaktSystem implements MethodObject
{
	/**
	 * The three ? are, in order, the status and the from and to invoice dates, which baseParams
	 * adds first. Every condition appended later must add its parameter to the list in the same
	 * order as its ?.
	 */
	private static final String SELECT = "select IH.INVOICEHEADER_ID from INVOICEHEADER IH join CUSTOMER_LINK CL on CL.CUSTOMER_LINK_ID = IH.BILLTOCUSTOMER_LINK_ID "
			+ "join CUSTOMER C on C.CUSTOMER_ID = CL.CUSTOMER_ID where IH.STATUS_ID = ? and C.EDIMETHOD > 0 and IH.INVOICEDATE between ? and ?";

	private IPDInvoiceHeader pdInvoiceHeader;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Exports the finalized EDI invoices of the selection (frequency, customer and invoice number ranges
	 * when above 0, invoice dates); returns the invoices exported.
	 */
	public ArrayList exportInvoicesToEDI(ProxyCallbackProgressListener proxyPL, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr,
			long minInvoiceNr, long maxInvoiceNr, Date fromDate, Date toDate, boolean excludeCustInACluster, boolean excludeManualInvoices) throws ServerArchipelException
	{
		StringBuilder sql = new StringBuilder(SELECT);
		List<Object> params = baseParams(fromDate, toDate);
		if (invoiceFrequencyID > 0)
		{
			sql.append(" and IH.INVOICEFREQUENCY_ID = ?");
			params.add(invoiceFrequencyID);
		}
		addRange(sql, params, "IH.BILLTOCUSTOMERNUMBER", minCustomerNr, maxCustomerNr);
		addRange(sql, params, "IH.INVOICENUMBER", minInvoiceNr, maxInvoiceNr);
		sql.append(" order by IH.INVOICENUMBER");
		return export(proxyPL, BillingExportFile.selectIDs(sql.toString(), params.toArray()), "EDI_Invoices");
	}

	/** Exports the EDI invoices of the master account's customers with invoice dates in the range. */
	public ArrayList exportInvoicesToEDIFakt(ProxyCallbackProgressListener proxyPL, long masterAccountID, Date fromDate, Date toDate) throws ServerArchipelException
	{
		List<Object> params = baseParams(fromDate, toDate);
		// Added twice, once for each ? of the master account condition: the customers of the
		// master account and the master account customer itself.
		params.add(masterAccountID);
		params.add(masterAccountID);
		return export(proxyPL, BillingExportFile.selectIDs(SELECT + " and (C.MASTERACCOUNT_ID = ? or C.CUSTOMER_ID = ?) order by IH.INVOICENUMBER", params.toArray()),
				"EDIFakt_" + masterAccountID);
	}

	/**
	 * Exports the OIO (OIOUBL) EDI invoices: customers with the EDI method, debtor (bill-to) and pay-by
	 * (deliver-to) number ranges, invoice frequency range (ids) when above 0, invoice dates.
	 */
	public ArrayList exportInvoicesToEDIFaktOIO(ProxyCallbackProgressListener proxyPL, PlantProcess plantProcess, int ediMethod, Date fromDate, Date toDate,
			long minDebtorNr, long maxDebtorNr, long minPayByNr, long maxPayByNr, long minInvoiceFrequency, long maxInvoiceFrequency, String minCluster,
			String maxCluster, long absLogProcessJobPartID) throws ServerArchipelException
	{
		StringBuilder sql = new StringBuilder(SELECT + " and C.EDIMETHOD = ?");
		List<Object> params = baseParams(fromDate, toDate);
		params.add(ediMethod);
		addRange(sql, params, "IH.BILLTOCUSTOMERNUMBER", minDebtorNr, maxDebtorNr);
		addRange(sql, params, "IH.DELTOCUSTOMERNUMBER", minPayByNr, maxPayByNr);
		addRange(sql, params, "IH.INVOICEFREQUENCY_ID", minInvoiceFrequency, maxInvoiceFrequency);
		sql.append(" order by IH.INVOICENUMBER");
		return export(proxyPL, BillingExportFile.selectIDs(sql.toString(), params.toArray()), "EDIFaktOIO_" + ediMethod);
	}

	private List<Object> baseParams(Date fromDate, Date toDate) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		// The status the SELECT's first ? compares with; only invoices with it are exported.
		params.add(appServerCache.getStatusID("IN", "2", getCurrentLocale()));
		// A missing date leaves that end open: from the epoch (Date(0)) and up to 9999-12-31.
		params.add(fromDate != null ? fromDate : new java.sql.Date(0));
		params.add(toDate != null ? toDate : new java.sql.Date(java.sql.Date.valueOf("9999-12-31").getTime()));
		return params;
	}

	/**
	 * A bound of 0 or less is left out, so each end is optional on its own. Example: min 100 and
	 * max 0 adds only ">= 100". A min above the max selects nothing.
	 */
	private static void addRange(StringBuilder sql, List<Object> params, String column, long min, long max)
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

	private ArrayList export(ProxyCallbackProgressListener proxyPL, List<Long> invoiceIDs, String fileName) throws ServerArchipelException
	{
		ArrayList<InvoiceHeader> invoices = new ArrayList<>();
		List<String> rows = new ArrayList<>();
		// Every invoice is loaded before the file is written, one row each in the order of the
		// ids. A load that throws ends the export before any file is written.
		for (Long id : invoiceIDs)
		{
			InvoiceHeader invoice = new InvoiceHeader(id);
			pdInvoiceHeader.load(invoice);
			invoices.add(invoice);
			rows.add(BillingExportFile.invoiceRow(invoice));
		}
		File file = BillingExportFile.write(BillingExportFile.newFile(BillingExportFile.folder(systemSettingsAndModulesMgr, "EDIEXPORTPATH"), fileName, "edi"), rows);
		// The listener is optional; without it the count is only returned.
		if (proxyPL != null)
			proxyPL.setMessage(invoices.size() + " invoices exported to " + file.getPath());
		return invoices;
	}
}
