/*
 * Builds weekly turnover forecasts per customer from last year's invoice lines.
 * initializeGeneralData checks the week range and fills in defaults for the forecast date and
 * business unit. doGenerate then loads the customer's lines for the same weeks a year earlier in
 * one query. For each week it splits them with weekTurnover into amounts per turnover group and
 * stores one forecast header with a line per group. weekStart maps a year and an ISO week to that
 * week's Monday.
 */
package obvatia.bl.invgen;

import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.TurnoverForecastHeader;
import obvatia.bl.billing.TurnoverForecastLine;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDTurnoverForecastHeader;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

/**
 * Turnover forecast: for each customer and each week of the year from the from week to the to week,
 * the expected turnover per turnover group is what the customer's finalized invoice lines gave in
 * the same week a year earlier (a line counts for the part of its invoice period in that week).
 * A week already forecast is kept with skip, else made again.
 */
@Service
@Scope("prototype")
public class InvoiceGeneratorTurnoverForecast extends AbstractInvoiceGeneratorPerCustomer<Customer> {

	private IPDTurnoverForecastHeader pdTurnoverForecastHeader;

	private InvoiceParametersForTurnoverDTO turnoverParam() {
		return (InvoiceParametersForTurnoverDTO) invoiceParametersForGlobalUseDTO;
	}

