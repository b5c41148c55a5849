package obvatia.dal.billing;

import java.io.File;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.BillingExportFile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

/**
 * The exports of invoices and AR transactions to outside systems, as delimited text files in the
 * folder of the export's setting (else PDFEXPORTPATH, else the log folder):
 * <ul>
 * <li>finance systems (Sun, BGG, Mamut, Exchecker): the AR transactions not exported yet (EXPORTSTATUS 0;
 * Exchecker: those of a report run), one row each (period or division, date, customer number, type
 * number, debit/credit, amount, invoice number), marked exported to finance (EXPORTSTATUS 7). The
 * answer gives the status (0) and the message under the keys the callers read;</li>
 * <li>PocWin4: the same for EXPORTSTATUS 8, with a file of their customers when asked;</li>
 * <li>invoice data: the invoices of the ranges (not exported yet when asked), recorded in INVOICEEXPORT
 * (export system INVOICEDATA);</li>
 * <li>OIOUBL: the invoices waiting in INVOICEOIOUBL, one UBL document each, marked sent.</li>
 * </ul>
 * The print invoice job lists the invoices not printed yet.
 */
@Repository
public class PDGenericInvoiceHeaderForExport implements IPDGenericInvoiceHeaderForExport
{
	/** EXPORTSTATUS of AR transactions handed to a finance system */
	public static final int EXPORTED_FINANCE = 7;
	/** EXPORTSTATUS of AR transactions handed to PocWin4 */
	public static final int EXPORTED_POCWIN4 = 8;
	/** INVOICEEXPORT's export system of the invoice data export */
	public static final String EXPORT_SYSTEM_INVOICEDATA = "INVOICEDATA";

