/*
 * Loads statements by number, attaches their statement lines, sorts them, and writes them to one
 * UTF-8 text file stamped with the run's time. printStatements wraps printStatementsOnTrans in a
 * logging progress listener that is always ended, even when printing throws.
 * printStatementsOnTrans can also be called directly with a listener or with null. Numbers that
 * resolve to no statement are warned about and skipped, so the file may hold fewer statements than
 * requested, or none.
 */
package obvatia.bl.billing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSFolders;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * Prints statements (document type 2) as plain text, for printers fed with text files (setting
 * ASCIIPRINTSTATEMENT): one file per run in the PDF export folder (setting PDFEXPORTPATH, the plant's own first), or the log
 * folder when that is not set, with per statement its header and one line per statement line.
 */
@Service
public class PrintStatementToTextFile extends GenericService
{
	/** document type of statements */
	public static final int DOCUMENT_TYPE_STATEMENT = 2;

	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDStatementLine pdStatementLine;
	private obvatia.server.SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/** Prints the statements as printStatementsOnTrans does, reporting to the dialog's callback object. */
	public File printStatements(CallbackObject pl, List<Long> statementNumberList, int sortingType, String dialogCode) throws ServerArchipelException
	{
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "PrintStatements", getSession(), true);
		proxyPL.startProcess();
		try
		{
			return printStatementsOnTrans(proxyPL, statementNumberList, sortingType);
		}
		finally
		{
			proxyPL.endProcess(getSession());
		}
	}

	/**
	 * Prints the statements with the given numbers; sortingType 0 orders them by statement date and
	 * customer number, any other value by customer number.
	 */
	public File printStatementsOnTrans(ProxyCallbackProgressListener proxyPL, List<Long> statementNumberList, int sortingType) throws ServerArchipelException
	{
		List<InvoiceHeader> statements = new ArrayList<>();
		for (Long statementNumber : statementNumberList)
		{
			// Only document type 2 is looked up; a null result counts as a missing statement.
			InvoiceHeader statement = pdInvoiceHeader.getDocumentHeaderByNumber(statementNumber, DOCUMENT_TYPE_STATEMENT);
			if (statement == null)
			{
				if (proxyPL != null)
					proxyPL.setWarningMessage("Statement " + statementNumber + " not found");
				continue;
			}
			SelectionCriteria sc = new SelectionCriteria();
			// Restricts the loaded lines to this statement's header id; they are then attached as
			// the invoice lines written below.
			sc.addCondition("statementHeader", 1, Long.valueOf(statement.getID()), 9);
			statement.setInvoiceLines(new ArrayList<InvoiceLine>(pdStatementLine.getCollection(sc)));
			statements.add(statement);
		}
		// A statement without a customer sorts as customer number 0, ahead of any positive number.
		Comparator<InvoiceHeader> byCustomer = Comparator.comparingLong(s -> s.getCustomer() != null ? s.getCustomer().getNumber() : 0L);
		// For sortingType 0, null dates come first, then dates ascending, with ties broken by
		// customer number. List.sort is stable, so fully equal keys keep their lookup order.
		if (sortingType == 0)
			statements.sort(Comparator.comparing((InvoiceHeader s) -> s.getInvoiceDate(), Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(byCustomer));
		else
			statements.sort(byCustomer);

		String folder = null;
		try
		{
			// Any exception from the lookup is swallowed and leaves folder null, which selects the
			// log folder below.
			folder = systemSettingsAndModulesMgr.getStringSettingValue(getSession().getCurrentPlantID(), "PDFEXPORTPATH");
		}
		catch (ServerArchipelException e)
		{
			// not set: the log folder
		}
		// A blank value such as "  " counts as unset.
		if (folder == null || folder.trim().isEmpty())
			folder = ABSFolders.getInstance().getLogFolder();
		// The timestamp goes down to the second, so a run at 14:05:09 gets a name ending in
		// _140509.txt.
		File file = new File(folder, "Statements_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date()) + ".txt");
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		try
		{
			// Missing folders are created. The result of mkdirs is not checked; a folder that
			// still does not exist makes the writer throw an IOException.
			if (file.getAbsoluteFile().getParentFile() != null)
				file.getAbsoluteFile().getParentFile().mkdirs();
			// try-with-resources flushes and closes the writer even when a write fails.
			try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))
			{
				for (InvoiceHeader statement : statements)
				{
					writer.write(String.format("STATEMENT %d  DATE %s", statement.getInvoiceNumber(),
							statement.getInvoiceDate() != null ? dateFormat.format(statement.getInvoiceDate()) : ""));
					writer.newLine();
					if (statement.getCustomer() != null)
					{
						writer.write(String.format("CUSTOMER %d  %s", statement.getCustomer().getNumber(),
								statement.getCustomer().getName() != null ? statement.getCustomer().getName() : ""));
						writer.newLine();
					}
					// The total sums the amounts of the lines written, not a stored header total;
					// a statement with no lines prints TOTAL 0.00.
					double total = 0;
					for (InvoiceLine line : statement.getInvoiceLines())
					{
						writer.write(String.format("%-10s %-40s %14.2f", line.getCode() != null ? line.getCode() : "",
								line.getDescription() != null ? line.getDescription() : "", line.getAmount()));
						writer.newLine();
						total += line.getAmount();
					}
					// A width of 51 equals 10 + 1 + 40, so the total lines up under the line
					// amount column.
					writer.write(String.format("%-51s %14.2f", "TOTAL", total));
					writer.newLine();
					// A form feed follows every statement, including the last one.
					writer.write('\f');
					if (proxyPL != null)
						proxyPL.setMessage("Statement " + statement.getInvoiceNumber() + " printed to " + file.getPath());
				}
			}
		}
		catch (IOException e)
		{
			// The IOException is rethrown as a ServerArchipelException that names the file.
			throw new ServerArchipelException("Failed to write statements to " + file.getPath(), e.getMessage());
		}
		// When no statement is found, the file is still created, and it is empty.
		return file;
	}
}
