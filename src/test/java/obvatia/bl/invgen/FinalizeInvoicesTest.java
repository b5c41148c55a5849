/*
 * Checks finalizing of generated invoices. A finalized invoice must get a number of at least
 * 1970001, status code '2', and one debit AR transaction for its amount that carries the same
 * number. It also checks that a second finalize of the same invoice does nothing, and that cleanup
 * and a single delete together remove two generated invoices. The generatedInvoice helper builds a
 * manual one-line invoice through BillingMgr and ends its transaction with true before returning.
 * The finalize, count, cleanup and delete calls then act on that invoice, and assertFinalized
 * reads the stored rows back with SQL.
 */
package obvatia.bl.invgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.Transaction;

/** Generated invoices finalized: their number, the finalized status and their debit kept. */
public class FinalizeInvoicesTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		InvoicingFixture.make();
		// "if not exists" lets the setup run again on a database where the sequence is already
		// present; its start value matches the lower bound that assertFinalized checks.
		InvoicingFixture.update("create sequence if not exists SEQ_INVOICE_I19 start with 1970001");
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		InvoicingFixture.removeSettings();
	}

	@Before
	public void startSession()
	{
		InvoicingFixture.startSession();
	}

	@After
	public void endSession()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/** A generated manual invoice of the amount, without a number (dated after the periods that other tests close). */
	static InvoiceHeader generatedInvoice(long customerID, double amount) throws Exception
	{
		// The same type-13 line type as in the excess test is used, taking the lowest ID if
		// several match.
		long lineTypeID = ((Number) InvoicingFixture.select("select min(INVOICELINETYPE_ID) from INVOICELINETYPE where TYPE = 13")).longValue();
		InvoiceHeader header = new InvoiceHeader();
		Customer customer = new Customer(customerID);
		header.setInvoiceDate(Date.valueOf("2030-03-13"));
		header.setStartDate(Date.valueOf("2030-03-13"));
		header.setEndDate(Date.valueOf("2030-03-13"));
		header.setCustomer(customer);
		header.setBillToCustomer(customer);
		header.setCurrency(new Currency(19001));
		// Start, end and invoice dates are all 2030-03-13.
		header.setInvoiceType(1);
		InvoiceLineVarious line = new InvoiceLineVarious();
		line.setInvoiceLineType(new InvoiceLineType(lineTypeID));
		line.setCode("I19");
		line.setDescription("Charge");
		line.setBilledQty(1);
		line.setPrice(amount);
		line.setAmount(amount);
		line.setExtend(true);
		header.setInvoiceLines(new ArrayList<InvoiceLine>(Arrays.asList(line)));
		// addManualInvoiceHeader returns an untyped list; the first element is taken as the stored
		// header, which carries the ID the tests use.
		ArrayList made = Main.getBean(BillingMgr.class).addManualInvoiceHeader(header, false, false, new BusinessUnit(InvoicingFixture.BU));
		// Ends the transaction with true before the finalize calls and queries that follow, unlike
		// the false used in the teardown.
		Transaction.end(true);
		return (InvoiceHeader) made.get(0);
	}

	/** The invoice as kept: its number, status code and the amount of its open debit. */
	static void assertFinalized(long headerID, double amount) throws Exception
	{
		long number = ((Number) InvoicingFixture.select("select INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?", headerID)).longValue();
		// The message shows the actual number if it falls below the sequence start.
		assertTrue("invoice number " + number, number >= 1970001);
		assertEquals("2", InvoicingFixture.select("select S.CODE from INVOICEHEADER IH join STATUS S on S.STATUS_ID = IH.STATUS_ID where IH.INVOICEHEADER_ID = ?", headerID));
		// Only debit ('D') rows are summed, so the total must equal the invoice amount, for
		// example 70 for the first invoice.
		assertEquals(amount, ((Number) InvoicingFixture.select("select sum(AMOUNT) from ARTRANSACTION where INVOICEHEADER_ID = ? and DEBITCREDIT = 'D'", headerID)).doubleValue(),
				0.001);
		// The AR transaction must carry the same invoice number as the header.
		assertEquals(number, ((Number) InvoicingFixture.select("select INVOICENUMBER from ARTRANSACTION where INVOICEHEADER_ID = ?", headerID)).longValue());
	}

	@Test
	public void selectedInvoicesOfTwoCustomersAreFinalized() throws Exception
	{
		long a = generatedInvoice(InvoicingFixture.CUSTOMER_A, 70).getID();
		long b = generatedInvoice(InvoicingFixture.CUSTOMER_B, 45).getID();

		// Finalizes by header ID with a null first argument and all four flags false; the result
		// is expected to hold one entry per finalized invoice, here 2.
		ArrayList result = Main.getBean(BillingMgr.class).finalizeInvoices(null, new ArrayList<>(Arrays.asList(a, b)), false, false, false, false);

		assertEquals(2, result.size());
		assertFinalized(a, 70);
		assertFinalized(b, 45);
		// The two invoices must receive different numbers.
		assertTrue(((Number) InvoicingFixture.select("select INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?", a)).longValue()
				!= ((Number) InvoicingFixture.select("select INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?", b)).longValue());
	}

	@Test
	public void aSingleInvoiceIsFinalizedOnceOnly() throws Exception
	{
		InvoiceHeader invoice = generatedInvoice(InvoicingFixture.CUSTOMER_A, 25);
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);

		assertEquals(1, billingMgr.finalizeInvoice(invoice).size());
		// The second call on the same header returns an empty list, and below only one AR
		// transaction exists, so nothing is booked twice.
		assertEquals(0, billingMgr.finalizeInvoice(invoice).size());

		assertFinalized(invoice.getID(), 25);
		assertEquals(1L, ((Number) InvoicingFixture.select("select count(*) from ARTRANSACTION where INVOICEHEADER_ID = ?", invoice.getID())).longValue());
	}

	@Test
	public void generatedInvoicesAreCountedAsTheCleanupRemovesThemAndDeletedOneByOne() throws Exception
	{
		long a = generatedInvoice(InvoicingFixture.CUSTOMER_A, 10).getID();
		long b = generatedInvoice(InvoicingFixture.CUSTOMER_B, 20).getID();
		// Moves both invoices to 2031-01-08, the date given as 20310108 to the count and cleanup
		// calls.
		InvoicingFixture.update("update INVOICEHEADER set INVOICEDATE = DATE '2031-01-08' where INVOICEHEADER_ID in (?, ?)", a, b);
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);

		// The customer number range 19011 to 19011 lets only one of the two invoices be counted.
		assertEquals(1, billingMgr.countInvoicesToDelete(1, -1, -1, 19011, 19011, -1, -1, 20310108, 20310108, false, false, 0, false, false, false, -1, -1));
		billingMgr.cleanupInvoices((obvatia.callback.CallbackObject) null, 1, -1, -1, 19011, 19011, -1, -1, 20310108, 20310108, false, false, false, 0, false, false,
				false, -1, -1);
		// The invoice outside that range is removed separately, so the final count of 0 covers
		// both paths.
		billingMgr.deleteInvoiceHeader(new InvoiceHeader(b));

		assertEquals(0L, ((Number) InvoicingFixture.select("select count(*) from INVOICEHEADER where INVOICEHEADER_ID in (?, ?)", a, b)).longValue());
	}
}