	@Override
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		InvoiceParametersForTurnoverDTO dto = (InvoiceParametersForTurnoverDTO) param;
		// Weeks must lie in 1 to 53 with from not after to. Example: 10 - 5 fails, while 52 - 53
		// passes even when last year has only 52 weeks, because weekStart clamps 53 to 52.
		if (dto.getFromWeekNo() < 1 || dto.getToWeekNo() > 53 || dto.getFromWeekNo() > dto.getToWeekNo()) {
			writeErrorLOG("Weeks " + dto.getFromWeekNo() + " - " + dto.getToWeekNo() + " of " + dto.getYear() + " are no valid week range");
			return false;
		}
		if (dto.getForecastDate() == null) {
			// Without a forecast date, today's date is used.
			dto.setForecastDate(Date.valueOf(LocalDate.now()));
		}
		if (dto.getBusinessUnit() == null) {
			dto.setBusinessUnit(session.getCurrentBusinessUnit());
		}
		return true;
	}

	/** the Monday of the ISO week of the year, or of the year's last week for a week past it */
	static LocalDate weekStart(int year, int week) {
		LocalDate jan4 = LocalDate.of(year, 1, 4);
		// 4 January always lies in ISO week 1, so the maximum of week-of-week-based-year at that
		// date is the year's week count, 52 or 53.
		int lastWeek = (int) jan4.range(WeekFields.ISO.weekOfWeekBasedYear()).getMaximum();
		// Setting the week keeps the weekday of 4 January, and with(DayOfWeek.MONDAY) then moves
		// within that ISO week to its Monday.
		return jan4.with(WeekFields.ISO.weekOfWeekBasedYear(), Math.min(week, lastWeek)).with(DayOfWeek.MONDAY);
	}

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(Customer customer) throws ServerArchipelException {
		InvoiceParametersForTurnoverDTO dto = turnoverParam();
		BusinessUnit businessUnit = dto.getBusinessUnit();
		writeMessageLOG("Process Customer " + customer.getNumber());
		// Amounts are rounded to the currency's invoice decimals, or to 2 when the customer has no
		// currency.
		int decimals = customer.getCurrency() != null ? customer.getCurrency().getInvoiceAmountDecimals() : 2;
		// One query covers the Monday of the from week to the Sunday of the to week a year
		// earlier; each week is then cut from these lines in memory. With the clamp, forecast
		// weeks 52 and 53 both read last year's week 52.
		List<InvoiceLine> invoiced = pdTurnoverForecastHeader.getInvoicedTurnover(customer.getID(),
				Date.valueOf(weekStart(dto.getYear() - 1, dto.getFromWeekNo())), Date.valueOf(weekStart(dto.getYear() - 1, dto.getToWeekNo()).plusDays(6)));
		for (int week = dto.getFromWeekNo(); week <= dto.getToWeekNo(); week++) {
			// An existing forecast is kept when skip is set; otherwise it is removed first, so the
			// week is replaced rather than doubled.
			if (pdTurnoverForecastHeader.existsForecast(businessUnit.getID(), customer.getID(), dto.getYear(), week)) {
				if (dto.isSkip()) {
					writeMessageLOG("\t\tWeek " + week + ": forecast kept");
					continue;
				}
				pdTurnoverForecastHeader.removeForecast(businessUnit.getID(), customer.getID(), dto.getYear(), week);
			}
			Map<Long, Double> amountPerTurnoverGroup = weekTurnover(invoiced, weekStart(dto.getYear() - 1, week));
			// A week with no turnover gets no header; a forecast removed above for that week stays
			// removed.
			if (amountPerTurnoverGroup.isEmpty()) {
				writeDebugMessage(2, "\t\tWeek " + week + ": no turnover to forecast");
				continue;
			}
			TurnoverForecastHeader forecast = new TurnoverForecastHeader();
			forecast.setBusinessUnit(businessUnit);
			forecast.setCustomer(customer);
			forecast.setYear(dto.getYear());
			forecast.setWeek(week);
			forecast.setForecastDate(dto.getForecastDate());
			for (Map.Entry<Long, Double> entry : amountPerTurnoverGroup.entrySet()) {
				TurnoverForecastLine line = new TurnoverForecastLine();
				line.setTurnoverGroup(new TurnoverGroup(entry.getKey()));
				// Each group's total is rounded once, after all shares are summed.
				line.setAmount(ABSNumberUtils.round(entry.getValue(), decimals));
				forecast.getLines().add(line);
			}
			pdTurnoverForecastHeader.createForecast(forecast);
		}
		incrementProgressBar();
		// A forecast makes no invoices, so an empty list is returned.
		return new ArrayList<>();
	}

	/** The amounts per turnover group of the lines for the week: each line's amount times the share of its invoice period's days in the week. */
	static Map<Long, Double> weekTurnover(List<InvoiceLine> lines, LocalDate weekStart) {
		LocalDate weekEnd = weekStart.plusDays(6);
		Map<Long, Double> amounts = new LinkedHashMap<>();
		for (InvoiceLine line : lines) {
			InvoiceHeader header = line.getInvoiceHeader();
			// A missing start or end date falls back to the invoice date.
			LocalDate start = (header.getStartDate() != null ? header.getStartDate() : header.getInvoiceDate()).toLocalDate();
			LocalDate end = (header.getEndDate() != null ? header.getEndDate() : header.getInvoiceDate()).toLocalDate();
			// An end before the start is treated as a one-day period at the start.
			if (end.isBefore(start)) {
				end = start;
			}
			LocalDate from = start.isAfter(weekStart) ? start : weekStart;
			LocalDate to = end.isBefore(weekEnd) ? end : weekEnd;
			if (to.isBefore(from)) {
				continue;
			}
			// Both ends are counted as whole days, hence the +1. Example: a line of 300 over a
			// 30-day period with 7 of those days in the week gives 300 × 7 / 30 = 70. A one-day
			// period inside the week keeps its whole amount.
			double share = (double) (ChronoUnit.DAYS.between(from, to) + 1) / (ChronoUnit.DAYS.between(start, end) + 1);
			// Shares are summed per turnover group id; the LinkedHashMap keeps groups in
			// first-seen order, which becomes the order of the forecast lines.
			amounts.merge(line.getTurnoverGroup().getID(), line.getAmount() * share, Double::sum);
		}
		return amounts;
	}

	/** A forecast takes no invoice numbers. */
	@Override
	protected void lockSequences() throws ServerArchipelException {
		writeDebugMessage(4, "No sequences to lock for a turnover forecast");
	}

	@Override
	protected void startOperations(List<Customer> customers) throws ServerArchipelException {
		InvoiceParametersForTurnoverDTO dto = turnoverParam();
		writeMessage("Turnover forecast " + dto.getYear() + " weeks " + dto.getFromWeekNo() + " - " + dto.getToWeekNo() + " for " + customers.size()
				+ " customers");
	}

	@Override
	protected void endOperations(List<Customer> customers) throws ServerArchipelException {
		// Counts every customer passed in, including those that got no forecast week.
		writeMessage("Turnover forecast made for " + customers.size() + " customers");
	}
}
