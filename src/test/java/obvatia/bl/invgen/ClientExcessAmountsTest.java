/*
 * Checks that billing turns the excess amount left on a finalized client invoice into a new
 * invoice for each of two customers, and marks that excess as invoiced. The class setup starts the
 * test server and builds the shared invoicing fixture once. Each test runs in a fresh session, and
 * the teardown ends its transaction with false before closing the session. The test first writes,
 * per customer, a finalized header, its client, a negative excess line and an uninvoiced excess
 * record. It then runs the generation and reads back the new header, its total and the excess
 * flag.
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
import obvatia.bl.customer.Customer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.util.ABSDateUtils;

/** The excess amounts of final client invoices charged to the customers that pay them. */
public class ClientExcessAmountsTest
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
		// The transaction is ended before the nested session it belongs to is closed.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void eachCustomerIsInvoicedTheExcessAmountsOfItsClients() throws Exception
	{
		// The insert-select with "not exists" adds a type-29 line type only when none is present,
		// so an existing one is kept and no duplicate is written.
		InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select 19729, 29, 'Excess amount', 0 from DUAL "
				+ "where not exists (select 1 from INVOICELINETYPE where TYPE = 29)");
		long finalized = ((Number) InvoicingFixture.select("select min(STATUS_ID) from STATUS where STATUSTYPE = 'IN' and CODE = '2'")).longValue();
		long lineType = ((Number) InvoicingFixture.select("select min(INVOICELINETYPE_ID) from INVOICELINETYPE where TYPE = 13")).longValue();
		for ( long customer : new long[] { InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_B })
		{
			// Gives each customer its own block of IDs, for example customer ID 19011 gives 19771,
			// shared by the header, client and line rows below.
			long id = customer + 19770 - 19010;
			InvoicingFixture.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICETYPE, INVOICEDATE, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID, "
					+ "INVOICEBUSINESSUNIT_ID, STATUS_ID, CURRENCY_ID) values (?, ?, 1, 0, DATE '2026-05-06', ?, ?, 19001, ?, 19001)", id, 1970000 + id, customer, customer, finalized);
			InvoicingFixture.update("insert into INVOICEHEADERCLIENT (INVOICEHEADER_ID, CLIENT_LINK_ID, CLIENTNUMBER, NAME, ROOMNUMBER) values (?, ?, ?, 'Client', 1)", id, id, id);
			// The line amount is minus ten times the offset, for example -10.0 for id 19771, while
			// the excess record below holds +10.0 as its capped amount.
			InvoicingFixture.update("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, LINENUMBER, CODE, DESCRIPTION, BILLEDQTY, PRICE, AMOUNT, EXTEND) "
					+ "values (?, ?, ?, 1, 'I19', 'Excess', 1, ?, ?, 'Y')", id, id, lineType, -(id - 19770) * 10.0, -(id - 19770) * 10.0);
			// The excess starts as 'N' (not invoiced to the customer); the last assertion expects
			// the run to have set it to 'Y'.
			InvoicingFixture.update("insert into INVOICELINEEXCESSAMOUNT (INVOICELINE_ID, INVOICECUSTOMER_LINK_ID, INVOICEDTOCUSTOMER_YN, CAPPEDAMOUNT) values (?, ?, 'N', ?)",
					id, customer, (id - 19770) * 10.0);
		}

		// The run date 2026-05-13 is passed as a long and becomes the invoice date searched for
		// below, a week after the source invoices.
		Main.getBean(BillingMgr.class).generateClientExcessAmountInvoices(new CallbackObject("I19"),
				new ArrayList<>(Arrays.asList(new Customer(InvoicingFixture.CUSTOMER_A), new Customer(InvoicingFixture.CUSTOMER_B))),
				ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2026-05-13")));

		for ( long customer : new long[] { InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_B })
		{
			long id = customer + 19770 - 19010;
			// Filtering on 2026-05-13 excludes the finalized source header, which is dated
			// 2026-05-06.
			Object headerID = InvoicingFixture.select("select max(INVOICEHEADER_ID) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = DATE '2026-05-13'", customer);
			assertNotNull(headerID);
			// The generated invoice must total the positive capped amount, for example 10.0 for id
			// 19771.
			assertEquals((id - 19770) * 10.0, ((Number) InvoicingFixture.select("select sum(AMOUNT) from INVOICELINE where INVOICEHEADER_ID = ?", headerID)).doubleValue(), 0.001);
			assertEquals("Y", InvoicingFixture.select("select INVOICEDTOCUSTOMER_YN from INVOICELINEEXCESSAMOUNT where INVOICELINE_ID = ?", id));
		}
	}
}
