/*
 * Checks BillingService.cancelStop on stops that have unique items planned out on them.
 * startSession opens a nested session and inserts route controls, stops and the items' planned
 * routes in the test transaction. Each test then adds the DELIVERYDETERMINATION and PWBSCANBYROUTE
 * settings through committed connections of their own, calls cancelStop and reads the rows back.
 * Settings that a test added are deleted again in finally, and endTransaction ends the transaction
 * before it ends the nested session.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BillingService;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

/** Cancelling a stop, or a stop moved to it, with garments planned out on it when deliveries are determined by route (DELIVERYDETERMINATION 1). */
public class CancelStopGarmentsTest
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
		session.setSysUserProfile(new SysUserProfile(22001));
		ServerSessionMgr.startNestedSession(session);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (22801, 22801, DATE '2026-05-04')");
			st.execute("insert into STOP (STOP_ID, ROUTECONTROL_ID, STATUS, STOPNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (22801, 22801, 0, 1, 22001, TIMESTAMP '2026-01-01 00:00:00')");
			// stop 22803 (route control 22803) is where stop 22802 (route control 22802) was moved to
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (22802, 22802, DATE '2026-05-11'), (22803, 22803, DATE '2026-05-12')");
			st.execute("insert into STOP (STOP_ID, ROUTECONTROL_ID, STATUS, STOPNUMBER, MOVEDTOSTOP_ID, SYSTEMUSER_ID, TIMESTAMP) values "
					+ "(22802, 22802, 3, 1, 22803, 22001, TIMESTAMP '2026-01-01 00:00:00'), (22803, 22803, 2, 1, null, 22001, TIMESTAMP '2026-01-01 00:00:00')");
			// Item 22801 is planned out on stop 22801. Item 22802 is on the same route control but
			// on stop 22899, which has no STOP row. Item 22803 is on the stop that 22802 was moved
			// to.
			st.execute("insert into UNIQUEITEMROUTE (UNIQUEITEM_ID, PLANNEDOUTDATE, PLANNEDOUTROUTE_ID, PLANNEDOUTROUTECONTROL_ID, PLANNEDOUTSTOP_ID) values "
					+ "(22801, DATE '2026-05-04', 22801, 22801, 22801), (22802, DATE '2026-05-04', 22801, 22801, 22899), "
					+ "(22803, DATE '2026-05-12', 22803, 22803, 22803)");
		}
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	private static int executeCommitted(String sql) throws Exception
	{
		// This connection is separate from the test transaction, so the update is committed on its
		// own. The connection is closed in finally even when the update throws, and the count of
		// changed rows is returned.
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement st = con.createStatement())
		{
			int rows = st.executeUpdate(sql);
			con.commit();
			return rows;
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Test
	public void theGarmentsOfAMovedStopCancelledAndReactivatedGoBackToTheOriginalStop() throws Exception
	{
		boolean determinationAdded = addSetting("DELIVERYDETERMINATION", "1");
		boolean scanByRouteAdded = addSetting("PWBSCANBYROUTE", "N");
		try
		{
			Main.getBean(BillingService.class).cancelStop(22803, true);
			// After the call the moved stop is back at status 0 and the target stop is deleted.
			// Its item now points to stop 22802 and to route 22802, the route of route control
			// 22802.
			assertEquals(0, number("select STATUS from STOP where STOP_ID = 22802"));
			assertEquals(0, number("select count(*) from STOP where STOP_ID = 22803"));
			assertEquals(22802, number("select PLANNEDOUTSTOP_ID from UNIQUEITEMROUTE where UNIQUEITEM_ID = 22803"));
			assertEquals(22802, number("select PLANNEDOUTROUTE_ID from UNIQUEITEMROUTE where UNIQUEITEM_ID = 22803"));
		}
		finally
		{
			// Only settings that this test inserted are deleted, so settings that were already
			// present stay as they were.
			if (determinationAdded)
				executeCommitted("delete from SYSTEMSETTING where CODE = 'DELIVERYDETERMINATION'");
			if (scanByRouteAdded)
				executeCommitted("delete from SYSTEMSETTING where CODE = 'PWBSCANBYROUTE'");
		}
	}

	/** Adds the system setting (committed, the server reads settings on a connection of its own) if absent; true when added. */
	private static boolean addSetting(String code, String value) throws Exception
	{
		// An insert-select from DUAL guarded by not exists inserts one row or none. A count above
		// 0 means the setting was absent and has now been added.
		return executeCommitted("insert into SYSTEMSETTING (CODE, SETTINGVALUE) select '" + code + "', '" + value + "' from DUAL "
				+ "where not exists (select 1 from SYSTEMSETTING where CODE = '" + code + "')") > 0;
	}

	private static long number(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			// Returns -1 when the query gives no row.
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	@Test
	public void theGarmentsPlannedOutOnACancelledStopLoseTheirPlannedDelivery() throws Exception
	{
		boolean determinationAdded = addSetting("DELIVERYDETERMINATION", "1");
		boolean scanByRouteAdded = addSetting("PWBSCANBYROUTE", "N");
		try
		{
			Main.getBean(BillingService.class).cancelStop(22801, false);
			assertEquals(1, number("select STATUS from STOP where STOP_ID = 22801"));
			// The item planned on the cancelled stop loses both its stop and its date. Item 22802,
			// on the same route control but on another stop, keeps stop 22899.
			assertEquals(1, number("select count(*) from UNIQUEITEMROUTE where UNIQUEITEM_ID = 22801 and PLANNEDOUTSTOP_ID is null and PLANNEDOUTDATE is null"));
			assertEquals(22899, number("select PLANNEDOUTSTOP_ID from UNIQUEITEMROUTE where UNIQUEITEM_ID = 22802"));
		}
		finally
		{
			if (determinationAdded)
				executeCommitted("delete from SYSTEMSETTING where CODE = 'DELIVERYDETERMINATION'");
			if (scanByRouteAdded)
				executeCommitted("delete from SYSTEMSETTING where CODE = 'PWBSCANBYROUTE'");
		}
	}
}
