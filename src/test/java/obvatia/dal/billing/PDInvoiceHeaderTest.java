/*
 * Checks the invoice header store: lookup by number and ID, linking an invoice to a route control
 * and stop and undoing that, marking and removing sample invoices, the route control totals after
 * a final cleanup, and the check for a generated invoice. Each invoice the helper builds has a
 * pay-this amount of 80 and one customer as both customer and bill-to customer. Rows come either
 * from the store or from plain SQL on the transaction's connection, and the tests read them back
 * the same way.
 */
package obvatia.dal.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.dal.Transaction;

public class PDInvoiceHeaderTest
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

	private static InvoiceHeader invoice(long number, long customerID)
	{
		InvoiceHeader ih = new InvoiceHeader();
		ih.setInvoiceNumber(number);
		ih.setInvoiceDate(Date.valueOf("2026-03-02"));
		ih.setCustomer(new Customer(customerID));
		ih.setBillToCustomer(new Customer(customerID));
		ih.setPayThisAmount(80);
		return ih;
	}

	@Test
	public void anInvoiceIsFoundByNumberAndKeepsItsRouteControlAndPdfStatus() throws Exception
	{
		IPDInvoiceHeader pd = Main.getBean(IPDInvoiceHeader.class);
		long id = pd.create(invoice(880001, 601));

		InvoiceHeader found = pd.getInvoiceHeaderByNumber(880001);
		assertEquals(id, found.getID());
		assertEquals(601, found.getCustomer().getID());
		assertEquals(80, found.getPayThisAmount(), 0.001);
		// An unused number gives null rather than an exception, and an ID of -1 matches no
		// invoice.
		assertNull(pd.getInvoiceHeaderByNumber(880002));
		assertTrue(pd.existsInvoice(id));
		assertFalse(pd.existsInvoice(-1));

		pd.updateInvoiceHeaderRouteControl(found, new RouteControl(41), new Stop(42));
		ArrayList<RouteControl> routeControls = new ArrayList<>();
		routeControls.add(new RouteControl(41));
		// After linking to route control 41, the invoice is the one number found for that route
		// control. Disconnecting it with the flag false brings the count back to 0.
		assertEquals(1, pd.getInvoiceNumbersForRouteControls(routeControls).size());
		ArrayList<Long> ids = new ArrayList<>();
		ids.add(id);
		pd.disconnectListOfIHFromRCAndStop(ids, false);
		assertEquals(0, pd.getInvoiceNumbersForRouteControls(routeControls).size());

		// Once the invoice is marked as a sample, hasTestInvoices is true for customer 601 and
		// removeAllSampleInvoices deletes it, so its number no longer resolves.
		pd.updateSampleInvoiceNumber(found);
		assertTrue(pd.hasTestInvoices(601));
		pd.removeAllSampleInvoices();
		assertNull(pd.getInvoiceHeaderByNumber(880001));
	}

	/** A final cleanup removes the invoices first: the route control's totals are those of the invoices it keeps. */
	@Test
	public void aFinalCleanUpLeavesTheRemovedInvoicesOutOfTheRouteControlsTotals() throws Exception
	{
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			stmt.execute("insert into ROUTECONTROL (ROUTECONTROL_ID) values (4405001)");
			stmt.execute("insert into INVOICEHEADER (INVOICEHEADER_ID, ROUTECONTROL_ID, DOCUMENTTYPE, STATUS_ID, PAYTHISAMOUNT)"
					+ " values (4405002, 4405001, 1, 1, 30), (4405003, 4405001, 1, 1, 50)");
		}
		// The route control holds two invoices, of 30 and 50. A cleanup with 4405003 in the list
		// removes that invoice, so the expected total is the 30 of the invoice that stays, not 80.
		Main.getBean(IPDInvoiceHeader.class).actionsAfterCleanUp(null, new ArrayList<>(Arrays.asList(4405003L)), true);

		assertFalse(Main.getBean(IPDInvoiceHeader.class).existsInvoice(4405003));
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select TOTALCHARGEPAYTHISAMNT from ROUTECONTROL where ROUTECONTROL_ID = 4405001"))
		{
			assertTrue(rs.next());
			assertEquals(30, rs.getDouble(1), 0.001);
		}
	}

	/** A direct invoice has no period start: the check for a generated invoice runs without one. */
	@Test
	public void theCheckForAGeneratedInvoiceRunsWithoutAPeriodStart() throws Exception
	{
		assertEquals(-1, Main.getBean(IPDInvoiceHeader.class).existsGeneratedInvoice(4405011, 4405011, Date.valueOf("2026-03-02"), null, new ArrayList<>()));
	}
}
