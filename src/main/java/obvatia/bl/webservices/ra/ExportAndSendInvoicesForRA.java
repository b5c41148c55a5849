package obvatia.bl.webservices.ra;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.mail.MailSender;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSFolders;
import obvatia.util.SendReportsFromServer;

/**
 * Exports the invoices settled on the route assistant as PDF (the direct invoice report) and
 * mails each to the address the driver entered for it, through the plant's mail server; the
 * outcome of each is written to the route assistant's log.
 */
@Service
@Scope("prototype")
public class ExportAndSendInvoicesForRA
{
	/** export type of a PDF file */
	private static final int EXPORT_PDF = 1;

	/**
	 * The prototype scope gives each run its own instance, because these fields hold the state of
	 * one run.
	 */
	private List<InvoiceHeader> invoices = new ArrayList<>();
	private Plant plant;
	private RALogFile raLogFile;

	/**
	 * A null list is taken as empty.
	 */
	public void initialize(List<InvoiceHeader> invoices, Plant plant, RALogFile raLogFile)
	{
		this.invoices = invoices != null ? invoices : new ArrayList<>();
		this.plant = plant;
		this.raLogFile = raLogFile;
	}

	public void exportAndEmailInvoices() throws Exception
	{
		// An empty list returns before the mail server is looked up or the report folder is made.
		if (invoices.isEmpty())
			return;
		MailSender mailSender = Main.getBean(BillingService.class).getMailSender(plant.getID());
		SendReportsFromServer reports = Main.getBean(SendReportsFromServer.class);
		File folder = new File(ABSFolders.getInstance().getLogFolder(), "RAInvoices");
		folder.mkdirs();
		reports.initialize(folder.getPath(), EXPORT_PDF);
		// the sender: the e-mail address of the user's employee
		String from = Main.getBean(ABSEmailUtil.class).getUserEmailAddress(ServerSessionMgr.getCurrentSysUserID());
		for (InvoiceHeader invoice : invoices)
		{
			// Each invoice has its own try, so a failing invoice is logged and the rest are still
			// sent.
			try
			{
				// handed over by id with the address the driver gave
				String emailAddress = invoice.getEmailAddress();
				// loadInfo may refill the address from the database, so the one read above is put
				// back after it.
				Main.getBean(IPDInvoiceHeader.class).loadInfo(invoice);
				invoice.setEmailAddress(emailAddress);
				long reportRunID = reports.createReportParamForPeriodicalInvoice(invoice.getID(), 1);
				String languageCode = reports.getLanguageCodeForCustomer(invoice.getCustomer().getID());
				String file = reports.exportDirectInvoiceUS(invoice, reportRunID, languageCode, true);
				mailSender.sendEmail(new String[] { invoice.getEmailAddress() }, null, null, from, "Invoice " + invoice.getInvoiceNumber(),
						"Please find attached invoice " + invoice.getInvoiceNumber() + ".", file);
				log("Invoice " + invoice.getInvoiceNumber() + " sent to " + invoice.getEmailAddress());
			}
			catch (Exception e)
			{
				log("Invoice " + invoice.getInvoiceNumber() + " could not be sent to " + invoice.getEmailAddress() + ": " + e.getMessage());
			}
		}
	}

	private void log(String message)
	{
		// Without a log file the outcome messages are dropped.
		if (raLogFile != null)
			raLogFile.write(message);
	}
}
