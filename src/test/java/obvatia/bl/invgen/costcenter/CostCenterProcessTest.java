/*
 * Feeds cost center report records and invoice lines through the two process beans, which merge
 * entries with the same key by adding their quantities, then checks the merged counts and the
 * amounts the processing returns and stores.
 */
package obvatia.bl.invgen.costcenter;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.customer.CostCenter;

public class CostCenterProcessTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Test
	public void quantitiesAddUpPerCostCenterAndWeekAndTheAmountsFollowPriceFactorAndDiscount()
	{
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		ArrayList<CostCenterReport> report = new ArrayList<>();
		ArrayList<CostCenterInvoiceLine> invoice = new ArrayList<>();
		// Cost center 1 in week 10 comes twice, so 4 and 2 merge into one record of 6, while week
		// 11 and cost center 2 stay apart, giving the 3 records asserted below.
		ccrp.insertOrUpdateCostCenterReport(report, new CostCenter(1), 2026, 10, 4);
		ccrp.insertOrUpdateCostCenterReport(report, new CostCenter(1), 2026, 10, 2);
		ccrp.insertOrUpdateCostCenterReport(report, new CostCenter(1), 2026, 11, 1);
		ccrp.insertOrUpdateCostCenterReport(report, new CostCenter(2), 2026, 10, 3);
		// Both lines of cost center 1 merge into one: quantity 6 + 1 = 7 and the second count 5 +
		// 1 = 6, read back as the delivered quantity.
		ccil.insertOrUpdateCostCenterInvoice(invoice, new CostCenter(1), 6, 5, true);
		ccil.insertOrUpdateCostCenterInvoice(invoice, new CostCenter(1), 1, 1, true);
		ccil.insertOrUpdateCostCenterInvoice(invoice, new CostCenter(2), 3);

		assertEquals(3, report.size());
		assertEquals(6, report.get(0).getQuantity(), 0);
		// 10 items at 4.00 with price factor 2 and 25 percent discount: 10 * 4.00 / 2 * 0.75 = 15.00
		assertEquals(10, ccrp.processCostCenterReport(report, 4.00, 25, 2, true, 2, false, false, 1.0), 0);
		// the first record: 6 * 4.00 / 2 * 0.75 = 9.00
		assertEquals(9.00, report.get(0).getAmount(), 0.001);

		assertEquals(2, invoice.size());
		assertEquals(7, invoice.get(0).getQuantity(), 0);
		assertEquals(6, invoice.get(0).getDeliveredQuantity());
		// The two lines hold 7 + 3 = 10 items, and 10 * 4.00 / 2 * 0.75 = 15.00.
		assertEquals(15.00, ccil.processCostCenterInvoice(invoice, 4.00, 25, 2, 2, 1.0), 0.001);
	}
}
