package obvatia.bl.billing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.bl.garment.Wearer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSFolders;

/**
 * Exports invoice appendixes to CSV files. Each invoice of an export session is prepared first:
 * its appendix rows go, as CSV text, to CSVEXPORTLINE under the session number; exportToCSV then
 * writes the session's rows to one file per appendix type (in the PDF export folder, setting
 * PDFEXPORTPATH, or the log folder) and removes them. Appendix types: 30 the invoice lines, 36 the
 * lines of a client's invoice, 37 the costs per wearer (with a total per wearer), 48 the wash costs
 * per client. Quantities and prices are written with the given decimals, amounts with two. Lines the
 * header does not hand (the program's loads of the header read none), and the client of a header not
 * loaded, are read from the database by the invoice's id.
 */
@Service
@Scope("prototype")
public class ExportInvoiceAppendixToCSV extends GenericService
{
	public static final int APPENDIX_INVOICE = 30;
	public static final int APPENDIX_CLIENT = 36;
	public static final int APPENDIX_COSTS_PER_WEARER = 37;
	public static final int APPENDIX_WASH_COSTS_PER_CLIENT = 48;
	private static final String SEPARATOR = ";";

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private IPDInvoiceHeader pdInvoiceHeader;

	/** costs per wearer of the invoices prepared so far (wearer number, name, total amount), by wearer number (a loaded line's wearer has no id) */
	private final Map<Long, Object[]> costsPerWearer = new LinkedHashMap<>();

	/** Prepares the appendix of the given type; other types have no CSV appendix. */
	public void prepareExport(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals, int appendixCsvType) throws ServerArchipelException
	{
		// Any other type inserts nothing, so no file is made for it.
		switch (appendixCsvType)
		{
			case APPENDIX_INVOICE:
				prepareInvoiceExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
				break;
			case APPENDIX_CLIENT:
				prepareClientCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
				break;
			case APPENDIX_COSTS_PER_WEARER:
				prepareCostsPerWearerCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
				break;
			case APPENDIX_WASH_COSTS_PER_CLIENT:
				prepareWashCostsPerClientCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
				break;
			default:
				break;
		}
	}

	/** One row per extended invoice line: invoice, date, customer, line, code, description, quantity, price, amount. */
	public void prepareInvoiceExportWithinTrans(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals) throws ServerArchipelException
	{
		List<String> rows = new ArrayList<>();
		for (InvoiceLine line : extendedLines(invoiceHeader))
		{
			// Without a customer on the header, its number and name are left empty.
			rows.add(join(invoiceHeader.getInvoiceNumber(), date(invoiceHeader), invoiceHeader.getCustomer() != null ? invoiceHeader.getCustomer().getNumber() : "",
					invoiceHeader.getCustomer() != null ? invoiceHeader.getCustomer().getName() : "", line.getLineNumber(), line.getCode(), line.getDescription(),
					number(line.getBilledQty(), decimals), number(line.getPrice(), decimals), number(line.getAmount(), 2)));
		}
		insertRows(csvExportSessionNo, APPENDIX_INVOICE, invoiceHeader.getID(), rows);
	}

	/** For a client's invoice, one row per extended line with the client's number and name. */
	public void prepareClientCSVExportWithinTrans(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals) throws ServerArchipelException
	{
		// Read from the database only when the header has no client. A header without an
		// INVOICEHEADERCLIENT row adds no rows.
		if (invoiceHeader.getInvoiceHeaderClient() == null)
			readInvoiceHeaderClient(invoiceHeader);
		if (invoiceHeader.getInvoiceHeaderClient() == null || invoiceHeader.getInvoiceHeaderClient().getClient() == null)
			return;
		obvatia.bl.pwb.Client client = invoiceHeader.getInvoiceHeaderClient().getClient();
		List<String> rows = new ArrayList<>();
		for (InvoiceLine line : extendedLines(invoiceHeader))
		{
			rows.add(join(invoiceHeader.getInvoiceNumber(), date(invoiceHeader), client.getClientNumber(), client.getName(),
					invoiceHeader.getInvoiceHeaderClient().getRoomNumber(), line.getCode(), line.getDescription(), number(line.getBilledQty(), decimals),
					number(line.getPrice(), decimals), number(line.getAmount(), 2)));
		}
		insertRows(csvExportSessionNo, APPENDIX_CLIENT, invoiceHeader.getID(), rows);
	}

