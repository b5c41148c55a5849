/*
 * Keeps running weekly totals of invoices and reads them back for export. fillWeekStatistics adds
 * each invoice's amount excluding VAT, and a count of one, to the row keyed by business unit,
 * bill-to customer number, ISO week-year, week and revenue flag. It tries an update first and
 * inserts only when no row matched. The export methods read those rows for a bill-to range and a
 * span of weeks, optionally limited to given business units, into a DTOExportData whose columns
 * follow COLUMNS. Every statement runs on the current Transaction's connection.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.DTOExportData;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The week statistics (WEEKSTATISTICS): per business unit, bill-to customer, ISO year and week of the
 * invoice date, and revenue (test) invoices apart, the amount excluding VAT and the number of the
 * finalized invoices.
 */
@Repository
public class PDWeekStatistics implements IPDWeekStatistics
{
	/**
	 * This order sets both the select list and the cells of each exported row, so names and values
	 * stay aligned.
	 */
	private static final List<String> COLUMNS = Arrays.asList("BUSINESSUNIT_ID", "BILLTOCUSTOMERNUMBER", "YEAR", "WEEK", "REVENUE", "AMOUNT", "INVOICES");

	private IPDInvoiceHeader pdInvoiceHeader;

	@Override
	public void fillWeekStatistics(ArrayList invoiceHeaders, boolean generateRevenueInvoices) throws ServerArchipelException
	{
		if (invoiceHeaders == null)
			return;
		for (Object element : invoiceHeaders)
		{
			// An element may be a header or a bare id. An id becomes an unloaded header, whose
			// null invoice date then triggers the load below.
			InvoiceHeader invoice = element instanceof InvoiceHeader ? (InvoiceHeader) element : new InvoiceHeader(((Number) element).longValue());
			if (invoice.getInvoiceDate() == null)
				pdInvoiceHeader.load(invoice);
			// The key needs both the date and the business unit, so invoices still missing either
			// after loading are skipped.
			if (invoice.getInvoiceDate() == null || invoice.getInvoiceBusinessUnit() == null)
				continue;
			Calendar cal = Calendar.getInstance();
			// Four minimal days with Monday as the first day gives ISO weeks. A Friday that is 1
			// January therefore falls in the last week of the previous week-year, which
			// getWeekYear reports instead of the calendar year.
			cal.setMinimalDaysInFirstWeek(4);
			cal.setFirstDayOfWeek(Calendar.MONDAY);
			cal.setTime(invoice.getInvoiceDate());
			// The debtor is preferred over the customer. A number of 0 on a present party means
			// the header holds only its id, so the number is looked up. With neither party, the
			// key uses 0.
			long billTo = invoice.getDebtor() != null ? invoice.getDebtor().getNumber() : invoice.getCustomer() != null ? invoice.getCustomer().getNumber() : 0;
			if (billTo == 0 && (invoice.getDebtor() != null || invoice.getCustomer() != null))
				billTo = customerNumber(invoice.getDebtor() != null ? invoice.getDebtor().getID() : invoice.getCustomer().getID());
			// The key order matches the last five placeholders of both the update and the insert,
			// which update binds from index 3 on.
			Object[] key = { invoice.getInvoiceBusinessUnit().getID(), billTo, cal.getWeekYear(), cal.get(Calendar.WEEK_OF_YEAR), generateRevenueInvoices ? 1 : 0 };
			if (update("update WEEKSTATISTICS set AMOUNT = AMOUNT + ?, INVOICES = INVOICES + 1, TIMESTAMP = ? where BUSINESSUNIT_ID = ? and BILLTOCUSTOMERNUMBER = ? "
					+ "and YEAR = ? and WEEK = ? and REVENUE = ?", invoice.getTotalAmountExclVAT(), key) == 0)
				update("insert into WEEKSTATISTICS (AMOUNT, INVOICES, TIMESTAMP, BUSINESSUNIT_ID, BILLTOCUSTOMERNUMBER, YEAR, WEEK, REVENUE) values (?, 1, ?, ?, ?, ?, ?, ?)",
						invoice.getTotalAmountExclVAT(), key);
		}
	}

	@Override
	public DTOExportData getRecordsForExportWeekStatistics(ArrayList allBuIDs, long minBillTo, long maxBillTo, int week, int year) throws ServerArchipelException
	{
		// A single week is a span from that week to itself.
		return getRecordsForExportWeekStatisticsPerWeek(allBuIDs, minBillTo, maxBillTo, week, year, week, year);
	}

	@Override
	public DTOExportData getRecordsForExportWeekStatisticsPerWeek(ArrayList allBuIDs, long minBillTo, long maxBillTo, int fromWeek, int fromYear, int toWeek, int toYear)
			throws ServerArchipelException
	{
		DTOExportData data = new DTOExportData();
		data.setColumnNames(new ArrayList<>(COLUMNS));
		// Year and week are compared as one number, YEAR * 100 + WEEK. For example, week 52 of
		// year 10 gives 1052 and week 1 of year 11 gives 1101, so a span across a year end stays
		// ordered.
		StringBuilder sql = new StringBuilder("select " + String.join(", ", COLUMNS) + " from WEEKSTATISTICS where BILLTOCUSTOMERNUMBER between ? and ? "
				+ "and YEAR * 100 + WEEK between ? and ?");
		// A null or empty list adds no unit filter, so every unit is returned; otherwise one
		// placeholder is added per id.
		if (allBuIDs != null && !allBuIDs.isEmpty())
		{
			sql.append(" and BUSINESSUNIT_ID in (");
			for (int i = 0; i < allBuIDs.size(); i++)
				sql.append(i > 0 ? ", ?" : "?");
			sql.append(")");
		}
		sql.append(" order by BUSINESSUNIT_ID, BILLTOCUSTOMERNUMBER, YEAR, WEEK, REVENUE");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql.toString());
			int index = 1;
			stmt.setLong(index++, minBillTo);
			// A maximum of 0 or less means no upper bound on the bill-to number.
			stmt.setLong(index++, maxBillTo > 0 ? maxBillTo : Long.MAX_VALUE);
			stmt.setInt(index++, fromYear * 100 + fromWeek);
			stmt.setInt(index++, toYear * 100 + toWeek);
			// The ids bind after the four range values, in list order, matching the placeholders
			// appended to the SQL.
			if (allBuIDs != null)
				for (Object buID : allBuIDs)
					stmt.setLong(index++, ((Number) buID).longValue());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Object[] row = new Object[COLUMNS.size()];
				for (int i = 0; i < row.length; i++)
					row[i] = rs.getObject(i + 1);
				data.getRows().add(row);
			}
		}
		catch (SQLException e)
		{
			// If the handler returns, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return data;
	}

	/** The number of the customer (of a header loaded with its customers' ids only). */
	private static long customerNumber(long customerID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select CUSTOMERNUMBER from CUSTOMER where CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// A customer id without a row gives 0, which then stays the bill-to in the key.
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** Runs the statement with the amount, the time and the key values; returns the rows changed. */
	private static int update(String sql, double amount, Object[] key) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setDouble(1, amount);
			// Both statements place the amount at 1 and the timestamp at 2, so the five key values
			// follow at 3 to 7.
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			for (int i = 0; i < key.length; i++)
				stmt.setObject(i + 3, key[i]);
			return stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// A failure that the handler lets through answers 0, which makes fillWeekStatistics go
			// on to the insert.
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
