/*
 * Checks DeliverySchemeProcedures against rows that each test inserts: days of the week, delivery
 * schemes, route stops and their schemes per stop, customer delivery days and closing days. Each
 * test first calls days() so that the day ids exist. It then builds one or more customers' stops,
 * gets the bean from Main and asserts visits or delivery dates around one week. The server starts
 * once for the class, and the test's inserts go through the transaction connection that
 * endTransaction ends after each test.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.sql.PreparedStatement;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

public class DeliverySchemeProceduresTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@After
	public void endTransaction()
	{
		// Ends the transaction of the test's inserts, passing false. Every test inserts the same
		// day ids 91 to 97 again, so those rows must not outlast the test.
		Transaction.end(false);
	}

	private static void execute(String sql, Object... values) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
			{
				// JDBC parameter indexes start at 1, so values[0] binds the first ? and the values
				// must follow the order of the ? marks in the SQL.
				stmt.setObject(i + 1, values[i]);
			}
			stmt.execute();
		}
	}

	/** The customer gets a stop that is driven on Wednesdays by a scheme of the frequency. */
	private static void wednesdayStop(long customerID, long schemeID, int frequency) throws Exception
	{
		// Offset week 0 with the given frequency: in these tests 1 makes every week a delivery
		// week and 2 every other one. The code is F followed by the scheme id, e.g. F770201.
		execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (?, ?, ?, 0)", schemeID, "F" + schemeID, frequency);
		// The route stop id is the customer id, so each customer gets one stop with a distinct id;
		// the stop names no route.
		execute("insert into ROUTESTOP (ROUTESTOP_ID, CUSTOMER_ID, STOPTYPE) values (?, ?, 1)", customerID, customerID);
		// Day 93 is the Wednesday that days() inserts: 90 plus day number 3.
		execute("insert into DELIVERYSCHEMESPERSTOP (ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values (?, ?, 93, ?)", customerID, customerID, schemeID);
	}

	/** The days of the week with ids 91 (Monday) to 97, small as the day ids are read as short. */
	private static void days() throws Exception
	{
		for (int day = 1; day <= 7; day++)
		{
			// Ids 91 to 97 with day numbers 1 to 7 and codes D1 to D7.
			execute("insert into DAY (DAY_ID, DAYNUMBER, CODE) values (?, ?, ?)", 90 + day, day, "D" + day);
		}
	}

	@Test
	public void aCustomerIsVisitedByEndOfWeekWhenAStopDayIsStillToComeInTheWeek() throws Exception
	{
		days();
		wednesdayStop(770101, 770201, 1);
		DeliverySchemeProcedures procedures = Main.getBean(DeliverySchemeProcedures.class);
		// 12 January 2026 is a Monday, the 14th the Wednesday, the 15th the Thursday
		assertTrue(procedures.isCustomerVisitedByEndOfWeek(Date.valueOf("2026-01-12"), 770101, false));
		// On the stop's own weekday the last argument decides: false lets the date itself count,
		// true counts only the later days of the week.
		assertTrue(procedures.isCustomerVisitedByEndOfWeek(Date.valueOf("2026-01-14"), 770101, false));
		assertFalse("only the days after the date count", procedures.isCustomerVisitedByEndOfWeek(Date.valueOf("2026-01-14"), 770101, true));
		// From the Thursday no Wednesday is left in that week.
		assertFalse(procedures.isCustomerVisitedByEndOfWeek(Date.valueOf("2026-01-15"), 770101, false));
		assertFalse("a customer without stops is not visited", procedures.isCustomerVisitedByEndOfWeek(Date.valueOf("2026-01-12"), 770102, false));
	}

	@Test
	public void aTwoWeeklySchemeVisitsOnlyInItsDeliveryWeeks() throws Exception
	{
		days();
		wednesdayStop(770111, 770211, 2);
		DeliverySchemeProcedures procedures = Main.getBean(DeliverySchemeProcedures.class);
		// Two Mondays a week apart with a two-weekly scheme; the test asserts only that the
		// results differ, not which week delivers.
		boolean week3 = procedures.isCustomerVisitedByEndOfWeek(Date.valueOf("2026-01-12"), 770111, false);
		boolean week4 = procedures.isCustomerVisitedByEndOfWeek(Date.valueOf("2026-01-19"), 770111, false);
		assertTrue("one of two following weeks is a delivery week", week3 != week4);
	}

	@Test
	public void theNextDeliveryDateIsTheNextStopDayOfADeliveryWeekThatIsNotAClosingDay() throws Exception
	{
		days();
		wednesdayStop(770121, 770221, 1);
		// A delivery day on Wednesday (day 93) with merchandise type 1, which the fourth argument
		// of getNextDeliveryDate is matched against: type 1 finds it and type 2 finds none.
		execute("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (?, 93, 1, 'D')", 770121);
		DeliverySchemeProcedures procedures = Main.getBean(DeliverySchemeProcedures.class);
		// 12 January 2026 is a Monday: the stop's Wednesday 14th, the date itself counting
		assertEquals(Date.valueOf("2026-01-14"), procedures.getNextDeliveryDate(Date.valueOf("2026-01-12"), 770121, -1, 1, true, -1, false));
		// Starting on the Wednesday itself with type 0, the same Wednesday comes back.
		assertEquals(Date.valueOf("2026-01-14"), procedures.getNextDeliveryDate(Date.valueOf("2026-01-14"), 770121, -1, 0, true, -1, false));
		// From the Thursday the week's stop day has passed, so the Wednesday a week later is
		// returned.
		assertEquals(Date.valueOf("2026-01-21"), procedures.getNextDeliveryDate(Date.valueOf("2026-01-15"), 770121, -1, 1, true, -1, false));
		execute("insert into NONBUSINESSDAY (CUSTOMER_ID, NONBUSINESSDAY, CLOSESTATUS) values (?, ?, 1)", 770121, Date.valueOf("2026-01-14"));
		assertEquals("a closing day is skipped", Date.valueOf("2026-01-21"), procedures.getNextDeliveryDate(Date.valueOf("2026-01-12"), 770121, -1, 1, true, -1, false));
		assertEquals("unless closing days are not checked", Date.valueOf("2026-01-14"), procedures.getNextDeliveryDate(Date.valueOf("2026-01-12"), 770121, -1, 1, false, -1, false));
		try
		{
			// Type 2 has no delivery day row, so a ServerArchipelException must be thrown before
			// fail is reached.
			procedures.getNextDeliveryDate(Date.valueOf("2026-01-12"), 770121, -1, 2, true, -1, false);
			fail("the Wednesday is no garment delivery day");
		}
		catch (ServerArchipelException e)
		{
		}
	}

	@Test
	public void aCustomerIsVisitedOnAStopDayOfADeliveryWeekThatIsNotAClosingDay() throws Exception
	{
		days();
		wednesdayStop(770131, 770231, 1);
		// The second customer's scheme has frequency 2.
		wednesdayStop(770132, 770232, 2);
		DeliverySchemeProcedures procedures = Main.getBean(DeliverySchemeProcedures.class);
		// 14 and 21 January 2026 are Wednesdays
		assertTrue(procedures.isCustomerVisited(Date.valueOf("2026-01-14"), 770131, true));
		assertTrue("one of two following weeks is a delivery week", procedures.isCustomerVisited(Date.valueOf("2026-01-14"), 770132, true)
				!= procedures.isCustomerVisited(Date.valueOf("2026-01-21"), 770132, true));
		// Closing status 2 here, where the next-delivery test used 1; both make the day a closing
		// day in these tests.
		execute("insert into NONBUSINESSDAY (CUSTOMER_ID, NONBUSINESSDAY, CLOSESTATUS) values (?, ?, 2)", 770131, Date.valueOf("2026-01-14"));
		assertFalse("a closing day is no visit", procedures.isCustomerVisited(Date.valueOf("2026-01-14"), 770131, true));
		assertTrue("unless closing days are not checked", procedures.isCustomerVisited(Date.valueOf("2026-01-14"), 770131, false));
		try
		{
			// Thursday is day 94, and no scheme per stop exists for it, so the call throws with
			// the message checked below.
			procedures.isCustomerVisited(Date.valueOf("2026-01-15"), 770131, true);
			fail("the customer has no scheme on Thursdays");
		}
		catch (ServerArchipelException e)
		{
			assertEquals("No delivery scheme for date", e.getMessage());
		}
	}

	@Test
	public void theFirstVisitOfAPlantIsTheFirstDeliveryDateOnWhichARouteOfThePlantVisits() throws Exception
	{
		days();
		// Built from the current date, so the routes' weekdays change from run to run; the
		// expected dates are derived from the same values.
		Date today = Date.valueOf(java.time.LocalDate.now());
		Date tomorrow = Date.valueOf(java.time.LocalDate.now().plusDays(1));
		execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (770241, 'F770241', 1, 0)");
		// the customer is delivered today by a route of plant 770151 and tomorrow by one of plant 770152
		int[] dayNumbers = { ABSDateUtils.getABSDayOfWeek(today), ABSDateUtils.getABSDayOfWeek(tomorrow) };
		for (int i = 0; i < 2; i++)
		{
			// Route 770141 belongs to plant 770151 and drives on today's day; route 770142 belongs
			// to plant 770152 and drives on tomorrow's. Route id, route number and stop id share
			// one value.
			execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DRIVINGDAY_ID, ACTIVE) values (?, ?, ?, ?, 'Y')", 770141 + i, 770151 + i, 770141 + i, 90 + dayNumbers[i]);
			execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, STOPTYPE) values (?, ?, 770141, 1, 1)", 770141 + i, 770141 + i);
			execute("insert into DELIVERYSCHEMESPERSTOP (ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values (?, 770141, ?, 770241)", 770141 + i, 90 + dayNumbers[i]);
			// A delivery day with merchandise type 1 on each of the two days.
			execute("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (770141, ?, 1, 'D')", 90 + dayNumbers[i]);
		}
		DeliverySchemeProcedures procedures = Main.getBean(DeliverySchemeProcedures.class);
		// The dates are compared as text, so only the rendered day has to match.
		assertEquals(today.toString(), procedures.getFirstVisitDateForCustomer(770141, 770151, -1, 0, 0, false).getVisitDate().toString());
		assertEquals(tomorrow.toString(), procedures.getFirstVisitDateForCustomer(770141, 770152, -1, 0, 0, false).getVisitDate().toString());
	}
}
