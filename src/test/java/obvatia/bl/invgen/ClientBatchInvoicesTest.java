/*
 * Tests `BillingMgr` direct invoicing: client invoices for batches, and EU invoices for a list of
 * delivery notes. `InvoicingFixture` supplies the shared settings, the session, and the `update`
 * and `select` SQL helpers. `notes` seeds, for each of two customers, a product, group, product
 * list, department and distribution point, plus a packing note of 12 pieces in status 'PN' '30'.
 * `threeNotes` adds a third note of 5 pieces on the first note's distribution point. The tests
 * then check invoice counts per customer, billed quantities and the header each note line points
 * to. `removeRows` deletes the rows whose IDs lie in 380000–380199.
 */
package obvatia.bl.invgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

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
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/** Direct invoices of client batches: the delivery notes of the batches' client delivery notes invoiced per customer. */
public class ClientBatchInvoicesTest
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

	@After
	public void removeRows() throws Exception
	{
		// Only IDs 380000–380199 are deleted, the range used by the `threeNotes` tests. Product
		// groups per customer have no ID column of their own, so they are deleted by group ID
		// below.
		for ( String table : new String[] { "SIZEDEFINITION", "FINISHINGMETHOD", "PRODUCTGROUP", "PRODUCT", "PRODUCTLISTPERCUSTOMER", "DEPARTMENT",
				"DISTRIBUTIONPOINT", "PACKINGNOTE", "PACKINGNOTELINE", "CLIENTDELIVERYNOTE", "WORKORDER", "WORKORDERLINE" })
			InvoicingFixture.update("delete from " + table + " where " + table + "_ID between 380000 and 380199");
		InvoicingFixture.update("delete from PRODUCTGROUPPERCUSTOMER where PRODUCTGROUP_ID between 380000 and 380199");
	}

	@Test
	public void theNotesOfABatchAreInvoicedToTheirCustomersOnce() throws Exception
	{
		// Notes 19731 and 19732 go into batch 19731, each under its own note's customer (19011 and
		// 19012). A client delivery note has the same ID as its packing note.
		for ( long note : notes(19730, "I19D"))
			InvoicingFixture.update("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, BATCH_ID, CUSTOMER_LINK_ID, PACKINGNOTE_ID) values (?, 19731, ?, ?)",
					note, note - 19730 + 19010, note);
		ArrayList<Long> batches = new ArrayList<>(Arrays.asList(19731L));

		ArrayList invoices = Main.getBean(BillingMgr.class).generateDirectClientInvoicesForBatches(new CallbackObject("I19"), new BusinessUnit(InvoicingFixture.BU),
				batches, ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2031-05-08")), "I19");

		// One invoice per customer is expected, each holding that customer's 12-piece note.
		assertEquals(2, invoices.size());
		for ( long customer : new long[] { InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_B })
		{
			Object headerID = InvoicingFixture.select("select max(INVOICEHEADER_ID) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = DATE '2031-05-08'", customer);
			assertNotNull(headerID);
			assertEquals(12.0, ((Number) InvoicingFixture.select("select sum(BILLEDQTY) from INVOICELINE where INVOICEHEADER_ID = ?", headerID)).doubleValue(), 0.001);
			// The customer's note ID is rebuilt from the customer (customer + 19730 − 19010). The
			// note's lines must point to that customer's header.
			assertEquals(headerID, InvoicingFixture.select("select min(INVOICEHEADER_ID) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", customer + 19730 - 19010));
		}
		try
		{
			// A second run over the same batch must throw `ServerArchipelException`. The count in
			// the catch shows customer 19011 still has exactly one header on that date.
			Main.getBean(BillingMgr.class).generateDirectClientInvoicesForBatches(new CallbackObject("I19"), new BusinessUnit(InvoicingFixture.BU), batches,
					ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2031-05-08")), "I19");
			fail("a batch invoiced already is invoiced again");
		}
		catch ( ServerArchipelException e)
		{
			assertEquals(1L, ((Number) InvoicingFixture.select("select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = 19011 and INVOICEDATE = DATE '2031-05-08'"))
					.longValue());
		}
	}

	@Test
	public void twoDeliveryNotesGiveDirectEUInvoices() throws Exception
	{
		ArrayList<PackingNote> notes = new ArrayList<>();
		for ( long id : notes(19850, "I19E"))
		{
			notes.add(new PackingNote(id));
			notes.get(notes.size() - 1).setInvoiceBU(new BusinessUnit(InvoicingFixture.BU));
		}

		// `false` is passed here, so this test checks only that each note's lines got an invoice
		// header, not how notes were grouped.
		Main.getBean(BillingMgr.class).generateDirectEUInvoicesForDeliveryNotes(new CallbackObject("I19"), false, new BusinessUnit(InvoicingFixture.BU), notes,
				ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2031-06-11")), "I19", 0, 0);

		for ( PackingNote note : notes)
			assertNotNull(InvoicingFixture.select("select min(INVOICEHEADER_ID) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", note.getID()));
	}

	@Test
	public void oneInvoiceForAllPutsTheDeliveryNotesOfACustomerOnOneInvoice() throws Exception
	{
		ArrayList<PackingNote> notes = new ArrayList<>();
		for ( long id : threeNotes(380000, "I38A"))
		{
			notes.add(new PackingNote(id));
			notes.get(notes.size() - 1).setInvoiceBU(new BusinessUnit(InvoicingFixture.BU));
		}

		// With `true`, the expected result is one invoice per customer, checked by
		// `assertOneInvoicePerCustomer`.
		Main.getBean(BillingMgr.class).generateDirectEUInvoicesForDeliveryNotes(new CallbackObject("I38"), true, new BusinessUnit(InvoicingFixture.BU), notes,
				ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2031-05-21")), "I38", 0, 0);

		assertOneInvoicePerCustomer(380000, "2031-05-21");
	}

	@Test
	public void aBatchsDeliveryNotesOfACustomerGoOnOneInvoice() throws Exception
	{
		// Notes 380051 and 380053 belong to customer A and 380052 to customer B. The batch should
		// therefore give 2 invoices, with A's two notes together.
		for ( long note : threeNotes(380050, "I38B"))
			InvoicingFixture.update("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, BATCH_ID, CUSTOMER_LINK_ID, PACKINGNOTE_ID) values (?, 380060, ?, ?)",
					note, note == 380052 ? InvoicingFixture.CUSTOMER_B : InvoicingFixture.CUSTOMER_A, note);

		ArrayList invoices = Main.getBean(BillingMgr.class).generateDirectClientInvoicesForBatches(new CallbackObject("I38"), new BusinessUnit(InvoicingFixture.BU),
				new ArrayList<>(Arrays.asList(380060L)), ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2031-05-22")), "I38");

		assertEquals(2, invoices.size());
		assertOneInvoicePerCustomer(380050, "2031-05-22");
	}

	@Test
	public void oneInvoiceForAllPutsTheSalesOrdersOfACustomersDeliveryNotesOnOneInvoice() throws Exception
	{
		// Invoice line types 5 and 16 (IDs 19705 and 19716) are added only if missing, so reruns
		// do not duplicate them.
		for ( int type : new int[] { 5, 16 })
			InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select ?, ?, 'Sales', 0 from DUAL "
					+ "where not exists (select 1 from INVOICELINETYPE where TYPE = ?)", 19700 + type, type, type);
		ArrayList<PackingNote> notes = new ArrayList<>();
		for ( long id : threeNotes(380100, "I38C"))
		{
			// each note delivers a sales order (sales note) of its customer of 12 pieces (5 on the third)
			InvoicingFixture.update("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, ORIGIN, ENTRYDATE) "
					+ "values (?, ?, ?, 19001, 6, DATE '2031-05-06')", id, id, id == 380102 ? InvoicingFixture.CUSTOMER_B : InvoicingFixture.CUSTOMER_A);
			// The order lines copy the note lines, with ordered and filled both equal to the
			// delivered amount.
			InvoicingFixture.update("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED, "
					+ "QUANTITYFILLED) select ?, ?, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT, DELIVEREDAMOUNT from PACKINGNOTELINE "
					+ "where PACKINGNOTE_ID = ?", id, id, id);
			// `SALESNOTE_ID` links each note to the order with its own ID, which ties the order to
			// the note's invoice.
			InvoicingFixture.update("update PACKINGNOTE set SALESNOTE_ID = ? where PACKINGNOTE_ID = ?", id, id);
			notes.add(new PackingNote(id));
			notes.get(notes.size() - 1).setInvoiceBU(new BusinessUnit(InvoicingFixture.BU));
		}

		Main.getBean(BillingMgr.class).generateDirectEUInvoicesForDeliveryNotes(new CallbackObject("I38"), true, new BusinessUnit(InvoicingFixture.BU), notes,
				ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2031-05-23")), "SalesOrder", 0, 0);

		assertOneInvoicePerCustomer(380100, "2031-05-23");
		// Customer A's orders 380101 and 380103 must share one header, just as their notes do.
		assertEquals(InvoicingFixture.select("select INVOICEHEADER_ID from WORKORDER where WORKORDER_ID = 380101"),
				InvoicingFixture.select("select INVOICEHEADER_ID from WORKORDER where WORKORDER_ID = 380103"));
	}

	/** The notes of notes(base, code) and a third of customer A (id base + 3) of 5 pieces on the distribution point of its first. */
	private static long[] threeNotes(long base, String code) throws Exception
	{
		// The returned IDs are not used. `threeNotes` only needs the rows seeded and returns its
		// own list.
		notes(base, code);
		long printed = ((Number) InvoicingFixture.select("select min(STATUS_ID) from STATUS where STATUSTYPE = 'PN' and CODE = '30'")).longValue();
		InvoicingFixture.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, STATUS_ID, DISTRIBUTIONPOINT_ID, ORIGIN, INVOICEBUSINESSUNIT_ID) "
				+ "values (?, ?, DATE '2031-05-07', ?, ?, 1, 19001)", base + 3, base + 3, printed, base + 1);
		InvoicingFixture.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT) "
				+ "values (?, ?, ?, ?, ?, 5)", base + 3, base + 3, base + 1, base + 1, base + 1);
		return new long[] { base + 1, base + 2, base + 3 };
	}

	/** Customer A's two notes are on one invoice of 17 pieces, customer B's note on one of its own of 12. */
	private static void assertOneInvoicePerCustomer(long base, String date) throws Exception
	{
		for ( long customer : new long[] { InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_B })
		{
			// Exactly one header per customer on the date. The highest ID is then read, though it
			// is the only one.
			assertEquals(1L, ((Number) InvoicingFixture.select("select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = DATE '" + date + "'",
					customer)).longValue());
			Object headerID = InvoicingFixture.select("select max(INVOICEHEADER_ID) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = DATE '" + date + "'",
					customer);
			// Customer A: 12 + 5 = 17 pieces; customer B: 12.
			assertEquals(customer == InvoicingFixture.CUSTOMER_A ? 17.0 : 12.0,
					((Number) InvoicingFixture.select("select sum(BILLEDQTY) from INVOICELINE where INVOICEHEADER_ID = ?", headerID)).doubleValue(), 0.001);
		}
		// The first and third notes, both customer A's, must point to the same invoice header.
		assertEquals(InvoicingFixture.select("select min(INVOICEHEADER_ID) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", base + 1),
				InvoicingFixture.select("select min(INVOICEHEADER_ID) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", base + 3));
	}

	/** A delivery note of 12 pieces per customer (id base + customer - 19010) on a size and finishing of its own (id base + 1). */
	private static long[] notes(long base, String code) throws Exception
	{
		// The wash invoice line type (type 2) is added only if none exists, since `notes` runs
		// once per test.
		InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select 19002, 2, 'Wash', 0 from DUAL "
				+ "where not exists (select 1 from INVOICELINETYPE where TYPE = 2)");
		// The size and the finishing method are created once and shared by both notes, under ID
		// `base + 1`.
		InvoicingFixture.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, ?)", base + 1, code);
		InvoicingFixture.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE, PRICEFACTOR) values (?, ?, 'Y', 1)", base + 1, code);
		long printed = ((Number) InvoicingFixture.select("select min(STATUS_ID) from STATUS where STATUSTYPE = 'PN' and CODE = '30'")).longValue();
		long[] ids = { base + 1, base + 2 };
		for ( long id : ids)
		{
			// The customer follows from the note ID: `base + 1` gives customer 19011 and `base +
			// 2` gives 19012.
			long customer = id - base + 19010;
			InvoicingFixture.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (?, ?, ?)", id, code, customer);
			InvoicingFixture.update("insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, ACTIVE) values (?, ?, 'Y')", customer, id);
			InvoicingFixture.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, ACTIVE) values (?, ?, ?, 1, 'Y')", id, code, id);
			// Each customer's product list covers that customer's own product, in the shared size
			// and finishing. Its active period spans the notes' delivery date.
			InvoicingFixture.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DATEACTIVE, DATEINACTIVE, BILLINGMETHOD) values (?, ?, ?, ?, ?, DATE '2025-01-01', DATE '2099-12-31', 4)", id, customer, id, base + 1, base + 1);
			InvoicingFixture.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (?, ?, 7, 'Y')", id, customer);
			InvoicingFixture.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (?, ?, ?, 7, 'Y')",
					id, id, customer);
			// The note has the same ID and number as its distribution point. It carries the status
			// looked up above and invoice business unit 19001.
			InvoicingFixture.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, STATUS_ID, DISTRIBUTIONPOINT_ID, ORIGIN, INVOICEBUSINESSUNIT_ID) "
					+ "values (?, ?, DATE '2031-05-07', ?, ?, 1, 19001)", id, id, printed, id);
			InvoicingFixture.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT) "
					+ "values (?, ?, ?, ?, ?, 12)", id, id, id, base + 1, base + 1);
		}
		return ids;
	}
}
