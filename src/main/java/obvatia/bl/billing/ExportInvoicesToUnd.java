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

/**
 * Exports finalized invoices for UND: the invoices of the list (or, with no list, those not exported
 * since fromDate) go as one row each to a text file in the export folder (setting UNDEXPORTPATH), and
 * are marked exported today.
 */
@Service
public class ExportInvoicesToUnd implements MethodObject
{
	private IPDInvoiceHeader pdInvoiceHeader;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public File exportInvoices(ProxyCallbackProgressListener proxyPL, ArrayList invoices, Date fromDate) throws ServerArchipelException
	{
		ArrayList selected = pdInvoiceHeader.getInvoicesForUndExport(invoices, fromDate != null ? new java.sql.Date(fromDate.getTime()) : null);
		List<String> rows = new ArrayList<>();
		// Taken once before the loop, so every invoice of one run is marked with the same export
		// date.
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		if (selected != null)
		{
			for (Object element : selected)
			{
				rows.add(BillingExportFile.row(element));
				// Elements that are not InvoiceHeader are written but never marked as exported.
				if (element instanceof InvoiceHeader)
					pdInvoiceHeader.updateInvoicesForUndExport(((InvoiceHeader) element).getID(), today);
			}
		}
		File file = BillingExportFile.write(BillingExportFile.newFile(BillingExportFile.folder(systemSettingsAndModulesMgr, "UNDEXPORTPATH"), "UND_Invoices", "txt"), rows);
		// proxyPL may be null; then no message is sent.
		if (proxyPL != null)
			proxyPL.setMessage(rows.size() + " invoices exported to " + file.getPath());
		return file;
	}
}
