/*
 * Checks the unique-item PD: creating a non-pool garment, finding it by barcode with or without
 * the business unit check, loading its wearer line and fixed info, moving its status, and handing
 * out the next barcode sequence number per business unit. Garments come from the garment helper,
 * which fills every field a create needs and reads its status ID from the database. Each test runs
 * in a nested session for business unit 9301, and its transaction is ended afterwards.
 */
package obvatia.dal.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDUniqueItemTest
{
	/**
	 * This is the session's business unit; OTHER_BU holds garments that the default lookups must
	 * skip.
	 */
	private static final long BU = 9301;
	private static final long OTHER_BU = 9302;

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
		session.setBusinessUnit(new BusinessUnit(BU));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Reads the ID of a UI status by its code and expects the row to exist, since the result of
	 * next() is not checked before getLong.
	 */
	private static long readStatus(String code) throws Exception
	{
		try (java.sql.ResultSet rs = Transaction.getConnection().createStatement().executeQuery(
				"select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '" + code + "'"))
		{
			rs.next();
			return rs.getLong(1);
		}
	}

	/** A garment of a wearer's inventory line, in circulation at the customer, with its barcode. */
	static UniqueItemNonPool garment(String barcode, long businessUnitID, long wearerInventoryID, int sequence) throws Exception
	{
		UniqueItemNonPool item = new UniqueItemNonPool();
		item.setPrimaryID(barcode);
		item.setIdCodeSequenceNumber(sequence);
		// The pool item value 2 is read back unchanged by the first test.
		item.setPoolItem(2);
		item.setBusinessUnit(new BusinessUnit(businessUnitID));
		item.setStatus(new Status(readStatus("20")));
		item.setStay(new Stay(9313));
		item.setStatusChangeDate(Timestamp.valueOf("2026-03-01 08:00:00"));
		item.setProduct(new Product(9321));
		item.setSizeDefinition(new SizeDefinition(9322));
		item.setCustomerOwned(false);
		item.setWearerEmployment(new WearerEmployment(9331));
		item.setWearerInventory(new WearerInventory(wearerInventoryID));
		item.setGarmentSequenceNumber(sequence);
		UniqueItemFixedInfo fixedInfo = new UniqueItemFixedInfo();
		fixedInfo.setPurchaseDate(Date.valueOf("2026-02-01"));
		fixedInfo.setNumberOfIssues(1);
		item.setUniqueItemFixedInfo(fixedInfo);
		return item;
	}

	@Test
	public void aGarmentIsStoredWithItsWearerLineFoundByItsBarcodeInItsBusinessUnitAndMovedToReturnedToStock() throws Exception
	{
		IPDUniqueItem pd = Main.getBean(IPDUniqueItem.class);
		// The garment in the session's business unit is found by barcode alone; with OTHER_BU or
		// an unknown barcode, the lookup returns -1.
		long id = pd.create(garment("G1001", BU, 9341, 1));

		assertEquals(id, pd.getUniqueItemID("G1001"));
		assertEquals(-1, pd.getUniqueItemID("G1001", OTHER_BU));
		assertEquals(-1, pd.getUniqueItemID("G9999"));
		assertEquals("20", pd.getStatusForUniqueItem(id));

		UniqueItemNonPool loaded = new UniqueItemNonPool(id);
		pd.loadInfo(loaded);
		assertEquals("G1001", loaded.getPrimaryID());
		assertEquals(2, loaded.getPoolItem());
		assertTrue(pd.uniqueItemNonPoolExists(id));
		// The non-pool load supplies the wearer line, the employment and the purchase date of the
		// fixed info.
		Main.getBean(IPDUniqueItemNonPool.class).loadInfo(loaded, true, false);
		assertEquals(9341, loaded.getWearerInventory().getID());
		assertEquals(9331, loaded.getWearerEmployment().getID());
		assertEquals(Date.valueOf("2026-02-01"), loaded.getUniqueItemFixedInfo().getPurchaseDate());

		// The status goes from code 20 to code 80, and the earlier status is kept as the previous
		// status.
		pd.updateStatusForRouteReturnedToStock(id);
		assertEquals("80", pd.getStatusForUniqueItem(id));
		UniqueItemNonPool moved = new UniqueItemNonPool(id);
		pd.loadInfo(moved);
		assertEquals(readStatus("20"), moved.getPrevStatus().getID());
	}

	@Test
	public void aGarmentOfAnotherBusinessUnitIsFoundOnlyWithoutTheBusinessUnitCheckAndTheInternalLookupPrefersTheCurrentOne() throws Exception
	{
		IPDUniqueItem pd = Main.getBean(IPDUniqueItem.class);
		long foreign = pd.create(garment("G2001", OTHER_BU, 9342, 1));
		// The default lookup ignores the other business unit's garment; passing false finds it.
		assertEquals(-1, pd.getUniqueItemID("G2001"));
		assertEquals(foreign, pd.getUniqueItemID("G2001", false));

		// the internal lookup ranks the current business unit's garment first
		long local = pd.create(garment("G2001", BU, 9343, 1));
		// With two garments on G2001, both the eight-argument lookup and the default one return
		// the garment of business unit 9301.
		assertEquals(local, pd.getUniqueItemID("G2001", true, false, true, true, -1, false, true));
		assertEquals(local, pd.getUniqueItemID("G2001"));
	}

	@Test
	public void aStoredGarmentKeepsItsWearerLineAndTheNextBarcodeSequenceFollowsTheHighestOfTheBusinessUnit() throws Exception
	{
		IPDUniqueItem pd = Main.getBean(IPDUniqueItem.class);
		IPDUniqueItemNonPool pdNonPool = Main.getBean(IPDUniqueItemNonPool.class);
		// With no garment on G3001, the sequence starts at 1.
		assertEquals(1, pdNonPool.getNextIdCodeSequenceNumber("G3001", BU));
		long id = pd.create(garment("G3001", BU, 9344, 3));
		pd.create(garment("G3001", OTHER_BU, 9344, 5));
		// Sequence 5 belongs to OTHER_BU, so the next number for BU follows 3 and is 4.
		assertEquals(4, pdNonPool.getNextIdCodeSequenceNumber("G3001", BU));
		assertEquals(Arrays.asList(3, 5), pdNonPool.getUsedSequencesWI(9344));

		UniqueItemNonPool item = new UniqueItemNonPool(id);
		pd.loadInfo(item);
		pdNonPool.loadInfo(item, true, false);
		item.setReplacementWorkOrderLine(new WorkOrderLine(9351));
		item.setWashesThisIssue(4);
		// store writes the replacement work order line and 4 washes; adding 2 afterwards gives 6.
		pd.store(item);
		pdNonPool.updateByAddingToWashesThisIssue(id, 2);

		UniqueItemNonPool stored = new UniqueItemNonPool(id);
		pdNonPool.loadInfo(stored);
		assertEquals(6, stored.getWashesThisIssue());
		assertNotNull(stored.getReplacementWorkOrderLine());
		// A replacement line alone does not make the call return true.
		assertFalse(pdNonPool.isChargedForLossAndHasReplacement(id));
	}
}
