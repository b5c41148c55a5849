/*
 * Checks the contract manager's next delivery date against a customer who is delivered on one day
 * of a weekly scheme, with the DELIVERYDETERMINATION system setting switched on for the test.
 * Before each test the setting is saved and set on its own committed connection, then the
 * customer's day, scheme, route stop and delivery day rows are inserted and committed. The first
 * test adds a moved in stop and commits again before asking a second time. Cleanup rolls back,
 * deletes every row either test may have made, commits, and only then restores the setting.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * A customer's next delivery date through the contract manager: the next Wednesday stop of its
 * weekly scheme, or an earlier stop moved in on the customer's route when the delivery
 * determination is on. The rows are committed for the manager (whose call ends the thread's
 * transaction) and removed afterwards; the system setting is put back as it was.
 */
public class NextDeliveryDateTest
{
	/**
	 * Its ID keeps the customer's rows apart from other data so that the cleanup deletes can match
	 * on it.
	 */
	private static final long CUSTOMER = 21841;

	/**
	 * The setting's value before the test, restored in removeRows; null means there was none, and
	 * restoring then deletes the row.
	 */
	private String previousDetermination;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void insertRows() throws Exception
	{
		// Set first and committed on a separate connection, so the manager reads the setting on
		// and the test's own transaction is untouched.
		previousDetermination = setDetermination("1");
		// Day numbers 1 to 7 get IDs 21891 to 21897; 21893, day number 3, is the delivery day used
		// by the scheme and the customer below.
		for ( int day = 1; day <= 7; day++)
			execute("insert into DAY (DAY_ID, DAYNUMBER, CODE) values (?, ?, ?)", 21890 + day, day, "I21B" + day);
		execute("insert into CUSTOMER (CUSTOMER_ID) values (?)", CUSTOMER);
		// A scheme with frequency 1 and week offset 0.
		execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (21821, 'I21BW', 1, 0)");
		// The route stop links the customer to the scheme on day 21893, and the moved in stop in
		// the first test refers to this same route stop.
		execute("insert into ROUTESTOP (ROUTESTOP_ID, CUSTOMER_ID, STOPTYPE) values (21851, ?, 1)", CUSTOMER);
		execute("insert into DELIVERYSCHEMESPERSTOP (ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values (21851, ?, 21893, 21821)", CUSTOMER);
		// A delivery day only for merchandise type 1, which is why the second test's type 2 finds
		// no date.
		execute("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (?, 21893, 1, 'D')", CUSTOMER);
		// Committed because the manager's call ends the thread's transaction and works on
		// committed rows.
		Transaction.end(true);
	}

	@After
	public void removeRows() throws Exception
	{
		// Rolls back whatever the test left open before the deletes start.
		Transaction.end(false);
		// STOP, ROUTECONTROL and ROUTE rows exist only after the first test; a delete that matches
		// nothing just affects no rows, so one cleanup fits both tests.
		execute("delete from STOP where STOP_ID = 21861");
		execute("delete from ROUTECONTROL where ROUTECONTROL_ID = 21871");
		execute("delete from ROUTE where ROUTE_ID = 21881");
		execute("delete from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ?", CUSTOMER);
		execute("delete from DELIVERYSCHEMESPERSTOP where ROUTESTOP_ID = 21851");
		execute("delete from ROUTESTOP where ROUTESTOP_ID = 21851");
		execute("delete from DELIVERYSCHEME where DELIVERYSCHEME_ID = 21821");
		execute("delete from CUSTOMER where CUSTOMER_ID = ?", CUSTOMER);
		execute("delete from DAY where DAY_ID between 21891 and 21897");
		Transaction.end(true);
		// Restored last, on its own connection, after the test rows are committed away.
		setDetermination(previousDetermination);
	}

