package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteBox;
import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.Transaction;

public class PDPackingNoteBoxTest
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

	private static long box(IPDPackingNoteBox pd, IPDPackingNoteBoxQuantity pdQuantity, int number, long lineID, int quantity) throws Exception
	{
		PackingNoteBox box = new PackingNoteBox();
		box.setPackingNote(new PackingNote(701));
		box.setBoxNumber(number);
		// The key is set on the box before the quantity row is built, because that row refers to
		// the box object.
		box.setID(pd.create(box));
		PackingNoteBoxQuantity boxQuantity = new PackingNoteBoxQuantity();
		boxQuantity.setPackingNoteBox(box);
		boxQuantity.setPackingNoteLine(new PackingNoteLine(lineID));
		boxQuantity.setDeliveredQuantity(quantity);
		pdQuantity.create(boxQuantity);
		return box.getID();
	}

	@Test
	public void boxesAreNumberedPerNoteAndTheirQuantitiesAddUpPerLine() throws Exception
	{
		IPDPackingNoteBox pd = Main.getBean(IPDPackingNoteBox.class);
		IPDPackingNoteBoxQuantity pdQuantity = Main.getBean(IPDPackingNoteBoxQuantity.class);
		// A note without boxes starts at number 1.
		assertEquals(1, pd.getNextBoxLabelNumber(701, false));
		long first = box(pd, pdQuantity, 1, 11, 6);
		box(pd, pdQuantity, 2, 11, 4);
		box(pd, pdQuantity, 3, 12, 0);

		assertEquals(first, pd.existsBoxLabelWithNumber(701, 1));
		// A box number that does not exist on the note gives -1. Number 1 gives that box's ID.
		assertEquals(-1, pd.existsBoxLabelWithNumber(701, 9));
		// The flag changes the result. With boxes 1 to 3, false gives 4, one past the highest,
		// while true gives 3.
		assertEquals(4, pd.getNextBoxLabelNumber(701, false));
		assertEquals(3, pd.getNextBoxLabelNumber(701, true));
		assertEquals(10, pdQuantity.getPackingNoteBoxQuantitySum(11), 0.001);
		// With 1 as the last argument, two of the three boxes are returned instead of all three.
		assertEquals(3, pdQuantity.loadAllDeliveryBoxesForDeliveryNote(701, 0, null, 0).size());
		assertEquals(2, pdQuantity.loadAllDeliveryBoxesForDeliveryNote(701, 0, null, 1).size());
		// A 2 as the second argument puts box number 2 first in the result.
		assertEquals(2, pdQuantity.loadAllDeliveryBoxesForDeliveryNote(701, 2, null, 0).get(0).getPackingNoteBox().getBoxNumber());
	}
}
