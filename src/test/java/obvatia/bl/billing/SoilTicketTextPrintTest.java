/*
 * Prints one soil ticket through PrintSoilTicketToTextFileHUE and checks that the text file it
 * returns has a line naming the ticket's customer. Before each test, a nested session is started
 * and a currency, a customer and a soil ticket are committed. After the test, these are deleted in
 * reverse order.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;

/** The soil tickets printed as text (the HUE layout, which BillingMgr.printSoilTicket picks by the company's short name). */
public class SoilTicketTextPrintTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void insertRows() throws Exception
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		ServerSessionMgr.startNestedSession(session);
		BillingFixture.executeCommitted("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (386001, 'EUR', 2)");
		BillingFixture.executeCommitted("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID) values (386001, 386001, 'Soiled linen', 386001)");
		BillingFixture.executeCommitted("insert into SOILTICKET (SOILTICKET_ID, SOILTICKETNUMBER, CUSTOMER_ID, INVOICEDATE) values (386001, 386001, 386001, DATE '2026-03-01')");
	}

	@After
	public void removeRows() throws Exception
	{
		// The transaction and session are closed first. Then the committed rows are deleted in
		// order (ticket, customer, currency), since each row refers to the one after it.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		BillingFixture.executeCommitted("delete from SOILTICKET where SOILTICKET_ID = 386001");
		BillingFixture.executeCommitted("delete from CUSTOMER where CUSTOMER_ID = 386001");
		BillingFixture.executeCommitted("delete from CURRENCY where CURRENCY_ID = 386001");
	}

	@Test
	public void theTicketNamesItsCustomer() throws Exception
	{
		// The ticket ids are passed as a mutable ArrayList.
		File file = Main.getBean(PrintSoilTicketToTextFileHUE.class).printSoilTicket(null, new ArrayList<>(Arrays.asList(386001L)), "I38");
		List<String> rows = Files.readAllLines(file.toPath());
		// The file is deleted before the assertion, so a failing test leaves no file behind.
		file.delete();
		// The list itself is the failure message, so a mismatch shows the whole printout. The
		// expected line has the customer number, two spaces, then the name.
		assertTrue(rows.toString(), rows.contains("CUSTOMER 386001  Soiled linen"));
	}
}
