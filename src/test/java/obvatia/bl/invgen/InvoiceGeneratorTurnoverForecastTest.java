/*
 * Tests the turnover forecast: the start date of a numbered week, and the share of invoice-line
 * amounts that falls inside that week, per turnover group. It also tests creating, finding and
 * removing a stored forecast through IPDTurnoverForecastHeader. Unlike the other tests here there
 * is no fixture or session; only the transaction is ended after each test.
 */
package obvatia.bl.invgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.TurnoverForecastHeader;
import obvatia.bl.billing.TurnoverForecastLine;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDTurnoverForecastHeader;

public class InvoiceGeneratorTurnoverForecastTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
	}

	/**
	 * Builds an unsaved line whose header ID 1 only carries the invoice period; the week
	 * calculation reads the period and amount from it.
	 */
	private static InvoiceLine line(long turnoverGroupID, double amount, String start, String end)
	{
		InvoiceHeader header = new InvoiceHeader(1);
		header.setStartDate(Date.valueOf(start));
		header.setEndDate(Date.valueOf(end));
		InvoiceLine line = new InvoiceLine();
		line.setInvoiceHeader(header);
		line.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
		line.setAmount(amount);
		return line;
	}

	@Test
	public void aWeekGetsTheShareOfEachInvoicePeriodItCovers()
	{
		// Week 10 of 2025 starts on Monday 3 March, as the next assertion requires.
		LocalDate week = InvoiceGeneratorTurnoverForecast.weekStart(2025, 10);
		assertEquals(LocalDate.of(2025, 3, 3), week);
		// Group 1: 280 over 28 days (1 to 28 March) is 10 per day, and the week's 7 days inside
		// give 70; the second line lies wholly in the week and adds 70, for 140 in total. Group
		// 2's period starts the next week.
		Map<Long, Double> amounts = InvoiceGeneratorTurnoverForecast.weekTurnover(Arrays.asList(
				line(1, 280, "2025-03-01", "2025-03-28"),
				line(1, 70, "2025-03-03", "2025-03-09"),
				line(2, 50, "2025-03-10", "2025-03-16")), week);
		assertEquals(140, amounts.get(1L), 1e-9);
		// A group with no share in the week is left out of the map, not given 0.
		assertFalse(amounts.containsKey(2L));
	}

	@Test
	public void aForecastIsStoredPerCustomerAndWeekAndCanBeRemoved() throws Exception
	{
		IPDTurnoverForecastHeader pd = Main.getBean(IPDTurnoverForecastHeader.class);
		BusinessUnit businessUnit = new BusinessUnit(8101);
		TurnoverForecastHeader forecast = new TurnoverForecastHeader();
		forecast.setBusinessUnit(businessUnit);
		forecast.setCustomer(new Customer(8102));
		forecast.setYear(2026);
		forecast.setWeek(12);
		forecast.setForecastDate(Date.valueOf("2026-03-01"));
		TurnoverForecastLine forecastLine = new TurnoverForecastLine();
		forecastLine.setTurnoverGroup(new TurnoverGroup(3));
		forecastLine.setAmount(42);
		forecast.getLines().add(forecastLine);
		// Stores the header and its one line, with turnover group 3 and amount 42, for business
		// unit 8101, customer 8102 and week 12 of 2026.
		pd.createForecast(forecast);

		assertTrue(pd.existsForecast(8101, 8102, 2026, 12));
		// The week range 10 to 12 includes the stored week 12, while 13 to 20 does not.
		assertTrue(pd.hasTurnoverGroups(businessUnit, 2026, 10, 12));
		assertFalse(pd.hasTurnoverGroups(businessUnit, 2026, 13, 20));
		pd.removeForecast(8101, 8102, 2026, 12);
		assertFalse(pd.existsForecast(8101, 8102, 2026, 12));
		// After removal, the range that found the forecast no longer does.
		assertFalse(pd.hasTurnoverGroups(businessUnit, 2026, 10, 12));
	}
}
