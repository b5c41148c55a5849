/*
 * Checks which delivery scheme is picked for a customer, day and route stop when several are
 * stored. Two schemes are inserted directly into DELIVERYSCHEME, with FREQUENCY 2 and FREQUENCY 1.
 * Both are linked to stop 611 for customer 31 on day 3.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.Transaction;

public class PDDeliverySchemesPerStopTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
	}

	@Test
	public void theMostFrequentSchemeOfTheStopForTheDayIsFound() throws Exception
	{
		Connection con = Transaction.getConnection();
		con.createStatement().execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (9501, 'EVEN', 2, 0), (9502, 'WEEK', 1, 0)");
		IPDDeliverySchemesPerStop pd = Main.getBean(IPDDeliverySchemesPerStop.class);
		for (long schemeID : new long[] { 9501, 9502 })
		{
			DeliverySchemesPerStop dsps = new DeliverySchemesPerStop();
			dsps.setRouteStop(new RouteStop(611));
			dsps.setCustomer(31);
			dsps.setDay(new Day(3));
			dsps.setDeliveryscheme(new CustomerDeliveryScheme(schemeID));
			// The two rows differ only in scheme, so the lookup has to choose between them.
			pd.create(dsps);
		}
		// WEEK, with FREQUENCY 1, wins over EVEN, with FREQUENCY 2. So the lower FREQUENCY value
		// is taken as the more frequent scheme.
		assertEquals("WEEK", pd.getMaxFreqDeliverySchemePerStopForDay(31, 3, 611).getCode());
		// Day 4 has no scheme for the stop, and the lookup returns null.
		assertNull(pd.getMaxFreqDeliverySchemePerStopForDay(31, 4, 611));
	}
}
