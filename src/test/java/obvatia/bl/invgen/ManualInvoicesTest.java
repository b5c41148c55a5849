/*
 * Creates manual invoices through BillingMgr.addManualInvoiceHeader and checks the stored result
 * with committed reads on a separate connection. The tests cover totals summed from the lines,
 * crediting through startCreditFlowProcess, the refusal to credit an unknown invoice, and the
 * minimum amount line that makes up the rest when a line is added by hand. The class setup builds
 * the shared fixture. Each test runs in a nested session whose transaction is rolled back
 * afterwards, so every stored row the asserts read was committed by the manager.
 */
package obvatia.bl.invgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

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
import obvatia.dto.invgen.CreditFlowDTO;

/** Invoices made by hand and the credit flow that credits them. */
public class ManualInvoicesTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		InvoicingFixture.make();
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

	/** A manual invoice of 30 and 20 to the customer, made through the manager. */
	private static long manualInvoice(long customerID, long invoiceNumber) throws Exception
	{
		// The smallest id with type 13, which is the fixture's 19013 unless an earlier type 13 row
		// already exists.
		long lineTypeID = ((Number) InvoicingFixture.select("select min(INVOICELINETYPE_ID) from INVOICELINETYPE where TYPE = 13")).longValue();
		InvoiceHeader header = new InvoiceHeader();
		Customer customer = new Customer(customerID);
		header.setInvoiceNumber(invoiceNumber);
		header.setInvoiceDate(Date.valueOf("2026-03-04"));
		header.setStartDate(Date.valueOf("2026-03-04"));
		header.setEndDate(Date.valueOf("2026-03-04"));
		header.setCustomer(customer);
		header.setBillToCustomer(customer);
		header.setCurrency(new Currency(19001));
		header.setInvoiceType(1);
		ArrayList<InvoiceLine> lines = new ArrayList<>();
		// Two lines of quantity 1 with price equal to amount, 30 and 20, for a total of 50.
		for ( double amount : new double[] { 30, 20 })
		{
			InvoiceLineVarious line = new InvoiceLineVarious();
			line.setInvoiceLineType(new InvoiceLineType(lineTypeID));
			line.setCode("I19");
			line.setDescription("Charge");
			line.setBilledQty(1);
			line.setPrice(amount);
			line.setAmount(amount);
			line.setExtend(true);
			lines.add(line);
		}
		header.setInvoiceLines(lines);
		// The first element of the returned list is the saved header, and the caller needs its id.
		ArrayList made = Main.getBean(BillingMgr.class).addManualInvoiceHeader(header, false, false, new BusinessUnit(InvoicingFixture.BU));
		return ((InvoiceHeader) made.get(0)).getID();
	}

	private static double amount(String column, long headerID) throws Exception
	{
		// The column name is spliced into the SQL, so callers pass only fixed names.
		return ((Number) InvoicingFixture.select("select " + column + " from INVOICEHEADER where INVOICEHEADER_ID = ?", headerID)).doubleValue();
	}

	@Test
	public void aManualInvoiceIsTotalledFromTheLinesItIsMadeWith() throws Exception
	{
		// Each test uses its own customer and invoice number.
		long headerID = manualInvoice(InvoicingFixture.CUSTOMER_A, 1950001);

		assertEquals(2L, ((Number) InvoicingFixture.select("select count(*) from INVOICELINE where INVOICEHEADER_ID = ?", headerID)).longValue());
		// 30 + 20 gives 50 for both the total excluding VAT and the pay amount.
		assertEquals(50, amount("TOTALAMOUNTEXCLVAT", headerID), 0.001);
		assertEquals(50, amount("PAYTHISAMOUNT", headerID), 0.001);
		assertEquals("1", InvoicingFixture.select("select S.CODE from INVOICEHEADER IH join STATUS S on S.STATUS_ID = IH.STATUS_ID where IH.INVOICEHEADER_ID = ?", headerID));
		long lineID = ((Number) InvoicingFixture.select("select min(INVOICELINE_ID) from INVOICELINE where INVOICEHEADER_ID = ?", headerID)).longValue();
		// The lowest line id is expected to be the first line added, the 30.
		assertEquals(30, ((InvoiceLine) Main.getBean(BillingMgr.class).getInvoiceLine(lineID)).getAmount(), 0.001);
	}

	@Test
	public void theCreditFlowCreditsEachInvoiceWithItsLines() throws Exception
	{
		long headerID = manualInvoice(InvoicingFixture.CUSTOMER_B, 1950002);
		CreditFlowDTO dto = new CreditFlowDTO();
		dto.setInvoiceHeaderIDs(new ArrayList<>(Arrays.asList(headerID)));

		// The credit must copy each line with its amount negated.
		Main.getBean(BillingMgr.class).startCreditFlowProcess(null, dto);

		Object creditID = InvoicingFixture.select("select INVOICEHEADER_ID from INVOICEHEADER where CREDITEDINVOICEHEADER_ID = ?", headerID);
		assertNotNull(creditID);
		long id = ((Number) creditID).longValue();
		// -(30 + 20) = -50 on the header, spread over two lines.
		assertEquals(-50, amount("TOTALAMOUNTEXCLVAT", id), 0.001);
		assertEquals(2L, ((Number) InvoicingFixture.select("select count(*) from INVOICELINE where INVOICEHEADER_ID = ?", id)).longValue());
		assertEquals(-50, ((Number) InvoicingFixture.select("select sum(AMOUNT) from INVOICELINE where INVOICEHEADER_ID = ?", id)).doubleValue(), 0.001);
		// the credit's lines are various lines as the invoice's, and load back as such
		long lineID = ((Number) InvoicingFixture.select("select min(IL.INVOICELINE_ID) from INVOICELINE IL join INVOICELINEVARIOUS ILV on ILV.INVOICELINE_ID = IL.INVOICELINE_ID "
				+ "where IL.INVOICEHEADER_ID = ?", id)).longValue();
		// The lowest various line of the credit reloads as -30, the negated first line.
		assertEquals(-30, ((InvoiceLine) Main.getBean(BillingMgr.class).getInvoiceLine(lineID)).getAmount(), 0.001);
	}

	@Test
	public void creditingAnUnknownInvoiceIsRefused() throws Exception
	{
		CreditFlowDTO dto = new CreditFlowDTO();
		// No invoice 19999 exists.
		dto.setInvoiceHeaderIDs(new ArrayList<>(Arrays.asList(19999L)));
		try
		{
			Main.getBean(BillingMgr.class).startCreditFlowProcess(null, dto);
			fail("an unknown invoice is credited");
		}
		catch ( RuntimeException e)
		{
			// Any RuntimeException passes, provided no credit row refers to 19999 afterwards.
			assertEquals(0L, ((Number) InvoicingFixture.select("select count(*) from INVOICEHEADER where CREDITEDINVOICEHEADER_ID = 19999")).longValue());
		}
	}

	/** A line added by hand to an invoice of a customer with a minimum amount: the minimum amount line makes up the rest, and the header is totalled. */
	@Test
	public void aLineAddedByHandLowersTheMinimumAmountLine() throws Exception
	{
		// A minimum amount line type 17 is linked to plant 19001, and customer A's minimum of 100
		// is set in the table and on the Customer object below.
		InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) values (5300017, 17, 'Minimum amount', 0)");
		InvoicingFixture.update("insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (19001, 5300017, 1)");
		InvoicingFixture.update("update CUSTOMER set MINIMUMINVOICEAMOUNT = 100 where CUSTOMER_ID = ?", InvoicingFixture.CUSTOMER_A);
		try
		{
			BillingMgr mgr = Main.getBean(BillingMgr.class);
			InvoiceHeader header = new InvoiceHeader();
			Customer customer = new Customer(InvoicingFixture.CUSTOMER_A);
			customer.setMinimumInvoiceAmount(100);
			header.setInvoiceNumber(5300001);
			header.setInvoiceDate(Date.valueOf("2026-03-04"));
			header.setStartDate(Date.valueOf("2026-03-04"));
			header.setEndDate(Date.valueOf("2026-03-04"));
			header.setCustomer(customer);
			header.setBillToCustomer(customer);
			header.setCurrency(new Currency(19001));
			header.setInvoiceType(1);
			// A charge of 30 and a minimum amount line of 0; after saving, the minimum line is 100
			// - 30 = 70.
			header.setInvoiceLines(new ArrayList<>(Arrays.asList(line(19013, 13, 30), line(5300017, 17, 0))));
			ArrayList made = mgr.addManualInvoiceHeader(header, true, false, new BusinessUnit(InvoicingFixture.BU));
			long headerID = ((InvoiceHeader) made.get(0)).getID();
			assertEquals(70, ((Number) InvoicingFixture.select("select AMOUNT from INVOICELINE where INVOICEHEADER_ID = ? and INVOICELINETYPE_ID = 5300017", headerID)).doubleValue(), 0.001);

			// the invoice as the client has it, with its lines, and a line added to it
			InvoiceHeader loaded = (InvoiceHeader) mgr.getInvoiceHeader(headerID);
			loaded.setInvoiceLines(((InvoiceHeader) made.get(0)).getInvoiceLines());
			InvoiceLineVarious added = line(19013, 13, 20);
			added.setInvoiceHeader(loaded);
			// After adding 20, there are three lines, the minimum line becomes 100 - 30 - 20 = 50,
			// and the header total is 30 + 20 + 50 = 100.
			mgr.addManualInvoiceLineVarious(added, true, false, false);

			assertEquals(3L, ((Number) InvoicingFixture.select("select count(*) from INVOICELINE where INVOICEHEADER_ID = ?", headerID)).longValue());
			assertEquals(50, ((Number) InvoicingFixture.select("select AMOUNT from INVOICELINE where INVOICEHEADER_ID = ? and INVOICELINETYPE_ID = 5300017", headerID)).doubleValue(), 0.001);
			assertEquals(100, amount("TOTALAMOUNTEXCLVAT", headerID), 0.001);
		}
		finally
		{
			// In finally, the customer's minimum and the plant link are removed first. The various
			// lines, lines and header of invoice 5300001 follow, child rows before parents. The
			// line type goes last.
			InvoicingFixture.update("update CUSTOMER set MINIMUMINVOICEAMOUNT = null where CUSTOMER_ID = ?", InvoicingFixture.CUSTOMER_A);
			InvoicingFixture.update("delete from PLANTINVOICELINETYPE where INVOICELINETYPE_ID = 5300017");
			InvoicingFixture.update("delete from INVOICELINEVARIOUS where INVOICELINE_ID in (select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID in "
					+ "(select INVOICEHEADER_ID from INVOICEHEADER where INVOICENUMBER = 5300001))");
			InvoicingFixture.update("delete from INVOICELINE where INVOICEHEADER_ID in (select INVOICEHEADER_ID from INVOICEHEADER where INVOICENUMBER = 5300001)");
			InvoicingFixture.update("delete from INVOICEHEADER where INVOICENUMBER = 5300001");
			InvoicingFixture.update("delete from INVOICELINETYPE where INVOICELINETYPE_ID = 5300017");
		}
	}

	private static InvoiceLineVarious line(long typeID, int type, double amount)
	{
		InvoiceLineType lineType = new InvoiceLineType(typeID);
		// The type number is set on the object along with its id, and this helper builds both the
		// 17 and 13 lines of the test.
		lineType.setType(type);
		InvoiceLineVarious line = new InvoiceLineVarious();
		line.setInvoiceLineType(lineType);
		line.setCode("I19");
		line.setDescription("Charge");
		line.setBilledQty(1);
		line.setPrice(amount);
		line.setAmount(amount);
		line.setExtend(true);
		return line;
	}
}
