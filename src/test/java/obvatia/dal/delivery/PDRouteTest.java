/*
 * Checks that the route bean returns only the routes that are active and belong to the plant asked
 * for. Each test inserts its routes by plain SQL in the shared transaction, and @After ends that
 * transaction with false.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.ArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.delivery.Route;
import obvatia.dal.Transaction;

public class PDRouteTest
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

	/**
	 * Builds the insert by string concatenation and gives every route depot 3, which the test
	 * reads back through getDepot.
	 */
	private static void insertRoute(long routeID, long plantID, int routeNumber, String active) throws Exception
	{
		Connection con = Transaction.getConnection();
		con.createStatement().execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DEPOT_ID, ACTIVE) values ("
				+ routeID + ", " + plantID + ", " + routeNumber + ", 3, '" + active + "')");
	}

	@Test
	public void onlyTheActiveRoutesOfThePlantAreListed() throws Exception
	{
		// Each row tests one exclusion: 921 matches, 922 is the same plant but inactive 'N', and
		// 923 is active but on plant 72, so exactly one route is left for plant 71.
		insertRoute(921, 71, 12, "Y");
		insertRoute(922, 71, 13, "N");
		insertRoute(923, 72, 14, "Y");
		ArrayList<Route> routes = Main.getBean(IPDRoute.class).getAllActiveRoutesForPlant(71);
		assertEquals(1, routes.size());
		assertEquals(921, routes.get(0).getID());
		assertEquals(12, routes.get(0).getRouteNumber());
		assertEquals(3, routes.get(0).getDepot().getID());
	}
}
