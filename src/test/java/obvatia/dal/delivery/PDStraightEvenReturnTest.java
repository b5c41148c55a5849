/*
 * Follows straight even return rows for customer 31 as they are linked to a stop, moved to another
 * stop and released when that stop is cancelled. After each step it checks whether rows still
 * count as open for the yearly stop and how much a stop has to pick for the product, size and
 * finishing method.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.dal.Transaction;

public class PDStraightEvenReturnTest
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
	public void outstandingReturnsAreLinkedToTheStopMovedWithItAndReleasedWhenItIsCancelled() throws Exception
	{
		// Two rows a week apart expect 8 and 2 pieces, and only the first falls on the pickup date
		// that is checked.
		Transaction.getConnection().createStatement().execute("insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, CUSTOMER_ID, DELIVERYPOINT_ID, "
				+ "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PICKUPDATE, QTYEXPECTED) values "
				+ "(1, 31, 5, 11, 3, 4, DATE '2026-03-02', 8), (2, 31, 5, 11, 3, 4, DATE '2026-03-09', 2)");
		IPDStraightEvenReturn pd = Main.getBean(IPDStraightEvenReturn.class);
		Date monday = Date.valueOf("2026-03-02");
		assertTrue(pd.existsRecordsInYearlyStop(31, monday, null));

		// Linking to stop 901 takes the rows out of the open check, and stop 901 now has to pick
		// the 8 of that date.
		pd.updateRecordsForStop(31, monday, 901, null, -1);
		assertFalse(pd.existsRecordsInYearlyStop(31, monday, null));
		assertEquals(8, pd.getQtyToPick(31, 901, 11, 3, 4, monday));

		// Moving from stop 901 to 902 carries all 8 across, leaving 0 at 901.
		pd.updateRecordsForMoveStop(901, 902);
		assertEquals(0, pd.getQtyToPick(31, 901, 11, 3, 4, monday));
		assertEquals(8, pd.getQtyToPick(31, 902, 11, 3, 4, monday));

		// Cancelling stop 902 makes the rows open for the yearly stop again.
		pd.updateRecordsForCancelStop(902);
		assertTrue(pd.existsRecordsInYearlyStop(31, monday, null));
	}
}
