/*
 * Drives BillingMgr's down-payment run and periodical invoice run against rows inserted straight
 * into the database, then reads the outcome back with SQL through InvoicingFixture. The class
 * hooks start the test server and build the shared invoicing fixture once, and each test runs
 * inside a session opened before it and closed after it. Both tests call their run twice and still
 * expect a single invoice per customer for the invoice date, so a repeated run must not invoice
 * the same down payments or delivery notes again. Both runs use the fixture's business unit and an
 * InvoiceFrequency of 0.
 */
package obvatia.bl.invgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.util.ABSDateUtils;

/** Invoices of customers over a period: down payments, the washes of the period's delivery notes. */
public class PeriodicalInvoicesTest
{
	/**
	 * Starts the server first, then builds the invoicing fixture once for all tests of the class.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		InvoicingFixture.make();
	}

	/**
	 * Runs once after the last test of the class to remove the fixture's settings.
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

	/**
	 * Runs after every test, also a failing one, and ends the transaction before the nested
	 * session that startSession opened.
	 */
	@After
	public void endSession()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void eachCustomerIsInvoicedItsRunningDownPaymentsOnce() throws Exception
	{
		// The insert-select with not exists adds the down payment line type only when no type 32
		// row exists, so it does nothing if the fixture or an earlier test already made one.
		InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select 19032, 32, 'Down payment', 0 from DUAL "
				+ "where not exists (select 1 from INVOICELINETYPE where TYPE = 32)");
		// Customer 19011 gets two down payments, 100 and 50, both starting before the invoice
		// date; 19012 gets 70 starting before it and 80 starting after it, which the run must
		// leave out.
		InvoicingFixture.update("insert into CUSTOMERDOWNPAYMENT (CUSTOMERDOWNPAYMENT_ID, CUSTOMER_ID, AMOUNT, STARTDATE, DESCRIPTION) values "
				+ "(19401, 19011, 100, DATE '2026-01-01', 'Advance'), (19402, 19011, 50, DATE '2026-02-01', 'Advance'), "
				+ "(19403, 19012, 70, DATE '2026-01-01', 'Advance'), (19404, 19012, 80, DATE '2026-05-01', 'Later')");
		// The manager takes dates as longs, so the invoice date is converted once and passed as
		// both date arguments.
		long date = ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2026-03-02"));

		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		// Customers 19011 to 19012 form the customer range; the false flag is passed as it stands.
		billingMgr.generateDownPaymentInvoice(new CallbackObject("I19"), "I19", new InvoiceFrequency(0), 19011, 19012, false, date, date,
				new BusinessUnit(InvoicingFixture.BU));
		// The identical second run must add nothing: the loop below counts exactly one header per
		// customer for the invoice date.
		billingMgr.generateDownPaymentInvoice(new CallbackObject("I19"), "I19", new InvoiceFrequency(0), 19011, 19012, false, date, date,
				new BusinessUnit(InvoicingFixture.BU));

