/*
 * Checks that a periodical run for one invoice frequency writes that frequency and the bill-to
 * number and name onto its headers. It also checks that a cleanup removes those headers only when
 * it is given the same frequency. The test builds two customers of its own, IDs 19911 and 19912
 * with numbers 19931 and 19932. Each has the frequency on both the customer and the activity, a
 * product-list entry, a department, a distribution point and a printed note of 5 pieces in June
 * 2026. It then runs the generation, checks the headers, and runs two cleanups that differ only in
 * the frequency.
 */
package obvatia.bl.invgen;

import static org.junit.Assert.assertEquals;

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

/** The invoices of a run for an invoice frequency are found again by the runs that select that frequency. */
public class InvoiceFrequencyRunsTest
{
	/**
	 * This is the frequency's row ID, inserted below with frequency number 19, and it is used for
	 * the customers, activities, run and cleanup.
	 */
	private static final long FREQUENCY = 19900;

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
	public void theGeneratedInvoicesOfAFrequencyRunAreCleanedUpByThatFrequency() throws Exception
	{
		// Adds a type-2 line type only if none exists yet, as in the correction test.
		InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select 19902, 2, 'Wash', 0 from DUAL "
				+ "where not exists (select 1 from INVOICELINETYPE where TYPE = 2)");
		InvoicingFixture.update("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER) values (19900, 'Monthly', 19)");
		// Activity 19901 here is the activity each customer gets in CUSTOMERACTIVITIES, which ties
		// the product group to the customers' billing setup.
		InvoicingFixture.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (19901, 'I19F', 19901)");
		InvoicingFixture.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, ACTIVE) values (19901, 'I19F', 19901, 1, 'Y')");
		InvoicingFixture.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (19901, 'I19F')");
		InvoicingFixture.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE, PRICEFACTOR) values (19901, 'I19F', 'Y', 1)");
		long printed = ((Number) InvoicingFixture.select("select min(STATUS_ID) from STATUS where STATUSTYPE = 'PN' and CODE = '30'")).longValue();
		for ( long customer = 19911; customer <= 19912; customer++)
		{
			// Customer number is the ID plus 20 (19911 gives 19931), and the customer is its own
			// debtor and master account; the run and cleanup select by number, the queries by link
			// ID.
			InvoicingFixture.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LEGALNAME, ACTIVE, DATEACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, "
					+ "CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, VISITADDRESS_ID, INVOICEADDRESS_ID, INVOICEFREQUENCY_ID, PAYMENTMETHOD, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, "
					+ "'Customer', 'Customer Ltd', 'Y', DATE '2025-01-01', ?, ?, 19001, 19001, 19001, 19001, 19001, 19001, ?, 1, 5, TIMESTAMP '2026-01-01 00:00:00')",
					customer, customer + 20, customer, customer, FREQUENCY);
			// The link ID equals the customer ID, which is what DELTOCUSTOMER_LINK_ID is compared
			// with below.
			InvoicingFixture.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGECODE) values (?, ?, ?, 'Customer', 'EN')",
					customer, customer, customer + 20);
			InvoicingFixture.update("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (?, 19001)", customer);
			InvoicingFixture.update("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INVOICEFREQUENCY_ID) "
					+ "values (19901, ?, 19001, 19001, ?)", customer, FREQUENCY);
			InvoicingFixture.update("insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, ACTIVE) values (?, 19901, 'Y')", customer);
			InvoicingFixture.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DATEACTIVE, DATEINACTIVE, BILLINGMETHOD) values (?, ?, 19901, 19901, 19901, DATE '2025-01-01', DATE '2099-12-31', 4)", customer, customer);
			InvoicingFixture.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (?, ?, 1, 'Y')", customer, customer);
			InvoicingFixture.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (?, ?, ?, 1, 'Y')",
					customer, customer, customer);
			// A delivery on 2026-06-03 falls inside the June period of the run.
			InvoicingFixture.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, STATUS_ID, DISTRIBUTIONPOINT_ID, ORIGIN, INVOICEBUSINESSUNIT_ID) "
					+ "values (?, ?, DATE '2026-06-03', ?, ?, 1, 19001)", customer, customer, printed, customer);
			InvoicingFixture.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT) "
					+ "values (?, ?, 19901, 19901, 19901, 5)", customer, customer);
		}
		InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
		dto.setCallbackobject(new CallbackObject("I19F"));
		dto.setInvoiceBU(new BusinessUnit(InvoicingFixture.BU));
		dto.setInvoiceFrequency(new InvoiceFrequency(FREQUENCY));
		// These bounds are customer numbers (ID plus 20), not the IDs 19911 and 19912.
		dto.setMinCustomerNo(19931);
		dto.setMaxCustomerNo(19932);
		dto.setFromDate(java.sql.Date.valueOf("2026-06-01"));
		dto.setToDate(java.sql.Date.valueOf("2026-06-30"));
		// An explicit invoice date is set, and the queries below filter on it.
		dto.setInvoiceDate(java.sql.Date.valueOf("2026-06-30"));
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);

		billingMgr.generatePeriodicalInvoice(dto);

		// Shared query suffix; each select uses max(...) so it returns a single value per
		// customer.
		String ofCustomer = " from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = DATE '2026-06-30'";
		for ( long customer = 19911; customer <= 19912; customer++)
		{
			// The header must carry the frequency ID the run selected.
			assertEquals(FREQUENCY, ((Number) InvoicingFixture.select("select max(INVOICEFREQUENCY_ID)" + ofCustomer, customer)).longValue());
			// The bill-to number is expected to be the customer number, for example 19931 for
			// customer 19911.
			assertEquals(customer + 20, ((Number) InvoicingFixture.select("select max(BILLTOCUSTOMERNUMBER)" + ofCustomer, customer)).longValue());
			assertEquals("Customer", InvoicingFixture.select("select max(BILLTOCUSTOMERNAME)" + ofCustomer, customer));
		}
		// The invoice date is converted to the long form that cleanupInvoices takes for both date
		// bounds.
		long date = ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2026-06-30"));
		// a cleanup of another frequency leaves them; one of theirs removes them
		billingMgr.cleanupInvoices(new CallbackObject("I19F"), 1, 0, FREQUENCY + 1, 19931, 19932, 0, 0, date, date, false, false, false, 0, false, false, false, 0, 0);
		// Both headers, one per customer, survive the cleanup run for frequency 19901.
		assertEquals(2L, ((Number) InvoicingFixture.select("select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID in (19911, 19912)")).longValue());
		// Same arguments as before except the frequency, so only that difference decides what is
		// removed.
		billingMgr.cleanupInvoices(new CallbackObject("I19F"), 1, 0, FREQUENCY, 19931, 19932, 0, 0, date, date, false, false, false, 0, false, false, false, 0, 0);
		assertEquals(0L, ((Number) InvoicingFixture.select("select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID in (19911, 19912)")).longValue());
	}
}
