package obvatia.dal.product;

import java.util.ArrayList;

import obvatia.bl.billing.DTOExportData;
import obvatia.exceptions.ServerArchipelException;

/** The week statistics (revenue per bill-to customer, week and year) accumulated from finalized invoices. */
public interface IPDWeekStatistics
{
	/** Adds the finalized invoices' amounts to the statistics of their weeks (revenue invoices when generateRevenueInvoices). */
	void fillWeekStatistics(ArrayList invoiceHeaders, boolean generateRevenueInvoices) throws ServerArchipelException;

	/** The statistics of the business units and bill-to customer range for the week of the year, for export. */
	DTOExportData getRecordsForExportWeekStatistics(ArrayList allBuIDs, long minBillTo, long maxBillTo, int week, int year) throws ServerArchipelException;

	/** As getRecordsForExportWeekStatistics, per week from the first week and year to the last. */
	DTOExportData getRecordsForExportWeekStatisticsPerWeek(ArrayList allBuIDs, long minBillTo, long maxBillTo, int fromWeek, int fromYear, int toWeek, int toYear)
			throws ServerArchipelException;
}
