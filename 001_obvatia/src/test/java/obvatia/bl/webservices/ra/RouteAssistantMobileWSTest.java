package obvatia.bl.webservices.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.ra.RouteDownloadedDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.WebServicesException;

public class RouteAssistantMobileWSTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		execute("INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (1201, 'RA1', 'Route plant')",
				"INSERT INTO MOBILEDEVICE (MOBILEDEVICE_ID, PLANT_ID, CODE) VALUES (1211, 1201, 'PDA1')",
				"INSERT INTO MOBILEDEVICE (MOBILEDEVICE_ID, PLANT_ID, CODE) VALUES (1212, 1201, 'PDA2')",
				"INSERT INTO EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, PLANT_ID, MOBILEDEVICE_ID) VALUES (1221, 77, 'Driver', 1201, 1211)");
	}

	/** The web service runs in the caller's session (its messages in the session's language). */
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

	static void execute(String... sqls) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement())
		{
			for ( String sql : sqls)
				stmt.execute(sql);
			con.commit();
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	private static String downloadError(String user, String plantCode, String deviceCode) throws Exception
	{
		try
		{
			Main.getBean(RouteAssistantMobileWS.class).downloadAllData("900", "downloadAllData", user, plantCode, deviceCode);
			fail("the download is refused");
			return null;
		}
		catch ( WebServicesException e)
		{
			return e.getErrorCode();
		}
	}

	@Test
	public void aDownloadIsRefusedWithTheCodeOfTheFirstUnknownPart() throws Exception
	{
		assertEquals("ERR_LOGIN_002", downloadError("", "RA1", "PDA1"));
		assertEquals("ERR_LOGIN_002", downloadError("driver", "NOPLANT", "PDA1"));
		assertEquals("ERR_LOGIN_003", downloadError("driver", "RA1", "NOPDA"));
		assertEquals("ERR_LOGIN_004", downloadError("driver", "RA1", "PDA2"));
		assertEquals("ERR_LOGIN_011", downloadError("driver", "RA1", "PDA1"));
	}

	/** The module licence check stays in front of the upload and the token call too: nothing is stored for an unlicensed plant. */
	@Test
	public void anUnlicensedDeviceStoresNothing() throws Exception
	{
		RouteAssistantMobileWS ws = Main.getBean(RouteAssistantMobileWS.class);
		TransactionDTO transaction = new TransactionDTO();
		transaction.setType(500);
		transaction.setRouteID(1251L);
		try
		{
			ws.uploadRouteData("900", "uploadRouteData", "driver", "RA1", "PDA1", Arrays.asList(transaction));
			fail("the upload is refused");
		}
		catch ( WebServicesException e)
		{
			assertEquals("ERR_LOGIN_011", e.getErrorCode());
		}
		RouteDownloadedDTO route = new RouteDownloadedDTO();
		route.setRouteID(1251L);
		assertEquals("999", Main.getBean(RouteAssistantMobileWS.class).sendFirebaseTokenFromRA("900", "sendFirebaseTokenFromRA", "driver", "RA1",
				"PDA1", Arrays.asList(route), "token-1"));
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select (select count(*) from ROUTETRANSACTION where ROUTECONTROL_ID = 1251)"
						+ " + (select count(*) from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = 1251) from DUAL"))
		{
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}
}