	/**
	 * One row per extended product line of a wearer (wearer number and name, code, description,
	 * quantity, price, amount); the wearer's amounts add up to the totals written after the rows.
	 */
	public void prepareCostsPerWearerCSVExportWithinTrans(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals) throws ServerArchipelException
	{
		List<String> rows = new ArrayList<>();
		for (InvoiceLine line : extendedLines(invoiceHeader))
		{
			// Only product lines with a wearer are written; the other lines are not in the rows or
			// the totals.
			if (!(line instanceof InvoiceLineProduct) || ((InvoiceLineProduct) line).getWearerEmployment() == null
					|| ((InvoiceLineProduct) line).getWearerEmployment().getWearer() == null)
				continue;
			Wearer wearer = ((InvoiceLineProduct) line).getWearerEmployment().getWearer();
			rows.add(join(invoiceHeader.getInvoiceNumber(), wearer.getWearerNumber(), wearer.getFullName(), line.getCode(), line.getDescription(),
					number(line.getBilledQty(), decimals), number(line.getPrice(), decimals), number(line.getAmount(), 2)));
			// Keyed by wearer number, so two wearers with the same number share one total under
			// the first one's name.
			Object[] total = costsPerWearer.computeIfAbsent(wearer.getWearerNumber(), number -> new Object[] { wearer.getWearerNumber(), wearer.getFullName(), 0d });
			total[2] = (Double) total[2] + line.getAmount();
		}
		// The totals follow the detail rows, in the order the wearers were first met, with TOTAL
		// in the code column and the amount to two decimals.
		for (Object[] total : costsPerWearer.values())
			rows.add(join(invoiceHeader.getInvoiceNumber(), total[0], total[1], "TOTAL", "", "", "", number((Double) total[2], 2)));
		insertRows(csvExportSessionNo, APPENDIX_COSTS_PER_WEARER, invoiceHeader.getID(), rows);
		// Cleared after the insert, so each invoice's totals start at zero. Nothing clears them
		// when the insert throws, which is what the reset below is for.
		costsPerWearer.clear();
	}

