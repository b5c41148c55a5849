/*
 * Checks the customer delegate and its neighbours on customer rows: invoice loading through the
 * debtor, the pay-by subcontractor search, delivery points and delivery days. It also covers
 * storing and loading a row with its CUSTOMER_LINK row, a full create and store with billing info,
 * the customer list's turnover segment and the bundle switch. Each test runs in a nested session
 * whose business unit 9801 sits on plant 9809. @Before seeds the rows the customers point to on
 * the transaction's connection. Settings another connection has to see are committed and deleted
 * again in a finally block.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerGeneral;
import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.bl.customer.CustomerTransportArticle;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.util.SelectionCriteria;

/**
 * The customer delegate's jobs on customer rows as its create writes them (that insert names a
 * column as CUSTOMER.X, which the H2 stand-in refuses, so the rows are inserted here).
 */
public class PDCustomerTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		BusinessUnit bu = new BusinessUnit(9801);
		bu.setPlant(new Plant(9809));
		session.setBusinessUnit(bu);
		ServerSessionMgr.startNestedSession(session);
		// The rows are seeded after the session starts, on the test's transaction. Currency 9804
		// carries 3 decimals and 2 invoice amount decimals, and payment terms 9807 carry 30 days
		// and a 1.5 discount, which the invoice test reads back.
		execute("insert into PLANT (PLANT_ID, CODE, COUNTRY_ID) values (9809, 'P1', 9805)",
				"insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (9801, 'BU1', 'Laundry north', 9809)",
				"insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (9804, 'EUR', 3, 2, 1)",
				"insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, CURRENCY_ID) values (9805, 'NL', 'Netherlands', 9804)",
				"insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) values (9806, 'EN', 'English')",
				"insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS, PAYMENTDISCOUNT) values (9807, 'N30', 30, 1.5)");
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Runs the statements in order through one Statement on the transaction's connection, leaving
	 * them uncommitted with the rest of the test.
	 */
	private static void execute(String... statements) throws Exception
	{
		try ( Statement st = Transaction.getConnection().createStatement() )
		{
			for ( String sql : statements )
				st.executeUpdate(sql);
		}
	}

	/**
	 * Runs one statement on a connection of its own and commits it, so other connections see it.
	 * The finally block closes that connection even when the update or commit throws. What is
	 * committed here outlives the test, so each caller deletes it again.
	 */
	private static void executeCommitted(String sql) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try ( Statement st = con.createStatement() )
		{
			st.executeUpdate(sql);
			con.commit();
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	/**
	 * Stores an address with zip 1000 and city Lintown through the address delegate and returns
	 * its id.
	 */
	private static long newAddress(String street) throws Exception
	{
		Address address = new Address(-1);
		address.setStreet(street);
		address.setZipCode("1000");
		address.setCity("Lintown");
		return Main.getBean(IPDAddress.class).create(address);
	}

	/** A customer row billed to the debtor, its visit address also its invoice address when asked. */
	private static void insertCustomer(long id, String name, long debtorID, boolean invoiceToVisitAddress) throws Exception
	{
		long visit = newAddress("Visit Street " + id);
		// The customer number is the id less 90000 (98002 gives 8002), the master account is the
		// customer itself, and currency, country, language and business unit are the seeded rows.
		// The invoice address is either the visit address or null.
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LEGALNAME, ACTIVE, DATEACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, "
				+ "CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, VISITADDRESS_ID, INVOICEADDRESS_ID, MINIMUMINVOICEAMOUNT, TAXABLE, PAYMENTTYPE) values ("
				+ id + ", " + (id - 90000) + ", '" + name + "', '" + name + " Ltd', 'Y', DATE '2026-01-01', " + debtorID + ", " + id + ", 9801, 9804, 9805, 9806, "
				+ visit + ", " + (invoiceToVisitAddress ? String.valueOf(visit) : "null") + ", 25, 'Y', 1)");
	}

	@Test
	public void aCustomerIsLoadedForInvoicingWithItsDebtorsBillingInfo() throws Exception
	{
		// 98001 is its own debtor; 98002 is billed to 98001 and invoiced at its own visit address.
		// Billing info is stored for the debtor only.
		insertCustomer(98001, "Hotel Group", 98001, false);
		insertCustomer(98002, "Hotel Bellevue", 98001, true);
		CustomerBillingInfo cbi = new CustomerBillingInfo(98001);
		cbi.setCreditLimit(5000);
		cbi.setConsolidatedInvoice(true);
		cbi.setPaymentTerms(new PaymentTerms(9807));
		cbi.setGeneratePayment(1);
		Main.getBean(IPDCustomerBillingInfo.class).create(cbi);

		IPDCustomer pd = Main.getBean(IPDCustomer.class);
		Customer c = new Customer(98002);
		pd.loadCustomerInfoForInvoice(c);
		// The debtor's number 8001 and name come from the debtor's own customer row, while the
		// legal name is 98002's own.
		assertEquals(98001, c.getDebtor().getID());
		assertEquals(8001, c.getDebtor().getNumber());
		assertEquals("Hotel Group", c.getDebtor().getName());
		assertEquals("Hotel Bellevue Ltd", c.getLegalName());
		CustomerBillingInfo loaded = c.getDebtor().getCustomerBillingInfo();
		assertEquals(5000, loaded.getCreditLimit(), 0);
		assertTrue(loaded.isConsolidatedInvoice());
		assertEquals(1, loaded.getGeneratePayment());
		assertEquals(30, loaded.getPaymentTerms().getNetPaymentDays());
		assertEquals(1.5, loaded.getPaymentTerms().getPaymentDiscount(), 0);
		// The minimum invoice amount of 25 and the taxable flag are read from the customer's own
		// row.
		assertEquals(25, c.getMinimumInvoiceAmount(), 0);
		assertTrue(c.isTaxable());
		// Both decimal counts come from currency 9804 as seeded in @Before.
		assertEquals(2, c.getCurrency().getInvoiceAmountDecimals());
		assertEquals(3, c.getCurrency().getDecimals());
		assertEquals("EN", c.getLanguage().getCode());
		assertEquals("Laundry north", c.getDefaultBU().getDescription());
		// the invoice address that is the visit address is the same object, loaded once
		assertEquals("Visit Street 98002", c.getVisitAddress().getStreet());
		assertSame(c.getVisitAddress(), c.getInvoiceAddress());
		assertNull("the debtor has no own invoice address", c.getDebtor().getInvoiceAddress());

		// a customer whose debtor has no billing info is not loaded for invoicing
		insertCustomer(98003, "Snack Bar", 98003, false);
		Customer none = new Customer(98003);
		// 98003 is its own debtor and has no billing info, so the debtor stays null.
		pd.loadCustomerInfoForInvoice(none);
		assertNull(none.getDebtor());
	}

	@Test
	public void theSubcontractorsAmongThePayByCustomersAreFoundByThatConditionAlone() throws Exception
	{
		insertCustomer(98041, "Subcontracted laundry", 98041, false);
		insertCustomer(98042, "Own laundry", 98042, false);
		// Both are pay-by customers with billing info, so only the subcontractor condition
		// separates 98041 from 98042.
		execute("update CUSTOMER set SUBCONTRACTOR = 1 where CUSTOMER_ID = 98041",
				"insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYBYCUSTOMER, PAYMENTTERMS_ID) values (98041, 1, 9807), (98042, 1, 9807)");
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("subcontractor", 1, "Y", 9);
		List<Customer> found = Main.getBean(IPDCustomer.class).getAllPayByCustomersForSearchField(sc);
		assertTrue(found.stream().anyMatch(c -> c.getID() == 98041));
		assertFalse(found.stream().anyMatch(c -> c.getID() == 98042));
	}

	@Test
	public void theCustomersActiveDeliveryPointsAreListedAndEachLeadsBackToTheCustomer() throws Exception
	{
		insertCustomer(98011, "Care Home", 98011, false);
		IPDDeliveryPoint pdDeliveryPoint = Main.getBean(IPDDeliveryPoint.class);
		List<Long> ids = new ArrayList<>();
		// KITCHEN and LAUNDRY are active and OLDWING is not; each point is created with a new
		// address of its own.
		for ( String code : new String[] { "KITCHEN", "LAUNDRY", "OLDWING" } )
		{
			DeliveryPoint dp = new DeliveryPoint(-1);
			dp.setCustomer(new Customer(98011));
			dp.setCode(code);
			dp.setDescription(code.toLowerCase());
			dp.setActive(!"OLDWING".equals(code));
			Address address = new Address(-1);
			address.setStreet(code + " entrance");
			dp.setDeliveryAddress(address);
			ids.add(pdDeliveryPoint.create(dp));
		}

		// The active list holds two points with their delivery addresses loaded, while loadAll
		// returns all three.
		List<DeliveryPoint> active = pdDeliveryPoint.getInfoCollection(98011, "Y", true);
		assertEquals(2, active.size());
		assertEquals("LAUNDRY entrance", active.stream().filter(dp -> dp.getCode().equals("LAUNDRY")).findFirst().get().getDeliveryAddress().getStreet());
		assertEquals(3, pdDeliveryPoint.loadAll(98011).size());
		// The code lookup returns LAUNDRY's id, the second one created.
		assertEquals(ids.get(1).longValue(), pdDeliveryPoint.existsDeliveryPoint(98011, "LAUNDRY"));

		// The inactive OLDWING point still leads to its customer, number 8011; an unknown id such
		// as -5 gives null.
		Customer owner = Main.getBean(IPDCustomer.class).getCustomerForDeliveryPoint(ids.get(2));
		assertEquals(98011, owner.getID());
		assertEquals(8011, owner.getNumber());
		assertEquals("Care Home", owner.getName());
		assertNull(Main.getBean(IPDCustomer.class).getCustomerForDeliveryPoint(-5));
	}

	/**
	 * Renders the customer's delivery day rows as day/type/delivery type, ordered by day and then
	 * type and joined by spaces, for example "9821/1/B 9821/2/D".
	 */
	private static String deliveryDays(long customerID) throws Exception
	{
		StringBuilder days = new StringBuilder();
		try ( Statement st = Transaction.getConnection().createStatement();
				ResultSet rs = st.executeQuery("select DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE from CUSTOMERDELIVERYDAY where CUSTOMER_ID = " + customerID
						+ " order by DAY_ID, TYPEOFMERCHADISE") )
		{
			while ( rs.next() )
				days.append(rs.getLong(1)).append('/').append(rs.getInt(2)).append('/').append(rs.getString(3)).append(' ');
		}
		return days.toString().trim();
	}

	@Test
	public void aDeliveryDayIsCopiedPerTypeOfMerchandiseAndDeletedAgain() throws Exception
	{
		execute("insert into DAY (DAY_ID, DAYNUMBER, CODE) values (9821, 1, 'MO'), (9822, 2, 'TU'), (9823, 3, 'WE')",
				// Monday: linen delivered and picked up (B), garments delivered (D); Tuesday: garments picked up (P)
				"insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values "
						+ "(98021, 9821, 1, 'B'), (98021, 9821, 2, 'D'), (98021, 9822, 2, 'P')");
		IPDCustomer pd = Main.getBean(IPDCustomer.class);
		pd.copyDeliveryDay(98021, 9821, 9822);
		// linen comes to Tuesday; Tuesday's garment pick-up becomes a delivery like Monday's
		assertEquals("9821/1/B 9821/2/D 9822/1/B 9822/2/D", deliveryDays(98021));
		// Copying onto Wednesday 9823, which had no rows, adds the same two Monday rows.
		pd.copyDeliveryDay(98021, 9821, 9823);
		assertEquals("9821/1/B 9821/2/D 9822/1/B 9822/2/D 9823/1/B 9823/2/D", deliveryDays(98021));

		// The second argument is a day number: day number 2 maps to day 9822, a delivery day with
		// or without merchandise type 2.
		assertEquals(9822, pd.isDeliveryDay(98021, 2));
		assertEquals(9822, pd.isDeliveryDay(98021, 2, 2));
		// merchandise types 3 and 4 are delivered on the linen days
		assertEquals(9822, pd.isDeliveryDay(98021, 2, 4));
		// Merchandise type 5 has no delivery day, which gives -1.
		assertEquals(-1, pd.isDeliveryDay(98021, 2, 5));

		// Deleting Tuesday removes both of its rows, and day number 2 is no longer a delivery day.
		pd.deleteDeliveryDay(98021, 9822);
		assertEquals("9821/1/B 9821/2/D 9823/1/B 9823/2/D", deliveryDays(98021));
		assertEquals(-1, pd.isDeliveryDay(98021, 2));
	}

	@Test
	public void aCustomersRowIsStoredAndLoadedBackAndItsLinkFollowsItsNumberNameAndLanguage() throws Exception
	{
		insertCustomer(98031, "Bistro", 98031, false);
		// The link row starts with language code XX, so the EN read back after storeInfo comes
		// from the customer's language 9806.
		execute("update CUSTOMER set SYSTEMUSER_ID = 7, TIMESTAMP = TIMESTAMP '2026-01-01 00:00:00' where CUSTOMER_ID = 98031",
				"insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGECODE) values (98031, 98031, 8031, 'Bistro', 'XX')");
		IPDCustomer pd = Main.getBean(IPDCustomer.class);
		Customer c = new Customer(98031);
		pd.loadInfo(c);
		assertEquals("Bistro", c.getName());
		assertTrue(c.isActive());
		assertEquals(98031, c.getDebtor().getID());
		assertEquals(9801, c.getDefaultBU().getID());
		assertEquals("the currency comes loaded", "EUR", c.getCurrency().getCode());
		// The customer was inserted with no invoice address.
		assertNull(c.getInvoiceAddress());

		c.setNumber(8032);
		c.setName("Bistro Centraal");
		c.setPhoneNo("020-555");
		c.setActive(false);
		// storeInfo writes the number, name, phone and active flag. The reload shows them, and the
		// visit address keeps its id.
		pd.storeInfo(c);

		Customer copy = new Customer(98031);
		pd.loadInfo(copy);
		assertEquals(8032, copy.getNumber());
		assertEquals("Bistro Centraal", copy.getName());
		assertEquals("020-555", copy.getPhoneNo());
		assertTrue(!copy.isActive());
		assertEquals(c.getVisitAddress().getID(), copy.getVisitAddress().getID());
		// The link row follows the new number 8032 and the new name, and its language code becomes
		// the customer's EN.
		try ( Statement st = Transaction.getConnection().createStatement();
				ResultSet rs = st.executeQuery("select CUSTOMERNUMBER, NAME, LANGUAGECODE from CUSTOMER_LINK where CUSTOMER_ID = 98031") )
		{
			assertTrue(rs.next());
			assertEquals(8032, rs.getLong(1));
			assertEquals("Bistro Centraal", rs.getString(2));
			assertEquals("EN", rs.getString(3));
		}
	}

	@Test
	public void aNewCustomerIsCreatedStoredWithAChangeAndLoadedBackWithItsBillingInfoAndDeliveryPoints() throws Exception
	{
		execute("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (9841, 'HOT')",
				"insert into SALESAREA (SALESAREA_ID, CODE, DESCRIPTION) values (9842, 'NORTH', 'North')",
				"insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE, DESCRIPTION) values (9843, 'MAIL', 'By mail')",
				"insert into FORMLAYOUT (FORMLAYOUT_ID, CODE) values (9844, 'DN1')",
				// the invoice frequency a new customer gets by default
				"insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, FACTORYDESCRIPTION) values (100, 4, 'Monthly')");
		// The new customer owns its debtor and master account. After create, the debtor has the
		// customer's own id and name.
		Customer c = new Customer(-1);
		c.setNumber(8041);
		c.setName("Hotel Zuid");
		c.setLegalName("Hotel Zuid Ltd");
		c.setActive(true);
		c.setDateActive(java.sql.Date.valueOf("2026-01-01"));
		c.setOwnDebtor(true);
		c.setDebtor(new Debtor(-1));
		c.setOwnMasterAccount(true);
		c.setDefaultBU(new BusinessUnit(9801));
		c.setDefaultInvoiceBU(new BusinessUnit(9801));
		c.setCurrency(new Currency(9804));
		c.setCountry(new Country(9805));
		c.setLanguage(new Language(9806));
		c.setMarketSegment(new MarketSegment(9841));
		c.setSalesArea(new SalesArea(9842));
		c.setCommunicationMethod(new CommunicationMethod(9843));
		c.setDeliveryNoteLayout(new FormLayout(9844));
		Address visit = new Address(-1);
		visit.setStreet("Zuidlaan 1");
		visit.setCity("Lintown");
		c.setVisitAddress(visit);
		Address mail = new Address(-1);
		mail.setStreet("Postbus 12");
		mail.setCity("Lintown");
		c.setMailAddress(mail);
		CustomerBillingInfo cbi = new CustomerBillingInfo();
		cbi.setCreditLimit(2500);
		cbi.setPaymentTerms(new PaymentTerms(9807));
		c.setCustomerBillingInfo(cbi);
		CustomerGeneral general = new CustomerGeneral();
		general.setChargeIncreaseOfCircInv(true);
		c.setCustomerGeneral(general);
		CustomerRouteInfo routeInfo = new CustomerRouteInfo();
		routeInfo.setRouteDescription("Tuesday south");
		c.setCustomerRouteInfo(routeInfo);
		CustomerTransportArticle cart = new CustomerTransportArticle();
		cart.setTransportArticle(new TransportArticle(9845));
		// The 'I' flag makes create insert this transport article, which the reload finds as the
		// only one.
		cart.setDbFlag('I');
		c.setTransportArticles(new ArrayList<>(List.of(cart)));

		IPDCustomer pd = Main.getBean(IPDCustomer.class);
		// create returns a positive id; the delivery points are then added for that id through
		// their own delegate.
		long id = pd.create(c);
		assertTrue(id > 0);
		IPDDeliveryPoint pdDeliveryPoint = Main.getBean(IPDDeliveryPoint.class);
		for ( String code : new String[] { "KITCHEN", "SPA" } )
		{
			DeliveryPoint dp = new DeliveryPoint(-1);
			dp.setCustomer(new Customer(id));
			dp.setCode(code);
			dp.setDescription(code.toLowerCase());
			dp.setActive(true);
			Address address = new Address(-1);
			address.setStreet(code + " door");
			dp.setDeliveryAddress(address);
			pdDeliveryPoint.create(dp);
		}

		Customer loaded = new Customer(id);
		pd.load(loaded);
		loaded.setPhoneNo("020-777");
		// Only the phone number and the credit limit change before the store.
		loaded.getCustomerBillingInfo().setCreditLimit(4000);
		// the store reads the billing tab setting on a connection of its own, so it is committed for the store only
		executeCommitted("insert into SYSTEMSETTING (CODE, SETTINGVALUE) values ('BILLINGTAB', '1')");
		try
		{
			pd.store(loaded);
		}
		finally
		{
			// Deleted in finally, so the committed setting is gone even when the store throws.
			executeCommitted("delete from SYSTEMSETTING where CODE = 'BILLINGTAB'");
		}

		Customer copy = new Customer(id);
		pd.load(copy);
		assertEquals(8041, copy.getNumber());
		assertEquals("Hotel Zuid", copy.getName());
		assertEquals("020-777", copy.getPhoneNo());
		assertEquals(id, copy.getDebtor().getID());
		assertEquals("Hotel Zuid", copy.getDebtor().getName());
		assertEquals("Zuidlaan 1", copy.getVisitAddress().getStreet());
		assertEquals("Postbus 12", copy.getMailAddress().getStreet());
		assertEquals("North", copy.getSalesArea().getDescription());
		assertEquals("MAIL", copy.getCommunicationMethod().getCode());
		assertEquals("DN1", copy.getDeliveryNoteLayout().getCode());
		assertEquals("EUR", copy.getCurrency().getCode());
		// Invoice frequency number 4 comes from row 100 seeded above, as the customer was given no
		// frequency.
		assertEquals(4, copy.getInvoiceFrequency().getInvoiceFrequencyNumber());
		assertEquals(4000, copy.getCustomerBillingInfo().getCreditLimit(), 0);
		assertTrue(copy.getCustomerGeneral().isChargeIncreaseOfCircInv());
		// The decrease flag was never set and reads false.
		assertTrue(!copy.getCustomerGeneral().isChargeDecreaseOfCircInv());
		assertEquals("Tuesday south", copy.getCustomerRouteInfo().getRouteDescription());
		assertEquals(1, copy.getTransportArticles().size());
		assertEquals(9845, copy.getTransportArticles().get(0).getTransportArticle().getID());
		assertEquals(9807, copy.getCustomerBillingInfo().getPaymentTerms().getID());
		// Both delivery points come back, SPA with its own address.
		List<DeliveryPoint> points = pdDeliveryPoint.loadAll(id);
		assertEquals(2, points.size());
		assertTrue(points.stream().anyMatch(dp -> "SPA".equals(dp.getCode()) && "SPA door".equals(dp.getDeliveryAddress().getStreet())));
	}
	@Test
	public void theCustomerListShowsEachCustomersTurnoverSegment() throws Exception
	{
		// Both customers share one visit address, and only 4500111 gets turnover segment LARGE.
		long visit = newAddress("Segment Street 1");
		execute("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (4500102, 'HOTEL')",
				"insert into SALESAREA (SALESAREA_ID, CODE) values (4500103, 'NORTH')",
				"insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (4500104, 'MAIL')",
				"insert into FORMLAYOUT (FORMLAYOUT_ID, CODE) values (4500105, 'DN45'), (4500106, 'INV45')",
				"insert into MISTURNOVERSEGMENT (MISTURNOVERSEGMENT_ID, CODE) values (4500107, 'LARGE')");
		for ( long id : new long[] { 4500111, 4500112 } )
			execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, MARKETSEGMENT_ID, SALESAREA_ID, CURRENCY_ID, "
					+ "LANGUAGE_ID, COMMUNICATIONMETHOD_ID, COUNTRY_ID, VISITADDRESS_ID, DELIVERYNOTELAYOUT_ID, INVOICELAYOUT_ID, MISTURNOVERSEGMENT_ID) values (" + id + ", " + id
					+ ", 'Segment customer " + id + "', " + id + ", " + id + ", 9801, 4500102, 4500103, 9804, 9806, 4500104, 9805, " + visit + ", 4500105, 4500106, "
					+ (id == 4500111 ? "4500107" : "null") + ")");
		// The setting is added only around the list call and removed in finally.
		BillingFixture.setting("MININVOICEAMNTTOBEREACHED", "N");
		List<Customer> list;
		try
		{
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("defaultbu_id", SelectionCriteria.EQUAL, 9801L, SelectionCriteria.AND);
			list = Main.getBean(CustomerService.class).genericGetAll(sc, Customer.class);
		}
		finally
		{
			BillingFixture.removeAddedSettings();
		}
		// Both customers of business unit 9801 are listed, 4500111 first with its segment and
		// layout joined in, and 4500112 without a segment.
		assertEquals(2, list.size());
		assertEquals(4500111, list.get(0).getID());
		assertEquals("Segment customer 4500111", list.get(0).getName());
		assertEquals("LARGE", list.get(0).getMISTurnoverSegment().getCode());
		assertEquals("DN45", list.get(0).getDeliveryNoteLayout().getCode());
		assertNull(list.get(1).getMISTurnoverSegment());
	}
	@Test
	public void aCustomerThatStartsUsingBundlesHasItsOnlyActiveDepartmentPackInBundles() throws Exception
	{
		execute("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (4500121, 'HOT')",
				"insert into SALESAREA (SALESAREA_ID, CODE, DESCRIPTION) values (4500122, 'NORTH', 'North')",
				"insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE, DESCRIPTION) values (4500123, 'MAIL', 'By mail')",
				"insert into FORMLAYOUT (FORMLAYOUT_ID, CODE) values (4500124, 'DN45')",
				// the invoice frequency a new customer gets by default
				"insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, FACTORYDESCRIPTION) values (100, 4, 'Monthly')");
		Customer c = new Customer(-1);
		c.setNumber(4500120);
		c.setName("Bundle Hotel");
		c.setActive(true);
		c.setDateActive(java.sql.Date.valueOf("2026-01-01"));
		c.setOwnDebtor(true);
		c.setDebtor(new Debtor(-1));
		c.setOwnMasterAccount(true);
		c.setDefaultBU(new BusinessUnit(9801));
		c.setDefaultInvoiceBU(new BusinessUnit(9801));
		c.setCurrency(new Currency(9804));
		c.setCountry(new Country(9805));
		c.setLanguage(new Language(9806));
		c.setMarketSegment(new MarketSegment(4500121));
		c.setSalesArea(new SalesArea(4500122));
		c.setCommunicationMethod(new CommunicationMethod(4500123));
		c.setDeliveryNoteLayout(new FormLayout(4500124));
		Address visit = new Address(-1);
		visit.setStreet("Bundle Street 1");
		c.setVisitAddress(visit);
		Address mail = new Address(-1);
		mail.setStreet("Bundle Box 1");
		c.setMailAddress(mail);
		c.setCustomerBillingInfo(new CustomerBillingInfo());
		c.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(9807));
		CustomerService service = Main.getBean(CustomerService.class);
		long id = service.genericCreate(c);
		// Department WARD is inserted as an active department of the customer the generic create
		// returned.
		execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, CODE, ACTIVE) values (4500125, " + id + ", 'WARD', 'Y')");

		Customer loaded = service.genericLoad(id, Customer.class);
		// The loaded customer does not use bundles yet. The test turns that on, stores the
		// customer with BILLINGTAB 1, and expects the department's STANDARDPACKAMOUNT to read Y.
		assertFalse(loaded.isUsesBundles());
		loaded.setUsesBundles(true);
		BillingFixture.setting("BILLINGTAB", "1");
		try
		{
			service.genericStore(loaded);
		}
		finally
		{
			BillingFixture.removeAddedSettings();
		}
		try ( Statement st = Transaction.getConnection().createStatement();
				ResultSet rs = st.executeQuery("select STANDARDPACKAMOUNT from DEPARTMENT where DEPARTMENT_ID = 4500125") )
		{
			assertTrue(rs.next());
			assertEquals("Y", rs.getString(1));
		}
	}
}
