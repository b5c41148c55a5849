/*
 * Checks the extra information kept per route control. It covers the truck loading status as it
 * moves from 1 to 2 to 3, and a finalization status that counts only when every route control in a
 * set has it. Each test runs in a session of user profile 5 and creates its rows through the
 * store, so the existence and status lookups have something to find.
 */
package obvatia.dal.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDRouteControlExtraInfoTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void truckLoadingStartsOnlyFromReadyAndKeepsItsFirstEndWhenFinishedAgain() throws Exception
	{
		IPDRouteControlExtraInfo pd = Main.getBean(IPDRouteControlExtraInfo.class);
		assertFalse(pd.existsRouteControlExtraInfo(701));
		RouteControlExtraInfo extraInfo = new RouteControlExtraInfo(701);
		extraInfo.setTruckLoadStatus(1);
		extraInfo.setBulkPackingStatus(1);
		pd.create(extraInfo);
		assertTrue(pd.existsRouteControlExtraInfo(701));
		assertEquals(1, pd.getRouteBulkPackingStatus(701));

		// Starting the loading moves status 1 to 2 and records the session's user, 5, along with a
		// start time.
		pd.updateTruckLoadingStatusInProgress(701);
		RouteControlExtraInfo loaded = new RouteControlExtraInfo(701);
		pd.load(loaded);
		assertEquals(2, loaded.getTruckLoadStatus());
		assertEquals(5, loaded.getTruckLoadedSystemUserID());
		assertNotNull(loaded.getTruckLoadStartTimestamp());

		// Finishing moves status 2 to 3 and sets the end time that the repeat below must leave as
		// it is.
		pd.finishTruckLoading(701);
		loaded = new RouteControlExtraInfo(701);
		pd.load(loaded);
		assertEquals(3, loaded.getTruckLoadStatus());
		LocalDateTime firstEnd = loaded.getTruckLoadEndTimestamp();
		assertNotNull(firstEnd);

		// neither a second start nor a second finish changes a finished loading
		Thread.sleep(5);
		// Because of the 5 ms pause above, a finish that did write a new time would differ from
		// the first end, so the equality check below can tell the difference.
		pd.updateTruckLoadingStatusInProgress(701);
		pd.finishTruckLoading(701);
		loaded = new RouteControlExtraInfo(701);
		pd.load(loaded);
		assertEquals(3, loaded.getTruckLoadStatus());
		assertEquals(firstEnd, loaded.getTruckLoadEndTimestamp());
	}

	@Test
	public void routeControlsCountAsFinalizedOnlyWhenAllOfThemAre() throws Exception
	{
		IPDRouteControlExtraInfo pd = Main.getBean(IPDRouteControlExtraInfo.class);
		pd.create(new RouteControlExtraInfo(711));
		pd.create(new RouteControlExtraInfo(712));

		pd.updateFinalizationStatus(711, 2);
		// Only 711 has status 2, so the pair is not finalized, while 711 on its own is.
		assertFalse(pd.areRouteControlsFinalized(Set.of(711L, 712L)));
		assertTrue(pd.areRouteControlsFinalized(Set.of(711L)));

		pd.updateFinalizationStatus(712, 2);
		assertTrue(pd.areRouteControlsFinalized(Set.of(711L, 712L)));
		RouteControlExtraInfo loaded = new RouteControlExtraInfo(712);
		pd.load(loaded);
		// Once 712 also reaches status 2, it carries a completion time.
		assertNotNull(loaded.getFinalizationCompleteTimestamp());

		// a new tax calculation puts both statuses back to 1 and the route control is no longer final
		pd.updateTaxAndFinalizationStatus(712);
		assertFalse(pd.areRouteControlsFinalized(Set.of(711L, 712L)));
		loaded = pd.getTruckloadAndFinalizationStatus(712);
		assertEquals(1, loaded.getFinalizationStatus());
		// An ID that was never created, 713, gives null rather than an object.
		assertNull(pd.getTruckloadAndFinalizationStatus(713));
	}
}
