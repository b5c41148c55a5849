/*
 * Integration tests that seed a plant, a business unit with one dialog flex field, a route and its
 * route-control days into the test server's database, then run settlement and read the resulting
 * statuses back with SQL. The class setup writes the settings and commits the rows that all tests
 * share. Each test runs inside a nested session that is opened in startSession and closed in
 * endSession, where the open transaction is ended without commit. The turnover-group test commits
 * its own rows, switches USETURNOVERGROUP to Y, and restores the setting and deletes its rows in a
 * finally block.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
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
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/** A route settlement reads every business unit with its flex fields before it settles the route's invoices. */
public class RouteSettlementFlexFieldsTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// With USETURNOVERGROUP at N, the first two tests settle without turnover groups. The last
		// test switches it to Y only for its own run.
		BillingFixture.setting("SETTLEMENTACTIVE", "Y");
		BillingFixture.setting("USEROUTECHECKINSCREEN", "N");
		BillingFixture.setting("USETURNOVERGROUP", "N");
		BillingFixture.setting("TAXDEFINITION", "EU");
		BillingFixture.setting("CONTAINERRECORDINGACTIVE", "N");
		BillingFixture.setting("INVOICELINEADJAPPROVERULE", "0");
		BillingFixture.setting("ARTRANSFORZEROINVOICE", "N");
		for ( String setting : new String[] { "CREATEPDFINVOICE", "FILLARTRANSDATESETTLEMENT", "PREPANDEMBCHARGEON1STINV", "PROCESSLOSSINSETTLEMENT", "WEEKSLOSSGRACEPERIOD", "WEEKSWARNLOSSCHARGE" })
			BillingFixture.setting(setting, "0");
		// The rows are committed, so they outlive the rollback in endSession and stay in place for
		// every test. Route controls 23305 and 26100 both start at SETTLEMENTSTATUS 1, and the
		// tests expect 3 after settling. The DIALOGS insert is skipped when a 'BusinessUnit'
		// dialog already exists, and the flex-field row then uses MIN(DIALOG_ID) of that code, so
		// it attaches to whichever dialog is present.
		for ( String sql : new String[] { "INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (23300, 'I23S', 'Settling plant')",
				"INSERT INTO BUSINESSUNIT (BUSINESSUNIT_ID, CODE, PLANT_ID) VALUES (23301, 'I23SBU', 23300)",
				"INSERT INTO DIALOGS (DIALOG_ID, CODE) SELECT 23302, 'BusinessUnit' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM DIALOGS WHERE CODE = 'BusinessUnit')",
				"INSERT INTO CHARACTERISTIC (CHARACTERISTIC_ID, CODE) VALUES (23303, 'I23INVTEXT')",
				"INSERT INTO DIALOGFLEXFIELDS (DIALOG_ID, ENTITY_ID, CHARACTERISTIC_ID, STRINGVALUE)"
						+ " SELECT MIN(DIALOG_ID), 23301, 23303, 'Thank you' FROM DIALOGS WHERE CODE = 'BusinessUnit'",
				"INSERT INTO DAY (DAY_ID, DAYNUMBER, CODE) VALUES (23307, 1, 'I23MO')",
				"INSERT INTO DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) VALUES (23308, 'I23W', 1)",
				"INSERT INTO ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, DRIVINGDAY_ID, DELIVERYSCHEME_ID) VALUES (23304, 23300, 233, 'Route 233', 23307, 23308)",
				"INSERT INTO EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, PLANT_ID) VALUES (23309, 2339, 'Settling driver', 23300)",
				"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVERNUMBER, POCKETPCSTATUS, SETTLEMENTSTATUS, PACKINGSTATUS, DRIVINGDATE,"
						+ " ORIGINALDRIVINGDATE, TIMESTAMP) VALUES (23305, 23304, 23300, 2339, 2, 1, 2, DATE '2026-03-02', DATE '2026-03-02', TIMESTAMP '2026-03-02 18:00:00')",
				// a route day with an invoice whose line has its activity of the business unit
				"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVERNUMBER, POCKETPCSTATUS, SETTLEMENTSTATUS, PACKINGSTATUS, DRIVINGDATE,"
						+ " ORIGINALDRIVINGDATE, TIMESTAMP) VALUES (26100, 23304, 23300, 2339, 2, 1, 2, DATE '2026-03-09', DATE '2026-03-09', TIMESTAMP '2026-03-09 18:00:00')",
				"INSERT INTO CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS) VALUES (26101, 'I26', 2, 2)",
				"INSERT INTO LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) VALUES (26101, 'en_US', 'I26 English')",
				"INSERT INTO ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) VALUES (26101, 'Main 26', '10026', 'Town')",
				"INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, MASTERACCOUNT_ID, DEBTOR_ID, CURRENCY_ID,"
						+ " LANGUAGE_ID, VISITADDRESS_ID, INVOICEADDRESS_ID) VALUES (26101, 26101, 'I26 settled customer', 23301, 23301, 26101, 26101, 26101, 26101, 26101, 26101)",
				"INSERT INTO CUSTOMERBILLINGINFO (CUSTOMER_ID) VALUES (26101)",
				"INSERT INTO DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) VALUES (26101, 26101, 1, 'Y')",
				"INSERT INTO DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) VALUES (26101, 26101, 26101, 1, 'Y')",
				"INSERT INTO INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID,"
						+ " ROUTECONTROL_ID, PAYTHISAMOUNT, CURRENCY_ID, STATUS_ID) SELECT 26102, 26102, 1, DATE '2026-03-09', 26101, 26101, 23301, 26100, 30, 26101, STATUS_ID FROM STATUS"
						+ " WHERE STATUSTYPE = 'IN' AND CODE = '1'",
				"INSERT INTO INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION) VALUES (26105, 5, 'I26 line type')",
				"INSERT INTO INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, LINENUMBER, BILLEDQTY, PRICE, AMOUNT) VALUES (26103, 26102, 26105, 1, 10, 3, 30)",
				"INSERT INTO INVOICELINEVARIOUS (INVOICELINE_ID) VALUES (26103)",
				"INSERT INTO INVOICELINEACTIVITY (INVOICELINEACTIVITY_ID, INVOICELINE_ID, PROCESSINGBUSINESSUNIT_ID, YEAR, WEEK, BILLEDQTY, AMOUNT)"
						+ " VALUES (26104, 26103, 23301, 2026, 11, 10, 30)" })
			BillingFixture.executeCommitted(sql);
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		// This removes the settings written in startServer.
		BillingFixture.removeAddedSettings();
		// the settled invoice's receivable would count in every later balance of all customers
		BillingFixture.executeCommitted("DELETE FROM ARTRANSACTION WHERE BILLTOCUSTOMER_LINK_ID = 26101");
	}

	@Before
	public void startSession()
	{
		// The session mirrors the seeded rows: plant 23300 with code I23S, and business unit 23301
		// inside that plant. Code that reads the current plant or business unit from the session
		// therefore finds the seeded data.
		Language language = new Language(1);
		language.setCode("EN");
		Plant plant = new Plant(23300);
		plant.setCode("I23S");
		BusinessUnit businessUnit = new BusinessUnit(23301);
		businessUnit.setPlant(plant);
		Session session = new Session();
		session.setCurrentLanguage(language);
		session.setPlant(plant);
		session.setBusinessUnit(businessUnit);
		session.setSysUserProfile(new SysUserProfile(23306));
		// A nested session has to be paired with endNestedSession, which endSession calls.
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endSession()
	{
		// Passing false ends the test's transaction without commit, in the same way the rollBack
		// method of StatementGeneratorProcessTest does. It is done while the nested session is
		// still current.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void aRouteIsSettledPastTheBusinessUnitsFlexFields() throws Exception
	{
		// A null argument loads every business unit. If 23301 is not among them, get() throws
		// NoSuchElementException. The three asserts check that the one DIALOGFLEXFIELDS row seeded
		// for 23301 (characteristic 23303, "Thank you") comes back with the unit.
		ArrayList<BusinessUnit> businessUnits = Main.getBean(IPDBusinessUnit.class).getCollection(null);
		BusinessUnit unit = businessUnits.stream().filter(bu -> bu.getID() == 23301).findFirst().get();
		assertEquals(1, unit.getAllDialogFlexFields().size());
		assertEquals(23303, unit.getAllDialogFlexFields().get(0).getCharacteristicID());
		assertEquals("Thank you", unit.getAllDialogFlexFields().get(0).getStringValue());

		ProxyCallbackProgressListenerWithLogger progress = new ProxyCallbackProgressListenerWithLogger(null, "I23", "CompleteSettlement",
				ServerSessionMgr.getCurrentSession());
		// Settlement of route control 23305 commits its own work, so the status is then read on
		// the transaction's connection and must have moved from 1 to 3.
		Main.getBean(SettlementAndSoilCountProcessing.class).completeSettlementWithCommit(progress, 23305);
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select SETTLEMENTSTATUS from ROUTECONTROL where ROUTECONTROL_ID = 23305"))
		{
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
		}
	}

	@Test
	public void aRouteDayWithAnInvoiceLineAndItsActivityIsSettled() throws Exception
	{
		// This settles route day 26100, which carries invoice 26102 with one line and one activity
		// of business unit 23301.
		Main.getBean(BillingMgr.class).completeSettlementForWebX(26100, "I26");
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select RC.SETTLEMENTSTATUS, S.CODE from ROUTECONTROL RC, INVOICEHEADER IH left join STATUS S on S.STATUS_ID = IH.STATUS_ID"
						+ " where RC.ROUTECONTROL_ID = 26100 and IH.INVOICEHEADER_ID = 26102"))
		{
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
			// the invoice is settled
			assertEquals("2", rs.getString(2));
		}
	}

	@Test
	public void withTurnoverGroupsTheSettledLinesAreBookedOnTheTurnoverGroupsOfTheirProductSpecialChargeSubtypeOrWeighingCategory() throws Exception
	{
		// These rows add a customer with a country and a 21 percent tax group, and an invoice
		// header of 20 at status code 1 on route day 5500100. They also add seven turnover groups,
		// linked as follows: I55KG to the weighing category, I55EMBL and I55LOST to the subtypes
		// of types 12 and 9, rent, wash and loss to the product, and I55SC to the special charge.
		String[] rows = { "INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVERNUMBER, POCKETPCSTATUS, SETTLEMENTSTATUS, PACKINGSTATUS, DRIVINGDATE,"
						+ " ORIGINALDRIVINGDATE, TIMESTAMP) VALUES (5500100, 23304, 23300, 2339, 2, 1, 2, DATE '2026-03-16', DATE '2026-03-16', TIMESTAMP '2026-03-16 18:00:00')",
				"INSERT INTO COUNTRY (COUNTRY_ID, CODE) VALUES (5500101, 'I5')",
				"INSERT INTO TAXGROUP (TAXGROUP_ID, CODE, COUNTRY_ID, TAXRATE) VALUES (5500101, 'I55TAX', 5500101, 21)",
				"INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, MASTERACCOUNT_ID, DEBTOR_ID, CURRENCY_ID,"
						+ " LANGUAGE_ID, VISITADDRESS_ID, INVOICEADDRESS_ID, COUNTRY_ID) VALUES (5500101, 5500101, 'I55 customer', 23301, 23301, 5500101, 5500101, 26101, 26101, 26101, 26101, 5500101)",
				"INSERT INTO CUSTOMERBILLINGINFO (CUSTOMER_ID) VALUES (5500101)",
				"INSERT INTO DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) VALUES (5500101, 5500101, 1, 'Y')",
				"INSERT INTO DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) VALUES (5500101, 5500101, 5500101, 1, 'Y')",
				"INSERT INTO INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID,"
						+ " ROUTECONTROL_ID, PAYTHISAMOUNT, CURRENCY_ID, STATUS_ID) SELECT 5500102, 5500102, 1, DATE '2026-03-16', 5500101, 5500101, 23301, 5500100, 20, 26101, STATUS_ID FROM STATUS"
						+ " WHERE STATUSTYPE = 'IN' AND CODE = '1'",
				"INSERT INTO TURNOVERGROUP (TURNOVERGROUP_ID, CODE) VALUES (5500201, 'I55RENT'), (5500202, 'I55WASH'), (5500204, 'I55SC'), (5500206, 'I55LOSS'),"
						+ " (5500207, 'I55EMBL'), (5500208, 'I55LOST'), (5500209, 'I55KG')",
				"INSERT INTO WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, TURNOVERGROUP_ID) VALUES (5500801, 'I55W', 5500209)",
				// the turnover groups of an emblem subtype and of a loss subtype
				"INSERT INTO INVOICELINESUBTYPE (INVOICELINESUBTYPE_ID, INVOICELINETYPE_ID, SUBTYPE, TURNOVERGROUP_ID) VALUES (5500701, 12, 1, 5500207), (5500702, 9, 2, 5500208)",
				"INSERT INTO PRODUCT (PRODUCT_ID, CODE, RENTTURNOVERGROUP_ID, WASHTURNOVERGROUP_ID, LOSSTURNOVERGROUP_ID) VALUES (5500301, 'I55P', 5500201, 5500202, 5500206)",
				"INSERT INTO SPECIALCHARGE (SPECIALCHARGE_ID, CODE, TURNOVERGROUP_ID) VALUES (5500401, 'I55SCH', 5500204)" };
		for ( String sql : rows)
			BillingFixture.executeCommitted(sql);
		// rent, wash and loss lines of the product, a generated special charge line, an emblem line and a loss line without product of their subtypes,
		// a line by weight of its weighing category
		long[] types = { 1, 2, 9, 16, 12, 9, 3 };
		// The arrays pair up by index with the expected groups. Type 1 books to 5500201 (rent),
		// type 2 to 5500202 (wash), and type 9 with the product to 5500206 (loss). Type 16 books
		// to 5500204 (special charge), type 12 subtype 1 to 5500207, type 9 subtype 2 without a
		// product to 5500208, and type 3 to 5500209 (weighing category).
		long[] subtypes = { 0, 0, 0, 0, 1, 2, 0 };
		// This records only the line types this test actually inserted, so the finally block
		// deletes those and leaves types that already existed.
		java.util.List<Long> typesAdded = new ArrayList<>();
		for ( int i = 0; i < types.length; i++)
		{
			// Ids 5500601 to 5500607 serve as the line id and the activity id, and the cleanup
			// range relies on that. LINENUMBER i + 1 sets the order that the final query uses.
			long id = 5500601 + i;
			// The insert is skipped when the type exists, and in that case executeCommitted must
			// return 0 for the type to stay off the cleanup list.
			if ( BillingFixture.executeCommitted("INSERT INTO INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION) SELECT " + types[i] + ", " + types[i] + ", 'I55 type' FROM DUAL"
					+ " WHERE NOT EXISTS (SELECT 1 FROM INVOICELINETYPE WHERE INVOICELINETYPE_ID = " + types[i] + ")") > 0 )
				typesAdded.add(types[i]);
			// The type-16 line carries code I55SCH, the code of the seeded special charge. The
			// other lines get I55L plus their index.
			BillingFixture.executeCommitted("INSERT INTO INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, LINENUMBER, BILLEDQTY, PRICE, AMOUNT, CODE, INVOICELINESUBTYPE, GENERATED)"
					+ " VALUES (" + id + ", 5500102, " + types[i] + ", " + (i + 1) + ", 1, 5, 5, '" + (types[i] == 16 ? "I55SCH" : "I55L" + i) + "', " + subtypes[i] + ", 'Y')");
			// Types 16 and 12 get a various-line row and the rest get a product-line row. Only the
			// first three lines (i < 3) link product 5500301, so the type-9 line at i = 5 has to
			// fall back to its subtype. Only type 3 links weighing category 5500801.
			BillingFixture.executeCommitted(types[i] == 16 || types[i] == 12 ? "INSERT INTO INVOICELINEVARIOUS (INVOICELINE_ID) VALUES (" + id + ")"
					: "INSERT INTO INVOICELINEPRODUCT (INVOICELINE_ID, PRODUCT_LINK_ID, WEIGHINGCATEGORY_LINK_ID) VALUES (" + id + ", " + (i < 3 ? "5500301" : "null") + ", "
							+ (types[i] == 3 ? "5500801" : "null") + ")");
			BillingFixture.executeCommitted("INSERT INTO INVOICELINEACTIVITY (INVOICELINEACTIVITY_ID, INVOICELINE_ID, PROCESSINGBUSINESSUNIT_ID, YEAR, WEEK, BILLEDQTY, AMOUNT)"
					+ " VALUES (" + id + ", " + id + ", 23301, 2026, 12, 1, 5)");
		}
		// The current value is saved, and the finally block writes it back whether or not the
		// settlement or the assertion fails.
		Object before = BillingFixture.queryCommitted("SELECT SETTINGVALUE FROM SYSTEMSETTING WHERE CODE = 'USETURNOVERGROUP'").get(0);
		BillingFixture.executeCommitted("UPDATE SYSTEMSETTING SET SETTINGVALUE = 'Y' WHERE CODE = 'USETURNOVERGROUP'");
		try
		{
			Main.getBean(BillingMgr.class).completeSettlementForWebX(5500100, "I55");
			// Every line must show invoice status code 2 followed by its turnover group, listed in
			// line-number order.
			assertEquals(java.util.Arrays.asList("2 5500201", "2 5500202", "2 5500206", "2 5500204", "2 5500207", "2 5500208", "2 5500209"),
					BillingFixture.queryCommitted("SELECT S.CODE || ' ' || IL.TURNOVERGROUP_ID FROM INVOICELINE IL, INVOICEHEADER IH, STATUS S"
							+ " WHERE IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND S.STATUS_ID = IH.STATUS_ID AND IH.INVOICEHEADER_ID = 5500102 ORDER BY IL.LINENUMBER"));
		}
		finally
		{
			BillingFixture.executeCommitted("UPDATE SYSTEMSETTING SET SETTINGVALUE = '" + before + "' WHERE CODE = 'USETURNOVERGROUP'");
			// Child tables are cleared before INVOICELINE.
			for ( String table : new String[] { "INVOICELINEACTIVITY", "INVOICELINEPRODUCT", "INVOICELINEVARIOUS", "INVOICELINE" })
				BillingFixture.executeCommitted("DELETE FROM " + table + " WHERE INVOICELINE_ID BETWEEN 5500601 AND 5500607");
			BillingFixture.executeCommitted("DELETE FROM INVOICELINESUBTYPE WHERE INVOICELINESUBTYPE_ID IN (5500701, 5500702)");
			for ( long type : typesAdded)
				BillingFixture.executeCommitted("DELETE FROM INVOICELINETYPE WHERE INVOICELINETYPE_ID = " + type);
			BillingFixture.executeCommitted("DELETE FROM ARTRANSACTION WHERE BILLTOCUSTOMER_LINK_ID = 5500101");
			// The range 5500100 to 5500401 covers route control 5500100, header 5500102, the
			// customer rows 5500101, product 5500301 and special charge 5500401.
			// CUSTOMERBILLINGINFO is keyed by CUSTOMER_ID, so its column name is swapped in.
			// Headers are deleted before customers, and customers before country and tax group.
			for ( String table : new String[] { "INVOICEHEADER", "DISTRIBUTIONPOINT", "DEPARTMENT", "CUSTOMERBILLINGINFO", "CUSTOMER", "TAXGROUP", "COUNTRY", "PRODUCT", "SPECIALCHARGE", "ROUTECONTROL" })
				BillingFixture.executeCommitted("DELETE FROM " + table + " WHERE " + (table.equals("CUSTOMERBILLINGINFO") ? "CUSTOMER" : table) + "_ID BETWEEN 5500100 AND 5500401");
			// This range covers all seven turnover groups.
			BillingFixture.executeCommitted("DELETE FROM TURNOVERGROUP WHERE TURNOVERGROUP_ID BETWEEN 5500201 AND 5500209");
			BillingFixture.executeCommitted("DELETE FROM WEIGHINGCATEGORY WHERE WEIGHINGCATEGORY_ID = 5500801");
		}
	}
}
