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
						+ " ORIGINALDRIVINGDATE, TIMESTAMP) VALUES (23305, 23304, 23300, 2339, 2, 1, 2, DATE '2026-03-02', DATE '2026-03-02', TIMESTAMP '2026-03-02 18:00:00')" })
			BillingFixture.executeCommitted(sql);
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
}
