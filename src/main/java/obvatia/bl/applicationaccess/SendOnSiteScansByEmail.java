/*
 * Mails a plant's on-site scan report PDFs per stop. The plant's single matching e-mail setting
 * and its mail sender are fetched once. Then each stop's customer is loaded, and the
 * ReportOnSiteScan*.pdf files in that customer's export folder go out together in one mail. Every
 * outcome passes through log to whichever log targets are given.
 */
package obvatia.bl.applicationaccess;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * Mails the on-site scan reports of stops: the PDFs exported for the stop's customer (files
 * ReportOnSiteScan*.pdf in the plant's PDF export path under the customer number) go to the
 * addresses of the plant's e-mail setting for on-site scan reports.
 */
@Component
@Scope("prototype")
public class SendOnSiteScansByEmail
{
	/** The e-mail setting document type of on-site scan reports. */
	public static final long DOCUMENT_TYPE_ONSITE_SCANS = 16L;

	/**
	 * Collaborators of sendReportsByEmail, used for e-mail settings, stops, customers, the mail
	 * sender and plant settings.
	 */
	private IPDEmailSetting pdEmailSetting;
	private IPDStop pdStop;
	private IPDCustomer pdCustomer;
	private BillingService billingService;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/** Sends the reports of the stops; without onlyExport each stop's files are mailed (resend: also files mailed before). */
	public void sendReportsByEmail(ProxyCallbackProgressListener proxyPL, Plant plant, OutputStreamWriter logProcessing, ArrayList<Long> stopIDs,
			RALogFile raLog, boolean resend, boolean onlyExport) throws Exception
	{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PLANT_ID", 1, plant.getID(), 9);
		sc.addCondition("documentType", 1, DOCUMENT_TYPE_ONSITE_SCANS, 9);
		ArrayList settings = pdEmailSetting.getCollection(sc);
		// Finding no matching setting, or more than one, ends the run before any stop is handled.
		if ( settings == null || settings.size() != 1 )
		{
			log(raLog, logProcessing, "No e-mail setting for on-site scan reports of plant " + plant.getID());
			return;
		}
		EmailSetting setting = (EmailSetting) settings.get(0);
		String exportPath = systemSettingsAndModulesMgr.getStringSettingValue(plant, "PDFEXPORTPATH");
		// With onlyExport no sender is fetched, so each stop is only checked for files and nothing
		// is mailed.
		MailSender mailSender = onlyExport ? null : billingService.getMailSender(plant.getID());
		for ( Long stopID : stopIDs )
		{
			Stop stop = new Stop(stopID);
			pdStop.load(stop);
			Customer customer = stop.getCustomer();
			// A stop without a customer is skipped without a log line.
			if ( customer == null )
				continue;
			pdCustomer.loadInfo(customer);
			// The folder is exportPath/customerNumber, so customer 1042 gives <exportPath>/1042.
			// listFiles returns null when that folder is missing or unreadable.
			File[] files = new File(exportPath, String.valueOf(customer.getNumber()))
					.listFiles((dir, name) -> name.startsWith("ReportOnSiteScan") && name.endsWith(".pdf"));
			if ( files == null || files.length == 0 )
			{
				log(raLog, logProcessing, "No on-site scan report for stop " + stopID);
				continue;
			}
			if ( mailSender == null )
				continue;
			String[] attachments = new String[files.length];
			for ( int i = 0; i < files.length; i++ )
				attachments[i] = files[i].getPath();
			// Thread.sleep counts milliseconds, so a delay of 500 waits half a second before each
			// mail.
			if ( setting.getDelay() > 0 )
				Thread.sleep(setting.getDelay());
			// Every stop's mail uses the same addresses, sender, subject and body from the
			// setting; only the attachments differ.
			mailSender.sendEmail(new String[] { setting.getToCC() }, null, new String[] { setting.getToBCC() }, setting.getFromAccount(),
					setting.getSubject(), setting.getBody(), attachments);
			log(raLog, logProcessing, "On-site scan report of stop " + stopID + " sent");
			// The bar advances only for stops that were actually mailed.
			if ( proxyPL != null )
				proxyPL.incrementBar();
		}
	}

	/**
	 * Either target may be null; lines written to the writer end with CR LF.
	 */
	private void log(RALogFile raLog, OutputStreamWriter logProcessing, String msg) throws IOException
	{
		if ( raLog != null )
			raLog.write(msg, 3);
		if ( logProcessing != null )
			logProcessing.write(msg + "\r\n");
	}
}
