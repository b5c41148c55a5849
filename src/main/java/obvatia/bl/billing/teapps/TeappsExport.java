package obvatia.bl.billing.teapps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingExportFile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Exports invoices to TEAPPS, an outside system: per invoice (given as headers or ids) an H row with
 * the invoice and an L row per line (code, description, quantity, price, amount), in a text file of the
 * TEAPPS folder (setting TEAPPSEXPORTPATH).
 */
@Service
public class TeappsExport implements MethodObject
{
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Each element of invoices must be an InvoiceHeader or a Number id, or the cast throws
	 * ClassCastException. A null or empty list skips the header load but still writes a file with
	 * no rows.
	 */
	public File exportToTeapps(ProxyCallbackProgressListener proxyPL, ArrayList invoices) throws ServerArchipelException
	{
		List<Long> ids = new ArrayList<>();
		if (invoices != null)
			for (Object invoice : invoices)
				ids.add(invoice instanceof InvoiceHeader ? ((InvoiceHeader) invoice).getID() : ((Number) invoice).longValue());
		List<String> rows = new ArrayList<>();
		// The H rows follow the order in which loadInvoiceInfoForTeapps returns the headers.
		List<InvoiceHeader> headers = ids.isEmpty() ? new ArrayList<>() : pdInvoiceHeader.loadInvoiceInfoForTeapps(ids);
		for (InvoiceHeader header : headers)
		{
			rows.add("H" + BillingExportFile.SEPARATOR + BillingExportFile.invoiceRow(header));
			List<InvoiceLine> lines = pdInvoiceLine.getInvoiceLinesForTeapps(header.getID());
			// An invoice with null lines gets its H row only.
			if (lines != null)
				for (InvoiceLine line : lines)
					rows.add(BillingExportFile.join("L", header.getInvoiceNumber(), line.getCode(), line.getDescription(), line.getBilledQty(), line.getPrice(), line.getAmount()));
		}
		File file = BillingExportFile.write(BillingExportFile.newFile(BillingExportFile.folder(systemSettingsAndModulesMgr, "TEAPPSEXPORTPATH"), "Teapps", "txt"), rows);
		// The progress listener is optional; the count reports headers loaded, which is 0 for an
		// empty input.
		if (proxyPL != null)
			proxyPL.setMessage(headers.size() + " invoices exported to TEAPPS file " + file.getPath());
		return file;
	}
}
