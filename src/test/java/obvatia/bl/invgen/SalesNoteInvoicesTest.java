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
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.util.ABSDateUtils;

/** Direct invoices of sales notes: each customer's sales notes on one invoice. */
public class SalesNoteInvoicesTest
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

	@Test
	public void eachCustomerIsInvoicedItsSalesNotes() throws Exception
	{
		for ( int type : new int[] { 5, 16 })
			InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select ?, ?, 'Sales', 0 from DUAL "
					+ "where not exists (select 1 from INVOICELINETYPE where TYPE = ?)", 19700 + type, type, type);
		InvoicingFixture.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (19741, 'I19E', 19011)");
		InvoicingFixture.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, ACTIVE) values (19741, 'I19E', 19741, 1, 'Y')");
		InvoicingFixture.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (19741, 'I19E')");
		InvoicingFixture.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE, PRICEFACTOR) values (19741, 'I19E', 'Y', 1)");
		ArrayList<WorkOrder> workOrders = new ArrayList<>();
		for ( long customer : new long[] { InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_B })
		{
			long id = customer + 19740 - 19010;
			InvoicingFixture.update("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, ENTRYDATE) values (?, ?, ?, 19001, DATE '2031-07-01')",
					id, id, customer);
			InvoicingFixture.update("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED, "
					+ "QUANTITYFILLED) values (?, ?, 19741, 19741, 19741, ?, ?)", id, id, id - 19740, id - 19740);
			workOrders.add(new WorkOrder(id));
		}

		Main.getBean(BillingMgr.class).generateSalesNotesInvoices(new CallbackObject("I19"), workOrders,
				ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2031-07-02")), "I19");

		for ( long customer : new long[] { InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_B })
		{
			Object headerID = InvoicingFixture.select("select max(INVOICEHEADER_ID) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = DATE '2031-07-02'", customer);
			assertNotNull(headerID);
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
		long[][] notes = { { 46742, 6, 3 }, { 46743, 7, 2 } };
		for ( long[] note : notes)
		{
			InvoicingFixture.update("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, ENTRYDATE, ORIGIN) values (?, ?, ?, 19001, DATE '2031-08-06', ?)",
					note[0], note[0], InvoicingFixture.CUSTOMER_A, note[1]);
			InvoicingFixture.update("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED, "
					+ "QUANTITYFILLED) values (?, ?, 46741, 46741, 46741, ?, ?)", note[0], note[0], note[2], note[2]);
			workOrders.add(new WorkOrder(note[0]));
		}
		Object headerID = null;
		try
		{
			Main.getBean(BillingMgr.class).generateSalesNotesInvoices(new CallbackObject("I46"), workOrders,
					ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2031-08-07")), "I46");

			headerID = InvoicingFixture.select("select max(INVOICEHEADER_ID) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = DATE '2031-08-07'",
					InvoicingFixture.CUSTOMER_A);
			assertNotNull(headerID);
			assertEquals(-2.0, ((Number) InvoicingFixture.select("select min(BILLEDQTY) from INVOICELINE where INVOICEHEADER_ID = ?", headerID)).doubleValue(), 0.001);
			assertEquals(1.0, ((Number) InvoicingFixture.select("select sum(BILLEDQTY) from INVOICELINE where INVOICEHEADER_ID = ?", headerID)).doubleValue(), 0.001);
		}
		finally
		{
			if ( headerID != null )
			{
				InvoicingFixture.update("delete from INVOICELINEPRODUCT where INVOICELINE_ID in (select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ?)", headerID);
				for ( String table : new String[] { "ARTRANSACTION", "INVOICEHEADEREXTRAINFO", "INVOICELINE", "INVOICEHEADER" })
					InvoicingFixture.update("delete from " + table + " where INVOICEHEADER_ID = ?", headerID);
			}
			InvoicingFixture.update("delete from WORKORDERLINE where WORKORDER_ID in (46742, 46743)");
			InvoicingFixture.update("delete from WORKORDER where WORKORDER_ID in (46742, 46743)");
			for ( String table : new String[] { "PRODUCT", "PRODUCTGROUP", "SIZEDEFINITION", "FINISHINGMETHOD" })
				InvoicingFixture.update("delete from " + table + " where " + table + "_ID = 46741");
		}
	}
}
