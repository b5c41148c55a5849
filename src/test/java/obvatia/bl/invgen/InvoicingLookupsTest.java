/*
 * Exercises BillingMgr lookups and runs behind the invoicing screens: turnover forecasts,
 * consolidated invoice gathering, soil bag tags, ruin subtypes, correction types and invoice
 * header lists. Rows are written in one of two ways. execute writes them on the session
 * transaction, which the @After rollback removes. InvoicingFixture.update or
 * BillingFixture.executeCommitted commits them when the manager works on its own transaction;
 * those tests delete their rows in a finally block. The class has no @AfterClass, so the tests
 * that call InvoicingFixture.make also call removeSettings themselves.
 */
package obvatia.bl.invgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** What the invoicing screens look up through the manager: soil bag tags, line subtypes, correction types. */
public class InvoicingLookupsTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession()
	{
		InvoicingFixture.startSession();
	}

	@After
	public void rollBack()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Runs on the session's connection: a query gives the first column of its first row, or null
	 * when empty, and an update gives null since execute returns false.
	 */
	private static Object execute(String sql, Object... values) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			for ( int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			if ( !stmt.execute() )
				return null;
			try (ResultSet rs = stmt.getResultSet())
			{
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/** A turnover forecast of week 10: what customer A's finalized invoice line gave in week 10 a year earlier, per turnover group. */
	@Test
	public void theTurnoverForecastOfAWeekIsWhatTheCustomersInvoiceLineGaveAYearEarlier() throws Exception
	{
		InvoicingFixture.make();
		// The invoice covers 2025-03-03 to 2025-03-09, which is ISO week 10 of 2025, the week a
		// year before the forecast week.
		InvoicingFixture.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, STARTDATE, ENDDATE, DELTOCUSTOMER_LINK_ID, "
				+ "BILLTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, FINALIZATIONTIMESTAMP) values (5800030, 5800030, 1, DATE '2025-03-09', DATE '2025-03-03', DATE '2025-03-09', ?, ?, ?, "
				+ "TIMESTAMP '2025-03-10 00:00:00')", InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_A, InvoicingFixture.BU);
		InvoicingFixture.update("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, TURNOVERGROUP_ID, AMOUNT, EXTEND) values (5800030, 5800030, 5800031, 70, 'Y')");
		try
		{
			// The run asks for week 10 of 2026 only, so its only source is the invoice line of
			// week 10 in 2025.
			Main.getBean(BillingMgr.class).generateTurnoverForecast(null, 2026, 10, 10, false, "I58");
			// The header is found by customer A, 2026, week 10 and the unit; its line must carry
			// the turnover group 5800031 and amount 70 of the invoice line.
			assertEquals("5800031 70", String.valueOf(InvoicingFixture.select("select L.TURNOVERGROUP_ID || ' ' || cast(L.AMOUNT as integer) from TURNOVERFORECASTHEADER H, "
					+ "TURNOVERFORECASTLINE L where L.TURNOVERFORECASTHEADER_ID = H.TURNOVERFORECASTHEADER_ID and H.CUSTOMER_ID = ? and H.YEAR = 2026 and H.WEEK = 10 "
					+ "and H.BUSINESSUNIT_ID = ?", InvoicingFixture.CUSTOMER_A, InvoicingFixture.BU)));
		}
		finally
		{
			// Lines go before headers, and the cleanup sits in finally so a failed assert still
			// removes the rows; removeSettings undoes make's settings.
			InvoicingFixture.update("delete from TURNOVERFORECASTLINE where TURNOVERFORECASTHEADER_ID in (select TURNOVERFORECASTHEADER_ID from TURNOVERFORECASTHEADER where BUSINESSUNIT_ID = ?)",
					InvoicingFixture.BU);
			InvoicingFixture.update("delete from TURNOVERFORECASTHEADER where BUSINESSUNIT_ID = ?", InvoicingFixture.BU);
			InvoicingFixture.update("delete from INVOICELINE where INVOICELINE_ID = 5800030");
			InvoicingFixture.update("delete from INVOICEHEADER where INVOICEHEADER_ID = 5800030");
			InvoicingFixture.removeSettings();
		}
	}

	/** Week 53 of 2026 a year earlier, 2025 having 52 weeks: its forecast is what week 52 of 2025 gave, not week 1 of 2026. */
	@Test
	public void theForecastOfWeek53AfterAYearOf52WeeksIsWhatItsLastWeekGave() throws Exception
	{
		InvoicingFixture.make();
		// 2025-12-22 to 28 is ISO week 52 of 2025 (40), and 2025-12-29 to 2026-01-04 is week 1 of
		// 2026 (90). Expecting 40 shows week 53 is mapped to 2025's last week.
		for ( Object[] invoice : new Object[][] { { 5800050, "2025-12-22", "2025-12-28", 40 }, { 5800051, "2025-12-29", "2026-01-04", 90 } })
		{
			InvoicingFixture.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, STARTDATE, ENDDATE, DELTOCUSTOMER_LINK_ID, "
					+ "BILLTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, FINALIZATIONTIMESTAMP) values (?, ?, 1, DATE '" + invoice[2] + "', DATE '" + invoice[1] + "', DATE '"
					+ invoice[2] + "', ?, ?, ?, TIMESTAMP '2026-01-05 00:00:00')", invoice[0], invoice[0], InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_A, InvoicingFixture.BU);
			InvoicingFixture.update("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, TURNOVERGROUP_ID, AMOUNT, EXTEND) values (?, ?, 5800052, ?, 'Y')",
					invoice[0], invoice[0], invoice[3]);
		}
		try
		{
			Main.getBean(BillingMgr.class).generateTurnoverForecast(null, 2026, 53, 53, false, "I58");
			assertEquals("40", String.valueOf(InvoicingFixture.select("select cast(L.AMOUNT as integer) from TURNOVERFORECASTHEADER H, TURNOVERFORECASTLINE L "
					+ "where L.TURNOVERFORECASTHEADER_ID = H.TURNOVERFORECASTHEADER_ID and H.CUSTOMER_ID = ? and H.YEAR = 2026 and H.WEEK = 53 and H.BUSINESSUNIT_ID = ? "
					+ "and L.TURNOVERGROUP_ID = 5800052", InvoicingFixture.CUSTOMER_A, InvoicingFixture.BU)));
		}
		finally
		{
			InvoicingFixture.update("delete from TURNOVERFORECASTLINE where TURNOVERFORECASTHEADER_ID in (select TURNOVERFORECASTHEADER_ID from TURNOVERFORECASTHEADER where BUSINESSUNIT_ID = ?)",
					InvoicingFixture.BU);
			InvoicingFixture.update("delete from TURNOVERFORECASTHEADER where BUSINESSUNIT_ID = ?", InvoicingFixture.BU);
			InvoicingFixture.update("delete from INVOICELINE where INVOICELINE_ID in (5800050, 5800051)");
			InvoicingFixture.update("delete from INVOICEHEADER where INVOICEHEADER_ID in (5800050, 5800051)");
			InvoicingFixture.removeSettings();
		}
	}

	/** Two generated invoices of customer A, who takes a consolidated invoice: one consolidated invoice of both, finalized, the two its children. */
	@Test
	public void theGeneratedInvoicesOfACustomerTakingAConsolidatedInvoiceAreGatheredUnderOneFinalizedInvoice() throws Exception
	{
		InvoicingFixture.make();
		// The invoice number sequence the consolidated invoice draws from, created only if absent.
		InvoicingFixture.update("create sequence if not exists SEQ_INVOICE_I19 start with 1970001");
		long a = InvoicingFixture.CUSTOMER_A;
		InvoicingFixture.update("update CUSTOMERBILLINGINFO set CONSOLIDATEDINVOICE = 'Y' where CUSTOMER_ID = ?", a);
		for ( int i = 1; i <= 2; i++)
		{
			// Invoices 5800041 and 5800042, dated 2001-05-01 and 2001-05-02, have totals 10 and 20
			// excluding VAT and pay amounts 12 and 24.
			InvoicingFixture.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID, "
					+ "BILLTOCUSTOMERNUMBER, INVOICEBUSINESSUNIT_ID, CURRENCY_ID, STATUS_ID, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT) values (?, 0, 1, DATE '2001-05-0" + i
					+ "', ?, ?, ?, ?, 19001, 1, ?, ?)", 5800040 + i, a, a, a, InvoicingFixture.BU, 10 * i, 12 * i);
			InvoicingFixture.update("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, AMOUNT, EXTEND) values (?, ?, 19013, ?, 'Y')", 5800040 + i, 5800040 + i, 10 * i);
		}
		try
		{
			// dated before the other tests' invoices of the customer, so that the run gathers these two alone
			Main.getBean(BillingMgr.class).getConsolidatedInvoicesToPrint(null, false, 20010531, 0, 0, a, a, 0, 0, 0, 0, false, 0, false, false, false, false, false);
			// The parent is the header that is its own parent; its totals are 10+20 = 30 and 12+24
			// = 36, and its status id is 106.
			assertEquals("30 36 106", String.valueOf(InvoicingFixture.select("select cast(TOTALAMOUNTEXCLVAT as integer) || ' ' || cast(PAYTHISAMOUNT as integer) || ' ' || STATUS_ID "
					+ "from INVOICEHEADER where INVOICEHEADER_ID = PARENTINVOICEHEADER_ID and INVOICEHEADER_ID = (select PARENTINVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID = 5800041)")));
			// listagg gives "106 106" only when both invoices are children of that same parent and
			// carry status 106.
			assertEquals("106 106", String.valueOf(InvoicingFixture.select("select listagg(STATUS_ID, ' ') from INVOICEHEADER where INVOICEHEADER_ID in (5800041, 5800042) "
					+ "and PARENTINVOICEHEADER_ID = (select PARENTINVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID = 5800041)")));
		}
		finally
		{
			// The session transaction is rolled back first. If the run made a parent, its id joins
			// the delete list; otherwise only the two invoices are removed. Dependent rows go
			// before the headers.
			Transaction.end(false);
			Object parent = InvoicingFixture.select("select PARENTINVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID = 5800041");
			String ids = "(5800041, 5800042" + (parent != null ? ", " + parent : "") + ")";
			InvoicingFixture.update("delete from ARTRANSACTION where INVOICEHEADER_ID in " + ids);
			InvoicingFixture.update("delete from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID in " + ids);
			InvoicingFixture.update("delete from INVOICELINE where INVOICEHEADER_ID in " + ids);
			InvoicingFixture.update("delete from INVOICEHEADER where INVOICEHEADER_ID in " + ids);
			// Customer A's consolidated flag is reset, so later tests do not gather that
			// customer's invoices.
			InvoicingFixture.update("update CUSTOMERBILLINGINFO set CONSOLIDATEDINVOICE = null where CUSTOMER_ID = ?", a);
			InvoicingFixture.removeSettings();
		}
	}

	@Test
	public void aSoilTicketsBagTagsAreListedAndAScannedTagIsMarked() throws Exception
	{
		// the manager's update is a transaction of its own
		InvoicingFixture.update("insert into SOILBAGTAG (SOILBAGTAG_ID, SOILBAGTAGNUMBER, SOILTICKET_ID, STATUS) values (19301, 'I19-2', 19300, 0), (19302, 'I19-1', 19300, 0)");
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);

		// The expected order is by tag number, not by id: 19302 (I19-1) comes before 19301
		// (I19-2).
		assertEquals(Arrays.asList("I19-1", "I19-2"), billingMgr.getSoilBagTagNumbersForSoilTicket(19300));
		// Marks the tag by its number. The committed read that follows shows 19301 at 1 while
		// 19302 keeps 0.
		billingMgr.updateStatus("I19-2");
		assertEquals(1, ((Number) InvoicingFixture.select("select STATUS from SOILBAGTAG where SOILBAGTAG_ID = 19301")).intValue());
		assertEquals(0, ((Number) InvoicingFixture.select("select STATUS from SOILBAGTAG where SOILBAGTAG_ID = 19302")).intValue());
		assertEquals(19302, billingMgr.getSoilBagTag("I19-1").getID());
		// An unknown number gives null rather than an exception.
		assertNull(billingMgr.getSoilBagTag("I19-unknown"));
	}

	@Test
	public void theRuinSubtypesAreTheLossChargeSubtypesInThePlantsLanguage() throws Exception
	{
		// These rows go through execute, on the session transaction, so the @After rollback
		// removes them.
		execute("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION) values (19310, 10, 'Loss'), (19311, 11, 'Overuse')");
		execute("insert into INVOICELINESUBTYPE (INVOICELINESUBTYPE_ID, INVOICELINETYPE_ID, SUBTYPE) values (19312, 19310, 48), (19313, 19311, 19)");
		execute("insert into INVOICELINESUBTYPE_DESC (INVOICELINESUBTYPE_ID, LANGUAGE_ID, DESCRIPTION) values (19312, 19001, 'Damaged')");

		// 19001 is the language of the fixture's plant. Only the subtype of line type 10 comes
		// back, with its description in that language; the type 11 subtype is left out.
		List<InvoiceLineSubType> ruin = Main.getBean(BillingMgr.class).getSubtypesForRuin(19001);
		InvoiceLineSubType damaged = ruin.stream().filter(s -> s.getID() == 19312).findFirst().get();
		assertEquals(48, damaged.getSubtype());
		assertEquals("Damaged", damaged.getDescription());
		assertEquals(0, ruin.stream().filter(s -> s.getID() == 19313).count());
	}

	@Test
	public void anUnknownCorrectionTypeIsRefused() throws Exception
	{
		try
		{
			// No correction type 19399 exists, so only a ServerArchipelException passes. Any other
			// exception escapes and fails the test.
			Main.getBean(BillingMgr.class).getInvoiceCorrectionType(19399);
			fail("an unknown correction type is loaded");
		}
		catch ( ServerArchipelException e)
		{
			// refused as no data found
		}
	}

	@Test
	public void theClientInvoicesWithAMissingPriceAreListed() throws Exception
	{
		// Customer 19011 has three invoices. Only 19321 has both a client row and a null-priced
		// line; 19322 has a price and 19323 has no client. The list must therefore be 1930001
		// alone.
		execute("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DELTOCUSTOMER_LINK_ID, DOCUMENTTYPE) values (19321, 1930001, 19011, 1), "
				+ "(19322, 1930002, 19011, 1), (19323, 1930003, 19011, 1)");
		execute("insert into INVOICEHEADERCLIENT (INVOICEHEADER_ID, NAME) values (19321, 'Client'), (19322, 'Client')");
		// a price not found is stored as null (PDInvoiceLine)
		execute("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, PRICE, BILLEDQTY, AMOUNT) values (19324, 19321, 1, null, 2, 0), (19325, 19322, 1, 10, 1, 10), "
				+ "(19326, 19323, 1, null, 2, 0)");
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("customer", 19011L);

		List<?> invoices = Main.getBean(BillingMgr.class).getAllClientInvoiceHeaders(sc, null);

		assertEquals(1, invoices.size());
		assertEquals(1930001, ((InvoiceHeader) invoices.get(0)).getInvoiceNumber());
	}

	@Test
	public void theInvoiceListsOfTheDynamicQueryTakeTheModeTheManagerGives() throws Exception
	{
		// the manager's lists end the transaction: the rows are committed and removed after
		BillingFixture.executeCommitted("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DELTOCUSTOMER_LINK_ID, DOCUMENTTYPE, STATUS_ID, ROUTECONTROL_ID) values "
				+ "(4700101, 4700101, 4700110, 1, 1, 4700100), (4700102, 4700102, 4700110, 1, 1, null)");
		BillingFixture.executeCommitted("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, PRICE, BILLEDQTY, AMOUNT) values (4700101, 4700101, 1, null, 2, 0), "
				+ "(4700102, 4700102, 1, 10, 1, 10)");
		try
		{
			SelectionCriteria sc = new SelectionCriteria();
			sc.addEqualCondition("customer", 4700110L);
			BillingMgr billingMgr = Main.getBean(BillingMgr.class);

			// Only 4700101 has a null price, so the missing price list has only it. With true, the
			// route control list keeps only 4700101, which has route control 4700100; with false
			// it lists both.
			assertEquals(Arrays.asList(4700101L), numbers(billingMgr.getAllInvoiceHeadersByMissingPrice(sc, null, true, 2)));
			assertEquals(Arrays.asList(4700101L), numbers(billingMgr.getAllInvoiceHeadersByRouteControlNotNull(sc, null, true, 2)));
			assertEquals(Arrays.asList(4700101L, 4700102L), numbers(billingMgr.getAllInvoiceHeadersByRouteControlNotNull(sc, null, false, 2)));
		}
		finally
		{
			BillingFixture.executeCommitted("delete from INVOICELINE where INVOICELINE_ID in (4700101, 4700102)");
			BillingFixture.executeCommitted("delete from INVOICEHEADER where INVOICEHEADER_ID in (4700101, 4700102)");
		}
	}

	private static List<Long> numbers(List<?> invoices)
	{
		// The invoice numbers are sorted, so the comparison does not depend on the order of the
		// manager's list.
		return invoices.stream().map(ih -> ((InvoiceHeader) ih).getInvoiceNumber()).sorted().collect(Collectors.toList());
	}
}
