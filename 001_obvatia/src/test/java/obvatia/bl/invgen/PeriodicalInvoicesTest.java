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
import obvatia.util.ABSDateUtils;

/** Invoices of customers over a period: down payments. */
public class PeriodicalInvoicesTest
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
	public void eachCustomerIsInvoicedItsRunningDownPaymentsOnce() throws Exception
	{
		InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select 19032, 32, 'Down payment', 0 from DUAL "
				+ "where not exists (select 1 from INVOICELINETYPE where TYPE = 32)");
		InvoicingFixture.update("insert into CUSTOMERDOWNPAYMENT (CUSTOMERDOWNPAYMENT_ID, CUSTOMER_ID, AMOUNT, STARTDATE, DESCRIPTION) values "
				+ "(19401, 19011, 100, DATE '2026-01-01', 'Advance'), (19402, 19011, 50, DATE '2026-02-01', 'Advance'), "
				+ "(19403, 19012, 70, DATE '2026-01-01', 'Advance'), (19404, 19012, 80, DATE '2026-05-01', 'Later')");
		long date = ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2026-03-02"));

		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		billingMgr.generateDownPaymentInvoice(new CallbackObject("I19"), "I19", new InvoiceFrequency(0), 19011, 19012, false, date, date,
				new BusinessUnit(InvoicingFixture.BU));
		billingMgr.generateDownPaymentInvoice(new CallbackObject("I19"), "I19", new InvoiceFrequency(0), 19011, 19012, false, date, date,
				new BusinessUnit(InvoicingFixture.BU));

		for ( Object[] expected : new Object[][] { { 19011L, 150.0, 2L }, { 19012L, 70.0, 1L } })
		{
			Object headerID = InvoicingFixture.select("select max(INVOICEHEADER_ID) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = DATE '2026-03-02'",
					expected[0]);
			assertNotNull(headerID);
			assertEquals(1L, ((Number) InvoicingFixture.select("select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = DATE '2026-03-02'",
					expected[0])).longValue());
			assertEquals((Double) expected[1], ((Number) InvoicingFixture.select("select TOTALAMOUNTEXCLVAT from INVOICEHEADER where INVOICEHEADER_ID = ?", headerID))
					.doubleValue(), 0.001);
			assertEquals(expected[2], ((Number) InvoicingFixture.select("select count(*) from INVOICELINE where INVOICEHEADER_ID = ?", headerID)).longValue());
		}
	}
}
