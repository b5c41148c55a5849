package obvatia.bl.webservices.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.dto.ra.TransactionDTO;
import obvatia.stubs.mail.MailServerStandIn;

/** The statement transactions of an upload: invoices and statements the driver has the server email to the customer. */
public class RAMobileInvoicingTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// Invoice 1283 is reachable only through AR transaction 1284; invoice 1282 has no AR
		// transaction.
		RouteAssistantMobileWSTest.execute("INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (1281, 'RAI', 'Invoicing plant')",
				"INSERT INTO INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER) VALUES (1282, 5001)",
				"INSERT INTO INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER) VALUES (1283, 5002)",
				"INSERT INTO ARTRANSACTION (ARTRANSACTION_ID, INVOICEHEADER_ID) VALUES (1284, 1283)");
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		BillingFixture.removeAddedSettings();
	}

	@Before
	public void startSession()
	{
		Language language = new Language(1);
		language.setCode("EN");
		Session session = new Session();
		session.setCurrentLanguage(language);
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endSession()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Every statement sits on route control 1285 with creation time 2026-03-02 10:15:00. The
	 * caller gives the type, device id and address.
	 */
	private static TransactionDTO statement(int type, long deviceID, String email)
	{
		TransactionDTO dto = new TransactionDTO();
		dto.setType(type);
		dto.setRouteID(1285L);
		dto.setTransactionDtoID(deviceID);
		dto.setCreationTimestamp(20260302101500L);
		dto.setString5(email);
		return dto;
	}

	/**
	 * Plant 1281's invoicing bean with versionPDA 900; the log file argument is null here.
	 */
	private static RAMobileInvoicing invoicing() throws Exception
	{
		RAMobileInvoicing invoicing = Main.getBean(RAMobileInvoicing.class);
		invoicing.initLogFilePlantAndSettings(new Plant(1281), null);
		invoicing.versionPDA = "900";
		return invoicing;
	}

	@Test
	public void anInvoiceOrTheInvoiceOfAnOpenItemIsEmailedToTheAddressTheDriverGave() throws Exception
	{
		TransactionDTO invoice = statement(750, 95, "billing@customer.example");
		invoice.setInvoiceID(1282L);
		TransactionDTO openItem = statement(751, 96, "ap@customer.example");
		openItem.setLong1(1284L);
		TransactionDTO unknownOpenItem = statement(751, 97, "x@customer.example");
		// 1289 matches no ARTRANSACTION row.
		unknownOpenItem.setLong1(1289L);
		Map<Long, List<TransactionDTO>> adjustments = new HashMap<>();
		// The map holds invoice 1282 with no adjustments; this key is what the second test leaves
		// out.
		adjustments.put(1282L, Collections.emptyList());

		List<InvoiceHeader> toEmail = invoicing().processAllStatementsTransactions(Arrays.asList(invoice, openItem, unknownOpenItem), adjustments);
		// The unknown open item yields no invoice, so two of the three come back, in input order,
		// each with the address its transaction gave.
		assertEquals(2, toEmail.size());
		assertEquals(1282, toEmail.get(0).getID());
		assertEquals("billing@customer.example", toEmail.get(0).getEmailAddress());
		assertEquals(1283, toEmail.get(1).getID());
		assertEquals("ap@customer.example", toEmail.get(1).getEmailAddress());

		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select DEVICETRANSACTION_ID, ROUTETRANSACTIONTYPE_ID, APPROVALSTATUS, APPROVALTIMESTAMP, PDACREATIONTIMESTAMP"
						+ " from ROUTETRANSACTION where ROUTECONTROL_ID = 1285 order by DEVICETRANSACTION_ID"))
		{
			assertTrue(rs.next());
			assertEquals(95, rs.getLong(1));
			assertEquals(750, rs.getLong(2));
			// approved as the device made it
			assertEquals(1, rs.getInt(3));
			// APPROVALTIMESTAMP equals PDACREATIONTIMESTAMP, and both come from 20260302101500.
			assertEquals(Timestamp.valueOf("2026-03-02 10:15:00"), rs.getTimestamp(4));
			assertEquals(Timestamp.valueOf("2026-03-02 10:15:00"), rs.getTimestamp(5));
			// Row 96 is passed without checks. Row 97 shows that the unknown open item is still
			// stored.
			assertTrue(rs.next());
			assertTrue(rs.next());
			assertEquals(97, rs.getLong(1));
			assertFalse(rs.next());
		}
	}

	@Test
	public void withoutTheRoutesInvoiceTransactionsNothingIsImported() throws Exception
	{
		TransactionDTO invoice = statement(750, 98, "billing@customer.example");
		invoice.setInvoiceID(1282L);
		// The same invoice statement as in the first test, but with an empty map: nothing is
		// returned and no row is stored.
		assertTrue(invoicing().processAllStatementsTransactions(Arrays.asList(invoice), new HashMap<>()).isEmpty());
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select count(*) from ROUTETRANSACTION where ROUTECONTROL_ID = 1285"))
		{
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	/** The invoices the driver has emailed go from the address of the user's employee. */
	@Test
	public void anEmailedInvoiceGoesFromTheUsersAddress() throws Exception
	{
		for ( String[] setting : new String[][] { { "SMTPSERVERNAME", "mail.s1.test" }, { "MAILUSERNAME", "s1" }, { "MAILUSERPASSWORD", "s1" }, { "MAILPORT", "25" }, { "EMAILVIASECURESMTPS", "N" } })
			BillingFixture.setting(setting[0], setting[1]);
		RouteAssistantMobileWSTest.execute("INSERT INTO EMPLOYEE (EMPLOYEE_ID, NAME, EMAIL) VALUES (32060, 'S1 driver', 'driver@s1.test')",
				"INSERT INTO SYSTEMUSER (SYSTEMUSER_ID, USERNAME, EMPLOYEE_ID) VALUES (32061, 'S1DRIVER', 32060)",
				"INSERT INTO INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID, EMAILADDRESS) VALUES (32062, 32063, 32064, 32064, 'old@customer.example')");
		// User 32061 is tied to employee 32060, whose EMAIL the assertion expects as the sender.
		ServerSessionMgr.getCurrentSession().setSysUserProfile(new SysUserProfile(32061));
		// as the upload hands it over: the invoice by id with the address the driver gave
		InvoiceHeader invoice = new InvoiceHeader(32062);
		invoice.setEmailAddress("ap@customer.example");
		// Cleared so that get(0) is this test's mail.
		MailServerStandIn.clearOutbox();
		ExportAndSendInvoicesForRA send = Main.getBean(ExportAndSendInvoicesForRA.class);
		send.initialize(Arrays.asList(invoice), new Plant(1281), null);
		send.exportAndEmailInvoices();
		// The subject uses the invoice number 32063, not the id 32062.
		assertEquals("Invoice 32063", MailServerStandIn.getOutbox().get(0).getSubject());
		assertEquals("driver@s1.test", MailServerStandIn.getOutbox().get(0).getFrom());
		assertEquals(Arrays.asList("ap@customer.example"), MailServerStandIn.getOutbox().get(0).getTo());
	}
}
