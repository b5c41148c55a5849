/*
 * Checks the bag tag data access against the test server. A tag is created on stop 301 and counted
 * there, then moved to stop 302 together with that stop's route control, then marked sorted and
 * reloaded. The server starts once for the class, and every test ends the transaction its calls
 * used.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.Route;
import obvatia.dal.Transaction;

public class PDBagTagTest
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
	public void bagTagsMoveWithTheirStopAndAreMarkedSorted() throws Exception
	{
		IPDBagTag pd = Main.getBean(IPDBagTag.class);
		BagTag tag = new BagTag();
		tag.setPrimaryID("BAG-1");
		tag.setStop(new Stop(301));
		// The key from create is stored back on the tag, because updateSortedBagTag and the reload
		// below address the tag only by that ID.
		tag.setID(pd.create(tag));
		assertEquals(1, pd.getNumberOfBagsAttachedToStop(301));

		Stop newStop = new Stop(302);
		RouteControl rc = new RouteControl(77);
		rc.setRoute(new Route(5));
		rc.setDrivingDate(Date.valueOf("2026-03-04"));
		newStop.setRouteControl(rc);
		// After the move the old stop counts no bags. The reload shows that the tag took the new
		// stop's ID 302, the route 5 of its route control, and that control's driving date as its
		// planned delivery date.
		pd.updateBagTagsForMoveStop(new Stop(301), newStop);
		assertEquals(0, pd.getNumberOfBagsAttachedToStop(301));

		pd.updateSortedBagTag(tag.getID());
		BagTag loaded = new BagTag(tag.getID());
		pd.loadInfo(loaded);
		// Status 1 is what updateSortedBagTag leaves on the tag.
		assertEquals(1, loaded.getStatus());
		assertEquals(302, loaded.getStop().getID());
		assertEquals(5, loaded.getRoute().getID());
		assertEquals(Date.valueOf("2026-03-04"), loaded.getPlannedDeliveryDate());
	}
}
