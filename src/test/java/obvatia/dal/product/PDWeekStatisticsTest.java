/*
 * Checks that invoice totals are gathered per week and bill-to customer. Three invoices built in
 * memory go through fillWeekStatistics, and the stored weeks are then read back through the
 * single-week export and the week-range export. The server starts once per class, and each test's
 * transaction is ended with false after the test.
 */
package obvatia.dal.product;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.DTOExportData;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.Transaction;

public class PDWeekStatisticsTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@After
	public void rollBack()
	{
		Transaction.end(false);
	}

	/**
	 * All invoices share business unit 880001 and customer 880002/4711, so they differ only by
	 * date and amount.
	 */
	private static InvoiceHeader invoice(String date, double amount)
	{
		InvoiceHeader invoice = new InvoiceHeader(1);
		invoice.setInvoiceDate(Date.valueOf(date));
		invoice.setInvoiceBusinessUnit(new BusinessUnit(880001));
		invoice.setCustomer(new Customer(880002, 4711));
		invoice.setTotalAmountExclVAT(amount);
		return invoice;
	}

	@Test
	public void theInvoicesOfAWeekAddUpPerBillToCustomer() throws Exception
	{
		IPDWeekStatistics pd = Main.getBean(IPDWeekStatistics.class);
		ArrayList<InvoiceHeader> invoices = new ArrayList<>();
		// 2026-01-05 and 2026-01-07 fall in week 2 and 2026-01-12 falls in week 3, so week 2
		// should sum 100 + 50 = 150 over two invoices.
		invoices.add(invoice("2026-01-05", 100));
		invoices.add(invoice("2026-01-07", 50));
		invoices.add(invoice("2026-01-12", 20));
		pd.fillWeekStatistics(invoices, false);

		ArrayList<Long> bus = new ArrayList<>();
		bus.add(880001L);
		DTOExportData week2 = pd.getRecordsForExportWeekStatistics(bus, 4711, 4711, 2, 2026);
		assertEquals(1, week2.getRows().size());
		// Column 5 of the row is read as the summed amount and column 6 as the invoice count.
		assertEquals(150.0, ((Number) week2.getRows().get(0)[5]).doubleValue(), 0.001);
		assertEquals(2, ((Number) week2.getRows().get(0)[6]).intValue());
		// Weeks 1 to 3 hold rows only for weeks 2 and 3, hence two rows.
		assertEquals(2, pd.getRecordsForExportWeekStatisticsPerWeek(bus, 0, 0, 1, 2026, 3, 2026).getRows().size());
	}
}
