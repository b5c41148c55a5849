/*
 * Checks the wearer inventory delegate: create and load of an inventory line, lookups by
 * employment, product and size, and how quantities are adjusted on write. employedWearer writes
 * its reference rows by SQL, then creates the employment through its own delegate. line builds an
 * unsaved line for that employment, always in finishing method 9525 with two changes per week.
 * Rows are written in the nested session's transaction, which is ended with false after each test.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDWearerInventoryTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession()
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

	/** A wearer employed at customer 9511, with the shirt and trousers in sizes M and L to wear. */
	private static WearerEmployment employedWearer() throws Exception
	{
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			stmt.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9511, 511, 'Customer')");
			stmt.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEARCHNAME) values (9512, 9511, 12, 'Ann Lee', 'ANN LEE')");
			stmt.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (9521, 'SHIRT'), (9522, 'TROUSERS')");
			stmt.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9523, 'M'), (9524, 'L')");
			stmt.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9525, 'FOLD')");
		}
		Wearer wearer = new Wearer(9512);
		wearer.setWearerNumber(12);
		wearer.setFullName("Ann Lee");
		WearerEmployment we = new WearerEmployment(-1);
		we.setWearer(wearer);
		we.setSequenceNumber((short) 1);
		we.setDistributionPoint(new DistributionPoint(9526));
		// The ID returned by create is kept on the object, so the lines built from it refer to the
		// saved employment.
		we.setID(Main.getBean(IPDWearerEmployment.class).create(we));
		return we;
	}

	private static WearerInventory line(WearerEmployment we, long productID, long sizeID, int max, int inCirculation)
	{
		WearerInventory wi = new WearerInventory(-1);
		wi.setWearerEmployment(we);
		wi.setProduct(new Product(productID));
		wi.setSizeDefinition(new SizeDefinition(sizeID));
		wi.setFinishingMethod(new FinishingMethod(9525));
		wi.setMaxInventory(max);
		wi.setCircInventory(inCirculation);
		wi.setChangesPerWeek(2);
		wi.setDateActive(Date.valueOf("2026-01-05"));
		// These four fields are set to -1. The first test reads -1 back for the old maximum
		// inventory.
		wi.setSelectFlagReturn(-1);
		wi.setOldMaxInventory(-1);
		wi.setOldChangesPerWeek(-1);
		wi.setRentStopDeactivatedByItemID(-1);
		return wi;
	}

	@Test
	public void aWearersInventoryIsStoredWithItsEmploymentAndLoadedBackForItsCustomer() throws Exception
	{
		IPDWearerInventory pd = Main.getBean(IPDWearerInventory.class);
		WearerEmployment we = employedWearer();
		WearerInventory shirts = line(we, 9521, 9523, 5, 3);
		shirts.setPersonalizedGarment(true);
		shirts.setRemark("Long sleeves");
		// Stored and read back as the same string.
		shirts.setReplStillToBeCharged("Y");
		long id = pd.create(shirts);
		pd.create(line(we, 9522, 9524, 2, 2));

		WearerInventory loaded = new WearerInventory(id);
		pd.load(loaded);
		assertEquals(we.getID(), loaded.getWearerEmployment().getID());
		assertEquals(9521, loaded.getProduct().getID());
		assertEquals(9523, loaded.getSizeDefinition().getID());
		assertEquals(5, loaded.getMaxInventory());
		assertEquals(3, loaded.getCircInventory());
		assertEquals(2, loaded.getChangesPerWeek());
		assertTrue(loaded.isPersonalizedGarment());
		assertEquals("Long sleeves", loaded.getRemark());
		assertEquals("Y", loaded.getReplStillToBeCharged());
		assertEquals(-1, loaded.getOldMaxInventory());
		assertNull(loaded.getEmblemTemplate());

		// The customer is reached from the inventory line through its employment and wearer, which
		// employedWearer put under customer 9511.
		assertEquals(9511, pd.getCustomerIDFromWearerInventory(id));
		assertEquals(2, pd.countWearerInventories(we.getID()));
		// The lookup needs employment, product and size together. The shirt exists only in size M,
		// so asking for size L gives -1.
		assertEquals(id, pd.getWearerInventoryID(we.getID(), 9521, 9523));
		assertEquals(-1, pd.getWearerInventoryID(we.getID(), 9521, 9524));
	}

	@Test
	public void negativeQuantitiesAreStoredAsZeroAndAReactivatedLineStartsWithNothingReturned() throws Exception
	{
		IPDWearerInventory pd = Main.getBean(IPDWearerInventory.class);
		WearerEmployment we = employedWearer();
		// The maximum (-1), the circulating quantity (-2) and, just below, the free-of-charge
		// quantity (-1) are written negative. On load all three come back 0, while the returned
		// quantity 2 is kept.
		WearerInventory wi = line(we, 9521, 9523, -1, -2);
		wi.setFreeOfChargeQty(-1);
		wi.setReturnedQty(2);
		long id = pd.create(wi);

		WearerInventory loaded = new WearerInventory(id);
		pd.load(loaded);
		assertEquals(0, loaded.getMaxInventory());
		assertEquals(0, loaded.getCircInventory());
		assertEquals(0, loaded.getFreeOfChargeQty());
		assertEquals(2, loaded.getReturnedQty());

		loaded.setMaxInventory(4);
		// Storing with the reactivate flag keeps the new maximum 4 and resets the returned
		// quantity from 2 to 0.
		loaded.setReactivate(true);
		pd.store(loaded);
		WearerInventory stored = new WearerInventory(id);
		pd.load(stored);
		assertEquals(4, stored.getMaxInventory());
		assertEquals(0, stored.getReturnedQty());
	}
}