	private static final String AR_ROWS = "select AT.ARTRANSACTION_ID, AT.ARTRANSACTIONDATE, C.CUSTOMERNUMBER, ATT.TYPENUMBER, AT.DEBITCREDIT, AT.AMOUNT, AT.INVOICENUMBER,"
			+ " C.NAME from ARTRANSACTION AT left join CUSTOMER C on C.CUSTOMER_ID = AT.BILLTOCUSTOMER_LINK_ID"
			+ " left join ARTRANSACTIONTYPE ATT on ATT.ARTRANSACTIONTYPE_ID = AT.ARTRANSACTIONTYPE_ID where ";

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Runs the query on the current transaction's connection, binding the params to the
	 * placeholders in order from 1. Each row is answered as an array of the first columns values.
	 */
	private static List<Object[]> rows(String sql, int columns, Object... params) throws ServerArchipelException
	{
		List<Object[]> rows = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				Object[] row = new Object[columns];
				for ( int i = 0; i < columns; i++)
				{
					row[i] = rs.getObject(i + 1);
					// Decimals come back as plain text without trailing zeros, so 12.50 becomes
					// "12.5" and 1E+2 becomes "100". Callers that parse numbers read them from
					// this text.
					if ( row[i] instanceof java.math.BigDecimal )
						row[i] = ((java.math.BigDecimal) row[i]).stripTrailingZeros().toPlainString();
				}
				rows.add(row);
			}
		}
		catch ( SQLException e)
		{
			// If the handler returns rather than throws, the rows read before the failure are
			// still answered.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	/** Writes the AR transactions the condition selects, each row after the prefix, and marks them exported; answers the message. */
	private String exportARTransactions(String condition, int exportStatus, String name, String settingCode, Object prefix, Object... params)
			throws ServerArchipelException
	{
		List<String> lines = new ArrayList<>();
		// Ordering by date, then id, keeps the file order stable between runs. The left joins keep
		// transactions without a customer or type, with those fields null.
		List<Object[]> transactions = rows(AR_ROWS + condition + " order by AT.ARTRANSACTIONDATE, AT.ARTRANSACTION_ID", 8, params);
		for ( Object[] at : transactions)
			lines.add(BillingExportFile.join(prefix, at[1], at[2], at[3], at[4], at[5], at[6]));
		// The file is written before any transaction is marked. If writing throws, nothing is
		// marked, and the same rows are picked up by the next run.
		File file = BillingExportFile.write(BillingExportFile.newFile(BillingExportFile.folder(systemSettingsAndModulesMgr, settingCode), name, "txt"), lines);
		// Only the ids read above are marked, so a transaction added after the select keeps its
		// status for the next run.
		for ( Object[] at : transactions)
			BillingExportFile.update("update ARTRANSACTION set EXPORTSTATUS = ? where ARTRANSACTION_ID = ?", exportStatus, at[0]);
		// For example: "3 transactions exported to " followed by the written file's path.
		return transactions.size() + " transactions exported to " + file.getPath();
	}

	/**
	 * The status is always 0. The keys differ per caller: Sun and BGG use 4 and 5, Mamut uses 3
	 * and 4, Exchecker uses 6 and 7.
	 */
	private static Map<Integer, Object> answer(int statusKey, int messageKey, String message)
	{
		Map<Integer, Object> map = new HashMap<>();
		map.put(statusKey, Integer.valueOf(0));
		map.put(messageKey, message);
		return map;
	}

	@Override
	public Map<Integer, Object> exportToFinanceSun(long systemUserID, int period) throws ServerArchipelException
	{
		return answer(4, 5, exportARTransactions("AT.EXPORTSTATUS = 0", EXPORTED_FINANCE, "FinanceSun", "BOOKKEEPINGEXPORTPATH", period));
	}

	@Override
	public Map<Integer, Object> exportToBGG(long systemUserID, int period) throws ServerArchipelException
	{
		return answer(4, 5, exportARTransactions("AT.EXPORTSTATUS = 0", EXPORTED_FINANCE, "BGG", "BOOKKEEPINGEXPORTPATH", period));
	}

	@Override
	public Map<Integer, Object> exportARToMamut(long systemUserID) throws ServerArchipelException
	{
		return answer(3, 4, exportARTransactions("AT.EXPORTSTATUS = 0", EXPORTED_FINANCE, "Mamut", "BOOKKEEPINGEXPORTPATH", ""));
	}

	/** The AR transactions of the report run (REPORTPARAM rows, the transaction's id as number 1), with the division's letter. */
	@Override
	public Map<Integer, Object> exportARExchecker(long reportRunID, String divisionCode, long systemUserID) throws ServerArchipelException, SQLException
	{
		// Not limited to EXPORTSTATUS 0, so rerunning a report run writes its transactions again.
		// The division code takes the prefix place.
		Map<Integer, Object> map = answer(6, 7, exportARTransactions("AT.ARTRANSACTION_ID in (select NUMBER1_VALUE from REPORTPARAM where REPORTPARAM_ID = ?)",
				EXPORTED_FINANCE, "Exchecker", "BOOKKEEPINGEXPORTPATH", divisionCode, reportRunID));
		// Key 5 is present with a null value.
		map.put(5, null);
		// the caller's boundary does not commit: the export keeps its marks, as the DAL's own procedures commit their work
		Transaction.commit();
		return map;
	}

	/** The AR transactions not exported yet when exportInvoices is Y, and the customers of the AR transactions exported to PocWin4 when exportCustomers is Y. */
	@Override
	public void exportToPocWin4(long systemUserID, String exportCustomers, String exportInvoices) throws ServerArchipelException, SQLException
	{
		// These are marked 8, not 7, so the finance exports no longer select them, and the reverse
		// holds as well.
		if ( "Y".equals(exportInvoices) )
			exportARTransactions("AT.EXPORTSTATUS = 0", EXPORTED_POCWIN4, "PocWin4Invoices", "BOOKKEEPINGEXPORTPATH", "");
		if ( "Y".equals(exportCustomers) )
		{
			List<String> lines = new ArrayList<>();
			// This covers every customer with any transaction marked 8, not only those just
			// exported. It runs after the invoice export, so those are included.
			for ( Object[] customer : rows("select distinct C.CUSTOMERNUMBER, C.NAME from CUSTOMER C join ARTRANSACTION AT on AT.BILLTOCUSTOMER_LINK_ID = C.CUSTOMER_ID"
					+ " where AT.EXPORTSTATUS = ? order by C.CUSTOMERNUMBER", 2, EXPORTED_POCWIN4))
				lines.add(BillingExportFile.join(customer[0], customer[1]));
			BillingExportFile.write(BillingExportFile.newFile(BillingExportFile.folder(systemSettingsAndModulesMgr, "BOOKKEEPINGEXPORTPATH"), "PocWin4Customers", "txt"),
					lines);
		}
	}

	/**
	 * The invoices of the business unit codes, customer numbers and invoice dates given (open ends
	 * when not given), only those not exported yet when asked: number, date, customer number,
	 * amount excluding VAT, amount to pay.
	 */
	@Override
	public void exportInvoiceData(boolean notExported, String minBUCode, String maxBUCode, long minCustomer, long maxCustomer, Date minDate, Date maxDate,
			long absLogProcessJobID) throws ServerArchipelException
	{
		// A max customer of 0 or less leaves the upper end open. Params are added in the same
		// order as their placeholders, so the two must change together.
		List<Object> params = new ArrayList<>(List.of(minCustomer, maxCustomer > 0 ? maxCustomer : Long.MAX_VALUE));
		StringBuilder sql = new StringBuilder("select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE, C.CUSTOMERNUMBER, IH.TOTALAMOUNTEXCLVAT, IH.PAYTHISAMOUNT"
				+ " from INVOICEHEADER IH join CUSTOMER C on C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID left join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID"
				+ " where IH.DOCUMENTTYPE = 1 and C.CUSTOMERNUMBER between ? and ?");
		// A business unit bound drops invoices without a business unit, because the left-joined
		// BU.CODE is then null.
		if ( minBUCode != null && !minBUCode.isEmpty() )
		{
			sql.append(" and BU.CODE >= ?");
			params.add(minBUCode);
		}
		if ( maxBUCode != null && !maxBUCode.isEmpty() )
		{
			sql.append(" and BU.CODE <= ?");
			params.add(maxBUCode);
		}
		if ( minDate != null )
		{
			sql.append(" and IH.INVOICEDATE >= ?");
			params.add(minDate);
		}
		if ( maxDate != null )
		{
			sql.append(" and IH.INVOICEDATE <= ?");
			params.add(maxDate);
		}
		if ( notExported )
		{
			sql.append(" and not exists (select 1 from INVOICEEXPORT X where X.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and X.EXPORTSYSTEM = ?)");
			params.add(EXPORT_SYSTEM_INVOICEDATA);
		}
		List<Object[]> invoices = rows(sql.append(" order by IH.INVOICENUMBER").toString(), 6, params.toArray());
		List<String> lines = new ArrayList<>();
		for ( Object[] invoice : invoices)
			lines.add(BillingExportFile.join(invoice[1], invoice[2], invoice[3], invoice[4], invoice[5]));
		// The file is written before the records, so a failed write records nothing.
		BillingExportFile.write(BillingExportFile.newFile(BillingExportFile.folder(systemSettingsAndModulesMgr, "INVOICEEXPORTPATH"), "InvoiceData", "txt"), lines);
		for ( Object[] invoice : invoices)
		{
			// Delete then insert keeps one INVOICEEXPORT row per invoice and system, carrying the
			// latest export date, also when already exported invoices are exported again.
			BillingExportFile.update("delete from INVOICEEXPORT where INVOICEHEADER_ID = ? and EXPORTSYSTEM = ?", invoice[0], EXPORT_SYSTEM_INVOICEDATA);
			BillingExportFile.update("insert into INVOICEEXPORT (INVOICEHEADER_ID, EXPORTSYSTEM, EXPORTDATE) values (?, ?, ?)", invoice[0], EXPORT_SYSTEM_INVOICEDATA,
					new Date(System.currentTimeMillis()));
		}
		// the caller's boundary does not commit: the export keeps its records, as the DAL's own procedures commit their work
		Transaction.commit();
	}

	/** The selected invoices (or their ids) wait to be sent as OIOUBL again. */
	@Override
	public void updateInvoiceHeaderEdiInfoForResendOIOUBL(ArrayList selectedInvoices) throws ServerArchipelException
	{
		for ( Object invoice : selectedInvoices)
		{
			// Elements are either InvoiceHeader or Number; any other element fails the cast.
			long id = invoice instanceof InvoiceHeader ? ((InvoiceHeader) invoice).getID() : ((Number) invoice).longValue();
			// An update count of 0 means the invoice has no row yet, so one is inserted.
			if ( BillingExportFile.update("update INVOICEOIOUBL set SENT = 0 where INVOICEHEADER_ID = ?", id) == 0 )
				BillingExportFile.update("insert into INVOICEOIOUBL (INVOICEHEADER_ID, SENT) values (?, 0)", id);
		}
	}

	/** Each invoice waiting in INVOICEOIOUBL as a UBL invoice document (number, date, customer, amounts), marked sent. */
	@Override
	public void exportInvoicesOIOUBL(long absLogProcessJobPartID) throws ServerArchipelException, SQLException
	{
		String folder = BillingExportFile.folder(systemSettingsAndModulesMgr, "OIOUBLEXPORTPATH");
		for ( Object[] invoice : rows("select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE, C.CUSTOMERNUMBER, C.NAME, IH.TOTALAMOUNTEXCLVAT, IH.PAYTHISAMOUNT"
				+ " from INVOICEOIOUBL O join INVOICEHEADER IH on IH.INVOICEHEADER_ID = O.INVOICEHEADER_ID left join CUSTOMER C on C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID"
				+ " where O.SENT = 0 order by IH.INVOICENUMBER", 7))
		{
			List<String> lines = new ArrayList<>();
			lines.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			lines.add("<Invoice xmlns=\"urn:oasis:names:specification:ubl:schema:xsd:Invoice-2\" xmlns:cbc=\"urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2\""
					+ " xmlns:cac=\"urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2\">");
			lines.add("  <cbc:ID>" + invoice[1] + "</cbc:ID>");
			// A null invoice date gives an empty IssueDate.
			lines.add("  <cbc:IssueDate>" + (invoice[2] != null ? new java.text.SimpleDateFormat("yyyy-MM-dd").format(invoice[2]) : "") + "</cbc:IssueDate>");
			lines.add("  <cac:AccountingCustomerParty><cac:Party><cac:PartyIdentification><cbc:ID>" + invoice[3] + "</cbc:ID></cac:PartyIdentification>"
					+ "<cac:PartyName><cbc:Name>" + xml(invoice[4]) + "</cbc:Name></cac:PartyName></cac:Party></cac:AccountingCustomerParty>");
			// The amounts are inserted as given; rows answers them as plain text such as "1250.5".
			lines.add("  <cac:LegalMonetaryTotal><cbc:LineExtensionAmount>" + invoice[5] + "</cbc:LineExtensionAmount><cbc:PayableAmount>" + invoice[6]
					+ "</cbc:PayableAmount></cac:LegalMonetaryTotal>");
			lines.add("</Invoice>");
			// Each invoice is marked right after its own file. A failure partway leaves the
			// earlier invoices marked sent and the rest waiting.
			BillingExportFile.write(new File(folder, "OIOUBL_" + invoice[1] + ".xml"), lines);
			BillingExportFile.update("update INVOICEOIOUBL set SENT = 1 where INVOICEHEADER_ID = ?", invoice[0]);
		}
	}

	private static String xml(Object value)
	{
		// "&" is replaced first so the "&" of "&lt;" and "&gt;" is not escaped again. Quotes are
		// left, as the value only goes into element text.
		return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static ArrayList<InvoiceHeader> headers(List<Object[]> rows)
	{
		ArrayList<InvoiceHeader> headers = new ArrayList<>();
		for ( Object[] row : rows)
		{
			// rows answers numbers as text and the DATE column as a timestamp
			InvoiceHeader ih = new InvoiceHeader(Long.parseLong(String.valueOf(row[0])));
			// A null invoice number becomes 0.
			ih.setInvoiceNumber(row[1] != null ? Long.parseLong(String.valueOf(row[1])) : 0);
			ih.setInvoiceDate(row[2] != null ? new Date(((java.util.Date) row[2]).getTime()) : null);
			headers.add(ih);
		}
		return headers;
	}

	/** The invoices of the consolidated invoice. */
	@Override
	public ArrayList getChildInvoicesForPrintInvoiceJob(long consInvoiceID) throws ServerArchipelException
	{
		return headers(rows("select INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE from INVOICEHEADER where PARENTINVOICEHEADER_ID = ? order by INVOICENUMBER", 3, consInvoiceID));
	}

	/**
	 * The invoices not printed yet of the print jobs (ids as codes) and business unit codes given
	 * (open ends when not given), dated between the dates.
	 */
	@Override
	public ArrayList getInvoicesForPrintInvoiceJob(String code1, String code2, String code3, String code4, long id5, Date date6, Date date7) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		// An invoice without an INVOICEPRINT row counts as not printed. A job bound excludes such
		// invoices, because P.INVOICEJOB_ID is then null.
		StringBuilder sql = new StringBuilder("select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE from INVOICEHEADER IH left join INVOICEPRINT P"
				+ " on P.INVOICEHEADER_ID = IH.INVOICEHEADER_ID left join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID"
				+ " where IH.DOCUMENTTYPE = 1 and coalesce(P.PRINTED, 0) = 0");
		// Codes 1 and 2 bound the print job id and are parsed as numbers after trimming, so
		// non-numeric text throws NumberFormatException. Codes 3 and 4 bound the business unit
		// code as text.
		String[][] ranges = { {"P.INVOICEJOB_ID", code1, ">="}, {"P.INVOICEJOB_ID", code2, "<="}, {"BU.CODE", code3, ">="}, {"BU.CODE", code4, "<="}};
		for ( String[] range : ranges)
			if ( range[1] != null && !range[1].isEmpty() )
			{
				sql.append(" and ").append(range[0]).append(' ').append(range[2]).append(" ?");
				params.add(range[0].startsWith("P.") ? (Object) Long.valueOf(range[1].trim()) : range[1]);
			}
		if ( date6 != null )
		{
			sql.append(" and IH.INVOICEDATE >= ?");
			params.add(date6);
		}
		if ( date7 != null )
		{
			sql.append(" and IH.INVOICEDATE <= ?");
			params.add(date7);
		}
		return headers(rows(sql.append(" order by IH.INVOICENUMBER").toString(), 3, params.toArray()));
	}
}