	/** One row per client share of the invoice's lines (INVOICELINECLIENT): client, room, code, description, quantity, weight, amount. */
	public void prepareWashCostsPerClientCSVExportWithinTrans(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals) throws ServerArchipelException
	{
		List<String> rows = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Ordered by client number, then line number. Quantity and weight are written with the
			// given decimals.
			stmt = Transaction.getConnection().prepareStatement("select ILC.CLIENTNUMBER, ILC.NAME, ILC.FIRSTNAME, ILC.ROOMNUMBER, IL.CODE, IL.DESCRIPTION, "
					+ "ILC.QUANTITY, ILC.WEIGHT, ILC.AMOUNT from INVOICELINECLIENT ILC join INVOICELINE IL on IL.INVOICELINE_ID = ILC.INVOICELINE_ID "
					+ "where IL.INVOICEHEADER_ID = ? order by ILC.CLIENTNUMBER, IL.LINENUMBER");
			stmt.setLong(1, invoiceHeader.getID());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// A null CLIENTNUMBER reads as 0 through getLong.
				rows.add(join(invoiceHeader.getInvoiceNumber(), rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6),
						number(rs.getDouble(7), decimals), number(rs.getDouble(8), decimals), number(rs.getDouble(9), 2)));
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		insertRows(csvExportSessionNo, APPENDIX_WASH_COSTS_PER_CLIENT, invoiceHeader.getID(), rows);
	}

	/** Forgets the wearer totals of an earlier export. */
	public void resetValuesForExportToCostsPerWearerCSV()
	{
		costsPerWearer.clear();
	}

	/** Writes the session's prepared rows to one CSV file per appendix type and removes them; returns the files. */
	public List<File> exportToCSV(long csvExportSessionNo) throws ServerArchipelException
	{
		// A LinkedHashMap keeps the types in the ascending order of the query.
		Map<Integer, List<String>> rowsPerType = new LinkedHashMap<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select APPENDIXCSVTYPE, LINE from CSVEXPORTLINE where CSVEXPORTSESSIONNO = ? "
					+ "order by APPENDIXCSVTYPE, LINENUMBER");
			stmt.setLong(1, csvExportSessionNo);
			rs = stmt.executeQuery();
			// Rows come in LINENUMBER order within each type, which is the order in which they
			// were inserted.
			while (rs.next())
				rowsPerType.computeIfAbsent(rs.getInt(1), t -> new ArrayList<>()).add(rs.getString(2));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		String folder = null;
		try
		{
			folder = systemSettingsAndModulesMgr.getStringSettingValue("PDFEXPORTPATH");
		}
		catch (ServerArchipelException e)
		{
			// not set: the log folder
		}
		if (folder == null || folder.trim().isEmpty())
			folder = ABSFolders.getInstance().getLogFolder();
		// One stamp is used for all files of the call, so they can be matched.
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());
		List<File> files = new ArrayList<>();
		for (Map.Entry<Integer, List<String>> entry : rowsPerType.entrySet())
		{
			// Only types with rows get a file.
			File file = new File(folder, "InvoiceAppendix_" + entry.getKey() + "_" + csvExportSessionNo + "_" + stamp + ".csv");
			try
			{
				if (file.getAbsoluteFile().getParentFile() != null)
					file.getAbsoluteFile().getParentFile().mkdirs();
				try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))
				{
					for (String row : entry.getValue())
					{
						writer.write(row);
						writer.newLine();
					}
				}
			}
			catch (IOException e)
			{
				// A failed write ends the call before the delete below, so the session's rows
				// remain for another export.
				throw new ServerArchipelException("Failed to write " + file.getPath(), e.getMessage());
			}
			files.add(file);
		}
		try
		{
			// The rows are removed only after every file has been written.
			stmt = Transaction.getConnection().prepareStatement("delete from CSVEXPORTLINE where CSVEXPORTSESSIONNO = ?");
			stmt.setLong(1, csvExportSessionNo);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		return files;
	}

	/** The header's extended lines; the lines (product lines with their wearer) read by the invoice's id when the header hands none. */
	private List<InvoiceLine> extendedLines(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// Lines are loaded only when the header has none (null). An empty list stays empty and is
		// not reloaded.
		if (invoiceHeader.getInvoiceLines() == null)
			pdInvoiceHeader.loadInvoiceLines(invoiceHeader);
		List<InvoiceLine> lines = new ArrayList<>();
		// Only lines marked extend are exported.
		for (InvoiceLine line : invoiceHeader.getInvoiceLines())
			if (line.isExtend())
				lines.add(line);
		return lines;
	}

	/** The invoice's client (INVOICEHEADERCLIENT) on the header, when it has one. */
	private void readInvoiceHeaderClient(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select CLIENT_LINK_ID, CLIENTNUMBER, NAME, ROOMNUMBER from INVOICEHEADERCLIENT where INVOICEHEADER_ID = ?");
			stmt.setLong(1, invoiceHeader.getID());
			rs = stmt.executeQuery();
			// Only the first row is used.
			if (rs.next())
			{
				InvoiceHeaderClient invoiceHeaderClient = new InvoiceHeaderClient(invoiceHeader.getID());
				invoiceHeaderClient.setClient(new obvatia.bl.pwb.Client(rs.getLong(1)));
				invoiceHeaderClient.getClient().setClientNumber(rs.getLong(2));
				invoiceHeaderClient.getClient().setName(rs.getString(3));
				invoiceHeaderClient.setRoomNumber(rs.getString(4));
				invoiceHeader.setInvoiceHeaderClient(invoiceHeaderClient);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private void insertRows(long csvExportSessionNo, int appendixCsvType, long invoiceHeaderID, List<String> rows) throws ServerArchipelException
	{
		if (rows.isEmpty())
			return;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Numbering goes on after the highest line of this session and type, so a later
			// invoice appends its rows. Example: with a highest line of 12, the rows get 13, 14
			// and so on.
			stmt = Transaction.getConnection().prepareStatement("select NVL(max(LINENUMBER), 0) from CSVEXPORTLINE where CSVEXPORTSESSIONNO = ? and APPENDIXCSVTYPE = ?");
			stmt.setLong(1, csvExportSessionNo);
			stmt.setInt(2, appendixCsvType);
			rs = stmt.executeQuery();
			int lineNumber = rs.next() ? rs.getInt(1) : 0;
			// Closed, and rs cleared, before the variables are reused, so finally closes only the
			// insert statement.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = Transaction.getConnection().prepareStatement("insert into CSVEXPORTLINE (CSVEXPORTSESSIONNO, APPENDIXCSVTYPE, LINENUMBER, INVOICEHEADER_ID, LINE, "
					+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)");
			for (String row : rows)
			{
				stmt.setLong(1, csvExportSessionNo);
				stmt.setInt(2, appendixCsvType);
				stmt.setInt(3, ++lineNumber);
				stmt.setLong(4, invoiceHeaderID);
				stmt.setString(5, row);
				stmt.setLong(6, obvatia.bl.session.ServerSessionMgr.getCurrentSysUserID());
				stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
				stmt.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private static String date(InvoiceHeader invoiceHeader)
	{
		return invoiceHeader.getInvoiceDate() != null ? new SimpleDateFormat("yyyy-MM-dd").format(invoiceHeader.getInvoiceDate()) : "";
	}

	private static String number(double value, int decimals)
	{
		// The number is rounded from its decimal text, half up, so 2.345 with 2 decimals gives
		// 2.35. Decimals below 0 count as 0. The result is written without an exponent.
		return BigDecimal.valueOf(value).setScale(Math.max(0, decimals), RoundingMode.HALF_UP).toPlainString();
	}

	/** The values as one CSV row; values holding the separator or quotes are quoted. */
	private static String join(Object... values)
	{
		StringBuilder row = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
				row.append(SEPARATOR);
			String text = values[i] == null ? "" : String.valueOf(values[i]);
			// The value is quoted when it holds the separator, a quote or a newline, and its
			// quotes are doubled, so a"b becomes "a""b".
			if (text.contains(SEPARATOR) || text.contains("\"") || text.contains("\n"))
				text = "\"" + text.replace("\"", "\"\"") + "\"";
			row.append(text);
		}
		return row.toString();
	}
}
