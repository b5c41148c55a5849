/*
 * Sets up delivered articles and printed notes for two customers, runs the revenue forecast with
 * week statistics and checks that it counts each customer's revenue in WEEKSTATISTICS while
 * removing the invoices it made for the run date. Invoices made beforehand for the same customers,
 * one left generated and one finalized, must come out of the run unchanged. The class hooks start
 * the server, build the shared fixture and an invoice number sequence once, and the test runs in
 * its own nested session.
 */
package obvatia.bl.invgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.util.ABSDateUtils;

/** The revenue forecast: test invoices of the period made, finalized into the week statistics and removed again. */
public class RevenueForecastTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		InvoicingFixture.make();
		// The sequence is created from 1970001 only when it is missing, so running the class again
		// does not fail on it.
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

	/**
	 * Ends the transaction before the nested session opened in startSession, after every test.
	 */
	@After
	public void endSession()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void theRevenueOfTwoCustomersIsCountedAndItsInvoicesRemoved() throws Exception
	{
		// The wash line type 2 is added only when no row of that type exists.
		InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select 19002, 2, 'Wash', 0 from DUAL "
				+ "where not exists (select 1 from INVOICELINETYPE where TYPE = 2)");
		InvoicingFixture.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (19701, 'I19B')");
		InvoicingFixture.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE, PRICEFACTOR) values (19701, 'I19B', 'Y', 1)");
		// The lowest status id of packing-note code 30 is given to both customers' notes.
		long printed = ((Number) InvoicingFixture.select("select min(STATUS_ID) from STATUS where STATUSTYPE = 'PN' and CODE = '30'")).longValue();
		for ( long customer : new long[] { InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_B })
		{
			// One id per customer serves as key for all its rows: customer 19011 gives 19011 +
			// 19700 - 19010 = 19701, and 19012 gives 19702.
			long id = customer + 19700 - 19010;
			InvoicingFixture.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (?, 'I19B', ?)", id, customer);
			InvoicingFixture.update("insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, ACTIVE) values (?, ?, 'Y')", customer, id);
			InvoicingFixture.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, ACTIVE) values (?, 'I19B', ?, 1, 'Y')", id, id);
			InvoicingFixture.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DATEACTIVE, DATEINACTIVE, BILLINGMETHOD) values (?, ?, ?, 19701, 19701, DATE '2025-01-01', DATE '2099-12-31', 4)", id, customer, id);
			InvoicingFixture.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (?, ?, 7, 'Y')", id, customer);
			InvoicingFixture.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (?, ?, ?, 7, 'Y')",
					id, id, customer);
			// Each customer gets one printed note with one line of 12 pieces of its product,
			// invoiced through business unit 19001.
			InvoicingFixture.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, STATUS_ID, DISTRIBUTIONPOINT_ID, ORIGIN, INVOICEBUSINESSUNIT_ID) "
					+ "values (?, ?, DATE '2030-09-04', ?, ?, 1, 19001)", id, id, printed, id);
			InvoicingFixture.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT) "
					+ "values (?, ?, ?, 19701, 19701, 12)", id, id, id);
		}
		// invoices of the customers made that day by others, one generated and one finalized
		long generated = FinalizeInvoicesTest.generatedInvoice(InvoicingFixture.CUSTOMER_A, 40).getID();
		// B's invoice is kept as a whole header, as finalizeInvoice takes the object, while of A's
		// only the id is kept.
		InvoiceHeader finalized = FinalizeInvoicesTest.generatedInvoice(InvoicingFixture.CUSTOMER_B, 35);
		Main.getBean(BillingMgr.class).finalizeInvoice(finalized);
		// The run date, converted to the long the manager takes, serves as both date arguments.
		long date = ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2030-09-30"));

		// Forecasts customers 19011 to 19012; the remaining flags and numbers are passed as they
		// stand, and the call must report success.
		assertTrue(Main.getBean(BillingMgr.class).generateRevenueForecastAndWeekStatistics(new CallbackObject("I19"), new BusinessUnit(InvoicingFixture.BU), null,
				new InvoiceFrequency(0), 19011, 19012, false, date, date, false, false, 0, false, -1, -1, false, false, "I19", true, false));

		for ( long customer : new long[] { InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_B })
		{
			// Each customer has revenue statistics counting one invoice for business unit 19001.
			assertEquals(1L, ((Number) InvoicingFixture.select("select sum(INVOICES) from WEEKSTATISTICS where BUSINESSUNIT_ID = 19001 and BILLTOCUSTOMERNUMBER = ? "
					+ "and YEAR = 2030 and WEEK = 40 and REVENUE = 1", customer)).longValue());
			// The invoices the forecast made for the run date are gone again.
			assertEquals(0L, ((Number) InvoicingFixture.select("select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = DATE '2030-09-30'",
					customer)).longValue());
		}
		// A's earlier invoice keeps status code 1 and B's stays finalized at 35, so the run
		// removed only its own invoices.
		assertEquals("1", InvoicingFixture.select("select S.CODE from INVOICEHEADER IH join STATUS S on S.STATUS_ID = IH.STATUS_ID where IH.INVOICEHEADER_ID = ?", generated));
		FinalizeInvoicesTest.assertFinalized(finalized.getID(), 35);
	}
}