		// Each row holds customer, expected total excluding VAT and expected line count: 100 + 50
		// = 150 on two lines for 19011, and only the 70 on one line for 19012, its later 80 not
		// yet running.
		for ( Object[] expected : new Object[][] { { 19011L, 150.0, 2L }, { 19012L, 70.0, 1L } })
		{
			// Takes the newest header of the customer for the invoice date; the count right after
			// proves it is the only one.
			Object headerID = InvoicingFixture.select("select max(INVOICEHEADER_ID) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = DATE '2026-03-02'",
					expected[0]);
			assertNotNull(headerID);
			assertEquals(1L, ((Number) InvoicingFixture.select("select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = DATE '2026-03-02'",
					expected[0])).longValue());
			assertEquals((Double) expected[1], ((Number) InvoicingFixture.select("select TOTALAMOUNTEXCLVAT from INVOICEHEADER where INVOICEHEADER_ID = ?", headerID))
					.doubleValue(), 0.001);
			assertEquals(expected[2], ((Number) InvoicingFixture.select("select count(*) from INVOICELINE where INVOICEHEADER_ID = ?", headerID)).longValue());
			// finalized, its debit is its amount to pay
			billingMgr.finalizeInvoices(null, new java.util.ArrayList<>(java.util.Arrays.asList(((Number) headerID).longValue())), false, false, false, false);
			// The open debit AR row of the finalized header must carry the invoice total, 150 for
			// 19011 and 70 for 19012.
			assertEquals((Double) expected[1], ((Number) InvoicingFixture.select("select AMOUNT from ARTRANSACTION where INVOICEHEADER_ID = ? and DEBITCREDIT = 'D' "
					+ "and ISOPEN_YN = 'Y'", headerID)).doubleValue(), 0.001);
		}
	}

	@Test
	public void aPeriodicalInvoiceChargesTheWashesOfThePrintedDeliveryNotesOfThePeriod() throws Exception
	{
		// The wash line type 2 is added only when missing, the same not-exists guard as for the
		// down payment type.
		InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select 19002, 2, 'Wash', 0 from DUAL "
				+ "where not exists (select 1 from INVOICELINETYPE where TYPE = 2)");
		// Product group, product, size, finishing method and the product list entry give customer
		// 19011 one active article; the entry's active span covers the invoice period.
		InvoicingFixture.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (19801, 'I19', 19011)");
		InvoicingFixture.update("insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, ACTIVE) values (19011, 19801, 'Y')");
		InvoicingFixture.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, ACTIVE) values (19801, 'I19', 19801, 1, 'Y')");
		InvoicingFixture.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (19801, 'I19')");
		InvoicingFixture.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE, PRICEFACTOR) values (19801, 'I19', 'Y', 1)");
		InvoicingFixture.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
				+ "DATEACTIVE, DATEINACTIVE, BILLINGMETHOD) values (19801, 19011, 19801, 19801, 19801, DATE '2025-01-01', DATE '2099-12-31', 4)");
		// A department and distribution point tie the packing notes below to customer 19011.
		InvoicingFixture.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (19801, 19011, 1, 'Y')");
		InvoicingFixture.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (19801, 19801, 19011, 1, 'Y')");
		// The lowest status id with packing-note code 30 is the status all three notes get, the
		// one the variable calls printed.
		long printed = ((Number) InvoicingFixture.select("select min(STATUS_ID) from STATUS where STATUSTYPE = 'PN' and CODE = '30'")).longValue();
		for ( int note = 0; note < 3; note++)
		{
			// For note 0 and 1 the concatenation gives day 06 and 07 of the month; note 2 takes a
			// fixed date outside the period.
			InvoicingFixture.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, STATUS_ID, DISTRIBUTIONPOINT_ID, ORIGIN, INVOICEBUSINESSUNIT_ID) "
					+ "values (?, ?, ?, ?, 19801, 1, 19001)", 19811 + note, 19811 + note, java.sql.Date.valueOf(note < 2 ? "2026-04-0" + (6 + note) : "2026-05-04"), printed);
			InvoicingFixture.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT) "
					+ "values (?, ?, 19801, 19801, 19801, ?)", 19821 + note, 19811 + note, 10 + note);
		}
		// The DTO carries every parameter of the run; 19011 as both minimum and maximum customer
		// number limits the run to that customer.
		InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
		dto.setCallbackobject(new CallbackObject("I19"));
		dto.setInvoiceBU(new BusinessUnit(InvoicingFixture.BU));
		dto.setInvoiceFrequency(new InvoiceFrequency(0));
		dto.setMinCustomerNo(19011);
		dto.setMaxCustomerNo(19011);
		dto.setFromDate(java.sql.Date.valueOf("2026-04-01"));
		dto.setToDate(java.sql.Date.valueOf("2026-04-30"));
		dto.setInvoiceDate(java.sql.Date.valueOf("2026-04-30"));

		// First run: invoices the two notes inside the period.
		Main.getBean(BillingMgr.class).generatePeriodicalInvoice(dto);
		// a second run finds the notes invoiced
		Main.getBean(BillingMgr.class).generatePeriodicalInvoice(dto);

		// Still one header for the invoice date after both runs.
		assertEquals(1L, ((Number) InvoicingFixture.select("select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = 19011 and INVOICEDATE = DATE '2026-04-30'"))
				.longValue());
		Object headerID = InvoicingFixture.select("select max(INVOICEHEADER_ID) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = 19011 and INVOICEDATE = DATE '2026-04-30'");
		assertNotNull(headerID);
		// Billed quantity sums the two notes inside the period, 10 + 11 = 21; had the third note
		// been taken, or a note billed twice, the sum would differ.
		assertEquals(21.0, ((Number) InvoicingFixture.select("select sum(BILLEDQTY) from INVOICELINE where INVOICEHEADER_ID = ?", headerID)).doubleValue(), 0.001);
	}
}
