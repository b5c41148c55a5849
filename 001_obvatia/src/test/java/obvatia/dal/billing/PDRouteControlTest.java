package obvatia.dal.billing;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDRouteControlTest
{
	private static final long ROUTE = 8101;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		BillingFixture.setting("PICKUPSTREVENATTEMPSTOP", "0");
		BillingFixture.setting("ROUTECONTROLCREATION", "0");
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		BillingFixture.removeAddedSettings();
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void rollBack()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	private static void execute(String sql, Object... values) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			stmt.execute();
		}
	}

	/** A route stop of the customer on the route, from the date on, delivered on Wednesdays every week. */
	private static void routeStop(long customerID, int stopNumber, String activeFrom, String customerInactiveFrom) throws Exception
	{
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DATEINACTIVE) values (?, ?, ?, 'Y', ?)", customerID, customerID,
				"Customer " + customerID, Date.valueOf(customerInactiveFrom));
		execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, STOPTYPE, DATEACTIVE, DATEINACTIVE) values (?, ?, ?, ?, 1, ?, ?)",
				customerID, ROUTE, customerID, stopNumber, Date.valueOf(activeFrom), Date.valueOf("2099-12-31"));
		execute("insert into DELIVERYSCHEMESPERSTOP (ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values (?, ?, 93, 8101)", customerID, customerID);
	}

	@Test
	public void aNewRouteControlGetsAStopForEachRouteStopDeliveredOnItsDrivingDate() throws Exception
	{
		for (int day = 1; day <= 7; day++)
			execute("insert into DAY (DAY_ID, DAYNUMBER, CODE) values (?, ?, ?)", 90 + day, day, "D" + day);
		execute("insert into PLANT (PLANT_ID, CODE, NAME) values (8101, 'P81', 'Plant 81')");
		execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (8101, 'WEEK', 1, 0)");
		execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, DRIVINGDAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (?, 8101, 8, 'East', 93, 8101, 'Y')", ROUTE);
		routeStop(8101, 10, "2026-01-01", "2099-12-31");
		routeStop(8102, 20, "2026-02-01", "2099-12-31");
		routeStop(8103, 30, "2026-01-01", "2026-01-10");

		IPDRouteControl pd = Main.getBean(IPDRouteControl.class);
		RouteControl rc = new RouteControl();
		rc.setRoute(new Route(ROUTE));
		rc.setPlant(new Plant(8101));
		// 14 January 2026 is a Wednesday
		rc.setDrivingDate(Date.valueOf("2026-01-14"));
		rc.setOriginalDrivingDate(Date.valueOf("2026-01-14"));
		long id = pd.create(rc);

		RouteControl loaded = new RouteControl(id);
		pd.loadInfo(loaded);
		assertEquals(ROUTE, loaded.getRoute().getID());
		assertEquals(Date.valueOf("2026-01-14"), loaded.getDrivingDate());

		// the route stop not yet active on the driving date gets no stop; the customer inactive by then gets an inactive one (status 4)
		Map<Long, Integer> statusPerCustomer = new HashMap<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select CUSTOMER_LINK_ID, STATUS from STOP where ROUTECONTROL_ID = ?"))
		{
			stmt.setLong(1, id);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					statusPerCustomer.put(rs.getLong(1), rs.getInt(2));
			}
		}
		assertEquals(Map.of(8101L, 0, 8103L, 4), statusPerCustomer);

		IPDStop pdStop = Main.getBean(IPDStop.class);
		List<Stop> normalStops = pdStop.getStopsForRouteControlAndStatusNormalOrMovedIn(id);
		assertEquals(1, normalStops.size());
		Stop stop = new Stop(normalStops.get(0).getID());
		pdStop.loadInfo(stop);
		assertEquals(id, stop.getRouteControl().getID());
		assertEquals(8101, stop.getRouteStop().getID());
		assertEquals(10, stop.getStopNumber());
	}
}
