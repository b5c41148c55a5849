package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.AutoSoilQuantity;
import obvatia.bl.customer.Day;
import obvatia.dal.Transaction;

public class PDAutoSoilQuantityTest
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

	/**
	 * ID -1 marks a new quantity that carries only a day and a quantity; the product list per
	 * customer is given to store.
	 */
	private static AutoSoilQuantity quantity(long dayID, int quantity)
	{
		AutoSoilQuantity asq = new AutoSoilQuantity(-1);
		asq.setDay(new Day(dayID));
		asq.setQuantity(quantity);
		return asq;
	}

	@Test
	public void theQuantitiesOfAProductReplaceItsEarlierOnesAndAreReadPerDay() throws Exception
	{
		// Checks auto-soil quantities kept per product list per customer ID and day. A new store
		// replaces every earlier quantity of that ID, a day without a row reads 0, removal clears
		// them all, and a quantity loaded by its own ID carries its ID, day and amount. Each test
		// is rolled back.
		IPDAutoSoilQuantity pd = Main.getBean(IPDAutoSoilQuantity.class);
		long plpcID = 9001;
		ArrayList<AutoSoilQuantity> first = new ArrayList<>();
		first.add(quantity(1, 10));
		first.add(quantity(3, 12));
		// Stores day 1 with 10 and day 3 with 12; day 3 reads 12.
		pd.storeAutoSoilQuantities(plpcID, first);
		assertTrue(pd.hasRecords(plpcID));
		assertEquals(12, pd.getQtyForPlpcAndDay(plpcID, 3));

		ArrayList<AutoSoilQuantity> second = new ArrayList<>();
		second.add(quantity(2, 7));
		// The second store holds only day 2 with 7, and it replaces both earlier rows, so one row
		// remains.
		pd.storeAutoSoilQuantities(plpcID, second);
		ArrayList loaded = pd.loadAutoSoilQuantities(plpcID);
		assertEquals(1, loaded.size());
		AutoSoilQuantity only = (AutoSoilQuantity) loaded.get(0);
		assertEquals(2, only.getDay().getID());
		assertEquals(7, only.getQuantity());
		// The loaded quantity carries the ID passed to store as its product list per customer.
		assertEquals(plpcID, only.getProductListPerCustomer().getID());
		assertEquals("a day without a quantity reads 0", 0, pd.getQtyForPlpcAndDay(plpcID, 3));

		// After removal no row remains for the ID.
		pd.removeAutoSoilQuantities(plpcID);
		assertFalse(pd.hasRecords(plpcID));
	}

	@Test
	public void aQuantityLoadedByItsIDCarriesItsOwnProductDayAndQuantity() throws Exception
	{
		IPDAutoSoilQuantity pd = Main.getBean(IPDAutoSoilQuantity.class);
		long plpcID = 9011;
		ArrayList<AutoSoilQuantity> quantities = new ArrayList<>();
		quantities.add(quantity(4, 9));
		pd.storeAutoSoilQuantities(plpcID, quantities);
		// The new row's ID is taken from the loaded list.
		long id = ((AutoSoilQuantity) pd.loadAutoSoilQuantities(plpcID).get(0)).getID();

		AutoSoilQuantity loaded = new AutoSoilQuantity(id);
		// The quantity carries only its ID, so its product list entry, day and amount all come
		// from load.
		pd.load(loaded);
		assertEquals(plpcID, loaded.getProductListPerCustomer().getID());
		assertEquals(4, loaded.getDay().getID());
		assertEquals(9, loaded.getQuantity());
	}
}
