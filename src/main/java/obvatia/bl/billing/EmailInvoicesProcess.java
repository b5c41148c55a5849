package obvatia.bl.billing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.DTOEmail;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSFolders;
import obvatia.util.SendReportsFromServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/** Sending invoices and statements by e-mail. */
@Service
public class EmailInvoicesProcess extends GenericService
{
	/**
	 * Whether the invoices of the statement may be attached to its e-mail: the number of invoices to
	 * print for it must not exceed the maximum (setting MAXSTATEMENTSIZEFOREMAIL; 0 or less is no
	 * maximum). When it does, the reason goes to the RA log, the progress listener and the server log.
	 */
	public static boolean checkSizeForInvoicesToAttach(RALogFile raLog, ProxyCallbackProgressListener proxyPL, CallbackObject pl, String logName,
			long statementNr, int maxStatementSizeForEmail, IPDStatementLine pdStatementLine) throws ServerArchipelException
	{
		if (maxStatementSizeForEmail <= 0)
			return true;
		// The statement lines are asked for through a list; a list of one asks for this statement
		// only.
		ArrayList<Long> statements = new ArrayList<>();
		statements.add(statementNr);
		List<Long> invoiceIDs = pdStatementLine.getInvoiceIDsToPrintForStatement(statements, null);
		// No ids (null) counts as 0 invoices, which is always within the maximum.
		int size = invoiceIDs == null ? 0 : invoiceIDs.size();
		if (size <= maxStatementSizeForEmail)
			return true;
		String msg = "Statement " + statementNr + " has " + size + " invoices, more than the " + maxStatementSizeForEmail
				+ " that may be attached to its e-mail: the invoices are not attached.";
		if (raLog != null)
			raLog.write(msg, 2);
		if (proxyPL != null)
			proxyPL.setWarningMessage(msg);
		// Goes to the server log whether or not the RA log and listener were given, prefixed by
		// the log name when there is one.
		ExceptionHandlerServer.addToLogOnly((logName != null ? logName + ": " : "") + msg);
		return false;
	}

	/** document type of invoices */
	public static final int DOCUMENT_TYPE_INVOICE = 1;
	/** document type of statements */
	public static final int DOCUMENT_TYPE_STATEMENT = 2;
	/** e-mail status of an invoice whose e-mail was sent */
	public static final int EMAIL_STATUS_SENT = 2;
	private static final int EXPORT_PDF = 1;

	private IPDInvoiceHeader pdInvoiceHeader;

