/*
 * Supplies the AmeriPride layout to AbstractPrintInvoiceToTextFile by overriding the file name and
 * the header and footer rows. The formatting of each line is inherited unchanged.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/** The text invoice of the AmeriPride (AMM) layout: US dates, the amount due with its due date. */
@Service
public class PrintAmeriPrideInvoiceToTextFile extends AbstractPrintInvoiceToTextFile
{
	@Override
	protected String fileName()
	{
		return "AmeriPrideInvoices";
	}

	@Override
	protected List<String> header(InvoiceHeader invoice)
	{
		List<String> rows = new ArrayList<>();
		rows.add(String.format("INVOICE %d  DATE %s", invoice.getInvoiceNumber(), usDate(invoice.getInvoiceDate())));
		// Without a customer the header is just the invoice row.
		if (invoice.getCustomer() != null)
			rows.add(String.format("ACCOUNT %d  %s", invoice.getCustomer().getNumber(), text(invoice.getCustomer().getName())));
		return rows;
	}

	@Override
	protected List<String> footer(InvoiceHeader invoice, double total)
	{
		List<String> rows = new ArrayList<>();
		// The stored amount excluding VAT is used unless it is exactly 0. For example, a stored
		// 0.00 with a total of 100.00 passed in prints 100.00.
		rows.add(String.format("%-76s %14.2f", "SUBTOTAL", invoice.getTotalAmountExclVAT() != 0 ? invoice.getTotalAmountExclVAT() : total));
		rows.add(String.format("%-76s %14.2f", "AMOUNT DUE " + usDate(invoice.getPaymentTermsDueDate()), invoice.getPayThisAmount()));
		return rows;
	}

	/**
	 * A null date gives "", so a missing due date prints just "AMOUNT DUE ". A new formatter is
	 * built on each call.
	 */
	private static String usDate(java.util.Date date)
	{
		return date != null ? new java.text.SimpleDateFormat("MM/dd/yyyy").format(date) : "";
	}
}
