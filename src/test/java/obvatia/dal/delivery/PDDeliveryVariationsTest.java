/*
 * Checks how delivery variations for one distribution point, product, size and finishing method
 * are offset against each other. A new variation is booked against the stored ones of the opposite
 * sign, and only what is left over is kept. The variation helper fixes every key except amount and
 * date. The month-wide interval sums below therefore cover all variations of the test, and each
 * sum is the net result of the offsets.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.Transaction;

public class PDDeliveryVariationsTest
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

	private static DeliveryVariations variation(int amount, String date)
	{
		DeliveryVariations dv = new DeliveryVariations();
		dv.setDistributionPoint(new DistributionPoint(41));
		dv.setProduct(new Product(11));
		dv.setSizeDefinition(new SizeDefinition(3));
		dv.setFinishingMethod(new FinishingMethod(4));
		dv.setDeliveryDate(Date.valueOf(date));
		dv.setAmount(amount);
		return dv;
	}

	@Test
	public void aVariationIsBookedAgainstTheOpenOnesOfTheOtherSign() throws Exception
	{
		IPDDeliveryVariations pd = Main.getBean(IPDDeliveryVariations.class);
		DeliveryVariations more = variation(5, "2026-03-02");
		// With nothing stored yet there is nothing to offset, so the 5 is stored as given and sums
		// to 5.
		pd.createOrStoreDV(more, false);
		assertEquals(5, pd.getAllDVAmountInInterval(41, 11, 3, 4, Date.valueOf("2026-03-01"), Date.valueOf("2026-03-31")));

		// 3 less: the 5 more becomes 2 more and the new variation is used up
		pd.updateOtherDVAmountAndDeleteDVORStoreDV(variation(-3, "2026-03-09"), false);
		assertEquals(2, pd.getAllDVAmountInInterval(41, 11, 3, 4, Date.valueOf("2026-03-01"), Date.valueOf("2026-03-31")));

		// 4 less: the 2 more is used up and 2 less remain
		pd.updateOtherDVAmountAndDeleteDVORStoreDV(variation(-4, "2026-03-16"), false);
		assertEquals(-2, pd.getAllDVAmountInInterval(41, 11, 3, 4, Date.valueOf("2026-03-01"), Date.valueOf("2026-03-31")));
		// The only variation still negative after both offsets is the remaining -2. The oldest
		// negative date before the given limit is therefore the date of the last variation.
		assertEquals(Date.valueOf("2026-03-16"), pd.getOldestNegativeDeliveryVariationDate(41, 11, 3, 4, Date.valueOf("2026-04-01")));

		// Moving finishing method 4 to 5 reports 1 as the first element of its result. The
		// remaining -2 now sums under method 5 over the same interval.
		assertEquals(1, pd.changeFinishingMethod(41, 11, 3, 4, 5, 99).get(0));
		assertEquals(-2, pd.getAllDVAmountInInterval(41, 11, 3, 5, Date.valueOf("2026-03-01"), Date.valueOf("2026-03-31")));
	}
}