	/**
	 * Adds the message, timestamped, to the send log of the run (logName_Invoices.log or
	 * logName_Statements.log in the log folder) and, when asked, to the dialog's progress; returns the
	 * log's path.
	 */
	public static String writeSendInvoicesLog(CallbackObject pl, String logName, String msg, int documentType, boolean addCallbackMessage)
			throws ServerArchipelException
	{
		// A null log name uses SendInvoices. Any document type other than statement goes to the
		// _Invoices log.
		File log = new File(ABSFolders.getInstance().getLogFolder(), (logName != null ? logName : "SendInvoices")
				+ (documentType == DOCUMENT_TYPE_STATEMENT ? "_Statements" : "_Invoices") + ".log");
		try
		{
			// The folders are made first, since CREATE makes the file but not a missing folder.
			if (log.getAbsoluteFile().getParentFile() != null)
				log.getAbsoluteFile().getParentFile().mkdirs();
			// APPEND adds to the same file on every run for the log name and document type;
			// nothing is overwritten.
			try (BufferedWriter writer = Files.newBufferedWriter(log.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND))
			{
				// The timestamp is in the server's default time zone.
				writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()) + " " + msg);
				writer.newLine();
			}
		}
		catch (IOException e)
		{
			throw new ServerArchipelException("Failed to write " + log.getPath(), e.getMessage());
		}
		// The log file is written either way; the dialog only gets the message when asked and a
		// callback was given.
		if (addCallbackMessage && pl != null)
			new ProxyCallbackProgressListener(pl).setMessage(msg);
		return log.getPath();
	}

	/** Sends the invoice (or statement) as a PDF to its e-mail address; answers whether it was sent. */
	public boolean sendInvoice(CallbackObject pl, String logName, long invoiceHeaderID, int documentType) throws ServerArchipelException
	{
		ArrayList<Long> one = new ArrayList<>();
		one.add(invoiceHeaderID);
		// Sent when the returned list is not empty. The arguments a single send does not use are
		// passed as null.
		return !sendAllInvoices(pl, logName, one, documentType, getSession(), pdInvoiceHeader, null, null, null, null, null, null).isEmpty();
	}

	/**
	 * Sends each invoice (or statement) of the list (headers or ids) as a PDF, exported on the report
	 * server, to its e-mail address, through the mail settings of the session's plant; the e-mail
	 * status of each one sent becomes sent. Every outcome goes to the send log. Returns the ids sent.
	 */
	public ArrayList sendAllInvoices(CallbackObject pl, String logName, ArrayList invoices, int documentType, Session session, IPDInvoiceHeader pdInvoiceHeader,
			IPDBusinessUnit pdBusinessUnit, String dlgName, ScheduledProcessLogFile logProcessing, PlantProcess plantProcess, RALogFile raLog, IPDCustomer pdCustomer)
			throws ServerArchipelException
	{
		ArrayList<Long> sent = new ArrayList<>();
		// Done once per call, before any invoice is handled.
		DTOEmail email = Main.getBean(ABSEmailUtil.class).emailSettingValidations(session, ServerSessionMgr.getCurrentSysUserID());
		SendReportsFromServer reports = Main.getBean(SendReportsFromServer.class);
		// The PDFs go to a folder under the log folder, one per document type, made before the
		// report server is set up with it.
		File folder = new File(ABSFolders.getInstance().getLogFolder(), documentType == DOCUMENT_TYPE_STATEMENT ? "EmailStatements" : "EmailInvoices");
		folder.mkdirs();
		reports.initialize(folder.getPath(), EXPORT_PDF);
		for (Object element : invoices)
		{
			// Elements are InvoiceHeader or a Number holding the id. Anything else fails the cast
			// outside the try and ends the whole call.
			InvoiceHeader invoice = element instanceof InvoiceHeader ? (InvoiceHeader) element : new InvoiceHeader(((Number) element).longValue());
			String kind = documentType == DOCUMENT_TYPE_STATEMENT ? "Statement " : "Invoice ";
			// Each invoice has its own try: a failure is logged and the loop goes on with the next
			// one.
			try
			{
				// loaded in the invoice's own handling: one that is not there is logged, the others are sent
				pdInvoiceHeader.load(invoice);
				// A blank address is logged and skipped: the invoice is not counted as sent and
				// its e-mail status is unchanged.
				if (invoice.getEmailAddress() == null || invoice.getEmailAddress().trim().isEmpty())
				{
					writeSendInvoicesLog(pl, logName, kind + invoice.getInvoiceNumber() + " has no e-mail address", documentType, true);
					continue;
				}
				long reportRunID = reports.createReportParamForPeriodicalInvoice(invoice.getID(), 1);
				String file = documentType == DOCUMENT_TYPE_STATEMENT ? reports.exportStatement(invoice, reportRunID, null, false)
						: reports.exportPeriodicalInvoice(invoice, reportRunID, reports.getLanguageCodeForCustomer(invoice.getCustomer().getID()), false);
				email.getMailSender().sendEmail(Main.getBean(ABSEmailUtil.class).getEmailAddresses(invoice.getEmailAddress()), null, null, email.getMailTo(),
						kind + invoice.getInvoiceNumber(), "Please find attached " + kind.trim().toLowerCase() + " " + invoice.getInvoiceNumber() + ".", file);
				// Reached only after sendEmail returns, so the status becomes sent only for a mail
				// that went out. An exception from here on still lands in the catch below.
				pdInvoiceHeader.updateEmailStatus(invoice.getID(), EMAIL_STATUS_SENT);
				sent.add(invoice.getID());
				writeSendInvoicesLog(pl, logName, kind + invoice.getInvoiceNumber() + " sent to " + invoice.getEmailAddress(), documentType, false);
			}
			catch (Exception e)
			{
				String msg = kind + invoice.getInvoiceNumber() + " could not be sent to " + invoice.getEmailAddress() + ": " + e.getMessage();
				writeSendInvoicesLog(pl, logName, msg, documentType, true);
				if (raLog != null)
					raLog.write(msg, 2);
			}
		}
		return sent;
	}
}
