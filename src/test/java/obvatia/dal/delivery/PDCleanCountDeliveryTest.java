/*
 * Checks how the clean count deliveries of one cleanroom batch are read back for a date, and how a
 * stored quantity is corrected in place. The count helper builds rows that all share batch 81,
 * product 11 and one delivery date. They differ only in distribution point and quantity, so the
 * queries below can only tell them apart by point.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.Product;
import obvatia.dal.Transaction;

public class PDCleanCountDeliveryTest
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

	private static CleanCountDelivery count(long dipID, int quantity)
	{
		CleanCountDelivery ccd = new CleanCountDelivery();
		ccd.setCleanroomBatch(new CleanroomBatch(81));
		ccd.setDistributionPoint(new DistributionPoint(dipID));
		ccd.setDeliveryDate(Date.valueOf("2026-03-05"));
		ccd.setProduct(new Product(11));
		ccd.setQuantity(quantity);
		return ccd;
	}

	@Test
	public void theCountsOfTheBatchAreReadPerDistributionPointAndCanBeCorrected() throws Exception
	{
		IPDCleanCountDelivery pd = Main.getBean(IPDCleanCountDelivery.class);
		// Only the first key is kept, since the correction below targets that row alone.
		long id = pd.create(count(41, 12));
		pd.create(count(42, 5));
		Date date = Date.valueOf("2026-03-05");
		// With -1 as the distribution point both counts of batch 81 come back. With 41 below only
		// the single count of that point is returned.
		assertEquals(2, pd.getCleanCountDeliveriesForCleanroomBatch(-1, 81, date).size());

		// Adds -2 to QUANTITY in the row whose CLEANCOUNTDELIVERY_ID is id, so the stored 12 reads
		// back as 10. The product is still 11, so the other columns stay as they were.
		pd.updateByAddingToColumn("CLEANCOUNTDELIVERY", "CLEANCOUNTDELIVERY_ID", id, "QUANTITY", -2);
		List<CleanCountDelivery> counts = pd.getCleanCountDeliveriesForCleanroomBatch(41, 81, date);
		assertEquals(1, counts.size());
		assertEquals(10, counts.get(0).getQuantity());
		assertEquals(11, counts.get(0).getProduct().getID());
	}
}
