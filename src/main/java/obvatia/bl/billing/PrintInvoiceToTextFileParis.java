/*
 * Supplies the Paris layout to AbstractPrintInvoiceToTextFile by overriding the file name, header,
 * line and footer. Line and footer amounts are formatted with the French locale, and header dates
 * use the base class's date helper.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/** The text invoice of the Paris (PCO) layout: French captions, amounts with a decimal comma. */
@Service
public class PrintInvoiceToTextFileParis extends AbstractPrintInvoiceToTextFile
{
	@Override
	protected String fileName()
	{
		return "Factures";
	}

	@Override
	protected List<String> header(InvoiceHeader invoice)
	{
		List<String> rows = new ArrayList<>();
		rows.add(String.format("FACTURE %d  DU %s", invoice.getInvoiceNumber(), date(invoice.getInvoiceDate())));
		if (invoice.getCustomer() != null)
			rows.add(String.format("CLIENT %d  %s", invoice.getCustomer().getNumber(), text(invoice.getCustomer().getName())));
		return rows;
	}

	@Override
	protected String line(InvoiceLine line)
	{
		// Locale.FRANCE gives a decimal comma without digit grouping. An amount of 1234.5 prints
		// as "1234,50" and a price of 2.5 as "2,5000". Column widths are 10, 40, 10, 12 and 14.
		return String.format(java.util.Locale.FRANCE, "%-10s %-40s %10.2f %12.4f %14.2f", text(line.getCode()), text(line.getDescription()), line.getBilledQty(),
				line.getPrice(), line.getAmount());
	}

	@Override
	protected List<String> footer(InvoiceHeader invoice, double total)
	{
		List<String> rows = new ArrayList<>();
		// As in the other layouts, a stored total of exactly 0 falls back to the total passed in.
		rows.add(String.format(java.util.Locale.FRANCE, "%-76s %14.2f", "TOTAL HT", invoice.getTotalAmountExclVAT() != 0 ? invoice.getTotalAmountExclVAT() : total));
		rows.add(String.format(java.util.Locale.FRANCE, "%-76s %14.2f", "NET A PAYER", invoice.getPayThisAmount()));
		return rows;
	}
}
