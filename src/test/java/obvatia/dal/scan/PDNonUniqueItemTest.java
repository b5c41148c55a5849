/*
 * Tests the non-unique item PD queries: counting items to rag by customer-number range, flag and
 * business unit; flagging and unflagging all of a customer's items with an automatic flag; and
 * picking the oldest items of a wearer line. Each test starts a nested session for business unit
 * 9401. It then inserts two customers processed there through a shared activity, each with one
 * wearer inventory line for the same product and size. Items are then created through
 * IPDNonUniqueItem.
 */
package obvatia.dal.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.scan.RagInBatchSelectionDTO;

public class PDNonUniqueItemTest
{
	/**
	 * This business unit processes both fixture customers; the test's other business unit, 9402,
	 * processes none.
	 */
	private static final long BU = 9401;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		startSession(BU);
		// two customers (numbers 401 and 402) processed by the business unit, one wearer line each
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			stmt.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9411, 401, 'First'), (9412, 402, 'Second')");
			stmt.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (9421, 'WORK', 9422)");
			stmt.execute("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (9423, 'SHIRT', 9421)");
			stmt.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9424, 'M')");
			// Both customers reach the business unit through activity 9422, the activity of the
			// product group of product 9423.
			stmt.execute("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID) values (9411, 9422, " + BU + "), (9412, 9422, " + BU + ")");
			stmt.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (9431, 9411, 1), (9432, 9412, 1)");
			stmt.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (9441, 9431, 1), (9442, 9432, 1)");
			stmt.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID) values "
					+ "(9451, 9441, 9423, 9424), (9452, 9442, 9423, 9424)");
		}
	}

	/**
	 * Also used mid-test to switch the session to another business unit.
	 */
	private static void startSession(long businessUnitID)
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		session.setBusinessUnit(new BusinessUnit(businessUnitID));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Creates an item with a fixed issue date of 2026-02-01 and returns the ID that create
	 * assigns.
	 */
	private static long storedItem(long wearerInventoryID, int sequence, boolean free) throws Exception
	{
		NonUniqueItem item = new NonUniqueItem(-1);
		item.setWearerInventory(new WearerInventory(wearerInventoryID));
		item.setSequenceNumber(sequence);
		item.setIssueDate(Date.valueOf("2026-02-01"));
		item.setFreeItem(free);
		return Main.getBean(IPDNonUniqueItem.class).create(item);
	}

	/**
	 * The bounds are customer numbers, not customer IDs: 401 selects customer 9411.
	 */
	private static RagInBatchSelectionDTO customers(long min, long max)
	{
		RagInBatchSelectionDTO selection = new RagInBatchSelectionDTO();
		selection.setMinCustomerNo(min);
		selection.setMaxCustomerNo(max);
		return selection;
	}

	@Test
	public void theItemsToRagAreCountedPerCustomerNumberOfTheCustomersTheBusinessUnitProcesses() throws Exception
	{
		IPDNonUniqueItem pd = Main.getBean(IPDNonUniqueItem.class);
		long flagged = storedItem(9451, 1, false);
		storedItem(9451, 2, false);
		storedItem(9452, 1, false);

		assertEquals(2, pd.getCountOfNonUniqueItemsToRag(customers(401, 401)));
		assertEquals(1, pd.getCountOfNonUniqueItemsToRag(customers(402, 402)));
		assertEquals(3, pd.getCountOfNonUniqueItemsToRag(new RagInBatchSelectionDTO()));

		// a garment flag narrows the count to the items flagged within the dates
		pd.updateFlag(flagged, 9461, Date.valueOf("2026-03-10"));
		RagInBatchSelectionDTO byFlag = customers(401, 402);
		byFlag.setFlag(new Flag(9461));
		byFlag.setFlagType(PDUniqueItem.FLAG_TYPE_GARMENT);
		byFlag.setMinFlagDate(Date.valueOf("2026-03-01"));
		byFlag.setMaxFlagDate(Date.valueOf("2026-03-31"));
		assertEquals(1, pd.getCountOfNonUniqueItemsToRag(byFlag));

		// another business unit processes none of them
		startSession(9402);
		assertEquals(0, pd.getCountOfNonUniqueItemsToRag(customers(401, 402)));
	}

	@Test
	public void aCustomersItemsAreAllFlaggedTogetherAndCountedFreeApartPerWearerLine() throws Exception
	{
		IPDNonUniqueItem pd = Main.getBean(IPDNonUniqueItem.class);
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// The row is inserted only when no row 18 exists, so the statement works whether or
			// not the database already holds it.
			stmt.execute("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID) select 18, 9462 from DUAL where not exists (select 1 from AUTOMATICFLAG where AUTOMATICFLAG_ID = 18)");
		}
		// The flag is looked up rather than assumed to be 9462, since an existing row 18 may link
		// another flag.
		long flagID = Main.getBean(IPDAutomaticFlag.class).getFlagID_LinkedToAutomaticFlag(18L);
		storedItem(9451, 1, false);
		storedItem(9451, 2, false);
		storedItem(9451, 3, true);
		storedItem(9452, 1, false);

		pd.updateNonUniqueItemFlagForCustomerID(9411, Date.valueOf("2026-04-01"));
		List<WearerInventory> lines = new ArrayList<WearerInventory>(Arrays.asList(new WearerInventory(9451), new WearerInventory(9452)));
		Map<Long, ArrayList<Integer>> counts = pd.getNoOfNonUniqueItemForReplacementFlag(lines, flagID);
		assertEquals(Arrays.asList(2, 1), counts.get(9451L));
		// Customer 9412 was not flagged, so its line yields an empty list.
		assertTrue(counts.get(9452L).isEmpty());

		// without a date the flag is taken off again
		pd.updateNonUniqueItemFlagForCustomerID(9411, null);
		assertTrue(pd.getNoOfNonUniqueItemForReplacementFlag(lines, flagID).get(9451L).isEmpty());
	}

	@Test
	public void aDecreaseTakesTheItemsIssuedFirst() throws Exception
	{
		IPDNonUniqueItem pd = Main.getBean(IPDNonUniqueItem.class);
		long[] ids = new long[3];
		String[] issued = { "2026-03-01", "2026-01-01", "2026-02-01" };
		for ( int i = 0; i < 3; i++ )
		{
			NonUniqueItem item = new NonUniqueItem(-1);
			item.setWearerInventory(new WearerInventory(9451));
			item.setSequenceNumber(i + 1);
			item.setIssueDate(Date.valueOf(issued[i]));
			ids[i] = pd.create(item);
		}

		// The issue dates are March, January and February; the limit of 2 returns the January item
		// and then the February item, so the items are ordered by issue date ascending.
		List<NonUniqueItem> oldest = pd.getAllNonUniqueItemsPerWearerInv(9451, 2);
		assertEquals(2, oldest.size());
		assertEquals(ids[1], oldest.get(0).getID());
		assertEquals(ids[2], oldest.get(1).getID());
	}
}
