/*
 * Tests DeliveryService, plus one billing call, against the test server. Once per class, the
 * SETTLEMENTACTIVE setting is ensured on a separate committed connection, and it is removed
 * afterwards only if this class added it. Before each test, a nested session is started, and a
 * currency, a country, a plant, a depot, a weekly delivery scheme, a Wednesday day, routes 7301
 * and 7302, an address and customer 7301 are inserted without committing. After each test these
 * are rolled back. The tests cover finding a customer's route stop for a date, placing packing
 * notes on stops, removing a delivery day from standard delivery lines, out-scanning curtains,
 * numbering consignment notes and finding routes for packing notes. Sequences are created
 * committed, because they have to live outside the rolled-back transaction.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDRouteStop;

public class DeliveryServiceTest
{
	/**
	 * The customer's id. The same number 7301 is also reused for the customer number, the
	 * currency, the plant, the depot and the address.
	 */
	private static final long CUSTOMER = 7301;
	/** a Wednesday, the driving day of route 7301 */
	private static final Date WEDNESDAY = Date.valueOf("2026-01-07");

	/** whether this class put the SETTLEMENTACTIVE setting in (and so takes it out again) */
	private static boolean settlementSettingAdded;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// loading a stop reads SETTLEMENTACTIVE, a setting the server reads on a connection of its own
		settlementSettingAdded = executeCommitted("insert into SYSTEMSETTING (CODE, SETTINGVALUE) select 'SETTLEMENTACTIVE', 'N' from DUAL "
				+ "where not exists (select 1 from SYSTEMSETTING where CODE = 'SETTLEMENTACTIVE')") > 0;
	}

	@AfterClass
	public static void removeSetting() throws Exception
	{
		// A setting that already existed before the class ran is left in place.
		if (settlementSettingAdded)
			executeCommitted("delete from SYSTEMSETTING where CODE = 'SETTLEMENTACTIVE'");
	}

	/**
	 * Opens a connection of its own through the connection helper, runs one update, commits it and
	 * returns the affected row count. The connection is closed in finally even when the update
	 * fails. For the insert-if-absent in startServer, the count is 1 only when the row was added.
	 */
	private static int executeCommitted(String sql) throws Exception
	{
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

	@Before
	public void startSession() throws Exception
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		ServerSessionMgr.startNestedSession(session);
		// All of these rows stay uncommitted on the session's transaction, so the rollback in
		// endTransaction removes them.
		Statement st = Transaction.getConnection().createStatement();
		st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (7301, 'EUR', 2)");
		st.execute("insert into COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID) values (7301, 'NL', 7301)");
		st.execute("insert into PLANT (PLANT_ID, CODE, NAME, COUNTRY_ID) values (7301, 'P73', 'Plant 73', 7301)");
		st.execute("insert into DEPOT (DEPOT_ID, CODE, DESCRIPTION) values (7301, 'D73', 'Depot 73')");
		st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (7301, 'WEEK', 1, 0)");
		// Day 7303 has day number 3. It is the driving day of both routes and matches the
		// WEDNESDAY constant.
		st.execute("insert into DAY (DAY_ID, DAYNUMBER, CODE) values (7303, 3, 'WED')");
		// The route number is r - 7290, which gives 11 for route 7301 and 12 for route 7302, so
		// each route can be told apart by its number.
		for (int r = 7301; r <= 7302; r++)
			st.execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, DRIVINGDAY_ID, DEPOT_ID, DELIVERYSCHEME_ID, ACTIVE) values ("
					+ r + ", 7301, " + (r - 7290) + ", 'Route', 7303, 7301, 7301, 'Y')");
		st.execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (7301, 'Main 1', '1000', 'Town')");
		st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, VISITADDRESS_ID, CURRENCY_ID, ACTIVE) values (" + CUSTOMER + ", 7301, 'Customer', 7301, 7301, 'Y')");
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Stores one new route stop (db flag 'I') for the customer as stop number 4. Its route and
	 * return route are both routeID, and it is active from 2026-01-01 up to the given inactive
	 * date. The stop is written through storeAll for that route.
	 */
	private static void storeStop(long routeID, String inactive) throws Exception
	{
		RouteStop rs = new RouteStop();
		rs.setRoute(new Route(routeID));
		rs.setReturnRoute(new Route(routeID));
		rs.setCustomer(new Customer(CUSTOMER));
		rs.setStopNumber(4);
		rs.setActiveDate(Date.valueOf("2026-01-01"));
		rs.setInactiveDate(Date.valueOf(inactive));
		rs.setInstructionsStartDate(Date.valueOf("2026-01-01"));
		rs.setDbFlag('I');
		List<RouteStop> stops = new ArrayList<>();
		stops.add(rs);
		Main.getBean(IPDRouteStop.class).storeAll(routeID, stops, true);
	}

	@Test
	public void theCustomersStopOnTheDrivingDayIsFoundWithItsRouteAndDepot() throws Exception
	{
		storeStop(7301, "2099-12-31");
		DeliveryService service = Main.getBean(DeliveryService.class);
		// On WEDNESDAY, with -1 for both trailing arguments, the stop is returned with its route
		// already filled in, including the route number 11 and the depot's description.
		RouteStop found = service.getRouteStopForCustomerForDate(CUSTOMER, WEDNESDAY, -1, -1);
		assertEquals(7301, found.getRoute().getID());
		assertEquals(11, found.getRoute().getRouteNumber());
		assertEquals("Depot 73", found.getRoute().getDepot().getDescription());
		// not on a Thursday, and not before the stop is active
		assertNull(service.getRouteStopForCustomerForDate(CUSTOMER, Date.valueOf("2026-01-08"), -1, -1));
		assertNull(service.getRouteStopForCustomerForDate(CUSTOMER, Date.valueOf("2025-12-31"), -1, -1));
	}

	@Test
	public void withoutAStopForTheDeliveryPointTheStopWithoutDeliveryPointServesUntilItEnds() throws Exception
	{
		storeStop(7302, "2026-01-14");
		DeliveryService service = Main.getBean(DeliveryService.class);
		// No route stop exists for the third argument, 7306, so the stop on route 7302 that has no
		// delivery point is returned.
		assertEquals(7302, service.getRouteStopForCustomerForDate(CUSTOMER, WEDNESDAY, 7306, -1).getRoute().getID());
		// on its inactive date the stop no longer serves
		assertNull(service.getRouteStopForCustomerForDate(CUSTOMER, Date.valueOf("2026-01-14"), 7306, -1));
	}

	/** A note of the customer for route 7301 on WEDNESDAY; its stop is one of the customer's stops on that day's route control. */
	private static PackingNote noteOnRoute(long routeID)
	{
		// The note belongs to distribution point 7301, whose department 7301 belongs to the
		// customer. A routeID of 0 leaves the route null. Stop number 99 is a marker that shows
		// whether updateStopAndRouteControl overwrote the number.
		Department department = new Department(7301);
		department.setCustomer(new Customer(CUSTOMER));
		DistributionPoint dp = new DistributionPoint(7301);
		dp.setDepartment(department);
		PackingNote pn = new PackingNote();
		pn.setDistributionPoint(dp);
		pn.setDeliveryDate(WEDNESDAY);
		pn.setRoute(routeID == 0 ? null : new Route(routeID));
		pn.setStopNumber(99);
		return pn;
	}

	@Test
	public void aNoteIsPlacedInItsStopAndFollowsAMovedStopButLosesACancelledOne() throws Exception
	{
		Statement st = Transaction.getConnection().createStatement();
		// Route control 7311 covers route 7301 on 2026-01-07, and route control 7312 covers route
		// 7302 on 2026-01-14. The customer's stops are 7321, with number 5, and 7322, with number
		// 8. Both start with status 0.
		st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, PACKINGSTATUS) values (7311, 7301, 7301, DATE '2026-01-07', 0), "
				+ "(7312, 7302, 7301, DATE '2026-01-14', 0)");
		st.execute("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS, STOPTYPE) values (7321, 7311, " + CUSTOMER + ", 5, 0, 1), "
				+ "(7322, 7312, " + CUSTOMER + ", 8, 0, 1)");
		DeliveryService service = Main.getBean(DeliveryService.class);

		PackingNote pn = noteOnRoute(7301);
		// With stop 7321 at status 0, the note takes that stop, its number 5 and its route control
		// 7311.
		service.updateStopAndRouteControl(pn);
		assertEquals(7321, pn.getStop().getID());
		assertEquals(5, pn.getStopNumber());
		assertEquals(7311, pn.getRouteControl().getID());

		// the stop moved to the next week's route: the note goes with it
		st.execute("update STOP set STATUS = 2, MOVEDTOSTOP_ID = 7322 where STOP_ID = 7321");
		pn = noteOnRoute(7301);
		// With status 2 and MOVEDTOSTOP_ID set, the note follows the link to stop 7322. It then
		// takes number 8, route control 7312 and that route control's route 7302.
		service.updateStopAndRouteControl(pn);
		assertEquals(7322, pn.getStop().getID());
		assertEquals(8, pn.getStopNumber());
		assertEquals(7312, pn.getRouteControl().getID());
		assertEquals(7302, pn.getRoute().getID());

		// a cancelled stop takes route, route control and stop off the note
		st.execute("update STOP set STATUS = 1, MOVEDTOSTOP_ID = null where STOP_ID = 7321");
		pn = noteOnRoute(7301);
		service.updateStopAndRouteControl(pn);
		assertNull(pn.getStop());
		assertNull(pn.getRoute());
		assertNull(pn.getRouteControl());
		assertEquals(0, pn.getStopNumber());

		// no route control of the route on the date: no stop nor route control, the stop number stays
		pn = noteOnRoute(7302);
		service.updateStopAndRouteControl(pn);
		assertNull(pn.getStop());
		assertNull(pn.getRouteControl());
		assertEquals(99, pn.getStopNumber());
		// no route: the stop number goes too
		pn = noteOnRoute(0);
		service.updateStopAndRouteControl(pn);
		assertEquals(0, pn.getStopNumber());
	}

	@Test
	public void aDepartmentsRemovedDeliveryDayLeavesTheStandardDeliveryLines() throws Exception
	{
		Statement st = Transaction.getConnection().createStatement();
		st.execute("insert into DAY (DAY_ID, DAYNUMBER, CODE) values (24601, 61, 'I35D1'), (24603, 63, 'I35D3')");
		st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (24610, 24611)");
		st.execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID) values (24612, 24610)");
		// a running line on both days, a future one on the removed day only
		st.execute("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, DATEINACTIVE,"
				+ " TIMESTAMP) values (24621, 24620, 24612, DATE '2020-01-01', DATE '2099-12-31', TIMESTAMP '2026-01-01 00:00:00'),"
				+ " (24622, 24620, 24612, DATE '2099-01-01', DATE '2099-12-31', TIMESTAMP '2026-01-01 00:00:00')");
		st.execute("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (24621, 24601, 2), (24621, 24603, 5), (24622, 24601, 4)");
		// The list passed in holds the removed days, here 24601, for department 24611.
		Main.getBean(DeliveryService.class).updateSDLsForDepartment(24611, List.of(new Day(24601)));
		// Groups the lines of standard delivery 24620 by their active and inactive dates and lists
		// each group's day ids, ordered by start date.
		ResultSet rs = st.executeQuery("select SDL.DATEACTIVE, SDL.DATEINACTIVE, listagg(SDA.DAY_ID, ',') within group (order by SDA.DAY_ID)"
				+ " from STANDARDDELIVERYLINE SDL left join STANDARDDELIVERYAMOUNT SDA on SDA.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID"
				+ " where SDL.STANDARDDELIVERY_ID = 24620 group by SDL.DATEACTIVE, SDL.DATEINACTIVE order by SDL.DATEACTIVE");
		Date today = Date.valueOf(java.time.LocalDate.now());
		assertTrue(rs.next());
		// The running line now ends yesterday, counted from the day the test runs, and keeps both
		// of its days.
		assertEquals(Date.valueOf(java.time.LocalDate.now().minusDays(1)), rs.getDate(2));
		assertEquals("24601,24603", rs.getString(3));
		// the replacement line from today carries the remaining day only
		assertTrue(rs.next());
		assertEquals(today, rs.getDate(1));
		assertEquals("24603", rs.getString(3));
		assertFalse(rs.next());
	}

	@Test
	public void twoCurtainsOfAPointAreOutScannedOntoOneNote() throws Exception
	{
		// Created on a committed connection so that it survives the rollback. The clause "if not
		// exists" lets later runs reuse the sequence. Its name ends in the business unit's code,
		// I22C.
		executeCommitted("create sequence if not exists SEQ_DELIVERYNOTE_I22C start with 1");
		obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit(22321);
		bu.setCode("I22C");
		// The session from startSession gets business unit 22321, user 22001 and a workstation in
		// plant department 22321, for use by the out-scan.
		ServerSessionMgr.getCurrentSession().setBusinessUnit(bu);
		ServerSessionMgr.getCurrentSession().setSysUserProfile(new obvatia.bl.applicationaccess.SysUserProfile(22001));
		// the curtain scanner's workstation, of the plant department the note is packed in
		obvatia.bl.applicationaccess.Workstation workstation = new obvatia.bl.applicationaccess.Workstation(22321);
		workstation.setPlantDepartment(new obvatia.bl.plant.PlantDepartment(22321));
		ServerSessionMgr.getCurrentSession().setWorkstation(workstation);
		Statement st = Transaction.getConnection().createStatement();
		st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, PLANT_ID) values (22321, 'I22C', 7301)");
		st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (22321, " + CUSTOMER + ", 1, 'Y')");
		st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DELIVERYADDRESS_ID, ACTIVE) values (22321, " + CUSTOMER + ", 'I22C', 7301, 'Y')");
		st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, REMARKONDELIVERYNOTE, "
				+ "ACTIVE) values (22321, 22321, " + CUSTOMER + ", 22321, 1, 'Curtains', 'Y')");
		st.execute("insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values (22321, " + CUSTOMER + ", 7303, 7301)");
		st.execute("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (" + CUSTOMER + ", 7303, 1, 'D')");
		st.execute("insert into TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE, DEFAULTTRANSPORTARTICLE) values (22321, 'I22C', 'Y')");
		st.execute("insert into REGISTRATIONUNIT (REGISTRATIONUNIT_ID, CODE, DECIMALS) values (22321, 'I22C', 1)");
		st.execute("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, REGISTRATIONUNIT_ID) values (22321, 'I22C', 22321)");
		// Two curtains of distribution point 22321 weighing 2.5 and 3, both in the weighing
		// category whose registration unit has one decimal.
		st.execute("insert into UNIQUECURTAIN (UNIQUECURTAIN_ID, PRIMARYID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID, WEIGHINGCATEGORY_ID, WEIGHT) values "
				+ "(22321, 'I22C1', 22321, 22321, 22321, 2.5), (22322, 'I22C2', 22321, 22321, 22321, 3)");
		DeliveryService service = Main.getBean(DeliveryService.class);
		// The second curtain's scan lands on the same packing note as the first one.
		long note = service.outscanUniqueCurtain("I22C1").getPackingNote().getID();
		assertEquals(note, service.outscanUniqueCurtain("I22C2").getPackingNote().getID());
		// a curtain scanned again is found on its note
		assertEquals(true, service.outscanUniqueCurtain("I22C1").isAlreadyScanned());
		// The note takes its remark "Curtains" from the distribution point and its delivery point
		// 22321 from there as well. The gross weights of its containers add up to 2.5 + 3 = 5.5.
		java.sql.ResultSet rs = st.executeQuery("select REMARK, DELIVERYPOINT_ID, (select sum(GROSSWEIGHT) from PACKINGNOTECONTAINER C where C.PACKINGNOTE_ID = PN.PACKINGNOTE_ID) "
				+ "from PACKINGNOTE PN where PACKINGNOTE_ID = " + note);
		rs.next();
		assertEquals("Curtains", rs.getString(1));
		assertEquals(22321, rs.getLong(2));
		assertEquals(5.5, rs.getDouble(3), 0.001);
	}

	@Test
	public void theConsignmentNotesOfTheDepartmentsAreNumberedOneAfterTheOtherFromTheirBusinessUnitsSequence() throws Exception
	{
		// The consignment sequence of business unit I38K starts at 3801, and it is committed for
		// the same reason as the curtain sequence.
		executeCommitted("create sequence if not exists SEQ_CONSIGNMENT_I38K start with 3801");
		Statement st = Transaction.getConnection().createStatement();
		st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, PLANT_ID) values (380201, 'I38K', 7301)");
		st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DELIVERYADDRESS_ID, ACTIVE) values (380201, " + CUSTOMER + ", 'I38K', 7301, 'Y')");
		for (int d = 1; d <= 2; d++)
		{
			// The string concatenation "38021" + d builds the ids 380211 and 380212. The
			// department, the distribution point and the packing note of each department share one
			// id.
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (38021" + d + ", " + CUSTOMER + ", " + d + ", 'Y')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (38021" + d
					+ ", 38021" + d + ", " + CUSTOMER + ", 380201, 1, 'Y')");
			// a processed delivery note of the department, processed by the business unit
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, STATUS_ID, DELIVERYDATE, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, PROCESSBUSINESSUNIT_ID, "
					+ "ROUTE_ID, CORRECTCONSIGNMENTNOTE) values (38021" + d + ", 38021" + d + ", (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30'), "
					+ "DATE '2026-01-07', 38021" + d + ", 380201, 380201, 7301, 0)");
		}
		Customer customer = new Customer(CUSTOMER);
		// With consignment note level 2, the two departments' notes are expected to get one
		// consignment note each.
		customer.setConsignmentNoteLevel(2);
		List<ConsignmentNote> notes = Main.getBean(DeliveryService.class).generateConsignmentNoteForCustomer(null, WEDNESDAY, customer, null, null,
				-1, -1, null, null, null, true, null, null);
		assertEquals(2, notes.size());
		ResultSet rs = st.executeQuery("select CN.CONSIGNMENTNOTENUMBER from PACKINGNOTE PN join CONSIGNMENTNOTE CN on CN.CONSIGNMENTNOTE_ID = PN.CONSIGNMENTNOTE_ID "
				+ "where PN.PACKINGNOTE_ID in (380211, 380212) and CN.BUSINESSUNIT_ID = 380201 order by 1");
		assertTrue(rs.next());
		// The two consignment notes are numbered one after the other from the sequence, 3801 and
		// then 3802.
		assertEquals(3801, rs.getLong(1));
		assertTrue(rs.next());
		assertEquals(3802, rs.getLong(1));
	}

	@Test
	public void aStopMadeForTheCustomersRouteStopOnTheRouteControlTakesItsStopNumber() throws Exception
	{
		storeStop(7301, "2099-12-31");
		Statement st = Transaction.getConnection().createStatement();
		st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, PACKINGSTATUS) values (384101, 7301, 7301, DATE '2026-01-07', 0)");
		obvatia.bl.billing.RouteControl rc = new obvatia.bl.billing.RouteControl(384101);
		rc.setRoute(new Route(7301));
		rc.setDrivingDate(WEDNESDAY);
		// The route stop stored above is looked up for WEDNESDAY and passed to the billing service
		// together with route control 384101.
		RouteStop rs = Main.getBean(DeliveryService.class).getRouteStopForCustomerForDate(CUSTOMER, WEDNESDAY, -1, -1);
		obvatia.bl.billing.Stop stop = Main.getBean(obvatia.bl.billing.BillingService.class).getStopForRouteControlAndCustomer(new Customer(CUSTOMER), rc, rs);
		// the stop number of the customer's route stop (4), as the stop's notes take it
		ResultSet r = st.executeQuery("select STOPNUMBER from STOP where STOP_ID = " + stop.getID());
		assertTrue(r.next());
		assertEquals(4, r.getInt(1));
	}

	@Test
	public void aNoteOfADeliveryPointGetsTheRouteOfTheCustomersStopWithoutDeliveryPoint() throws Exception
	{
		storeStop(7301, "2099-12-31");
		Transaction.getConnection().createStatement().execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, PACKINGSTATUS) values (384111, 7301, 7301, DATE '2026-01-07', 0)");
		// a note of a delivery point, and one of a distribution point without one (id 0)
		for (long deliveryPointID : new long[] { 380201, 0 })
		{
			PackingNote pn = noteOnRoute(0);
			pn.setDeliveryPoint(new obvatia.bl.customer.DeliveryPoint(deliveryPointID));
			// The process business unit's plant 7301 matches the plant of the route and of the
			// route control.
			obvatia.bl.plant.BusinessUnit processBU = new obvatia.bl.plant.BusinessUnit(7301);
			processBU.setPlant(new obvatia.bl.plant.Plant(7301));
			pn.setProcessBU(processBU);
			assertEquals(384111, Main.getBean(DeliveryService.class).calculateRouteOnPackingNote(pn).getID());
			assertEquals(7301, pn.getRoute().getID());
		}
	}

	@Test(timeout = 60000)
	public void theFirstGarmentsRouteFromTodayIsNoneWhenTheRouteDrivesOnNoWeekday() throws Exception
	{
		// the time limit runs this on a thread of its own: its own session and transaction
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		ServerSessionMgr.startNestedSession(session);
		try
		{
			Statement st = Transaction.getConnection().createStatement();
			// a garments route stop whose route's driving day (46014) is no weekday number
			st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DRIVINGDAY_ID) values (46014, 46014, 46014)");
			st.execute("insert into ROUTESTOP (ROUTESTOP_ID, CUSTOMER_ID, ROUTE_ID, RETURNROUTE_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (46014, 46014, 46014, 46014, DATE '2000-01-01', DATE '2999-12-31')");
			st.execute("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (46014, 46014, 2, 'D')");
			// The search must end with null. If it is still running after 60 seconds, the timeout
			// fails the test.
			assertNull(Main.getBean(DeliveryService.class).getFirstRouteForGarmentsFromToday(46014, -1));
		}
		finally
		{
			// This thread's own transaction is rolled back before its session is ended.
			Transaction.end(false);
			ServerSessionMgr.endNestedSession();
		}
	}
}
