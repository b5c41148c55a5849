/*
 * Checks two delivery-service actions on weighing tickets. The first builds a packing note from a
 * ticket; the second processes a soil ticket. Server start, session start and the `execute` SQL
 * helper are reused from `DeliveryNotesFromScansTest`. Before each test a route is seeded that is
 * driven on day 22003 (`DAYNUMBER` 3), with a route stop for customer 22001 and a route control
 * plus stop on `WEDNESDAY`. The first test asks for a packing note for a ticket last in on
 * `MONDAY` and expects that Wednesday's route, route control and stop. The second test stores a
 * soil ticket with two lines, processes it and reads back its status and weighing history.
 */
package obvatia.bl.delivery;

import static obvatia.bl.delivery.DeliveryNotesFromScansTest.execute;
import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDRouteStop;

/** The delivery note of a weighing ticket goes out on the customer's next delivery after the pick-up (and after today). */
public class WeighingTicketNoteTest
{
	/** a Monday some weeks ahead, and the Wednesday after it */
	private static final LocalDate MONDAY = LocalDate.now().plusWeeks(3).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
	/**
	 * `MONDAY` lies 15 to 21 days after today: three weeks ahead, then back to that week's Monday.
	 * For a Thursday run that is 21 − 3 = 18 days ahead. `WEDNESDAY` is two days later. Tying both
	 * to today keeps them ahead of today, and its `java.sql.Date` form prints as yyyy-mm-dd for
	 * the SQL literal below.
	 */
	private static final Date WEDNESDAY = Date.valueOf(MONDAY.plusDays(2));

	@BeforeClass
	public static void startServer() throws Exception
	{
		DeliveryNotesFromScansTest.startServer();
	}

