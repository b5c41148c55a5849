/*
 * Covers the purchase order header and line beans and the work order line reservation and stock
 * quantity beans. The first test creates a header with one partly received line and checks
 * completion and the lookups from line to header. The second inserts two reservations for one work
 * order line, sums, decreases and removes them, and then gets or creates a stock quantity. Each
 * test runs in a nested session and the shared transaction, and both are ended after it.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Statement;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDPurchaseOrderAndReservationTest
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
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void aPurchaseOrderIsNotCompletedUntilEveryLineReceivedWhatItOrdered() throws Exception
	{
		IPDPurchaseOrderHeader pdHeader = Main.getBean(IPDPurchaseOrderHeader.class);
		IPDPurchaseOrderLine pdLine = Main.getBean(IPDPurchaseOrderLine.class);
		PurchaseOrderHeader header = new PurchaseOrderHeader();
		header.setPurchaseOrderNumber(4711);
		// Neither create result is assigned back. The later lookups by header.getID() and
		// line.getID() rely on the objects carrying their ids afterwards.
		pdHeader.create(header);
		PurchaseOrderLine line = new PurchaseOrderLine();
		line.setPurchaseOrderHeader(header);
		// With 1 of 3 received, the line is not completed.
		line.setQuantityOrdered(3);
		line.setQuantityReceived(1);
		pdLine.create(line);

		assertTrue(pdLine.existsLinesNotCompleted(header.getID()));
		assertEquals(4711, pdLine.getPurchaseOrderNumber(line.getID()));
		assertEquals(header.getID(), pdHeader.getPOHMinimalInfoForPOLine(line.getID()).getID());

		PurchaseOrderLine loaded = new PurchaseOrderLine(line.getID());
		pdLine.loadInfo(loaded);
		// Raising received to the ordered 3 and storing it leaves no line uncompleted on the
		// header.
		loaded.setQuantityReceived(3);
		pdLine.storeInfo(loaded);
		assertFalse(pdLine.existsLinesNotCompleted(header.getID()));
	}

	@Test
	public void reservationsOfALineAreSummedDecreasedAndRemovedAndStockQuantitiesCreatedOnce() throws Exception
	{
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			stmt.execute("insert into WORKORDERLINERESERVATION (WORKORDERLINE_ID, STOCKTYPE, STOCKRESERVATIONPERGRADE_ID, SEQUENCENUMBER, QUANTITY) values (9301, 1, 9401, 1, 2)");
			stmt.execute("insert into WORKORDERLINERESERVATION (WORKORDERLINE_ID, STOCKTYPE, STOCKRESERVATIONPERGRADE_ID, SEQUENCENUMBER, QUANTITY) values (9301, 2, 9402, 2, 3)");
		}
		IPDWorkOrderLineReservation pd = Main.getBean(IPDWorkOrderLineReservation.class);
		assertEquals(5, pd.getQuantityReservedPerWOL(9301));

		// The list comes back untyped, with the grade 9401 row first, and each element is cast
		// where it is used.
		ArrayList reservations = pd.lockAllWorkOrderlineReservation(9301, true);
		assertEquals(2, reservations.size());
		WorkOrderLineReservation first = (WorkOrderLineReservation) reservations.get(0);
		assertEquals(9401, first.getStockReservationPerGrade().getID());
		// Lowering that row from 2 to 1 and storing it drops the sum to 4.
		first.setQuantity(first.getQuantity() - 1);
		pd.storeInfo(first);
		assertEquals(4, pd.getQuantityReservedPerWOL(9301));

		// Removing the row with stock type 2, grade 9402 and sequence 2 takes away its 3, leaving
		// 1.
		pd.removeWorkOrderLineReservation(9301, 2, 9402, 2);
		assertEquals(1, pd.getQuantityReservedPerWOL(9301));

		IPDStockQuantity pdQuantity = Main.getBean(IPDStockQuantity.class);
		// No stock quantity exists yet for the pair 9501 and 9401, so the picking lookup gives
		// null before getOrCreate makes one.
		assertNull(pdQuantity.getStockQuantityInfoForPickingAssistant(9501, 9401));
		StockQuantity created = pdQuantity.getOrCreateStockQuantityPerLocation(9501, 9401);
		pdQuantity.updateQtyNONUniqueSQ(9401, 4, 9501, true);
		// A second getOrCreate returns the same id, so no second row is made, and it shows the 4
		// set by updateQtyNONUniqueSQ.
		StockQuantity again = pdQuantity.getOrCreateStockQuantityPerLocation(9501, 9401);
		assertEquals(created.getID(), again.getID());
		assertEquals(4, again.getQtyNonUnique());
	}
}
