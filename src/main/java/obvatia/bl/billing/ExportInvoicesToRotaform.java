/*
 * Writes invoices to a Rotaform text file, selected either by invoice date range through the data
 * layer or by id, with each invoice loaded separately. Both public entry points pass their list to
 * write, which emits an "I" row per invoice and, for each InvoiceHeader, "C" rows for its child
 * invoices. The rows then go to a new file in the folder read from the ROTAFORMEXPORTPATH setting.
 * The date-range variant reports through a progress listener that is ended in finally. The id
 * variant can add a line to the server log instead.
 */
package obvatia.bl.billing;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Exports invoices for Rotaform printing: per invoice one row, followed by one row per child invoice
 * (consolidated invoices), in a text file of the Rotaform folder (setting ROTAFORMEXPORTPATH).
 */
@Service
public class ExportInvoicesToRotaform implements MethodObject
{
	/**
	 * Serves all three invoice reads here: the date-range query, the per-id loads and the
	 * child-invoice lookups inside write.
	 */
	private IPDInvoiceHeader pdInvoiceHeader;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/** The invoices dated in the range. */
	public File exportInvoices(CallbackObject pl, Date minDate, Date maxDate) throws ServerArchipelException, IOException
	{
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		try
		{
			// Both bounds go through sqlDate, so an open (null) bound reaches the query as null;
			// the third query argument is always null here.
			ArrayList invoices = pdInvoiceHeader.getInvoiceCollectionForRotaformExport(sqlDate(minDate), sqlDate(maxDate), null);
			File file = write(invoices);
			// A null result still produces a file with no rows and reports 0 invoices.
			proxyPL.setMessage((invoices != null ? invoices.size() : 0) + " invoices exported to " + file.getPath());
			return file;
		}
		finally
		{
			// Runs even when the query or the file write throws, so the listener's process is
			// always closed; the exception still propagates to the caller.
			proxyPL.endProcess(null);
		}
	}

	/** The invoices with the ids; with createLog the export is written to the server log. */
	public File exportInvoices(ArrayList invoiceIDs, boolean createLog) throws ServerArchipelException, IOException
	{
		ArrayList<InvoiceHeader> invoices = new ArrayList<>();
		for (Object id : invoiceIDs)
		{
			// Each id must be a Number (Integer or Long both work); any other element throws
			// ClassCastException, and a duplicate id is loaded and exported twice.
			InvoiceHeader invoice = new InvoiceHeader(((Number) id).longValue());
			pdInvoiceHeader.load(invoice);
			invoices.add(invoice);
		}
		File file = write(invoices);
		if (createLog)
			ExceptionHandlerServer.addToLog(invoices.size() + " invoices exported to Rotaform file " + file.getPath());
		return file;
	}

	private File write(List invoices) throws ServerArchipelException
	{
		List<String> rows = new ArrayList<>();
		if (invoices != null)
		{
			for (Object invoice : invoices)
			{
				rows.add("I" + BillingExportFile.SEPARATOR + BillingExportFile.row(invoice));
				if (invoice instanceof InvoiceHeader)
				{
					ArrayList children = pdInvoiceHeader.getChildInvoicesRotaformExport(((InvoiceHeader) invoice).getID());
					if (children != null)
						for (Object child : children)
							rows.add("C" + BillingExportFile.SEPARATOR + BillingExportFile.row(child));
				}
			}
		}
		return BillingExportFile.write(BillingExportFile.newFile(BillingExportFile.folder(systemSettingsAndModulesMgr, "ROTAFORMEXPORTPATH"), "Rotaform", "txt"), rows);
	}

	/**
	 * Keeps the same millisecond instant; null maps to null so an unset bound stays open.
	 */
	private static java.sql.Date sqlDate(Date date)
	{
		return date == null ? null : new java.sql.Date(date.getTime());
	}
}
