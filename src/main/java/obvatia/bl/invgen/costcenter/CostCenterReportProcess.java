package obvatia.bl.invgen.costcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;

/** The cost center report records of an invoice line: its quantity per cost center and week. */
@Service
public class CostCenterReportProcess {

	/** Adds the quantity to the record of the cost center and week, making one when there is none. */
	@SuppressWarnings("unchecked")
	public void insertOrUpdateCostCenterReport(List costCenterReportLines, CostCenter costCenter, int year, int week, double quantity) {
		for (Object o : costCenterReportLines) {
			CostCenterReport report = (CostCenterReport) o;
			// Records match on cost center ID (two nulls match), then on year and week. Only the
			// first match is updated.
			if (sameCostCenter(report.getCostCenter(), costCenter) && report.getYear() == year && report.getWeek() == week) {
				report.setQuantity(report.getQuantity() + quantity);
				return;
			}
		}
		CostCenterReport report = new CostCenterReport();
		report.setCostCenter(costCenter);
		report.setYear(year);
		report.setWeek(week);
		report.setQuantity(quantity);
		costCenterReportLines.add(report);
	}

	/** As insertOrUpdateCostCenterReport for the week of the date. */
	public void insertOrUpdateCostCenterReport(List costCenterReportLines, CostCenter costCenter, java.util.Date date, double quantity) {
		// Index 0 is the year and index 1 is the week number of the date.
		int[] yearWeek = ABSDateUtils.getYearWeekNumber(date);
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, yearWeek[0], yearWeek[1], quantity);
	}

	/** As insertOrUpdateCostCenterReport, in the list of the price and budget code. */
	@SuppressWarnings("unchecked")
	public void insertOrUpdateCostCenterReportHTBudget(HashMap costCenterReportLinesPerPrice, CostCenter costCenter, int year, int week,
			double quantity, double price, String budget) {
		// This key has no extra key. Price 12.5 with budget B1 gives "12.5*B1", and a null budget
		// gives "12.5*".
		String key = price + "*" + (budget == null ? "" : budget);
		List lines = (List) costCenterReportLinesPerPrice.get(key);
		if (lines == null) {
			lines = new ArrayList();
			costCenterReportLinesPerPrice.put(key, lines);
		}
		insertOrUpdateCostCenterReport(lines, costCenter, year, week, quantity);
	}

	/**
	 * Rounds the quantities, raises them to the minimum or the delivered quantity when asked, puts the
	 * amounts on the records when asked and returns the total quantity.
	 */
	public double processCostCenterReport(List costCenterReportLines, double price, double discount, int decimals, boolean calculateAmount,
			int priceFactor, boolean useMinimumQty, boolean useDeliveredQty, double coefficient) {
		// A factor of 0 or less is taken as 1, so there is no division by zero.
		int factor = priceFactor <= 0 ? 1 : priceFactor;
		double total = 0;
		for (Object o : costCenterReportLines) {
			CostCenterReport report = (CostCenterReport) o;
			double quantity = ABSNumberUtils.round(report.getQuantity(), decimals);
			// The minimum and the delivered quantity can only raise the quantity, never lower it.
			// For example, rounded 2, minimum 3 and delivered 5 give 5.
			if (useMinimumQty && report.getMinimumQty() > quantity) {
				quantity = report.getMinimumQty();
			}
			if (useDeliveredQty && report.getDeliveredQty() > quantity) {
				quantity = report.getDeliveredQty();
			}
			// The raised quantity is stored, so the record shows what is billed and what the
			// amount is worked out on.
			report.setQuantity(quantity);
			// Otherwise the records keep the amounts they have.
			if (calculateAmount && price != -999.0) {
				report.setAmount(ABSNumberUtils.round(price * coefficient / factor * quantity * (100 - discount) / 100, decimals));
			}
			// This total is of quantities, not of amounts as in processCostCenterInvoice.
			total += quantity;
		}
		return total;
	}

	/** One record for the whole line on the cost center (none without a cost center), with one cost center invoice line. */
	@SuppressWarnings("unchecked")
	public void createDefaultCostCenterRecords(InvoiceLine invoiceLine, CostCenter costCenter, int year, int week) {
		// Without a cost center, the line's cost center lists stay as they were.
		if (costCenter == null) {
			return;
		}
		ArrayList reportLines = new ArrayList();
		CostCenterReport report = new CostCenterReport();
		report.setCostCenter(costCenter);
		report.setYear(year);
		report.setWeek(week);
		report.setQuantity(invoiceLine.getBilledQty());
		report.setAmount(invoiceLine.getAmount());
		reportLines.add(report);
		// This replaces any report records the line had. The same holds for its cost center
		// invoice lines below.
		invoiceLine.setAllCostCenterReportLines(reportLines);
		ArrayList invoiceLines = new ArrayList();
		CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
		ccil.setCostCenter(costCenter);
		ccil.setQuantity(invoiceLine.getBilledQty());
		ccil.setAmount(invoiceLine.getAmount());
		invoiceLines.add(ccil);
		invoiceLine.setAllCostCenterInvoiceLines(invoiceLines);
	}

	/**
	 * Null matches only null. Otherwise the IDs are compared, so two objects of the same cost
	 * center match.
	 */
	static boolean sameCostCenter(CostCenter a, CostCenter b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.getID() == b.getID();
	}
}
