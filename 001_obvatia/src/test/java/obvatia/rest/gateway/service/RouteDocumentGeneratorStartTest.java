package obvatia.rest.gateway.service;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.rest.RouteDocumentGeneratorRequestDTO;

/** A start over the REST gateway answers OK and its worker does the work in a session of the route's plant. */
public class RouteDocumentGeneratorStartTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		execute("INSERT INTO LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) VALUES (16200, 'en_US', 'I16 English')",
				"INSERT INTO CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS) VALUES (16200, 'I16', 2, 2)",
				"INSERT INTO COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID) VALUES (16200, 'I16', 16200)",
				"INSERT INTO PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, COUNTRY_ID) VALUES (16200, 'I16R', 'I16 REST plant', 16200, 16200)",
				"INSERT INTO BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) VALUES (16200, 'I16RBU', 'I16 REST business unit', 16200)",
				"INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, DEBTOR_ID) VALUES (16200, 16200, 'I16 REST customer', 16200, 16200, 16200)",
				"INSERT INTO CUSTOMERACTIVITIES (CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) VALUES (16200, 16200, 16200)",
				"INSERT INTO ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION) VALUES (16200, 16200, 16, 'I16 route')",
				"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, ORIGINALDRIVINGDATE, INVOICESGENERATED, SETTLEMENTSTATUS, PACKINGSTATUS,"
						+ " POCKETPCSTATUS, SOILTICKETSPRINTED) VALUES (16200, 16200, 16200, DATE '2026-05-04', DATE '2026-05-04', 3, 1, 2, 0, 'Y')",
				"INSERT INTO ROUTECONTROLEXTRAINFO (ROUTECONTROL_ID, TAXSTATUS, FINALIZATIONSTATUS) VALUES (16200, 2, 0)",
				"INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE) SELECT 16200, 'PN', '10' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUSTYPE = 'PN' AND CODE = '10')",
				"INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE) SELECT 16201, 'PN', '20' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUSTYPE = 'PN' AND CODE = '20')",
				"INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE) SELECT 16202, 'PN', '30' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUSTYPE = 'PN' AND CODE = '30')",
				"INSERT INTO STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STATUS) VALUES (16200, 16200, 16200, 0)");
		for (String setting : new String[] { "SETTLEMENTACTIVE", "FULLUSEDELIVERYNOTE", "PACKINGNOTEOBLIGATED" })
			execute("INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) SELECT '" + setting + "', '0' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE CODE = '" + setting + "')");
	}

	@Test
	public void aRouteFinalizationStartedOverTheGatewayFinalizesTheRoute() throws Exception
	{
		RouteDocumentGeneratorRequestDTO request = new RouteDocumentGeneratorRequestDTO();
		request.setPlantCode("I16R");
		request.setRouteNumber(16);
		request.setDrivingDate(20260504);
		assertEquals("OK", Main.getBean(AutomatedRouteDocumentGeneratorService.class).startRouteFinalizationProcessService(request).getErrorCode());
		String ended = "SELECT COUNT(*) FROM ROUTECONTROLFINALIZATION WHERE ROUTECONTROL_ID = 16200 AND ENDFINALIZATIONTIMESTAMP IS NOT NULL";
		for (int i = 0; i < 100 && count(ended) == 0; i++)
			Thread.sleep(100);
		assertEquals(1, count(ended));
		assertEquals(1, count("SELECT COUNT(*) FROM ROUTECONTROLEXTRAINFO WHERE ROUTECONTROL_ID = 16200 AND FINALIZATIONSTATUS <> 0"));
	}

	private static void execute(String... sqls) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement())
		{
			for (String sql : sqls)
				stmt.execute(sql);
			con.commit();
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	private static long count(String sql) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql))
		{
			rs.next();
			return rs.getLong(1);
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}
}
