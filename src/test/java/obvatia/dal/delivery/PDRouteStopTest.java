/*
 * Checks three things: that route stops are stored and loaded in stop-number order, that a stop
 * number is checked for conflicts over a period, and how stops are ended. Each test builds the
 * same route 7101 with its plant, depot, scheme, driving day and three customers. Each test also
 * runs in a nested session with language 1, and the teardown ends the transaction before the
 * session. The stop helper makes an insert-flagged stop on that route for one customer, active
 * from a fixed start and without an end date.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDRouteStopTest
{
	private static final long ROUTE = 7101;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/** A route of plant 7101 and depot 7101 driving on day 3, and customers 7101-7103 visited on it. */
	private static void insertRouteAndCustomers() throws Exception
	{
		Statement st = Transaction.getConnection().createStatement();
		st.execute("insert into PLANT (PLANT_ID, CODE, NAME) values (7101, 'P71', 'Plant 71')");
		st.execute("insert into DEPOT (DEPOT_ID, CODE, DESCRIPTION) values (7101, 'D71', 'Depot 71')");
		st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (7101, 'WEEK', 1, 0)");
		st.execute("insert into DAY (DAY_ID, DAYNUMBER, CODE) values (7103, 3, 'WED')");
		st.execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, DRIVINGDAY_ID, DEPOT_ID, DELIVERYSCHEME_ID, ACTIVE) values ("
				+ ROUTE + ", 7101, 5, 'North', 7103, 7101, 7101, 'Y')");
		st.execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (7101, 'Main 1', '1000', 'Town')");
		for (int c = 7101; c <= 7103; c++)
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, VISITADDRESS_ID, ACTIVE) values ("
					+ c + ", " + c + ", 'Customer " + c + "', 7101, 'Y')");
	}

	private static RouteStop stop(long customerID, int stopNumber)
	{
		RouteStop rs = new RouteStop();
		rs.setRoute(new Route(ROUTE));
		// The return route is the same route, so every stop belongs to route 7101 only.
		rs.setReturnRoute(new Route(ROUTE));
		rs.setCustomer(new Customer(customerID));
		rs.setStopNumber(stopNumber);
		rs.setActiveDate(Date.valueOf("2026-01-01"));
		rs.setInstructionsStartDate(Date.valueOf("2026-01-01"));
		rs.setDbFlag('I');
		return rs;
	}

	/**
	 * Reloads from the database on every call, so the list reflects what was stored and not the
	 * objects in memory.
	 */
	private static List<Long> customersInStopOrder(IPDRouteStop pd) throws Exception
	{
		List<Long> customers = new ArrayList<>();
		for (Object o : pd.loadAll(ROUTE))
			customers.add(((RouteStop) o).getCustomer().getID());
		return customers;
	}

	@Test
	public void stopsAreStoredAndLoadedInStopNumberOrderAndTwoStopsSwapTheirPlaces() throws Exception
	{
		insertRouteAndCustomers();
		IPDRouteStop pd = Main.getBean(IPDRouteStop.class);
		List<RouteStop> stops = new ArrayList<>();
		stops.add(stop(7102, 20));
		stops.add(stop(7101, 10));
		stops.add(stop(7103, 30));
		// The stops are stored out of order, 20, 10, 30. The load returns them by stop number, so
		// customer 7101 comes first.
		pd.storeAll(ROUTE, stops, true);

		ArrayList<?> loaded = pd.loadAll(ROUTE);
		assertEquals(List.of(7101L, 7102L, 7103L), customersInStopOrder(pd));
		RouteStop first = (RouteStop) loaded.get(0);
		assertEquals(5, first.getRoute().getRouteNumber());
		assertEquals("Plant 71", first.getRoute().getPlant().getName());
		// The highest stop number on the route, 30, is returned for the first stop.
		assertEquals(30, pd.getMaxSequenceNumber(first));

		// the first and the last stop swap numbers: the last customer is now visited first
		RouteStop last = (RouteStop) loaded.get(2);
		// Both changed stops are flagged 'U' and stored together in one storeAll call. The reload
		// then lists the customers in reverse order.
		first.setStopNumber(30);
		last.setStopNumber(10);
		first.setDbFlag('U');
		last.setDbFlag('U');
		List<RouteStop> moved = new ArrayList<>();
		moved.add(first);
		moved.add(last);
		pd.storeAll(ROUTE, moved, true);
		assertEquals(List.of(7103L, 7102L, 7101L), customersInStopOrder(pd));
	}

	@Test
	public void aStopNumberIsRefusedOnlyWhileAnotherStopHoldsItInTheSamePeriod() throws Exception
	{
		insertRouteAndCustomers();
		IPDRouteStop pd = Main.getBean(IPDRouteStop.class);
		RouteStop held = stop(7101, 10);
		// The held stop ends far in the future, so its period covers the candidate's whole period.
		held.setInactiveDate(Date.valueOf("2099-12-31"));
		List<RouteStop> stops = new ArrayList<>();
		stops.add(held);
		pd.storeAll(ROUTE, stops, true);

		RouteStop candidate = stop(7102, 10);
		// The same number 10 in an overlapping period is refused.
		assertFalse(pd.isAllowedStopNumber(candidate, Date.valueOf("2027-01-01"), Date.valueOf("2027-06-30"), false));
		// the same number on a free number, or for another customer when only the customer's own stops count
		candidate.setStopNumber(11);
		assertTrue(pd.isAllowedStopNumber(candidate, Date.valueOf("2027-01-01"), Date.valueOf("2027-06-30"), false));
		candidate.setStopNumber(10);
		assertTrue(pd.isAllowedStopNumber(candidate, Date.valueOf("2027-01-01"), Date.valueOf("2027-06-30"), true));
		// the stop itself does not block its own number
		assertTrue(pd.isAllowedStopNumber(held, Date.valueOf("2027-01-01"), Date.valueOf("2027-06-30"), false));
	}

	@Test
	public void anEndedStopLeavesTheActiveStopsAndCannotBeEndedLaterThanToday() throws Exception
	{
		insertRouteAndCustomers();
		IPDRouteStop pd = Main.getBean(IPDRouteStop.class);
		List<RouteStop> stops = new ArrayList<>();
		stops.add(stop(7101, 10));
		stops.add(stop(7102, 20));
		pd.storeAll(ROUTE, stops, true);
		// Today and yesterday are taken from the clock, so the expected end date holds on any day
		// the test runs.
		Date today = Date.valueOf(java.time.LocalDate.now());
		Date yesterday = Date.valueOf(java.time.LocalDate.now().minusDays(1));

		// One stop ends yesterday. The other is given an end 30 days ahead, but it stays active
		// and reads back with today as its end date.
		pd.inactivateRouteStop(stops.get(0).getID(), yesterday);
		pd.inactivateRouteStop(stops.get(1).getID(), Date.valueOf(java.time.LocalDate.now().plusDays(30)));
		ArrayList<?> active = pd.loadAll(ROUTE, true);
		assertEquals(1, active.size());
		RouteStop remaining = (RouteStop) active.get(0);
		assertEquals(7102, remaining.getCustomer().getID());
		assertEquals(today, remaining.getInactiveDate());
		// Without the active flag, loadAll returns both stops, including the ended one.
		assertEquals(2, pd.loadAll(ROUTE).size());
	}
}