	@Before
	public void start() throws Exception
	{
		DeliveryNotesFromScansTest.startSession();
		// route 22011 is driven on Wednesdays, its route control of WEDNESDAY holds the customer's stop
		execute("insert into DEPOT (DEPOT_ID, CODE, DESCRIPTION) values (22001, 'I22', 'Depot 22')");
		// One delivery scheme, one weekday and one depot, all used only by route 22011.
		execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (22001, 'I22', 1, 0)");
		execute("insert into DAY (DAY_ID, DAYNUMBER, CODE) values (22003, 3, 'I22')");
		execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, DRIVINGDAY_ID, DEPOT_ID, DELIVERYSCHEME_ID, ACTIVE) "
				+ "values (22011, 22001, 22011, 'Wednesday', 22003, 22001, 22001, 'Y')");
		// Route 22011 is both route and return route of the stop. Its active range spans the dates
		// this test uses.
		RouteStop rs = new RouteStop();
		rs.setRoute(new Route(22011));
		rs.setReturnRoute(new Route(22011));
		rs.setCustomer(new Customer(22001));
		// The route stop's number 6 differs on purpose from the `STOP` row's 7. The test expects
		// 7, so the note takes its stop number from the route control's stop.
		rs.setStopNumber(6);
		rs.setActiveDate(Date.valueOf("2026-01-01"));
		rs.setInactiveDate(Date.valueOf("2099-12-31"));
		rs.setInstructionsStartDate(Date.valueOf("2026-01-01"));
		rs.setDbFlag('I');
		List<RouteStop> stops = new ArrayList<>();
		stops.add(rs);
		// The stop is written through the `IPDRouteStop` data layer (`storeAll` with route 22011
		// and `true`) rather than raw SQL.
		Main.getBean(IPDRouteStop.class).storeAll(22011, stops, true);
		// The route control for route 22011 is dated `WEDNESDAY`, which the note is expected to
		// carry as its delivery date.
		execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, PACKINGSTATUS) values (22011, 22011, 22001, DATE '" + WEDNESDAY + "', 0)");
		// The `STOP` row ties route control 22011 to customer 22001, so the note's stop is found
		// through the route control and the customer.
		execute("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS, STOPTYPE) values (22011, 22011, 22001, 7, 0, 1)");
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * `noteFor` builds a ticket for customer 22001 with weighing date and last-in date both set to
	 * `lastInDate`, using business unit 22001 on plant 22001 for both processing and invoicing. It
	 * passes distribution point 22001, with its department and delivery point, to
	 * `createPackingNoteFromWeighingTicket`. Only the date changes between calls.
	 */
	private static PackingNote noteFor(Date lastInDate) throws Exception
	{
		Plant plant = new Plant(22001);
		BusinessUnit bu = new BusinessUnit(22001);
		bu.setPlant(plant);
		WeighingTicket wt = new WeighingTicket();
		wt.setCustomer(new Customer(22001));
		wt.setProcessBU(bu);
		wt.setInvoiceBU(bu);
		wt.setWeighingDate(lastInDate);
		wt.setLastInDate(lastInDate);
		Department department = new Department(22001);
		DistributionPoint dip = new DistributionPoint(22001);
		dip.setDepartment(department);
		dip.setDeliveryPoint(new DeliveryPoint(22001));
		return Main.getBean(DeliveryService.class).createPackingNoteFromWeighingTicket(wt, dip);
	}

	@Test
	public void theNoteOfATicketPickedUpOnMondayGoesOnWednesdaysRouteControlAndStop() throws Exception
	{
		// Picked up on Monday, the ticket's note should go on the route driven two days later.
		PackingNote pn = noteFor(Date.valueOf(MONDAY));
		assertEquals(WEDNESDAY, pn.getDeliveryDate());
		assertEquals(22011, pn.getRoute().getID());
		assertEquals(22011, pn.getRouteControl().getID());
		assertEquals(22011, pn.getStop().getID());
		assertEquals(7, pn.getStopNumber());
	}

	@Test
	public void aProcessedSoilTicketIsMarkedProcessedAndItsNetWeightGoesToTheWeighingHistory() throws Exception
	{
		// The soil ticket, flagged `SOILTICKET` 'Y', has two lines in category 43021. Their net
		// weights are 12.5 − 2.5 = 10 and 7 − 1 = 6, which sum to the 16 checked below.
		execute("insert into REGISTRATIONUNIT (REGISTRATIONUNIT_ID, CODE, DECIMALS) values (43021, 'W3W', 1)");
		execute("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, REGISTRATIONUNIT_ID) values (43021, 'W3W', 43021)");
		execute("insert into WEIGHINGTICKET (WEIGHINGTICKET_ID, TICKETNUMBER, CUSTOMER_ID, WEIGHINGDATE, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, ORIGIN, "
				+ "SOILTICKET, TRANSFER, SYSTEMUSER_ID, TIMESTAMP) values (43021, 43021, 22001, DATE '2026-05-04', 22001, 22001, 1, 'Y', 'N', 22001, TIMESTAMP '2026-05-04 10:00:00')");
		execute("insert into WEIGHINGTICKETLINE (WEIGHINGTICKETLINE_ID, WEIGHINGTICKET_ID, DEPARTMENT_ID, WEIGHINGCATEGORY_ID, GROSSWEIGHT, TAREWEIGHT, WEIGHTDECIMALS) "
				+ "values (43021, 43021, 22001, 43021, 12.5, 2.5, 1), (43022, 43021, 22001, 43021, 7, 1, 1)");
		// The setting is written on a separate connection and committed there, so it exists
		// outside the test transaction that `Transaction.end(false)` later ends. It is inserted
		// only if no row has its code, and `added` records whether this test created it.
		java.sql.Connection con = Main.getConnectionHelper().openCon(null);
		boolean added = con.createStatement().executeUpdate("insert into SYSTEMSETTING (CODE, SETTINGVALUE) select 'ABSDOSWRITESWEIGHTHIST', 'N' from DUAL "
				+ "where not exists (select 1 from SYSTEMSETTING where CODE = 'ABSDOSWRITESWEIGHTHIST')") > 0;
		con.commit();
		try
		{
			Main.getBean(DeliveryService.class).processWeighingTicketWithinTrans(new WeighingTicket(43021));
		}
		finally
		{
			// Only a setting this test inserted is deleted and committed. The `finally` runs this
			// and closes the connection even if processing throws.
			if (added)
				con.createStatement().executeUpdate("delete from SYSTEMSETTING where CODE = 'ABSDOSWRITESWEIGHTHIST'");
			con.commit();
			Main.getConnectionHelper().closeConn(con, false);
		}
		// The history row is found by `WEIGHINGCATEGORY_LINK_ID` 43021, the category of both
		// ticket lines. The ticket is joined to its status so the status type and code come back
		// as one string.
		java.sql.ResultSet rs = Transaction.getConnection().createStatement().executeQuery("select S.STATUSTYPE || S.CODE, WH.SOILWEIGHT, WH.DISTRIBUTIONPOINT_LINK_ID "
				+ "from WEIGHINGTICKET WT join STATUS S on S.STATUS_ID = WT.STATUS_ID, WEIGHINGHISTORY WH where WT.WEIGHINGTICKET_ID = 43021 and WH.WEIGHINGCATEGORY_LINK_ID = 43021");
		rs.next();
		assertEquals("WN30", rs.getString(1));
		// The soil weight is 10 + 6 = 16, the summed net weight of the two lines.
		assertEquals(16, rs.getDouble(2), 0.001);
		assertEquals(22001, rs.getLong(3));
	}
}
