/*
 * Checks how CreditInvoiceService turns a loaded invoice into a manual credit invoice, and how it
 * marks the credited invoice, against the test database. The class setup starts the server once
 * and sets the billing settings. Each test then runs in a nested session whose transaction is
 * ended without commit afterwards, so every row it inserts is discarded. invoice() builds the
 * customer's master data and an invoice through the persistence beans, then reloads it. Each test
 * passes that invoice to addManualCreditInvoiceHeader with a different set of flags and reads the
 * outcome back with plain SQL. The contract test is the one exception to the rollback: it commits
 * a setting change for the length of the call and restores it in a finally block.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;

public class CreditInvoiceServiceTest
{
	/**
	 * One id used for the customer, its customer link, its debtor and its master account. The
	 * restoring test relies on the link id being the same number when it counts headers by
	 * DELTOCUSTOMER_LINK_ID.
	 */
	private static final long CUSTOMER = 8301;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// Every value written through BillingFixture.setting here is undone by removeAddedSettings
		// in removeSettings.
		BillingFixture.setting("TAXDEFINITION", "EU");
		// other tests leave settlement active; with it the credit also looks at the contract dates
		BillingFixture.setting("SETTLEMENTACTIVE", "Y");
		// All three controls start switched off, so only the contract test, which turns the
		// start-date control on for one call, exercises contract date handling.
		for (String code : new String[] { "CONTRACTSTARTDATECONTROL", "CONTRACTENDDATECONTROL", "PREPANDEMBCHARGEON1STINV" })
			BillingFixture.setting(code, "0");
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		BillingFixture.removeAddedSettings();
	}

	@Before
	public void startSession()
	{
		// User profile 5 and language 1 are taken as already present in the test database.
		// Business unit 8301 is the one invoice() inserts inside the test's own transaction.
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		session.setBusinessUnit(new BusinessUnit(8301));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void rollBack()
	{
		// Ending without commit rolls back every row execute() and the service wrote. The
		// transaction is closed while the nested session is still current, and the session is
		// ended after it.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Binds the values in order to the 1-based parameters with setObject. It runs on the current
	 * transaction's connection, so the rows share the test's uncommitted transaction and disappear
	 * on rollback.
	 */
	private static void execute(String sql, Object... values) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			stmt.execute();
		}
	}

	/**
	 * Returns the first column of the first row, or null when the query finds no row. Any further
	 * rows are ignored.
	 */
	private static Object select(String sql, Object... values) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/** An invoice of 100 to the customer, with an extended line of 100 and a line of 40 that is not extended; loaded as the program loads it. */
	private static InvoiceHeader invoice() throws Exception
	{
		// The master data is built parent first: currency, country, plant and business unit, then
		// language and address. The customer row refers to all of them through id 8301.
		execute("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (8301, 'EUR', 3, 2, 1)");
		execute("insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, CURRENCY_ID) values (8301, 'NL', 'Netherlands', 8301)");
		execute("insert into PLANT (PLANT_ID, CODE, COUNTRY_ID) values (8301, 'P83', 8301)");
		execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (8301, 'B83', 'Laundry', 8301)");
		execute("insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) values (8301, 'EN', 'English')");
		execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (8301, 'Main 1', '1000', 'Town')");
		// The four bound values make the customer its own debtor and master account.
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LEGALNAME, ACTIVE, DATEACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID,"
				+ " CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, VISITADDRESS_ID) values (?, ?, 'Customer', 'Customer Ltd', 'Y', DATE '2026-01-01', ?, ?, 8301, 8301, 8301, 8301, 8301)",
				CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER);
		// The link shares the customer's id, so CUSTOMER_LINK_ID equals CUSTOMER.
		execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGECODE) values (?, ?, ?, 'Customer', 'EN')", CUSTOMER, CUSTOMER, CUSTOMER);
		execute("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID) values (?)", CUSTOMER);
		IPDInvoiceHeader pdHeader = Main.getBean(IPDInvoiceHeader.class);
		IPDInvoiceLine pdLine = Main.getBean(IPDInvoiceLine.class);
		InvoiceHeader header = new InvoiceHeader();
		header.setInvoiceNumber(880301);
		header.setInvoiceDate(Date.valueOf("2026-03-02"));
		header.setCustomer(new Customer(CUSTOMER));
		header.setBillToCustomer(new Customer(CUSTOMER));
		header.setCurrency(new Currency(8301));
		header.setInvoiceBusinessUnit(new BusinessUnit(8301));
		header.setPayThisAmount(100);
		header.setTotalAmountExclVAT(100);
		// create returns the new header id. The object built above is not what the method returns;
		// the header is read back below.
		long id = pdHeader.create(header);
		ArrayList<Long> lineIDs = new ArrayList<>();
		// Builds two lines. Number 1 has amount 100 and is extended; number 2 has amount 40 and is
		// not. The adjustment amount mirrors the amount on both.
		for (int number = 1; number <= 2; number++)
		{
			InvoiceLine line = new InvoiceLine();
			line.setInvoiceHeader(header);
			line.setLineNumber(number);
			line.setInvoiceLineType(new InvoiceLineType(1));
			line.setCode("C" + number);
			line.setAmount(number == 1 ? 100 : 40);
			line.setAdjustmentAmount(line.getAmount());
			line.setExtend(number == 1);
			lineIDs.add(pdLine.create(line));
		}

		// The invoice is reloaded by id, so the tests work on what the persistence layer reads
		// back. The lines are loaded with loadInfo and attached in creation order, so index 0 is
		// always the extended line of 100.
		InvoiceHeader loaded = new InvoiceHeader(id);
		pdHeader.load(loaded);
		ArrayList<InvoiceLine> lines = new ArrayList<>();
		for (long lineID : lineIDs)
		{
			InvoiceLine line = new InvoiceLine(lineID);
			pdLine.loadInfo(line);
			lines.add(line);
		}
		loaded.setInvoiceLines(lines);
		return loaded;
	}

	@Test
	public void aCreditInvoiceCreditsTheExtendedLinesOfTheInvoiceWhichIsMarkedCredited() throws Exception
	{
		InvoiceHeader original = invoice();
		// The id of the extended line is taken before crediting, so its CREDITINVOICELINE_ID can
		// be checked afterwards.
		long originalLineID = original.getInvoiceLines().get(0).getID();
		// The restoring test swaps the first two flags to true, false and gets no credit invoice
		// at all.
		long creditID = Main.getBean(CreditInvoiceService.class).addManualCreditInvoiceHeader(original, false, true, null, null);

		InvoiceHeader credit = new InvoiceHeader(creditID);
		Main.getBean(IPDInvoiceHeader.class).load(credit);
		assertNotNull(credit.getCreditedInvoiceHeader());
		assertEquals(original.getID(), credit.getCreditedInvoiceHeader().getID());
		// The credit invoice is expected to carry invoice type 2.
		assertEquals(2, credit.getInvoiceType());
		// Only the extended line counts: the credit is -100, not -(100 + 40) = -140.
		assertEquals(-100, credit.getPayThisAmount(), 0.001);
		assertEquals(-100, credit.getTotalAmountExclVAT(), 0.001);

		// only the extended line is credited, linked to the line it credits
		assertEquals(1L, ((Number) select("select count(*) from INVOICELINE where INVOICEHEADER_ID = ?", creditID)).longValue());
		// The credit line is found by its negated amount. A null result means no line of -100 was
		// written.
		Object creditLineID = select("select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ? and AMOUNT = -100", creditID);
		assertNotNull(creditLineID);
		assertEquals(((Number) creditLineID).longValue(), ((Number) select("select CREDITINVOICELINE_ID from INVOICELINE where INVOICELINE_ID = ?", originalLineID)).longValue());
		// The full credit is expected to leave CREDITED as '1'. The partial credit expects '3',
		// and restoring without a credit expects '2'.
		assertEquals("1", select("select CREDITED from INVOICEHEADER where INVOICEHEADER_ID = ?", original.getID()));
	}

	@Test
	public void aPartialCreditTotalsTheCreditInvoiceFromTheCreditedPartAndMarksTheInvoicePartlyCredited() throws Exception
	{
		InvoiceHeader original = invoice();
		// only 60 of the line of 100 is credited
		original.getInvoiceLines().get(0).setAmount(60);
		// This is the six-argument overload, with an extra true before the last null.
		long creditID = Main.getBean(CreditInvoiceService.class).addManualCreditInvoiceHeader(original, false, true, null, true, null);

		InvoiceHeader credit = new InvoiceHeader(creditID);
		Main.getBean(IPDInvoiceHeader.class).loadInfo(credit);
		// The credit is totalled from the credited part: 60 of the line becomes -60, not the
		// invoice's 100.
		assertEquals(-60, credit.getTotalAmountExclVAT(), 0.001);
		assertEquals("3", select("select CREDITED from INVOICEHEADER where INVOICEHEADER_ID = ?", original.getID()));
	}

	@Test
	public void restoringTheCutOffWithoutACreditInvoiceOnlyMarksTheInvoice() throws Exception
	{
		InvoiceHeader original = invoice();
		long creditID = Main.getBean(CreditInvoiceService.class).addManualCreditInvoiceHeader(original, true, false, null, null);

		// A return of -1 stands for no credit invoice being created.
		assertEquals(-1, creditID);
		assertEquals("2", select("select CREDITED from INVOICEHEADER where INVOICEHEADER_ID = ?", original.getID()));
		// Only the original header is delivered to the customer link, so no credit header was
		// added.
		assertEquals(1L, ((Number) select("select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ?", CUSTOMER)).longValue());
	}

	@Test
	public void creditingTheInvoiceThatStartedTheContractMovesItsStartToTheNextInvoiceOfTheContractsCustomers() throws Exception
	{
		InvoiceHeader original = invoice();
		// the primary contract (category 3) began with the invoice; its other customer is invoiced later, settled (IN 2) and owing
		execute("insert into CONTRACT (CONTRACT_ID, CODE, CATEGORY, STARTDATE, ENDDATE) values (4100101, 'C4101', 3, DATE '2026-03-02', DATE '2099-12-31')");
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4100101, 4100101, 'Second site')");
		// Links both the test customer and the second site to the contract.
		execute("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values "
				+ "(4100101, 4100101, ?, DATE '2026-01-01', DATE '2099-12-31'), (4100102, 4100101, 4100101, DATE '2026-01-01', DATE '2099-12-31')", CUSTOMER);
		// Two later invoices of the second site. Invoice 4100102 has the higher id but the earlier
		// date.
		execute("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, DELTOCUSTOMER_LINK_ID, STATUS_ID, DOCUMENTTYPE) values "
				+ "(4100101, 4100101, DATE '2026-03-23', 4100101, 106, 1), (4100102, 4100102, DATE '2026-03-16', 4100101, 106, 1)");
		// Each of these invoices has an AR transaction of 50.
		execute("insert into ARTRANSACTION (ARTRANSACTION_ID, INVOICEHEADER_ID, AMOUNT) values (4100101, 4100101, 50), (4100102, 4100102, 50)");
		// The committed value is read first so the finally block can write it back.
		Object startDateControl = BillingFixture.queryCommitted("select SETTINGVALUE from SYSTEMSETTING where CODE = 'CONTRACTSTARTDATECONTROL'").get(0);
		// This update is committed, outside the test's rolled-back transaction, so it must be
		// reverted explicitly even when the service call throws.
		BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '1' where CODE = 'CONTRACTSTARTDATECONTROL'");
		try
		{
			Main.getBean(CreditInvoiceService.class).addManualCreditInvoiceHeader(original, false, true, null, null);
		}
		finally
		{
			BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + startDateControl + "' where CODE = 'CONTRACTSTARTDATECONTROL'");
		}
		// The start is expected to move to the earlier-dated invoice 4100102, not to the
		// higher-numbered 4100101.
		assertEquals(Date.valueOf("2026-03-16"), select("select STARTDATE from CONTRACT where CONTRACT_ID = 4100101"));
	}
}
