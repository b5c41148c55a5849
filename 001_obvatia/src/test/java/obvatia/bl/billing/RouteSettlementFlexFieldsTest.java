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
		BillingFixture.setting("SETTLEMENTACTIVE", "Y");
		BillingFixture.setting("USEROUTECHECKINSCREEN", "N");
		BillingFixture.setting("USETURNOVERGROUP", "N");
		BillingFixture.setting("TAXDEFINITION", "EU");
		BillingFixture.setting("CONTAINERRECORDINGACTIVE", "N");
		BillingFixture.setting("INVOICELINEADJAPPROVERULE", "0");
		BillingFixture.setting("ARTRANSFORZEROINVOICE", "N");
		for ( String setting : new String[] { "CREATEPDFINVOICE", "FILLARTRANSDATESETTLEMENT", "PREPANDEMBCHARGEON1STINV", "PROCESSLOSSINSETTLEMENT", "WEEKSLOSSGRACEPERIOD", "WEEKSWARNLOSSCHARGE" })
			BillingFixture.setting(setting, "0");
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
		BillingFixture.removeAddedSettings();
		// the settled invoice's receivable would count in every later balance of all customers
		BillingFixture.executeCommitted("DELETE FROM ARTRANSACTION WHERE BILLTOCUSTOMER_LINK_ID = 26101");
	}

	@Before
	public void startSession()
	{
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
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endSession()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void aRouteIsSettledPastTheBusinessUnitsFlexFields() throws Exception
	{
		ArrayList<BusinessUnit> businessUnits = Main.getBean(IPDBusinessUnit.class).getCollection(null);
		BusinessUnit unit = businessUnits.stream().filter(bu -> bu.getID() == 23301).findFirst().get();
		assertEquals(1, unit.getAllDialogFlexFields().size());
		assertEquals(23303, unit.getAllDialogFlexFields().get(0).getCharacteristicID());
		assertEquals("Thank you", unit.getAllDialogFlexFields().get(0).getStringValue());

		ProxyCallbackProgressListenerWithLogger progress = new ProxyCallbackProgressListenerWithLogger(null, "I23", "CompleteSettlement",
				ServerSessionMgr.getCurrentSession());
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
}
