package obvatia.bl.billing;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;

/** Exports the invoices of a master account's customers in a date range for Avenance: one row each to a text file (setting AVENANCEEXPORTPATH). */
@Service
public class ExportInvoicesToAvenance implements MethodObject
{
	private IPDInvoiceHeader pdInvoiceHeader;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public File exportInvoicesToAvenance(ProxyCallbackProgressListener proxyPL, long masterAccountID, Date fromDate, Date toDate) throws ServerArchipelException
	{
		// the invoices of the master account's customers (and its own), customer by customer
		ArrayList invoices = new ArrayList();
		// masterAccountID is bound twice, as MASTERACCOUNT_ID and as CUSTOMER_ID, so the master
		// account's own invoices are included.
		for (Long customerID : BillingExportFile.selectIDs("select CUSTOMER_ID from CUSTOMER where MASTERACCOUNT_ID = ? or CUSTOMER_ID = ? order by CUSTOMERNUMBER",
				masterAccountID, masterAccountID))
			invoices.addAll(pdInvoiceHeader.getInvoicesForAvenanceExport(customerID, sqlDate(fromDate), sqlDate(toDate)));
		List<String> rows = new ArrayList<>();
		if (invoices != null)
			for (Object invoice : invoices)
				rows.add(BillingExportFile.row(invoice));
		File file = BillingExportFile.write(BillingExportFile.newFile(BillingExportFile.folder(systemSettingsAndModulesMgr, "AVENANCEEXPORTPATH"), "Avenance_" + masterAccountID, "txt"), rows);
		// The count is of invoices, since each invoice gives exactly one row.
		proxyPL.setMessage(rows.size() + " invoices exported to " + file.getPath());
		return file;
	}

	private static java.sql.Date sqlDate(Date date)
	{
		// A null bound stays null and goes to the invoice query as such.
		return date == null ? null : new java.sql.Date(date.getTime());
	}
}