	/** Sets the system setting DELIVERYDETERMINATION (none for null), committed; answers its value before. */
	private static String setDetermination(String value) throws Exception
	{
		// A connection of its own rather than the thread's transaction, so the commit below does
		// not end the test's transaction.
		Connection con = Main.getConnectionHelper().openCon(null);
		try
		{
			// Stays null when no setting row exists.
			String before = null;
			try (PreparedStatement stmt = con.prepareStatement("select SETTINGVALUE from SYSTEMSETTING where CODE = 'DELIVERYDETERMINATION'");
					ResultSet rs = stmt.executeQuery())
			{
				if ( rs.next() )
					before = rs.getString(1);
			}
			// Deletes and then inserts instead of updating, so the same steps work whether or not
			// the row exists; a null value leaves no row at all.
			try (PreparedStatement stmt = con.prepareStatement("delete from SYSTEMSETTING where CODE = 'DELIVERYDETERMINATION'"))
			{
				stmt.executeUpdate();
			}
			if ( value != null )
			{
				try (PreparedStatement stmt = con.prepareStatement("insert into SYSTEMSETTING (CODE, SETTINGVALUE) values ('DELIVERYDETERMINATION', ?)"))
				{
					stmt.setString(1, value);
					stmt.executeUpdate();
				}
			}
			// Committed before the value is returned, so the manager and the later restore see the
			// change.
			con.commit();
			return before;
		}
		finally
		{
			// Closed in finally even when a statement throws.
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	/**
	 * Binds the values in order with setObject, so Long, Integer and java.sql.Date arguments all
	 * pass through; runs in the thread's transaction without committing.
	 */
	private static void execute(String sql, Object... values) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			for ( int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			stmt.execute();
		}
	}

	@Test
	public void theNextDeliveryDateIsTheSchemesStopDayOrAnEarlierStopMovedIn() throws Exception
	{
		IContractMgr mgr = Main.getBean(IContractMgr.class);
		// 12 January 2026 is a Monday: the scheme's Wednesday the 14th
		assertEquals(20260114, mgr.getNextDeliveryDate(20260112, CUSTOMER, -1, 1, true, true, 0, -1));

		// a stop of the customer moved in (status 3) to Tuesday the 13th
		execute("insert into ROUTE (ROUTE_ID, ROUTECODE) values (21881, 'I21BR')");
		// The route control drives on the day before the scheme's Wednesday, and the stop below
		// ties the customer and route stop 21851 to it.
		execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (21871, 21881, ?)", Date.valueOf("2026-01-13"));
		execute("insert into STOP (STOP_ID, CUSTOMER_LINK_ID, ROUTECONTROL_ID, ROUTESTOP_ID, STATUS) values (21861, ?, 21871, 21851, 3)", CUSTOMER);
		// Must be committed, because the manager only sees committed rows and the earlier call has
		// already ended the thread's transaction.
		Transaction.end(true);
		assertEquals(20260113, mgr.getNextDeliveryDate(20260112, CUSTOMER, -1, 1, true, true, 0, -1));
		// The sixth argument set to false leaves the moved in stop unused, so the scheme's
		// Wednesday comes back.
		assertEquals("unless moved in stops are not looked for", 20260114, mgr.getNextDeliveryDate(20260112, CUSTOMER, -1, 1, true, false, 0, -1));
	}

	@Test
	public void aMerchandiseTypeWithNoDeliveryDayIsRefused() throws Exception
	{
		try
		{
			// Merchandise type 2 has no CUSTOMERDELIVERYDAY row for this customer, so the manager
			// is expected to throw.
			Main.getBean(IContractMgr.class).getNextDeliveryDate(20260112, CUSTOMER, -1, 2, true, true, 0, -1);
			fail("the customer has no delivery day for garments");
		}
		catch ( ServerArchipelException e)
		{
			// The message holds the customer ID and the start value 20260112 written in
			// year-month-day form with dashes.
			assertEquals("No delivery date found for customer " + CUSTOMER + " from 2026-01-12", e.getMessage());
		}
	}
}
