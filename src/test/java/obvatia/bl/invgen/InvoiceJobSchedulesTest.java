/*
 * Checks that the billing manager's invoice job schedule lookup returns only the rows of the
 * business unit and processing date it is given. With the scheduled flag set, it also leaves out
 * the rows marked 'N'. Class setup starts the test server, writes the shared invoicing data and
 * commits four schedule rows. Each test runs in a nested session, and its transaction is rolled
 * back before that session ends.
 */
package obvatia.bl.invgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.Transaction;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

/** The planned invoice jobs of a processing date, all of them or the scheduled ones only. */
public class InvoiceJobSchedulesTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		InvoicingFixture.make();
		// Each row differs from I19B1 in one way only: I19B2 is not scheduled ('N'), I19B3 has
		// another date and I19B4 has another business unit, so each one tests a single condition
		// of the lookup.
		InvoicingFixture.update("insert into INVOICEJOBSCHEDULE (INVOICEJOBSCHEDULE_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, INVOICEFREQUENCY_ID, PROCESSINGDATE, SCHEDULED) values "
				+ "(19761, 'I19B1', 'Weekly', 19001, 0, DATE '2026-06-01', 'Y'), (19762, 'I19B2', 'Monthly', 19001, 1, DATE '2026-06-01', 'N'), "
				+ "(19763, 'I19B3', 'Weekly', 19001, 0, DATE '2026-06-08', 'Y'), (19764, 'I19B4', 'Other unit', 19999, 0, DATE '2026-06-01', 'Y')");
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

	private static String codes(boolean onlyScheduled) throws Exception
	{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("businessUnit", InvoicingFixture.BU);
		// The business unit is the only selection criterion; the date goes in separately as the
		// long that ABSDateUtils.fromDateToLong makes of 2026-06-01.
		ArrayList jobs = Main.getBean(BillingMgr.class).getInvoiceJobSchedules(sc, ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2026-06-01")), onlyScheduled);
		StringBuilder codes = new StringBuilder();
		for ( Object job : jobs)
		{
			// Every returned job must carry the asked date, so a row of 2026-06-08 fails here as
			// well as in the code list.
			assertTrue(((InvoiceJobSchedule) job).getProcessingDate().toString().equals("2026-06-01"));
			codes.append(((InvoiceJobSchedule) job).getCode()).append(' ');
		}
		// Codes are joined in list order and the trailing space is trimmed, so the expected
		// strings also fix the order.
		return codes.toString().trim();
	}

	@Test
	public void theJobsOfTheBusinessUnitOnTheDateAreListed() throws Exception
	{
		// Unit 19001 on 2026-06-01 gives I19B1 and I19B2; scheduled only drops I19B2, whose flag
		// is 'N'.
		assertEquals("I19B1 I19B2", codes(false));
		assertEquals("I19B1", codes(true));
	}
}
