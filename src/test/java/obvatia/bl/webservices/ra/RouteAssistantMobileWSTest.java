/*
 * Calls the route assistant web service as a device would and checks three things: the error codes
 * of refused logins, that nothing is stored while the plant's module is unlicensed, and, through
 * the private processStopTransactions, that an arrival sets the stop's arrival time and travel
 * minutes. Fixture rows are committed through execute, which the other route assistant test
 * classes also use. Each test runs in a nested English session, ended after its transaction.
 */
package obvatia.bl.webservices.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.lang.reflect.Method;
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
import obvatia.dto.ra.RouteDownloadedDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.WebServicesException;

public class RouteAssistantMobileWSTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// PDA1 has employee 1221 assigned and PDA2 has none, which is what sets their refusals
		// apart below.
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

	/**
	 * Runs the statements in order on a connection of its own and commits them together, so the
	 * rows stay after each test's transaction ends; if one throws, the commit is skipped and the
	 * connection is still closed in finally.
	 */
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

	/**
	 * Sends version 900 and the operation downloadAllData with the given user, plant and device,
	 * and returns the exception's code; the AssertionError of fail escapes the catch.
	 */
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
		// An empty user and an unknown plant both give 002, an unknown device 003, a known device
		// without an employee 004, and the fully known PDA1 gets as far as the licence code 011.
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
		// Unlike the upload, the token call does not throw; it returns the code 999.
		assertEquals("999", Main.getBean(RouteAssistantMobileWS.class).sendFirebaseTokenFromRA("900", "sendFirebaseTokenFromRA", "driver", "RA1",
				"PDA1", Arrays.asList(route), "token-1"));
		// The query runs on the test's own transaction, so rows the calls wrote without committing
		// would be counted too; the two counts are added, so a single zero covers both tables.
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select (select count(*) from ROUTETRANSACTION where ROUTECONTROL_ID = 1251)"
						+ " + (select count(*) from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = 1251) from DUAL"))
		{
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	/** Behind the module gate, as the upload runs it: the driver's arrival at a stop of a customer with a business unit is kept on the stop. */
	@Test
	public void anArrivalAtAStopIsKept() throws Exception
	{
		// The route transaction type 200 is inserted only when absent, so the statement does not
		// fail where that row already exists.
		execute("INSERT INTO DIVISION (DIVISION_ID, CODE) VALUES (32070, 'S1')", "INSERT INTO REGION (REGION_ID, CODE) VALUES (32071, 'S1')",
				"INSERT INTO BUSINESSUNIT (BUSINESSUNIT_ID, CODE, PLANT_ID, DIVISION_ID, REGION_ID) VALUES (32072, 'S1BU', 1201, 32070, 32071)",
				"INSERT INTO BUSINESSUNITEXTRAINFO (BUSINESSUNIT_ID) VALUES (32072)", "INSERT INTO SYSTEMUSER (SYSTEMUSER_ID, USERNAME) VALUES (32076, 'S1DRIVER')",
				"INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) VALUES (32073, 32073, 'S1 customer', 32072, 32073)",
				"INSERT INTO CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) VALUES (32073, 32073)",
				"INSERT INTO STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, TIMESTAMP) VALUES (32075, 32074, 32073, 1, TIMESTAMP '2026-03-01 08:00:00')",
				"INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID) SELECT 200 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM ROUTETRANSACTIONTYPE WHERE ROUTETRANSACTIONTYPE_ID = 200)");
		// The session's system user becomes S1DRIVER, inserted above as 32076.
		ServerSessionMgr.getCurrentSession().setSysUserProfile(new SysUserProfile(32076));
		RouteAssistantMobileWS ws = RouteAssistantContactsTest.target(Main.getBean(RouteAssistantMobileWS.class));
		try
		{
			ws.validateRequest("RA1", "PDA1", "driver", "uploadRouteData");
			fail("the route assistant's module is not licensed");
		}
		catch ( WebServicesException e)
		{
			assertEquals("ERR_LOGIN_011", e.getErrorCode());
		}
		// With the refused validation asserted, the test sets versionPDA itself so the transaction
		// is processed as from version 900.
		ws.versionPDA = "900";
		TransactionDTO arrival = new TransactionDTO();
		arrival.setType(200);
		arrival.setRouteID(32074L);
		arrival.setStopID(32075L);
		arrival.setTransactionDtoID(3201L);
		// Timestamps are yyyyMMddHHmmss numbers: longDate1, 10:15:00 on 2026-03-02, is expected as
		// the stop's ARRIVALTIME, and long1, 12, as its TRAVELMINUTES.
		arrival.setCreationTimestamp(20260302101500L);
		arrival.setLongDate1(20260302101500L);
		arrival.setLong1(12L);
		// processStopTransactions is private, so it is reached by reflection; anything it throws
		// arrives wrapped in an InvocationTargetException.
		Method processStopTransactions = RouteAssistantMobileWS.class.getDeclaredMethod("processStopTransactions", List.class);
		processStopTransactions.setAccessible(true);
		processStopTransactions.invoke(ws, Arrays.asList(arrival));
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select ARRIVALTIME, TRAVELMINUTES from STOP where STOP_ID = 32075"))
		{
			rs.next();
			assertEquals("10:15:00", rs.getTime(1).toString());
			assertEquals(12, rs.getInt(2));
		}
	}
}
