/*
 * Checks that invoice generation for sales notes in BillingMgr bills the right quantities to the
 * right customers and links the invoice back to the sales history. InvoicingFixture provides the
 * shared setup: the server starts once and the fixture is built once per class. Each test runs
 * inside a nested session opened by InvoicingFixture.startSession, and @After rolls back that
 * session's transaction. Each test inserts master data and work orders with fixed IDs, calls
 * generateSalesNotesInvoices or generateRCInvoices, then reads INVOICEHEADER and INVOICELINE back
 * through InvoicingFixture.select. The second and third tests also delete their invoice, work
 * order and product rows in finally blocks.
 */
package obvatia.bl.invgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.util.ABSDateUtils;

/** Direct invoices of sales notes: each customer's sales notes on one invoice. */
public class SalesNoteInvoicesTest
{
	/**
	 * Runs once for the class. The server is started before InvoicingFixture.make, so the fixture
	 * is built against a running server.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		InvoicingFixture.make();
	}

	/**
	 * Runs once after every test in the class and drops the settings through the fixture.
	 */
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
		// Rolls back (false) whatever the test left uncommitted on its transaction, and only then
		// closes the nested session that startSession opened.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void eachCustomerIsInvoicedItsSalesNotes() throws Exception
	{
		// Invoice line types 5 and 16 get IDs 19705 and 19716. The "select ... from DUAL where not
		// exists" form inserts a type only when no row of that TYPE exists yet, so the statement
		// can repeat across tests and runs without a duplicate.
		for ( int type : new int[] { 5, 16 })
			InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select ?, ?, 'Sales', 0 from DUAL "
					+ "where not exists (select 1 from INVOICELINETYPE where TYPE = ?)", 19700 + type, type, type);
		// One product chain (group, product, size definition, finishing method) under code I19E,
		// all with ID 19741, which every work order line below refers to.
		InvoicingFixture.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (19741, 'I19E', 19011)");
		InvoicingFixture.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, ACTIVE) values (19741, 'I19E', 19741, 1, 'Y')");
		InvoicingFixture.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (19741, 'I19E')");
		InvoicingFixture.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE, PRICEFACTOR) values (19741, 'I19E', 'Y', 1)");
		ArrayList<WorkOrder> workOrders = new ArrayList<>();
		// One sales note, meaning one work order with one line, for each of the two fixture
		// customers.
		for ( long customer : new long[] { InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_B })
		{
			// The work order ID is derived from the customer ID. For example, a customer ID of
			// 19011 gives work order 19741, and id - 19740 gives quantity 1.
			long id = customer + 19740 - 19010;
			InvoicingFixture.update("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, ENTRYDATE) values (?, ?, ?, 19001, DATE '2031-07-01')",
					id, id, customer);
			// Ordered and filled quantities are both id - 19740, which equals customer - 19010, so
			// each customer carries a different quantity that the assertion below can tell apart.
			InvoicingFixture.update("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED, "
					+ "QUANTITYFILLED) values (?, ?, 19741, 19741, 19741, ?, ?)", id, id, id - 19740, id - 19740);
			workOrders.add(new WorkOrder(id));
		}

		// Generates the invoices for both work orders at once, with an invoice date one day after
		// their entry date. "I19" labels both the callback and the run.
		Main.getBean(BillingMgr.class).generateSalesNotesInvoices(new CallbackObject("I19"), workOrders,
				ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2031-07-02")), "I19");

		for ( long customer : new long[] { InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_B })
		{
			// max() returns one row even when no header matches, and its value is then null, so
			// assertNotNull fails when no invoice was made for this customer on that date.
			Object headerID = InvoicingFixture.select("select max(INVOICEHEADER_ID) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = DATE '2031-07-02'", customer);
			assertNotNull(headerID);
			// The billed quantities on the customer's invoice must add up to exactly the quantity
			// put on that customer's own line (customer - 19010), so a line billed to the wrong
			// customer shows up as a mismatch.
			assertEquals(customer - 19010.0, ((Number) InvoicingFixture.select("select sum(BILLEDQTY) from INVOICELINE where INVOICEHEADER_ID = ?", headerID)).doubleValue(),
					0.001);
		}
	}

	/** A customer's sales note of 3 and credit note (origin 7) of 2 on one invoice: the credit note's line counts against the sale. */
	@Test
	public void aCreditNoteIsInvoicedAsANegativeQuantity() throws Exception
	{
		for ( int type : new int[] { 5, 16 })
			InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select ?, ?, 'Sales', 0 from DUAL "
					+ "where not exists (select 1 from INVOICELINETYPE where TYPE = ?)", 19700 + type, type, type);
		InvoicingFixture.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (46741, 'I46E', 19011)");
		InvoicingFixture.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, ACTIVE) values (46741, 'I46E', 46741, 1, 'Y')");
		InvoicingFixture.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (46741, 'I46E')");
		InvoicingFixture.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE, PRICEFACTOR) values (46741, 'I46E', 'Y', 1)");
		ArrayList<WorkOrder> workOrders = new ArrayList<>();
		// Each row holds the work order ID, its ORIGIN and its quantity. The second column is
		// written to ORIGIN and the third to both quantity columns.
		long[][] notes = { { 46742, 6, 3 }, { 46743, 7, 2 } };
		for ( long[] note : notes)
		{
			InvoicingFixture.update("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, ENTRYDATE, ORIGIN) values (?, ?, ?, 19001, DATE '2031-08-06', ?)",
					note[0], note[0], InvoicingFixture.CUSTOMER_A, note[1]);
			InvoicingFixture.update("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED, "
					+ "QUANTITYFILLED) values (?, ?, 46741, 46741, 46741, ?, ?)", note[0], note[0], note[2], note[2]);
			workOrders.add(new WorkOrder(note[0]));
		}
		// Declared outside the try so the finally block can tell whether an invoice exists to
		// delete. It stays null if generation throws first.
		Object headerID = null;
		try
		{
			Main.getBean(BillingMgr.class).generateSalesNotesInvoices(new CallbackObject("I46"), workOrders,
					ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2031-08-07")), "I46");

			headerID = InvoicingFixture.select("select max(INVOICEHEADER_ID) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = DATE '2031-08-07'",
					InvoicingFixture.CUSTOMER_A);
			assertNotNull(headerID);
			// The smallest billed quantity is -2, the credit note's line turned negative. The sum
			// of 1 is 3 - 2, so both lines landed on the same invoice.
			assertEquals(-2.0, ((Number) InvoicingFixture.select("select min(BILLEDQTY) from INVOICELINE where INVOICEHEADER_ID = ?", headerID)).doubleValue(), 0.001);
			assertEquals(1.0, ((Number) InvoicingFixture.select("select sum(BILLEDQTY) from INVOICELINE where INVOICEHEADER_ID = ?", headerID)).doubleValue(), 0.001);
		}
		finally
		{
			// Rows that refer to the invoice are deleted before INVOICEHEADER itself.
			// INVOICELINEPRODUCT goes first because it is reached only through its INVOICELINE.
			if ( headerID != null )
			{
				InvoicingFixture.update("delete from INVOICELINEPRODUCT where INVOICELINE_ID in (select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ?)", headerID);
				for ( String table : new String[] { "ARTRANSACTION", "INVOICEHEADEREXTRAINFO", "INVOICELINE", "INVOICEHEADER" })
					InvoicingFixture.update("delete from " + table + " where INVOICEHEADER_ID = ?", headerID);
			}
			// Lines are deleted before their work orders. The table loop below builds each key
			// column name as the table name plus "_ID".
			InvoicingFixture.update("delete from WORKORDERLINE where WORKORDER_ID in (46742, 46743)");
			InvoicingFixture.update("delete from WORKORDER where WORKORDER_ID in (46742, 46743)");
			for ( String table : new String[] { "PRODUCT", "PRODUCTGROUP", "SIZEDEFINITION", "FINISHINGMETHOD" })
				InvoicingFixture.update("delete from " + table + " where " + table + "_ID = 46741");
		}
	}

	/** A sales note on customer A's route day, invoiced with the route without the trade module: the sales history row of its line gets the route's invoice. */
	@Test
	public void aSalesNoteOnTheRouteMarksItsSalesHistoryWithTheRoutesInvoice() throws Exception
	{
		// Only line type 5 is ensured here, with the same insert-if-missing form as the other
		// tests.
		InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select 19705, 5, 'Sales', 0 from DUAL "
				+ "where not exists (select 1 from INVOICELINETYPE where TYPE = 5)");
		InvoicingFixture.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (48741, 'I48G', 19011)");
		InvoicingFixture.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, ACTIVE) values (48741, 'I48G', 48741, 1, 'Y')");
		InvoicingFixture.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (48741, 'I48G')");
		InvoicingFixture.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE, PRICEFACTOR) values (48741, 'I48G', 'Y', 1)");
		// A sales note (origin 6) of customer 19011 on route 19001, entered on the same day as the
		// route control made below.
		InvoicingFixture.update("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, ENTRYDATE, ORIGIN, ROUTE_ID) "
				+ "values (48742, 48742, 19011, 19001, DATE '2048-07-08', 6, 19001)");
		InvoicingFixture.update("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED, "
				+ "QUANTITYFILLED) values (48742, 48742, 48741, 48741, 48741, 4, 4)");
		// The sales history row for the note's line, inserted without an invoice. The test expects
		// generation to fill in its INVOICEHEADER_ID.
		InvoicingFixture.update("insert into GARMENTSALESHISTORY (GARMENTSALESHISTORY_ID, CUSTOMER_LINK_ID, WORKORDERLINE_ID, PRODUCT_LINK_ID, QUANTITY) values (48742, 19011, 48742, 48741, 4)");
		// The cleanup later deletes the STOP and ROUTECONTROL rows with ID 48700 that this call
		// leaves behind.
		InvoicingFixture.routeControl(48700, "2048-07-08");
		// One query serves both the assertion and the cleanup: the header made for a customer on
		// route control 48700.
		String invoice = "select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = 48700 and DELTOCUSTOMER_LINK_ID = ?";
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		try
		{
			RouteControl routeControl = new RouteControl(48700);
			// loadInfo fills the route control from the database before it is handed to
			// generation. The transaction is then ended without committing.
			Main.getBean(IPDRouteControl.class).loadInfo(routeControl);
			Transaction.end(false);
			InvoiceParametersForDirectDTO dto = new InvoiceParametersForDirectDTO();
			dto.setCallbackobject(new CallbackObject("I48"));
			dto.setRouteControls(new ArrayList<>(Arrays.asList(routeControl)));
			dto.setSorttype(1);
			dto.setInvoices(true);

			// Generation runs over the route controls in the DTO, here just 48700.
			billingMgr.generateRCInvoices(dto);

			Object headerID = InvoicingFixture.select(invoice, InvoicingFixture.CUSTOMER_A);
			assertNotNull(headerID);
			// The sales history row must now point at the same header that the route's invoice for
			// customer A got.
			assertEquals(headerID, InvoicingFixture.select("select INVOICEHEADER_ID from GARMENTSALESHISTORY where GARMENTSALESHISTORY_ID = 48742"));
		}
		finally
		{
			// Both customers are checked because route generation may have invoiced either of
			// them. The select runs once to test for a header and again to get its ID for
			// deleteInvoiceHeader.
			for ( long customer : new long[] { InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_B })
				if ( InvoicingFixture.select(invoice, customer) != null )
					billingMgr.deleteInvoiceHeader(new InvoiceHeader(((Number) InvoicingFixture.select(invoice, customer)).longValue()));
			// STOP rows reference their route control, so they are removed first.
			InvoicingFixture.update("delete from STOP where ROUTECONTROL_ID = 48700");
			InvoicingFixture.update("delete from ROUTECONTROL where ROUTECONTROL_ID = 48700");
			// Deletion order runs from history to line to order, so no remaining row refers to one
			// already deleted.
			for ( String table : new String[] { "GARMENTSALESHISTORY", "WORKORDERLINE", "WORKORDER" })
				InvoicingFixture.update("delete from " + table + " where " + table + "_ID = 48742");
			for ( String table : new String[] { "PRODUCT", "PRODUCTGROUP", "SIZEDEFINITION", "FINISHINGMETHOD" })
				InvoicingFixture.update("delete from " + table + " where " + table + "_ID = 48741");
		}
	}
}
