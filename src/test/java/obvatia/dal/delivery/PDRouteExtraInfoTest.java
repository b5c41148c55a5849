/*
 * Checks the extra info that links a route to a main route. It covers creating the info and
 * loading it together with the main route's plant, truck and driver. It also covers telling a main
 * route from a linked one, and unlinking while the rest of the info is kept. The helpers insert
 * plant 7, driver 31, and routes on plant 7 with truck 9. Route 901 gets driver 31 and route 902
 * gets driver 0.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.dal.Transaction;

public class PDRouteExtraInfoTest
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
	 * The route ID is also used as the route number.
	 */
	private static void insertRoute(long routeID, long driverID) throws Exception
	{
		Connection con = Transaction.getConnection();
		con.createStatement().execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, TRUCK_ID, DRIVER_ID) values ("
				+ routeID + ", 7, " + routeID + ", 9, " + driverID + ")");
	}

	private static void insertPlantAndDriver() throws Exception
	{
		Connection con = Transaction.getConnection();
		con.createStatement().execute("insert into PLANT (PLANT_ID) values (7)");
		con.createStatement().execute("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, PLANT_ID) values (31, 4031, 'Driver One', 7)");
	}

	@Test
	public void aRouteLinkedToItsMainRouteLoadsTheMainRouteAndIsUnlinked() throws Exception
	{
		insertPlantAndDriver();
		insertRoute(901, 31);
		insertRoute(902, 0);
		IPDRouteExtraInfo pd = Main.getBean(IPDRouteExtraInfo.class);
		RouteExtraInfo extraInfo = new RouteExtraInfo(902);
		extraInfo.setMainRoute(new Route(901));
		extraInfo.setMainRouteStartDate(Date.valueOf("2026-03-02"));
		extraInfo.setPaymentCollectionConfirm(1);
		extraInfo.setAutomaticFinalization(true);
		pd.create(extraInfo);

		// The load fills the main route beyond its ID. Plant 7, truck 9 and the driver's name and
		// employee number come from the rows inserted above.
		RouteExtraInfo loaded = pd.getRouteExtraInfo(902);
		assertEquals(901, loaded.getMainRoute().getID());
		assertEquals(Date.valueOf("2026-03-02"), loaded.getMainRouteStartDate());
		assertEquals(7, loaded.getMainRoute().getPlant().getID());
		assertEquals(9, loaded.getMainRoute().getTruck().getID());
		assertEquals("Driver One", loaded.getMainRoute().getDriver().getName());
		assertEquals(4031, loaded.getMainRoute().getDriver().getEmployeeNumber());
		assertTrue(loaded.isAutomaticFinalization());

		// Route 901, which the extra info of 902 points to, is reported as a main route. Route 902
		// itself is not.
		Route mainRoute = new Route(901);
		pd.populateInfoAboutLinkToRoute(mainRoute);
		assertTrue(mainRoute.isMainRoute());
		Route linkedRoute = new Route(902);
		pd.populateInfoAboutLinkToRoute(linkedRoute);
		assertFalse(linkedRoute.isMainRoute());

		// Unlinking keeps the extra info row and its other values, such as payment collection
		// confirm 1, but clears the main route. Route 901 then no longer counts as a main route.
		pd.unlinkFromMainRoute(902);
		assertTrue(pd.existsRouteExtraInfo(902));
		loaded = pd.getRouteExtraInfo(902);
		assertNull(loaded.getMainRoute());
		assertEquals(1, loaded.getPaymentCollectionConfirm());
		mainRoute = new Route(901);
		pd.populateInfoAboutLinkToRoute(mainRoute);
		assertFalse(mainRoute.isMainRoute());
	}

	@Test
	public void aRouteWithoutExtraInfoHasNone() throws Exception
	{
		IPDRouteExtraInfo pd = Main.getBean(IPDRouteExtraInfo.class);
		assertFalse(pd.existsRouteExtraInfo(903));
		// Without a row, exists gives false and the getter gives null.
		assertNull(pd.getRouteExtraInfo(903));
	}
}
