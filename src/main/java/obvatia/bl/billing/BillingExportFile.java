package obvatia.bl.billing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSFolders;

/** Plain delimited text files of the billing exports: the folder they go to, their name and their rows. */
public final class BillingExportFile
{
	/**
	 * Used by join; a value holding it is quoted.
	 */
	public static final String SEPARATOR = ";";

	private BillingExportFile()
	{
	}

	/** The folder of the setting, else the PDF export folder (PDFEXPORTPATH), else the log folder. */
	public static String folder(SystemSettingsAndModulesMgr settings, String settingCode) throws ServerArchipelException
	{
		// A setting that is unset, blank or refused falls through to the next source.
		String folder = settings != null && settingCode != null ? valueOrNull(settings, settingCode) : null;
		// PDFEXPORTPATH is tried only when there is a settings manager.
		if ((folder == null || folder.trim().isEmpty()) && settings != null)
			folder = valueOrNull(settings, "PDFEXPORTPATH");
		if (folder == null || folder.trim().isEmpty())
			folder = ABSFolders.getInstance().getLogFolder();
		return folder;
	}

	/** The setting's value; null when it has none (the settings manager refuses an unset one). */
	private static String valueOrNull(SystemSettingsAndModulesMgr settings, String settingCode)
	{
		try
		{
			return settings.getStringSettingValue(settingCode);
		}
		catch (ServerArchipelException e)
		{
			// Swallowed: an unset setting means the next folder is tried, not a failed export.
			return null;
		}
	}

	/** A file named prefix_yyyyMMdd_HHmmss.extension in the folder (_2, _3, ... added when that one exists). */
	public static File newFile(String folder, String prefix, String extension)
	{
		// Seconds resolution: prefix Invoices gives Invoices_yyyyMMdd_HHmmss.txt, and a second
		// file in the same second gets Invoices_yyyyMMdd_HHmmss_2.txt.
		String name = prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());
		File file = new File(folder, name + "." + extension);
		for (int i = 2; file.exists(); i++)
			file = new File(folder, name + "_" + i + "." + extension);
		return file;
	}

	/** Writes the rows, one a line, to the file (its folder made when missing). */
	public static File write(File file, List<String> rows) throws ServerArchipelException
	{
		try
		{
			// Goes through the absolute file, so a bare relative name still has a parent folder to
			// make.
			if (file.getAbsoluteFile().getParentFile() != null)
				file.getAbsoluteFile().getParentFile().mkdirs();
			// UTF-8 with the platform line separator; an existing file of that name is
			// overwritten.
			try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))
			{
				for (String row : rows)
				{
					writer.write(row);
					writer.newLine();
				}
			}
		}
		catch (IOException e)
		{
			// Any write failure becomes a ServerArchipelException naming the file.
			throw new ServerArchipelException("Failed to write " + file.getPath(), e.getMessage());
		}
		return file;
	}

	/** The values as one row separated by SEPARATOR; dates as yyyy-MM-dd, values holding the separator quoted. */
	public static String join(Object... values)
	{
		StringBuilder row = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
				row.append(SEPARATOR);
			Object value = values[i];
			// Null is written empty. Any java.util.Date, SQL dates and timestamps included, is
			// written as yyyy-MM-dd, with the time dropped.
			String text = value == null ? "" : value instanceof java.util.Date ? new SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value) : String.valueOf(value);
			// Embedded quotes are doubled inside the quotes: a;b"c becomes "a;b""c".
			if (text.contains(SEPARATOR) || text.contains("\"") || text.contains("\n"))
				text = "\"" + text.replace("\"", "\"\"") + "\"";
			row.append(text);
		}
		return row.toString();
	}

	/** The row of one element of a selection: an invoice as invoiceRow, an array as its values, else its text. */
	public static String row(Object element)
	{
		if (element instanceof InvoiceHeader)
			return invoiceRow((InvoiceHeader) element);
		// An array is spread into columns. Any other element, null included, becomes a one-column
		// row, and null gives an empty row.
		if (element instanceof Object[])
			return join((Object[]) element);
		return join(element);
	}

	/** One row of an invoice: number, date, customer number and name, amount excluding VAT, amount to pay. */
	public static String invoiceRow(InvoiceHeader ih)
	{
		// Without a customer both customer columns are empty. Amounts go through String.valueOf,
		// so 12.5 is written as 12.5, not 12.50.
		return join(ih.getInvoiceNumber(), ih.getInvoiceDate(), ih.getCustomer() != null ? ih.getCustomer().getNumber() : "",
				ih.getCustomer() != null ? ih.getCustomer().getName() : "", ih.getTotalAmountExclVAT(), ih.getPayThisAmount());
	}

	/** The first column (an id) of the rows the query selects, the parameters set in order (java.util.Date as a SQL date). */
	public static List<Long> selectIDs(String sql, Object... params) throws ServerArchipelException
	{
		List<Long> ids = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The current Transaction's connection; only the statement and result set are closed
			// here, not the connection.
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
			{
				Object param = params[i];
				// A plain java.util.Date becomes a SQL date, with the time dropped; SQL dates and
				// timestamps pass through unchanged.
				if (param instanceof java.util.Date && !(param instanceof java.sql.Date) && !(param instanceof java.sql.Timestamp))
					param = new java.sql.Date(((java.util.Date) param).getTime());
				// JDBC parameters count from 1.
				stmt.setObject(i + 1, param);
			}
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (SQLException e)
		{
			// When the handler returns rather than throws, the ids read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Empty, never null, when no rows match.
		return ids;
	}

	/** Runs the update with the parameters set in order; returns the rows changed. */
	public static int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
			{
				Object param = params[i];
				if (param instanceof java.util.Date && !(param instanceof java.sql.Date) && !(param instanceof java.sql.Timestamp))
					param = new java.sql.Date(((java.util.Date) param).getTime());
				stmt.setObject(i + 1, param);
			}
			return stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// Reached only when the handler does not throw; 0 rows are reported.
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
