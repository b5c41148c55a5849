/*
 * Checks the route control store in two ways. First, creating a route control is expected to add a
 * stop for each route stop of its route that is delivered on its driving date. Second, it checks
 * the dynamic query behind the route control list. Both tests build their plant, delivery scheme
 * and route by parameterized SQL through execute, inside a transaction that is ended with false
 * after each test. PICKUPSTREVENATTEMPSTOP and ROUTECONTROLCREATION are set to 0 before the tests,
 * and the added settings are removed after them.
 */
package obvatia.dal.billing;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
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
import obvatia.util.SelectionCriteria;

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
			// Values are bound in order, the first to parameter 1, and setObject picks the SQL
			// type from each Java type.
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			stmt.execute();
		}
	}

	/** A route stop of the customer on the route, from the date on, delivered on Wednesdays every week. */
	private static void routeStop(long customerID, int stopNumber, String activeFrom, String customerInactiveFrom) throws Exception
	{
		// The customer ID also serves as its customer number, as the route stop's ID and in the
		// delivery scheme row, so each customer here has exactly one route stop.
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DATEINACTIVE) values (?, ?, ?, 'Y', ?)", customerID, customerID,
				"Customer " + customerID, Date.valueOf(customerInactiveFrom));
		execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, STOPTYPE, DATEACTIVE, DATEINACTIVE) values (?, ?, ?, ?, 1, ?, ?)",
				customerID, ROUTE, customerID, stopNumber, Date.valueOf(activeFrom), Date.valueOf("2099-12-31"));
		// Day 93 and delivery scheme 8101 are the same driving day and scheme the route itself
		// uses.
		execute("insert into DELIVERYSCHEMESPERSTOP (ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values (?, ?, 93, 8101)", customerID, customerID);
	}

	@Test
	public void aNewRouteControlGetsAStopForEachRouteStopDeliveredOnItsDrivingDate() throws Exception
	{
		// Days 91 to 97 get day numbers 1 to 7, so day 93, used by the route and by each stop, has
		// day number 3.
		for (int day = 1; day <= 7; day++)
			execute("insert into DAY (DAY_ID, DAYNUMBER, CODE) values (?, ?, ?)", 90 + day, day, "D" + day);
		execute("insert into PLANT (PLANT_ID, CODE, NAME) values (8101, 'P81', 'Plant 81')");
		execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (8101, 'WEEK', 1, 0)");
		execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, DRIVINGDAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (?, 8101, 8, 'East', 93, 8101, 'Y')", ROUTE);
		// Three route stops: 8101 is active throughout, 8102 becomes active only after the driving
		// date, and 8103 belongs to a customer that is inactive from before that date.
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
		// The map keeps one status per CUSTOMER_LINK_ID, which is enough here because each
		// customer has one route stop.
		assertEquals(Map.of(8101L, 0, 8103L, 4), statusPerCustomer);

		IPDStop pdStop = Main.getBean(IPDStop.class);
		List<Stop> normalStops = pdStop.getStopsForRouteControlAndStatusNormalOrMovedIn(id);
		// Only 8101's stop counts here; 8103's stop, with status 4, is left out of the normal or
		// moved-in stops.
		assertEquals(1, normalStops.size());
		Stop stop = new Stop(normalStops.get(0).getID());
		pdStop.loadInfo(stop);
		assertEquals(id, stop.getRouteControl().getID());
		assertEquals(8101, stop.getRouteStop().getID());
		// The loaded stop points back to the route control and to route stop 8101, and it takes
		// that route stop's number, 10.
		assertEquals(10, stop.getStopNumber());
	}

	/** The route control list of the plant with every column shown that needs no module, read as the list screen reads it. */
	private static RouteControl listedRouteControl() throws Exception
	{
		// The query asks for plant 4100001 from row 1, ordered by column 0. Exactly one route
		// control is expected back, and it is cast and returned.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("plant", 4100001L);
		sc.setBeginRow(1);
		// Of columns 0 to 114, 13 are left out, so 102 are visible; 90 and 112 stay, while 91 to
		// 98 go.
		ArrayList<Integer> visible = new ArrayList<>();
		// 91 to 98, 109 to 111, 113 and 114 are the bulk packing, truck load, route assistant and UNF modules' columns
		for (int column = 0; column <= 114; column++)
			if ( (column < 91 || column > 98) && (column < 109 || column > 111) && column != 113 && column != 114 )
				visible.add(column);
		sc.setVisibleColumns(visible);
		sc.setOrderedColumns(new ArrayList<>(Arrays.asList(0)));
		List<?> list = Main.getBean(IPDRouteControl.class).dynamicGetCollection(sc);
		assertEquals(1, list.size());
		return (RouteControl) list.get(0);
	}

	@Test
	public void theRouteControlListShowsItsRouteDayWithTheDriverAndTruck() throws Exception
	{
		BillingFixture.setting("TAXDEFINITION", "EU");
		BillingFixture.setting("SETTLEMENTACTIVE", "N");
		BillingFixture.setting("CONTAINERRECORDINGACTIVE", "N");
		// The committed value of CONTAINERRECORDINGACTIVE is read after the setting call above, so
		// the finally block puts back exactly that value.
		Object containerRecording = BillingFixture.queryCommitted("select SETTINGVALUE from SYSTEMSETTING where CODE = 'CONTAINERRECORDINGACTIVE'").get(0);
		execute("insert into PLANT (PLANT_ID, CODE, NAME) values (4100001, 'P41', 'Plant 41')");
		execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (4100001, 'W41', 1, 0)");
		execute("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, SEARCHNAME, PLANT_ID, DATEACTIVE, PHONENO, MOBILENO, FAXNO, EMAIL, REMARK, "
				+ "RELIEFDRIVER, PDANUMBER, EMPLOYEEFUNCTION_ID) values (4100001, 4141, 'Dan Driver', 'DAN', 4100001, DATE '2020-01-01', '111', '222', '333', "
				+ "'dan@example.com', 'nights', 'N', 7, 4100001)");
		execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, DELIVERYSCHEME_ID, DRIVER_ID, ACTIVE) values (4100001, 4100001, 41, 'North', 4100001, 4100001, 'Y')");
		execute("insert into TRUCK (TRUCK_ID, PLANT_ID, CODE, MAXCONTAINERS) values (4100001, 4100001, 'T41', 12)");
		// Each of the route control's own columns gets a different value, so the assertions below
		// can tell them apart.
		execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, DRIVERNUMBER, TRUCKCODE, PACKINGSTATUS, SETTLEMENTSTATUS, "
				+ "EXPENSEFUEL, VOUCHERAMOUNT, SAFETYREMARKS, STARTMILEAGE, ENDMILEAGE, TOTALCASHCOLLECTED) values (4100001, 4100001, 4100001, DATE '2026-12-02', "
				+ "4141, 'T41', 3, 1, 7.5, 8.5, 'careful', 100, 150, 55.5)");
		try
		{
			// The loop runs the same assertions with container recording set to N and then to Y,
			// each set through executeCommitted, so the list must show the same route control
			// either way.
			for (String value : new String[] { "N", "Y" })
			{
				BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + value + "' where CODE = 'CONTAINERRECORDINGACTIVE'");
				RouteControl rc = listedRouteControl();
				assertEquals(4100001, rc.getID());
				assertEquals(Date.valueOf("2026-12-02"), rc.getDrivingDate());
				assertEquals(41, rc.getDTORoute().getNumber());
				assertEquals("North", rc.getDTORoute().getDescription());
				assertEquals(4100001, rc.getDTORoute().getDriver().getID());
				assertEquals("W41", rc.getDTORoute().getDeliveryScheme().getCode());
				assertEquals(4100001, rc.getDriver().getID());
				// The driver's employee number, 4141, equals the route control's DRIVERNUMBER, and
				// the route's DRIVER_ID is employee 4100001.
				assertEquals(4141, rc.getDriver().getEmployeeNumber());
				assertEquals("Dan Driver", rc.getDriver().getName());
				assertEquals(4141, rc.getDTODriver().getNumber());
				assertEquals(3, rc.getPackingstatus());
				assertEquals(1, rc.getSettlementstatus());
				// The maximum of 12 comes from the TRUCK row whose code, T41, matches the route
				// control's TRUCKCODE.
				assertEquals(12, rc.getTruck().getMaxContainers());
				assertEquals("T41", rc.getDTOTruck().getCode());
				assertEquals(7.5, rc.getExpensefuel(), 0);
				assertEquals(8.5, rc.getVoucherAmount(), 0);
				assertEquals("careful", rc.getSafetyRemarks());
				assertEquals(100, rc.getStartMileage(), 0);
				assertEquals(150, rc.getEndMileage(), 0);
				assertEquals(55.5, rc.getTotalCashCollected(), 0);
			}
		}
		finally
		{
			// Runs even when an assertion fails, so the committed setting is left as it was read.
			BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + containerRecording + "' where CODE = 'CONTAINERRECORDINGACTIVE'");
		}
	}
}
