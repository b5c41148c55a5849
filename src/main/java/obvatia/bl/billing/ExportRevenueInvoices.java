package obvatia.bl.billing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Posts finalized revenue invoices to the ledger: the normal and the consolidated invoices go as one
 * row each (kind N or C, then the invoice) to a text file in the ledger export folder (setting
 * LEDGEREXPORTPATH) for the bookkeeping system.
 */
@Service
public class ExportRevenueInvoices implements MethodObject
{
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public File exportInvoices(ProxyCallbackProgressListener proxyPL, ArrayList normalInvoices, ArrayList consolidatedInvoices) throws ServerArchipelException
	{
		List<String> rows = new ArrayList<>();
		// Normal invoices come first, then consolidated ones. A null list is skipped, and with
		// both null an empty file is still written.
		if (normalInvoices != null)
			for (Object invoice : normalInvoices)
				rows.add("N" + BillingExportFile.SEPARATOR + BillingExportFile.row(invoice));
		if (consolidatedInvoices != null)
			for (Object invoice : consolidatedInvoices)
				rows.add("C" + BillingExportFile.SEPARATOR + BillingExportFile.row(invoice));
		File file = BillingExportFile.write(BillingExportFile.newFile(BillingExportFile.folder(systemSettingsAndModulesMgr, "LEDGEREXPORTPATH"), "RevenueInvoices", "txt"), rows);
		if (proxyPL != null)
			proxyPL.setMessage(rows.size() + " revenue invoices posted to " + file.getPath());
		return file;
	}
}
