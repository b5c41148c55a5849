/*
 * Checks how IPDUniqueItemRoute rewrites the planned delivery of garments when a stop is moved or
 * cancelled. The fixture plans garments 22501 and 22502 on stop 22501 and garment 22503 on stop
 * 22599, all for 2026-05-04. It also records a delivery scan of 22502 on packing note 22501.
 * Planned routes are read back through loadInfo.
 */
package obvatia.dal.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

/** The planned deliveries of garments follow a moved stop and are dropped with a cancelled one (DELIVERYDETERMINATION 1). */
public class PDUniqueItemRouteTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(22001));
		ServerSessionMgr.startNestedSession(session);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// The target stop 22502 exists with route control 22502, which the move test asserts.
			st.execute("insert into STOP (STOP_ID, ROUTECONTROL_ID) values (22501, 22501), (22502, 22502)");
			// two garments go out on stop 22501, one of them delivered on note 22501; a third on another stop
			st.execute("insert into UNIQUEITEMROUTE (UNIQUEITEM_ID, PLANNEDOUTDATE, PLANNEDOUTROUTE_ID, PLANNEDOUTROUTECONTROL_ID, PLANNEDOUTSTOP_ID) values "
					+ "(22501, DATE '2026-05-04', 22501, 22501, 22501), (22502, DATE '2026-05-04', 22501, 22501, 22501), "
					+ "(22503, DATE '2026-05-04', 22501, 22501, 22599)");
			// The scan ties garment 22502 to packing note 22501, which the move by note selects
			// on.
			st.execute("insert into DELIVERYSCAN (DELIVERYSCAN_ID, UNIQUEITEM_LINK_ID, PACKINGNOTE_ID) values (22501, 22502, 22501)");
		}
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Loads a fresh object each time, so every assertion sees the stored row.
	 */
	private static UniqueItemRoute route(long uniqueItemID) throws Exception
	{
		UniqueItemRoute uir = new UniqueItemRoute(uniqueItemID);
		Main.getBean(IPDUniqueItemRoute.class).loadInfo(uir);
		return uir;
	}

	@Test
	public void theGarmentsOfAStopMovedWithANoteFollowItOnlyThoseOfTheNote() throws Exception
	{
		// Only garment 22502, scanned on note 22501, takes the new stop, route control and date;
		// garment 22501 stays where it was.
		Main.getBean(IPDUniqueItemRoute.class).updateUniqueItemsForMoveStop(22501, 22501, 22502, 22502, Date.valueOf("2026-05-11"));
		assertEquals(22502, route(22502).getPlannedOutStop().getID());
		assertEquals(22502, route(22502).getPlannedOutRouteControl().getID());
		assertEquals(Date.valueOf("2026-05-11"), route(22502).getPlannedOutDate());
		assertEquals(22501, route(22501).getPlannedOutStop().getID());

		// the stop moved as a whole, keeping the date
		Main.getBean(IPDUniqueItemRoute.class).updateUniqueItemsForCancelOrMoveStop(22501, true, 22502, 22502, Date.valueOf("2026-05-11"), true);
		assertEquals(22502, route(22501).getPlannedOutStop().getID());
		assertEquals(Date.valueOf("2026-05-04"), route(22501).getPlannedOutDate());
	}

	@Test
	public void theGarmentsOfACancelledStopLoseTheirPlannedDeliveryOthersKeepIt() throws Exception
	{
		// Cancelling passes no target stop, route control or date.
		Main.getBean(IPDUniqueItemRoute.class).updateUniqueItemsForCancelOrMoveStop(22501, false, -1, -1, null, false);
		assertNull(route(22501).getPlannedOutStop());
		assertNull(route(22501).getPlannedOutDate());
		// Garment 22503 is planned on another stop and keeps its delivery.
		assertEquals(22599, route(22503).getPlannedOutStop().getID());
	}
}
