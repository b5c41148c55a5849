/*
 * Checks two things. First, container lookup by primary code, and the scan queries that pick a
 * container's current, previous and next stay from its scans by time. Second, the count of
 * containers over the packing notes of a route control. Each test runs inside a fresh nested
 * session, started before the test and ended after it, just before the transaction ends, so
 * session-bound data access has a session to use.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.garment.Stay;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDContainerTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession()
	{
		ServerSessionMgr.startNestedSession(new Session());
	}

	@After
	public void endSessionAndTransaction()
	{
		ServerSessionMgr.endNestedSession();
		Transaction.end(false);
	}

	@Test
	public void aContainerIsFoundByItsCodeAndItsScansGiveItsLastAndNextStay() throws Exception
	{
		IPDContainer pdContainer = Main.getBean(IPDContainer.class);
		Container cart = new Container();
		cart.setPrimaryID("CART-0042");
		cart.setStay(new Stay(10));
		cart.setLastNoteNumber(7001);
		// The generated key is set on the cart before makeScan, so the scans refer to the stored
		// container.
		cart.setID(pdContainer.create(cart));
		assertEquals(7001, ((Container) pdContainer.getContainer("CART-0042")).getLastNoteNumber());
		// An unknown code gives null rather than an exception.
		assertNull(pdContainer.getContainer("CART-9999"));

		IPDContainerScan pdScan = Main.getBean(IPDContainerScan.class);
		// Both scans come from the same cart with the same arguments and differ only in timestamp,
		// one day apart. The queries below therefore have to choose between them by time.
		ContainerScan first = cart.makeScan(null, 511L);
		first.setScanTimestamp(Timestamp.valueOf("2026-03-02 08:00:00"));
		pdScan.create(first);
		ContainerScan second = cart.makeScan(null, 511L);
		second.setScanTimestamp(Timestamp.valueOf("2026-03-03 08:00:00"));
		second.setID(pdScan.create(second));

		// The later scan is returned as current. Asking for the next scan after noon of the
		// earlier day also yields the later scan, since the earlier one lies before that moment.
		assertEquals(second.getID(), pdScan.getCurrentAndPreviousStay("CART-0042").getID());
		assertEquals(second.getID(), pdScan.getNextContainerScan(Timestamp.valueOf("2026-03-02 12:00:00"), "CART-0042").getID());
		// The 20 written on the later scan is read back as the previous stay of the current scan.
		pdScan.updateNextContainerScan(second.getID(), 20);
		assertEquals(20, pdScan.getCurrentAndPreviousStay("CART-0042").getPrevStay().getID());
	}

	@Test
	public void theContainersOfTheRouteControlsNotesAreCountedOnce() throws Exception
	{
		IPDContainer pdContainer = Main.getBean(IPDContainer.class);
		Container cart = new Container();
		cart.setPrimaryID("CART-0043");
		cart.setID(pdContainer.create(cart));
		// Notes 8801 and 8802 belong to route control 77 with status 1. Note 8803 belongs to it
		// too, but with the PN status of code 40.
		Transaction.getConnection().createStatement().execute(
				"insert into PACKINGNOTE (PACKINGNOTE_ID, ROUTECONTROL_ID, STATUS_ID) values (8801, 77, 1), (8802, 77, 1), (8803, 77, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '40'))");
		IPDPackingNoteContainer pdPNC = Main.getBean(IPDPackingNoteContainer.class);
		// the cancelled note 8803 does not count
		for (long pnID : new long[] { 8801, 8802, 8803 })
		{
			PackingNoteContainer pnc = new PackingNoteContainer();
			pnc.setPackingNoteID(pnID);
			pnc.setContainer(cart);
			pdPNC.create(pnc);
		}
		// The same cart is linked to two counted notes and still gives 1, so a container is
		// counted once per route control. The RA export list also holds one entry.
		assertEquals(1, pdContainer.getNumberOfContainersForRouteControl(77));
		assertEquals(1, pdContainer.getContainersForRAExport(77).size());
	}
}
