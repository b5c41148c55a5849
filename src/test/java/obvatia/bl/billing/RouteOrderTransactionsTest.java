/*
 * Runs the route transaction processing, contract processing, billing service and settlement
 * against rows inserted with SQL, and checks the resulting table contents with SQL. Every test
 * except the settlement one inserts through the session transaction's connection, so the
 * end-of-test rollback discards its rows. The settlement test inserts and queries through the
 * fixture's committed helpers and must delete all it added in its finally block. A nested session
 * for plant and business unit 22590 is opened before each test and closed after it, and the
 * processing calls read it through the current session.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/** The route assistant's approved transactions of a route control applied: a wearer inventory line's remark and emblem changed, a product exchange, a contract transaction. */
public class RouteOrderTransactionsTest
{
	/**
	 * Starts the shared test server once for all tests of the class, before any session or
	 * connection is used.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	/**
	 * Opens a nested session with language 1, user profile 22001 and plant and business unit
	 * 22590, then inserts the route control, wearer, inventory line, emblem templates and route
	 * transactions that the first test processes. Every test gets these rows, inside the same
	 * uncommitted transaction.
	 */
	@Before
	public void startSession() throws Exception
	{
		Plant plant = new Plant(22590);
		plant.setLanguage(new Language(1));
		BusinessUnit bu = new BusinessUnit(22590);
		bu.setPlant(plant);
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(22001));
		session.setPlant(plant);
		session.setBusinessUnit(bu);
		// The session is the current session from here on, which the progress listeners below pick
		// up; endTransaction closes it again.
		ServerSessionMgr.startNestedSession(session);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// The driving date matches the date the first test passes to the processing call.
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (22590, 22590, DATE '2026-05-04')");
			// Only wearer 22590 exists; the second route transaction names wearer 22599, which has
			// no row, so its processing has to fail.
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (22590, 22590, 1)");
			// The line starts with remark 'old' and emblem template 22590, so a changed remark and
			// template prove the transaction was applied.
			st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, EMBLEMTEMPLATE_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP) "
					+ "values (22590, 22590, 22590, 'old', 22001, TIMESTAMP '2026-01-01 00:00:00')");
			// Template 22591 is the target that both route transactions carry in NUMBERVALUE1.
			st.execute("insert into EMBLEMTEMPLATE (EMBLEMTEMPLATE_ID, CODE) values (22590, 'I22BE'), (22591, 'I22BN')");
			// approved, not processed: one for the wearer's line, one for a wearer that is gone
			st.execute("insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, "
					+ "WEARERINVENTORY_ID, STRINGVALUE7, NUMBERVALUE1, NUMBERVALUE2, APPROVALSTATUS, PROCESSEDSTATUS, SYSTEMUSER_ID, TIMESTAMP) values "
					+ "(22590, 1, 22590, 314, 22590, 22590, 'new', 22591, 22590, 1, 0, 22001, TIMESTAMP '2026-01-01 00:00:00'), "
					+ "(22591, 2, 22590, 314, 22599, 22590, 'other', 22591, 22590, 1, 0, 22001, TIMESTAMP '2026-01-01 00:00:00')");
		}
	}

	/**
	 * Ends the transaction without commit, which drops every row the test inserted through the
	 * session connection, then closes the nested session opened in startSession.
	 */
	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Returns the first column of the first row as a string, or null when the query returns no
	 * rows; numbers and dates come back in their string form, so callers compare against text such
	 * as "2".
	 */
	private static String text(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Transaction 22590 is applied to the wearer's line and gets status 2; transaction 22591 gets
	 * status 3 and an error message because its wearer does not exist.
	 */
	@Test
	public void anApprovedEmblemChangeIsAppliedToTheWearersLineATransactionForAWearerGoneIsMarkedFailed() throws Exception
	{
		RouteControl rc = new RouteControl(22590);
		ProxyCallbackProgressListenerWithLogger progress = new ProxyCallbackProgressListenerWithLogger(null, "I22B", "ProcessRouteTransactions",
				ServerSessionMgr.getCurrentSession());
		// No third argument is passed; the call processes the approved, unprocessed transactions
		// of route control 22590 for the date given.
		Main.getBean(RouteOrderTransactionProcessing.class).processRouteOrderTransactions(progress, rc, null, Date.valueOf("2026-05-04"));
		// The remark comes from STRINGVALUE7 of transaction 22590. The failed transaction carried
		// 'other', and the line still reading 'new' shows that it changed nothing.
		assertEquals("new", text("select REMARK from WEARERINVENTORY where WEARERINVENTORY_ID = 22590"));
		// The template comes from NUMBERVALUE1, so the line moves from 22590 to 22591.
		assertEquals("22591", text("select EMBLEMTEMPLATE_ID from WEARERINVENTORY where WEARERINVENTORY_ID = 22590"));
		assertEquals("2", text("select PROCESSEDSTATUS from ROUTETRANSACTION where ROUTETRANSACTION_ID = 22590"));
		// 3 is the state the test expects for a transaction that could not be applied; the next
		// assertion checks that its reason is stored with it.
		assertEquals("3", text("select PROCESSEDSTATUS from ROUTETRANSACTION where ROUTETRANSACTION_ID = 22591"));
		assertEquals("Wearer does not exist anymore", text("select PROCESSERRORMESSAGE from ROUTETRANSACTION where ROUTETRANSACTION_ID = 22591"));
	}

	/**
	 * Assigning a work order row to a route control copies the control's route and driving date
	 * onto the work order and its lines.
	 */
	@Test
	public void aWorkOrderOfTheSalesNotesTableAssignedToTheRouteControlIsDueOnItsRouteAndDate() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// The work order and its line exist with no route and no dates, so every value
			// asserted below must come from the update.
			st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER) values (384501, 384501)");
			st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID) values (384501, 384501)");
		}
		// Only the id and customer id are set on the row; the id has to match the work order
		// inserted above.
		obvatia.bl.garment.DTOWorkOrderSalesNotesTable row = new obvatia.bl.garment.DTOWorkOrderSalesNotesTable();
		row.setID(384501);
		row.setCustomerID(384501);
		RouteControl rc = new RouteControl(22590);
		rc.setRoute(new obvatia.bl.delivery.Route(22590));
		rc.setDrivingDate(Date.valueOf("2026-05-04"));
		// Both flags are false. The list holds only this row, so only work order 384501 is
		// updated.
		Main.getBean(BillingService.class).updateRouteControlForSelection(java.util.List.of(row), rc, false, false);
		// The route id and the expected complete date are joined into one string, so one assertion
		// checks both: route 22590 and 2026-05-04.
		assertEquals("22590 2026-05-04", text("select ROUTE_ID || ' ' || to_char(EXPECTEDCOMPLETEDATE, 'YYYY-MM-DD') from WORKORDER where WORKORDER_ID = 384501"));
		// The line's expected date is set to the driving date as well, not only the header's date.
		assertEquals("2026-05-04", text("select to_char(EXPECTEDDATE, 'YYYY-MM-DD') from WORKORDERLINE where WORKORDER_ID = 384501"));
	}

	/** An approved product exchange (304) of a wearer whose employment's delivery and cost data cannot be loaded fails, and is not marked processed. */
	@Test
	public void anExchangeWhoseEmploymentCannotBeLoadedIsMarkedFailed() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// Unlike the settlement test's complete employment, this employment and distribution
			// point have no department, delivery point or cost centre, which is the gap the
			// processing hits.
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (5200100, 5200100, DATE '2026-05-04')");
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, DATEACTIVE, DATEINACTIVE) values (5200101, 5200102, 1, DATE '2020-01-01', DATE '2099-12-31')");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (5200103, 5200101, 1, 5200104)");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, CUSTOMER_ID) values (5200104, 5200102)");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (5200105, 'I52X')");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (5200106, 'I52X')");
			// Type 304 for wearer 5200101, with NUMBERVALUE3 and NUMBERVALUE4 naming the product
			// and size inserted above, approved (1) and not yet processed (0).
			st.execute("insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, "
					+ "NUMBERVALUE1, NUMBERVALUE3, NUMBERVALUE4, DATEVALUE1, APPROVALSTATUS, PROCESSEDSTATUS, SYSTEMUSER_ID, TIMESTAMP) values "
					+ "(5200107, 1, 5200100, 304, 5200101, 2, 5200105, 5200106, DATE '2026-05-04', 1, 0, 22001, TIMESTAMP '2026-01-01 00:00:00')");
		}
		ProxyCallbackProgressListenerWithLogger progress = new ProxyCallbackProgressListenerWithLogger(null, "I52", "ProcessRouteTransactions",
				ServerSessionMgr.getCurrentSession());
		// The transaction belongs to route control 5200100, not the 22590 set up for every test,
		// so only it is processed.
		Main.getBean(RouteOrderTransactionProcessing.class).processRouteOrderTransactions(progress, new RouteControl(5200100), null, Date.valueOf("2026-05-04"));
		assertEquals("3", text("select PROCESSEDSTATUS from ROUTETRANSACTION where ROUTETRANSACTION_ID = 5200107"));
		// The processing stores this message and status 3 instead of throwing, so the call above
		// returns normally.
		assertEquals("Error when loading the wearer employment", text("select PROCESSERRORMESSAGE from ROUTETRANSACTION where ROUTETRANSACTION_ID = 5200107"));
	}

	/** The settlement's contract step: an approved add product transaction (500) puts the product in service of the customer with the transaction's custom code and description. */
	@Test
	public void anApprovedAddProductPutsTheProductInServiceOfTheCustomer() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (5200110, 5200110, DATE '2026-05-04')");
			// A customer with only number, name, master account and debtor is enough for the
			// contract step.
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, DEBTOR_ID) values (5200111, 5200111, 'I52 contract', 5200111, 5200111)");
			// Type 500 for customer link 5200111: NUMBERVALUE1 is the product, STRINGVALUE2 and
			// STRINGVALUE3 the custom code and description, and DATEVALUE1 the start date.
			st.execute("insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, ROUTETRANSACTIONTYPE_ID, NUMBERVALUE1, NUMBERVALUE2, "
					+ "NUMBERVALUE4, STRINGVALUE2, STRINGVALUE3, DATEVALUE1, APPROVALSTATUS, PROCESSEDSTATUS, SYSTEMUSER_ID, TIMESTAMP) values "
					+ "(5200112, 1, 5200110, 5200111, 500, 5200113, 5200114, 5200115, 'C52', 'Custom towel', DATE '2026-05-04', 1, 0, 22001, TIMESTAMP '2026-01-01 00:00:00')");
		}
		// The setting is added only for this call; the finally block removes it whether processing
		// succeeds or throws.
		obvatia.dal.billing.BillingFixture.setting("FIXEDWEARERSCHANGESINV", "0");
		try
		{
			RouteControl rc = new RouteControl(5200110);
			// The driving date is set on the control object because this call receives no separate
			// date.
			rc.setDrivingDate(Date.valueOf("2026-05-04"));
			// The progress argument is null here, unlike the route order calls that pass a
			// listener.
			Main.getBean(obvatia.bl.contract.RouteContractTransactionProcessing.class).processRouteContractTransactions(null, rc);
		}
		finally
		{
			obvatia.dal.billing.BillingFixture.removeAddedSettings();
		}
		// The joined string checks four values at once: product 5200113, active from 2026-05-04,
		// code C52 and description Custom towel. It reads the first row only, and the customer is
		// new, so that is the added row.
		assertEquals("5200113 2026-05-04 C52 Custom towel", text("select PRODUCT_ID || ' ' || to_char(DATEACTIVE, 'YYYY-MM-DD') || ' ' || CUSTOMCODE || ' ' || CUSTOMDESCRIPTION "
				+ "from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 5200111"));
		assertEquals("2", text("select PROCESSEDSTATUS from ROUTETRANSACTION where ROUTETRANSACTION_ID = 5200112"));
		// The transaction keeps a link to the product list row it created, so its PLPC_ID equals
		// that row's id.
		assertEquals(text("select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 5200111"),
				text("select PLPC_ID from ROUTETRANSACTION where ROUTETRANSACTION_ID = 5200112"));
	}

	/** An approved apply payment (752) of 30 on an invoice's debit of 100: a credit AR transaction (C5) of 30 applied to the debit. */
	@Test
	public void anApprovedApplyPaymentIsACreditTransactionAppliedToTheInvoicesDebit() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (5800010, 5800010, DATE '2026-05-04')");
			// Business unit, currency, language, segment, area, country, method, layout, address
			// and frequency all share id 5800017, so the customer row below can point at one id
			// for each reference.
			st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, PLANT_ID) values (5800017, 'I58', 22590)");
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE) values (5800017, 'I58')");
			st.execute("insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) values (5800017, 'en_US', 'I58 English')");
			st.execute("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (5800017, 'I58M')");
			st.execute("insert into SALESAREA (SALESAREA_ID, CODE) values (5800017, 'I58S')");
			st.execute("insert into COUNTRY (COUNTRY_ID, CODE) values (5800017, 'I8')");
			st.execute("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (5800017, 'I58C')");
			st.execute("insert into FORMLAYOUT (FORMLAYOUT_ID, CODE) values (5800017, 'I58F')");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (5800017, 'Main 58', '5800', 'Town')");
			st.execute("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, FACTORYDESCRIPTION) values (5800017, 4, 'Monthly')");
			// The insert is written as a select from DUAL, so one statement supplies all the
			// reference ids.
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, DEBTOR_ID, MASTERACCOUNT_ID, CURRENCY_ID, "
					+ "LANGUAGE_ID, MARKETSEGMENT_ID, SALESAREA_ID, COUNTRY_ID, COMMUNICATIONMETHOD_ID, VISITADDRESS_ID, MAILADDRESS_ID, INVOICEADDRESS_ID, DELIVERYNOTELAYOUT_ID, "
					+ "INVOICELAYOUT_ID, INVOICEFREQUENCY_ID) select 5800011, 5800011, 'I58 payer', 'Y', 5800017, 5800017, 5800011, 5800011, 5800017, 5800017, 5800017, 5800017, 5800017, 5800017, "
					+ "5800017, 5800017, 5800017, 5800017, 5800017, 5800017 from DUAL");
			st.execute("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID) values (5800011)");
			st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (5800011, 5800011, 5800011, 'I58 payer')");
			// Type 5800012 is the debit kind D with number 1, and 5800013 the credit kind C with
			// number 5; the expected credit is labelled "C5" from this second row.
			st.execute("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) values (5800012, 'D', 1), (5800013, 'C', 5)");
			st.execute("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID) "
					+ "values (5800014, 5800014, 1, DATE '2026-05-01', 5800011, 5800011)");
			// An open debit of 100 on invoice 5800014. The payment of 30 leaves it partly paid.
			st.execute("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONTYPE_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, INVOICEHEADER_ID, "
					+ "INVOICENUMBER, DEBITCREDIT, AMOUNT, ISOPEN_YN) values (5800015, 5800012, DATE '2026-05-01', 5800011, 5800011, 5800014, 5800014, 'D', 100, 'Y')");
			// Type 752: NUMBERVALUE1 names the debit AR transaction 5800015 and DOUBLEVALUE1 the
			// amount 30.
			st.execute("insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, ROUTETRANSACTIONTYPE_ID, NUMBERVALUE1, DOUBLEVALUE1, "
					+ "APPROVALSTATUS, PROCESSEDSTATUS, SYSTEMUSER_ID, TIMESTAMP) values (5800016, 1, 5800010, 5800011, 752, 5800015, 30, 1, 0, 22001, TIMESTAMP '2026-01-01 00:00:00')");
		}
		ProxyCallbackProgressListenerWithLogger progress = new ProxyCallbackProgressListenerWithLogger(null, "I58", "ProcessRouteTransactions",
				ServerSessionMgr.getCurrentSession());
		Main.getBean(RouteOrderTransactionProcessing.class).processRouteOrderTransactions(progress, new RouteControl(5800010), null, Date.valueOf("2026-05-04"));
		// The processing error text is the assertion message, so a failure shows why the
		// transaction did not reach status 2.
		assertEquals(text("select PROCESSERRORMESSAGE from ROUTETRANSACTION where ROUTETRANSACTION_ID = 5800016"), "2",
				text("select PROCESSEDSTATUS from ROUTETRANSACTION where ROUTETRANSACTION_ID = 5800016"));
		// The new credit is found through the cash application that points at the debit, since its
		// id is generated.
		String credit = text("select CREDITARTRANSACTION_ID from CASHAPPLICATION where DEBITARTRANSACTION_ID = 5800015");
		// A worked example: bill-to 5800011, type "C" plus 5, kind C, and the amount cast to an
		// integer so 30 prints as "30" and not with decimals.
		assertEquals("5800011 C5 C 30", text("select A.BILLTOCUSTOMER_LINK_ID || ' ' || T.DEBITCREDIT || T.TYPENUMBER || ' ' || A.DEBITCREDIT || ' ' || cast(A.AMOUNT as integer) "
				+ "from ARTRANSACTION A, ARTRANSACTIONTYPE T where T.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID and A.ARTRANSACTION_ID = " + credit));
		// The cash application applies exactly 30 of the credit to debit 5800015, not the debit's
		// full 100.
		assertEquals("5800015 30", text("select DEBITARTRANSACTION_ID || ' ' || cast(AMOUNT as integer) from CASHAPPLICATION where CREDITARTRANSACTION_ID = " + credit));
	}

	/**
	 * An approved increase of a wearer's article from 2 to 5, settled with its route day: a work
	 * order of the business unit processing the customer's activity, with a line for the 3 to issue.
	 */
	@Test
	public void aSettledIncreaseOfAWearersArticleGetsAWorkOrderForTheGarmentsToIssue() throws Exception
	{
		// The work order sequence starts at 5501, so the first work order the settlement makes
		// gets number 5501. The inventory line holds 2 of the article and transaction 307 asks for
		// 5, so the expected line is for 5 - 2 = 3. The customer activity names business unit
		// 5500000 as the processing unit, which is the unit the work order query filters on.
		String[] rows = { "create sequence SEQ_WORKORDER_I55W start with 5501",
				"insert into PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) values (5500000, 'ACTIVATEMAINORDER', '0'), (5500000, 'SWINGSUITMETHOD', '0')",
				"insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID) values (5500000, 'I55W', 'Plant 55', 1)",
				"insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (5500000, 'I55W', 'BU 55', 5500000)",
				"insert into QUALITYGRADE (QUALITYGRADE_ID, CODE) values (5500000, 'I55Q')",
				"insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS) values (5500000, 'I55', 2, 2)",
				"insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) values (5500000, 'en_US', 'I55 English')",
				"insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (5500000, 'I55M')",
				"insert into SALESAREA (SALESAREA_ID, CODE) values (5500000, 'I55S')",
				"insert into COUNTRY (COUNTRY_ID, CODE) values (5500000, 'I5')",
				"insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (5500000, 'I55C')",
				"insert into FORMLAYOUT (FORMLAYOUT_ID, CODE) values (5500000, 'I55F')",
				"insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, FACTORYDESCRIPTION) values (5500000, 4, 'Monthly')",
				"insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (5500000, 'Main 55', '5500', 'Town')",
				"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, QUALITYGRADE_ID, DEBTOR_ID, MASTERACCOUNT_ID,"
						+ " CURRENCY_ID, LANGUAGE_ID, MARKETSEGMENT_ID, SALESAREA_ID, COUNTRY_ID, COMMUNICATIONMETHOD_ID, VISITADDRESS_ID, MAILADDRESS_ID, INVOICEADDRESS_ID,"
						+ " DELIVERYNOTELAYOUT_ID, INVOICELAYOUT_ID, INVOICEFREQUENCY_ID) select 5500000, 5500000, 'Customer 55', 'Y', 5500000, 5500000, 5500000, 5500000, 5500000,"
						+ " 5500000, 5500000, 5500000, 5500000, 5500000, 5500000, 5500000, 5500000, 5500000, 5500000, 5500000, 5500000 from DUAL",
				"insert into CUSTOMERBILLINGINFO (CUSTOMER_ID) values (5500000)",
				"insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID) values (5500000, 5500000, 5500000, 5500000)",
				"insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (5500000, 'I55G', 5500000)",
				"insert into FABRIC (FABRIC_ID, CODE) values (5500000, 'I55C')",
				"insert into PRODUCT (PRODUCT_ID, CODE, FABRIC_ID, PRODUCTGROUP_ID) values (5500000, 'I55A', 5500000, 5500000)",
				"insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (5500000, 'I55L')",
				"insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (5500000, 'I55F')",
				"insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE)"
						+ " values (5500000, 5500000, 5500000, 5500000, 5500000, DATE '2020-01-01', DATE '2099-12-31')",
				"insert into COSTCENTER (COSTCENTER_ID, CODE) values (5500000, 'I55CC')",
				"insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) values (5500000, 5500000, 1, 'Dept', 'Y', 5500000)",
				"insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DELIVERYADDRESS_ID, ACTIVE) values (5500000, 5500000, 'I55D', 5500000, 'Y')",
				"insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID)"
						+ " values (5500000, 5500000, 5500000, 5500000, 1, 'Distribution point', 'Y', 5500000)",
				"insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, DATEACTIVE, DATEINACTIVE) values (5500000, 5500000, 1, DATE '2020-01-01', DATE '2099-12-31')",
				"insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID) values (5500000, 5500000, 1, 5500000, 5500000)",
				"insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY, CIRCINVENTORY, PERSONALIZEDGARMENT,"
						+ " DATEACTIVE, DATEINACTIVE, TIMESTAMP) values (5500000, 5500000, 5500000, 5500000, 5500000, 2, 2, 'Y', DATE '2020-01-01', DATE '2099-12-31', TIMESTAMP '2026-01-01 00:00:00')",
				"insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (5500000, 'I55S', 1, 0)",
				"insert into ROUTESTOP (ROUTESTOP_ID, CUSTOMER_ID, STOPTYPE) values (5500000, 5500000, 1)",
				"insert into REASONCODE (REASONCODE_ID, CODE) values (5500000, 'I55R')",
				"insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, DRIVINGDAY_ID, DELIVERYSCHEME_ID) values (5500000, 5500000, 550, 'Route 550', 5500011, 5500000)",
				"insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, PLANT_ID) values (5500000, 5509, 'Driver', 5500000)",
				"insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVERNUMBER, POCKETPCSTATUS, SETTLEMENTSTATUS, PACKINGSTATUS, DRIVINGDATE, ORIGINALDRIVINGDATE, TIMESTAMP)"
						+ " values (5500000, 5500000, 5500000, 5509, 2, 1, 2, DATE '2026-05-04', DATE '2026-05-04', TIMESTAMP '2026-05-04 18:00:00')",
				"insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, CUSTOMER_LINK_ID, WEARER_ID, NUMBERVALUE1, NUMBERVALUE2,"
						+ " NUMBERVALUE3, NUMBERVALUE4, REASONCODE_ID, APPROVALSTATUS, PROCESSEDSTATUS, SYSTEMUSER_ID, TIMESTAMP)"
						+ " values (5500000, 1, 5500000, 307, 5500000, 5500000, 5, 1, 5500000, 5500000, 5500000, 1, 0, 22001, TIMESTAMP '2026-01-01 00:00:00')" };
		// These rows are committed at once, so the rollback after the test does not remove them;
		// the finally block deletes them.
		for ( String sql : rows)
			BillingFixture.executeCommitted(sql);
		// delivered every day of the week
		for ( int day = 1; day <= 7; day++)
		{
			// Day ids run from 5500011 to 5500017 for day numbers 1 to 7. Id 5500011 is the
			// route's driving day, and every day gets a delivery scheme and a delivery day row for
			// the customer.
			BillingFixture.executeCommitted("insert into DAY (DAY_ID, DAYNUMBER, CODE) values (" + (5500010 + day) + ", " + day + ", 'I55" + day + "')");
			BillingFixture.executeCommitted("insert into DELIVERYSCHEMESPERSTOP (ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values (5500000, 5500000, " + (5500010 + day) + ", 5500000)");
			BillingFixture.executeCommitted("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (5500000, " + (5500010 + day) + ", 2, 'D')");
		}
		// Adds a size with code '*' only when none exists, and remembers whether it did, so
		// cleanup deletes it only in that case.
		boolean sizeStarAdded = BillingFixture.executeCommitted("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 5500009, '*' from DUAL"
				+ " where not exists (select 1 from SIZEDEFINITION where CODE = '*')") > 0;
		// Setting names and values alternate, so each name at an even index is followed by its
		// value.
		String[] settings = { "SETTLEMENTACTIVE", "Y", "USEROUTECHECKINSCREEN", "N", "USETURNOVERGROUP", "N", "TAXDEFINITION", "EU", "CONTAINERRECORDINGACTIVE", "N",
				"INVOICELINEADJAPPROVERULE", "0", "ARTRANSFORZEROINVOICE", "N", "CREATEPDFINVOICE", "0", "FILLARTRANSDATESETTLEMENT", "0", "PREPANDEMBCHARGEON1STINV", "0",
				"PROCESSLOSSINSETTLEMENT", "0", "WEEKSLOSSGRACEPERIOD", "0", "WEEKSWARNLOSSCHARGE", "0", "ACTIVATEREPLACEMENTFLAG", "0", "SWINGSUITDELIVERY", "N",
				"DEFAULTWEARERNR", "0", "WEARERINVENTORYSELECTION", "0", "DEFAULTFLAGRETURNITEMS", "0", "MAKECIRC=MAXONCHANGEMAX", "0", "WORKORDERRESERVATION", "1",
				"WEBWORKORDERRESERVATION", "0", "DEFAULTSTARTRENT", "0", "DEFAULTWORKORDERDELFROM", "0", "CREATEWORKORDERPERINVENT", "N" };
		// Steps by two to pass each name with the value right after it.
		for ( int i = 0; i < settings.length; i += 2)
			BillingFixture.setting(settings[i], settings[i + 1]);
		// Sets the code of the session's current language object to EN before settling.
		ServerSessionMgr.getCurrentSession().getCurrentLanguage().setCode("EN");
		try
		{
			// Settles route control 5500000, which is inserted with settlement status 1 and a
			// driving date of 2026-05-04.
			Main.getBean(BillingMgr.class).completeSettlementForWebX(5500000, "I55");
			// The result must be exactly one row: work order 5501 with status code 10 and a line
			// for product 5500000 with 3 ordered. The query is limited to business unit 5500000
			// and employment 5500000.
			assertEquals(java.util.Arrays.asList("5501 10 5500000 3"), BillingFixture.queryCommitted("select WO.WORKORDERNUMBER || ' ' || S.CODE || ' ' || WOL.PRODUCT_LINK_ID || ' ' || WOL.QUANTITYORDERED"
					+ " from WORKORDER WO join WORKORDERLINE WOL on WOL.WORKORDER_ID = WO.WORKORDER_ID join STATUS S on S.STATUS_ID = WO.STATUS_ID"
					+ " where WO.BUSINESSUNIT_ID = 5500000 and WO.WEAREREMPLOYMENT_LINK_ID = 5500000"));
			// The route transaction is marked 2 and records the number of the work order it
			// produced.
			assertEquals(java.util.Arrays.asList("2 5501"), BillingFixture.queryCommitted("select PROCESSEDSTATUS || ' ' || WORKORDERNUMBER from ROUTETRANSACTION where ROUTETRANSACTION_ID = 5500000"));
		}
		finally
		{
			// Runs even when the settlement or an assertion fails, because all rows here were
			// committed and would otherwise stay for later tests.
			BillingFixture.removeAddedSettings();
			if ( sizeStarAdded )
				BillingFixture.executeCommitted("delete from SIZEDEFINITION where SIZEDEFINITION_ID = 5500009");
			// Lines go before their headers; both are selected through the business unit, because
			// the work order ids were generated.
			BillingFixture.executeCommitted("delete from WORKORDERLINE where WORKORDER_ID in (select WORKORDER_ID from WORKORDER where BUSINESSUNIT_ID = 5500000)");
			BillingFixture.executeCommitted("delete from WORKORDER where BUSINESSUNIT_ID = 5500000");
			// Drops the sequence so the next run can create it again and start at 5501.
			BillingFixture.executeCommitted("drop sequence SEQ_WORKORDER_I55W");
			BillingFixture.executeCommitted("delete from PLANTSYSTEMSETTING where PLANT_ID = 5500000");
			for ( String table : new String[] { "DELIVERYSCHEMESPERSTOP", "CUSTOMERDELIVERYDAY", "CUSTOMERACTIVITIES", "CUSTOMERBILLINGINFO" })
				BillingFixture.executeCommitted("delete from " + table + " where CUSTOMER_ID = 5500000");
			// The key column is the table name plus _ID, except LANGUAGES whose key is
			// LANGUAGE_ID. The range 5500000 to 5500020 covers the fixed ids and the day ids
			// 5500011 to 5500017.
			for ( String table : new String[] { "ROUTETRANSACTION", "ROUTECONTROL", "ROUTE", "EMPLOYEE", "DAY", "ROUTESTOP", "DELIVERYSCHEME", "REASONCODE", "WEARERINVENTORY",
					"WEAREREMPLOYMENT", "WEARER", "DISTRIBUTIONPOINT", "DELIVERYPOINT", "DEPARTMENT", "COSTCENTER", "PRODUCTLISTPERCUSTOMER", "PRODUCT", "PRODUCTGROUP", "FABRIC",
					"SIZEDEFINITION", "FINISHINGMETHOD", "CUSTOMER", "ADDRESS", "INVOICEFREQUENCY", "FORMLAYOUT", "COMMUNICATIONMETHOD", "COUNTRY", "SALESAREA", "MARKETSEGMENT",
					"LANGUAGES", "CURRENCY", "QUALITYGRADE", "BUSINESSUNIT", "PLANT" })
				BillingFixture.executeCommitted("delete from " + table + " where " + (table.equals("LANGUAGES") ? "LANGUAGE" : table) + "_ID between 5500000 and 5500020");
		}
	}

	/**
	 * An approved quit of a wearer (301): the wearer ends on the route date, its locker is freed (the
	 * employment delivered to the locker's delivery point) and the open rest of its work order is cancelled.
	 */
	@Test
	public void anApprovedQuitOfAWearerFreesItsLockerAndCancelsItsOpenWorkOrder() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// The employment has locker 5700054, which stands at delivery point 5700058, and its
			// own delivery point 5700065. The work order line has 3 ordered and 1 filled, leaving
			// 2 open.
			for ( String sql : new String[] { "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (5700052, 5700052, DATE '2026-05-04')",
					"insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, DATEACTIVE, DATEINACTIVE, TIMESTAMP) values (5700053, 5700051, 1, DATE '2020-01-01', DATE '2099-12-31', TIMESTAMP '2026-01-01 00:00:00')",
					"insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (5700066, 'Main 57', '5700', 'Town')",
					"insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, ACTIVE, DELIVERYADDRESS_ID) values (5700058, 5700051, 'I57L', 'Y', 5700066), (5700065, 5700051, 'I57D', 'Y', 5700066)",
					"insert into COSTCENTER (COSTCENTER_ID, CODE) values (5700062, 'I57CC')",
					"insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) values (5700063, 5700051, 1, 'Dept', 'Y', 5700062)",
					"insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID)"
							+ " values (5700064, 5700063, 5700051, 5700065, 1, 'DP', 'Y', 5700062)",
					"insert into LOCKER (LOCKER_ID, CUSTOMER_ID, DELIVERYPOINT_ID, LOCKERSTATUS) values (5700054, 5700051, 5700058, 2)",
					"insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, LOCKER_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, TIMESTAMP)"
							+ " values (5700055, 5700053, 1, 5700054, 5700064, 5700065, TIMESTAMP '2026-01-01 00:00:00')",
					"insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, MAXINVENTORY, CIRCINVENTORY, DATEACTIVE, DATEINACTIVE)"
							+ " values (5700056, 5700055, 5700057, 5700057, 5, 3, DATE '2020-01-01', DATE '2099-12-31')",
					"insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID) values (5700059, 5700059, 5700051, 5700055)",
					"insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, QUANTITYFILLED) values (5700060, 5700059, 5700057, 5700057, 3, 1)",
					"insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, DATEVALUE2, APPROVALSTATUS, PROCESSEDSTATUS,"
							+ " SYSTEMUSER_ID, TIMESTAMP) values (5700061, 1, 5700052, 301, 5700053, DATE '2026-05-04', 1, 0, 22001, TIMESTAMP '2026-01-01 00:00:00')" })
				st.execute(sql);
		}
		ProxyCallbackProgressListenerWithLogger progress = new ProxyCallbackProgressListenerWithLogger(null, "I57", "ProcessRouteTransactions",
				ServerSessionMgr.getCurrentSession());
		// The third argument is null, and only route control 5700052 is processed.
		Main.getBean(RouteOrderTransactionProcessing.class).processRouteOrderTransactions(progress, new RouteControl(5700052), null, Date.valueOf("2026-05-04"));
		assertEquals("2", text("select PROCESSEDSTATUS from ROUTETRANSACTION where ROUTETRANSACTION_ID = 5700061"));
		// The wearer's inactive date becomes DATEVALUE2 of the quit, 2026-05-04, in place of
		// 2099-12-31.
		assertEquals("2026-05-04", text("select to_char(DATEINACTIVE, 'YYYY-MM-DD') from WEARER where WEARER_ID = 5700053"));
		// The locker goes from status 2 to 1. The nvl result 5700058 cannot be the locker id
		// 5700054, so the employment has no locker any more and its delivery point is now the
		// locker's.
		assertEquals("1 5700058", text("select L.LOCKERSTATUS || ' ' || nvl(WE.LOCKER_ID, WE.DELIVERYPOINT_ID) from LOCKER L, WEAREREMPLOYMENT WE where L.LOCKER_ID = 5700054 and WE.WEAREREMPLOYMENT_ID = 5700055"));
		// 3 ordered minus 1 filled leaves 2 cancelled, and the work order gets status code 40.
		assertEquals("2 40", text("select WOL.QUANTITYCANCELLED || ' ' || S.CODE from WORKORDERLINE WOL join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID join STATUS S on S.STATUS_ID = WO.STATUS_ID"
				+ " where WOL.WORKORDERLINE_ID = 5700060"));
	}

	/**
	 * An approved one-time order (310) of an invoice line with an indefinite reason (inventory trigger 3) and no date of its
	 * own: the customer has no delivery day, so there is no start date to end a week later; the order is still booked.
	 */
	@Test
	public void anApprovedOneTimeOrderOfAnInvoiceLineWithAnIndefiniteReasonAndNoDateIsBooked() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// The customer has no delivery day rows, so no start date can be derived for the
			// order. Reason code 5910008 has inventory trigger 3, and NUMBERVALUE3, 4 and 5 name
			// the product, size and finishing listed for distribution point 5910003.
			for ( String sql : new String[] { "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID) values (5910013, 'I591', 'Plant 591', 1)",
					"insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (5910013, 'I591', 'BU 591', 5910013)",
					"insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS) values (5910013, 'I591', 2, 2)",
					"insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) values (5910013, 'en_US', 'I591 English')",
					"insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (5910013, 'I591')",
					"insert into SALESAREA (SALESAREA_ID, CODE) values (5910013, 'I591')",
					"insert into COUNTRY (COUNTRY_ID, CODE) values (5910013, 'I9')",
					"insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (5910013, 'I591')",
					"insert into FORMLAYOUT (FORMLAYOUT_ID, CODE) values (5910013, 'I591')",
					"insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (5910013, 'Main 591', '5910', 'Town')",
					"insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, FACTORYDESCRIPTION) values (5910013, 4, 'Monthly')",
					"insert into QUALITYGRADE (QUALITYGRADE_ID, CODE) values (5910013, 'I591Q')",
					"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, DEBTOR_ID, MASTERACCOUNT_ID, CURRENCY_ID,"
							+ " LANGUAGE_ID, MARKETSEGMENT_ID, SALESAREA_ID, COUNTRY_ID, COMMUNICATIONMETHOD_ID, VISITADDRESS_ID, MAILADDRESS_ID, INVOICEADDRESS_ID, DELIVERYNOTELAYOUT_ID,"
							+ " INVOICELAYOUT_ID, INVOICEFREQUENCY_ID, QUALITYGRADE_ID) values (5910001, 5910001, 'Customer 591', 'Y', 5910013, 5910013, 5910001, 5910001, 5910013, 5910013,"
							+ " 5910013, 5910013, 5910013, 5910013, 5910013, 5910013, 5910013, 5910013, 5910013, 5910013, 5910013)",
					"insert into CUSTOMERBILLINGINFO (CUSTOMER_ID) values (5910001)",
					"insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (5910002, 5910001, 1, 'Dept', 'Y')",
					"insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (5910003, 5910002, 5910001, 1, 'DP', 'Y')",
					"insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID)"
							+ " values (5910004, 5910003, 5910005, 5910006, 5910007)",
					"insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER) values (5910008, 'I591R', 3)",
					"insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, DELTOCUSTOMER_LINK_ID) values (5910009, 5910009, DATE '2026-05-04', 5910001)",
					"insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER) values (5910010, 5910009, 1)",
					"insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (5910011, 5910011, DATE '2026-05-04')",
					"insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, CUSTOMER_LINK_ID, NUMBERVALUE1, NUMBERVALUE3,"
							+ " NUMBERVALUE4, NUMBERVALUE5, REASONCODE_ID, INVOICEHEADER_ID, INVOICELINE_ID, APPROVALSTATUS, PROCESSEDSTATUS, SYSTEMUSER_ID, TIMESTAMP)"
							+ " values (5910012, 1, 5910011, 310, 5910001, 4, 5910005, 5910006, 5910007, 5910008, 5910009, 5910010, 1, 0, 22001, TIMESTAMP '2026-01-01 00:00:00')" })
				st.execute(sql);
		}
		ProxyCallbackProgressListenerWithLogger progress = new ProxyCallbackProgressListenerWithLogger(null, "I591", "ProcessRouteTransactions",
				ServerSessionMgr.getCurrentSession());
		// Unlike the other calls, this one passes the settlement and soil count processing bean as
		// the third argument.
		Main.getBean(RouteOrderTransactionProcessing.class).processRouteOrderTransactions(progress, new RouteControl(5910011),
				Main.getBean(SettlementAndSoilCountProcessing.class), Date.valueOf("2026-05-04"));
		assertEquals("2", text("select PROCESSEDSTATUS from ROUTETRANSACTION where ROUTETRANSACTION_ID = 5910012"));
		// NUMBERVALUE1 of the transaction, 4, is booked as the delivery variation amount for the
		// distribution point and product, even without a start date.
		assertEquals("4", text("select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 5910003 and PRODUCT_ID = 5910005"));
	}
}
