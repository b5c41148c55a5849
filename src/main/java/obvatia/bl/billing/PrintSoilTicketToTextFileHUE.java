package obvatia.bl.billing;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/**
 * Prints soil tickets as plain text (the HUE layout): one file per run in the PDF export folder (setting
 * PDFEXPORTPATH, else the log folder), per ticket its number, date and customer, then one line per
 * product with the quantity counted, tickets separated by a form feed.
 */
@Service
public class PrintSoilTicketToTextFileHUE extends GenericService
{
	private IPDSoilTicket pdSoilTicket;
	private IPDSoilTicketLine pdSoilTicketLine;
	private IPDCustomer pdCustomer;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Each id in the list must be a Number. The file is written once, after all tickets are
	 * formatted.
	 */
	public File printSoilTicket(CallbackObject pl, ArrayList soilTicketIDList, String dialogCode) throws ServerArchipelException
	{
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "PrintSoilTicket", getSession(), true);
		proxyPL.startProcess();
		try
		{
			List<String> rows = new ArrayList<>();
			// The date is written year first, separated by dots; a ticket without an invoice date
			// prints blank.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
			for (Object id : soilTicketIDList)
			{
				SoilTicket ticket = new SoilTicket(((Number) id).longValue());
				pdSoilTicket.load(ticket);
				rows.add(String.format("SOIL TICKET %d  DATE %s", ticket.getSoilTicketNumber(),
						ticket.getInvoiceDate() != null ? dateFormat.format(ticket.getInvoiceDate()) : ""));
				if (ticket.getCustomer() != null)
				{
					// the ticket's load gives the customer's id only
					Customer customer = pdCustomer.getCustomerMinimalInfo(ticket.getCustomer().getID());
					// A customer without a name prints a blank name.
					rows.add(String.format("CUSTOMER %d  %s", customer.getNumber(), customer.getName() != null ? customer.getName() : ""));
				}
				// A line without a product, or a product without code or description, prints
				// blanks in those columns.
				for (SoilTicketLine line : pdSoilTicketLine.loadAll(ticket.getID()))
					rows.add(String.format("%-15s %-40s %8d", line.getProduct() != null && line.getProduct().getCode() != null ? line.getProduct().getCode() : "",
							line.getProduct() != null && line.getProduct().getDescription() != null ? line.getProduct().getDescription() : "", line.getCounted()));
				// The form feed follows every ticket, the last one included.
				rows.add("\f");
			}
			File file = BillingExportFile.write(BillingExportFile.newFile(BillingExportFile.folder(systemSettingsAndModulesMgr, null), "SoilTickets", "txt"), rows);
			proxyPL.setMessage(soilTicketIDList.size() + " soil tickets printed to " + file.getPath());
			return file;
		}
		finally
		{
			proxyPL.endProcess(getSession());
		}
	}
}
