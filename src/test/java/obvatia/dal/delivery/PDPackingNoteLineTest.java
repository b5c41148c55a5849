/*
 * Checks packing note line storage, which is driven by each line's db flag. It also checks the
 * lookup of a line by note, product, size and finishing method, and the bulk and single updates of
 * delivered quantities. Further tests cover container lines with their sequence numbers, and the
 * counting lines added from a customer's product list. The line helper makes insert-flagged lines
 * on size 3 and finishing method 4 at price 2.5.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.Transaction;

public class PDPackingNoteLineTest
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

	private static PackingNoteLine line(long packingNoteID, long productID, int toDeliver)
	{
		PackingNoteLine pnl = new PackingNoteLine();
		pnl.setPackingNote(new PackingNote(packingNoteID));
		pnl.setProduct(new Product(productID));
		pnl.setSizeDefinition(new SizeDefinition(3));
		pnl.setFinishingMethod(new FinishingMethod(4));
		pnl.setToBeDeliveredAmount(toDeliver);
		pnl.setPrice(2.5);
		// 'I' makes storeAll insert the line. A 'D' flag, used further down, makes it remove one.
		pnl.setDbFlag('I');
		return pnl;
	}

	@Test
	public void linesAreStoredPerNoteAndTheirDeliveredQuantitiesFollowTheUpdates() throws Exception
	{
		IPDPackingNoteLine pd = Main.getBean(IPDPackingNoteLine.class);
		List<PackingNoteLine> lines = new ArrayList<>();
		lines.add(line(501, 11, 6));
		lines.add(line(501, 12, 4));
		pd.storeAll(501, lines);

		List<PackingNoteLine> loaded = pd.loadAll(501);
		assertEquals(2, loaded.size());
		assertEquals(2.5, loaded.get(0).getPrice(), 0.0001);
		// The lookup returns the matching line's ID, and 0 when no line matches, as for product
		// 13.
		long lineID = pd.getPackingNoteLine(501, 12, 3, 4);
		assertTrue(lineID > 0);
		assertEquals(0, pd.getPackingNoteLine(501, 13, 3, 4));

		// The bulk update copies each line's ordered amount into its delivered amount. The single
		// update of 2 runs after it, so both lines end at 6.
		pd.updateDeliveredWithOrderedAllPackingNoteLines(new PackingNote(501));
		pd.updateDeliveredQty(true, 2, lineID, true);
		// line 11 delivers its 6 ordered, line 12 its 4 ordered plus the 2 added
		for (PackingNoteLine pnl : pd.loadAll(501))
			assertEquals(6, pnl.getDeliveredAmount());

		// Only the deleted line is passed, and its delivered amount is changed as well. The 'D'
		// flag still removes it, and one line remains.
		PackingNoteLine changed = pd.loadAll(501).get(0);
		changed.setDeliveredAmount(1);
		changed.setDbFlag('D');
		List<PackingNoteLine> toRemove = new ArrayList<>();
		toRemove.add(changed);
		pd.storeAll(501, toRemove);
		assertEquals(1, pd.loadAll(501).size());
	}

	@Test
	public void containerLinesGetTheNextSequenceNumberAndCanBeDisconnected() throws Exception
	{
		IPDPackingNoteContainer pd = Main.getBean(IPDPackingNoteContainer.class);
		// A note without container lines starts at sequence 1. After one line is stored it moves
		// to 2.
		assertEquals(1, pd.getNextAvailableSequenceNrForPackingNote(601));
		PackingNoteContainer pnc = new PackingNoteContainer();
		pnc.setPackingNoteID(601);
		pnc.setSequenceNumber(pd.getNextAvailableSequenceNrForPackingNote(601));
		pnc.setContainer(new obvatia.bl.delivery.Container(71));
		pnc.setGrossWeight(12.5);
		pd.create(pnc);

		assertTrue(pd.existsPackingNoteContainerForPN(601, 71));
		assertEquals(2, pd.getNextAvailableSequenceNrForPackingNote(601));
		assertEquals(12.5, pd.getPackingNoteContainerFromPN(601).getGrossWeight(), 0.0001);

		// Disconnecting the only container leaves the note with no container lines.
		pd.disconnectContainerFromDN(601, 71);
		assertTrue(pd.loadAll(601).isEmpty());
	}

	@Test
	public void aCountingNoteGetsNoSecondLineForAStoredLineWithoutFinishingMethod() throws Exception
	{
		try ( java.sql.Statement st = Transaction.getConnection().createStatement() )
		{
			// The product list row links customer 96102 to product 96103 in size 96104. It is
			// active from a start date and has no end date.
			st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (96101, 96102, 96103, 96104, date '2026-01-01', null)");
		}
		IPDPackingNoteLine pd = Main.getBean(IPDPackingNoteLine.class);
		PackingNoteLine stored = line(96105, 96103, 2);
		stored.setSizeDefinition(new SizeDefinition(96104));
		// The stored line has no finishing method. The counting call still returns a single line,
		// so the stored line is not joined by a second one for the same product and size.
		stored.setFinishingMethod(null);
		List<PackingNoteLine> lines = new ArrayList<>();
		lines.add(stored);
		pd.storeAll(96105, lines);

		List<PackingNoteLine> counted = pd.addDeliveryNoteLinesForCounting(96105, 96102, 0, 1, 0, false, java.sql.Date.valueOf("2026-06-01"), 0, 0, 0,
				false, false, 0, false);
		assertEquals(1, counted.size());
	}
}
