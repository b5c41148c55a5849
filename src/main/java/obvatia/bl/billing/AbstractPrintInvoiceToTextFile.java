package obvatia.bl.billing;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import obvatia.bl.GenericService;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

/**
 * Prints invoices as plain text, for printers fed with text files: one file per run in the PDF export
 * folder (setting PDFEXPORTPATH, else the log folder), per invoice a header, one line per extended
 * invoice line and the totals, invoices separated by a form feed. The company layouts override the parts.
 */
public abstract class AbstractPrintInvoiceToTextFile extends GenericService
{
	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDInvoiceLine pdInvoiceLine;
	protected SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Prints the invoices of the list (their ids when passIDs, else their invoice numbers), sorted by
	 * customer number when sortingType, else by invoice number.
	 */
	public File printInvoices(CallbackObject pl, ArrayList invoiceIDList, boolean sortingType, boolean passIDs, String dialogCode) throws ServerArchipelException
	{
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "PrintInvoices", getSession(), true);
		proxyPL.startProcess();
		try
		{
			List<InvoiceHeader> invoices = new ArrayList<>();
			for (Object key : invoiceIDList)
			{
				// Every entry must be a Number; anything else fails the cast with a
				// ClassCastException.
				long value = ((Number) key).longValue();
				InvoiceHeader invoice;
				if (passIDs)
				{
					invoice = new InvoiceHeader(value);
					pdInvoiceHeader.load(invoice);
				}
				else
					invoice = pdInvoiceHeader.getInvoiceHeaderByNumber(value);
				// Only the lookup by number can give null; those numbers are skipped. Loading by
				// id always keeps the invoice.
				if (invoice != null)
					invoices.add(invoice);
			}
			Comparator<InvoiceHeader> byNumber = Comparator.comparingLong(InvoiceHeader::getInvoiceNumber);
			// Customer number first, invoices without a customer counting as 0, ties by invoice
			// number. Example: customer 7 with invoices 12 and 10, and invoice 15 without a
			// customer, give 15, 10, 12.
			invoices.sort(sortingType ? Comparator.comparingLong((InvoiceHeader ih) -> ih.getCustomer() != null ? ih.getCustomer().getNumber() : 0L).thenComparing(byNumber)
					: byNumber);
			return printInvoicesOnTrans(proxyPL, invoices);
		}
		finally
		{
			// Ends the process even when loading or printing throws.
			proxyPL.endProcess(getSession());
		}
	}

	/** Prints the invoices in the order given; returns the file. */
	public File printInvoicesOnTrans(ProxyCallbackProgressListener proxyPL, List<InvoiceHeader> invoices) throws ServerArchipelException
	{
		List<String> rows = new ArrayList<>();
		for (InvoiceHeader invoice : invoices)
		{
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("invoiceHeader", SelectionCriteria.EQUAL, Long.valueOf(invoice.getID()), SelectionCriteria.AND);
			// the lines come with their ids only: each is loaded for what the layout prints
			List<InvoiceLine> lines = pdInvoiceLine.getCollectionSimple(sc);
			// A null list or null lines are skipped rather than failing the invoice.
			if (lines != null)
				for (InvoiceLine line : lines)
					if (line != null)
						pdInvoiceLine.loadInfo(line);
			if (invoice.getCustomer() != null)
				pdInvoiceHeader.getCustomerInfoForPrint(invoice);
			rows.addAll(header(invoice));
			double total = 0;
			if (lines != null)
			{
				for (InvoiceLine line : lines)
				{
					// Only extended lines are printed, and the total sums exactly the printed
					// amounts.
					if (line == null || !line.isExtend())
						continue;
					rows.add(line(line));
					total += line.getAmount();
				}
			}
			rows.addAll(footer(invoice, total));
			// A form feed ends each invoice, so a printer starts the next one on a new page.
			rows.add("\f");
			if (proxyPL != null)
				proxyPL.setMessage("Invoice " + invoice.getInvoiceNumber() + " printed");
		}
		// A null setting code means PDFEXPORTPATH, else the log folder. The file is written once,
		// after all invoices, so a failure on any invoice writes nothing.
		File file = BillingExportFile.newFile(BillingExportFile.folder(systemSettingsAndModulesMgr, null), fileName(), "txt");
		return BillingExportFile.write(file, rows);
	}

	protected String fileName()
	{
		return "Invoices";
	}

	protected List<String> header(InvoiceHeader invoice)
	{
		List<String> rows = new ArrayList<>();
		rows.add(String.format("INVOICE %d  DATE %s", invoice.getInvoiceNumber(), date(invoice.getInvoiceDate())));
		if (invoice.getCustomer() != null)
			rows.add(String.format("CUSTOMER %d  %s", invoice.getCustomer().getNumber(), text(invoice.getCustomer().getName())));
		return rows;
	}

	protected String line(InvoiceLine line)
	{
		// Columns of 10, 40, 10, 12 and 14 characters; longer texts are not cut and push the later
		// columns right.
		return String.format("%-10s %-40s %10.2f %12.4f %14.2f", text(line.getCode()), text(line.getDescription()), line.getBilledQty(), line.getPrice(), line.getAmount());
	}

	protected List<String> footer(InvoiceHeader invoice, double total)
	{
		List<String> rows = new ArrayList<>();
		rows.add(String.format("%-76s %14.2f", "TOTAL EXCL. VAT", invoice.getTotalAmountExclVAT() != 0 ? invoice.getTotalAmountExclVAT() : total));
		rows.add(String.format("%-76s %14.2f", "TO PAY", invoice.getPayThisAmount()));
		return rows;
	}

	protected static String date(java.util.Date date)
	{
		// A null date prints as an empty string.
		return date != null ? new SimpleDateFormat("dd-MM-yyyy").format(date) : "";
	}

	protected static String text(String text)
	{
		// Keeps String.format from printing the word null.
		return text != null ? text : "";
	}
}
