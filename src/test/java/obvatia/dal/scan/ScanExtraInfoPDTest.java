/*
 * Checks two persistence beans for extra scan data on the test server. The first test shows that a
 * history line's extra info is inserted once, and that later createOrStore calls with the same
 * history ID update that same row. The second shows that buffer info is looked up by its unique
 * item ID. The server is started once for the class, and the transaction is ended after each test.
 */
package obvatia.dal.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.scan.OutOfCircHistExtraInfo;
import obvatia.bl.scan.UniqueItemBufferInfo;
import obvatia.dal.Transaction;

public class ScanExtraInfoPDTest
{
	/**
	 * Runs once before any test, because every bean below is fetched from Main and needs the
	 * started server.
	 */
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
	public void theExtraInfoOfAHistoryLineIsCreatedOnceAndThenStored() throws Exception
	{
		IPDOutOfCircHistExtraInfo pd = Main.getBean(IPDOutOfCircHistExtraInfo.class);
		OutOfCircHistExtraInfo info = new OutOfCircHistExtraInfo();
		info.setOutOfCirculationHistoryID(7001);
		info.setRvChargeReasonCodeID(5);
		info.setForgivenessPercentage(25);
		// An info with no ID is expected to be inserted and to get a positive ID back on the same
		// object.
		pd.createOrStore(info);
		assertTrue(info.getID() > 0);

		OutOfCircHistExtraInfo again = new OutOfCircHistExtraInfo();
		again.setOutOfCirculationHistoryID(7001);
		again.setRvChargeReasonCodeID(6);
		again.setForgiveAmountSelected(true);
		again.setForgivenessAmount(12.5);
		// A new object with the same history ID 7001 receives the first object's ID, so
		// createOrStore matches on the history ID rather than inserting a second row.
		pd.createOrStore(again);
		assertEquals(info.getID(), again.getID());

		// Loading by that ID gives reason 6, the amount flag and 12.5, so the second call replaced
		// the first call's values.
		OutOfCircHistExtraInfo loaded = new OutOfCircHistExtraInfo(info.getID());
		pd.load(loaded);
		assertEquals(6, loaded.getRvChargeReasonCodeID());
		assertTrue(loaded.isForgiveAmountSelected());
		assertEquals(12.5, loaded.getForgivenessAmount(), 0.0001);
	}

	@Test
	public void theBufferInfoIsFoundByItsUniqueItem() throws Exception
	{
		IPDUniqueItemBufferInfo pd = Main.getBean(IPDUniqueItemBufferInfo.class);
		// Before create, the lookup for 8001 gives null rather than throwing.
		assertNull(pd.findUniqueItemBufferInfoForUniqueItemID(8001));
		UniqueItemBufferInfo info = new UniqueItemBufferInfo();
		info.setUniqueItemID(8001);
		info.setPlantID(1);
		info.setBufferCode("B1");
		info.setPosition("12");
		pd.create(info);
		UniqueItemBufferInfo found = pd.findUniqueItemBufferInfoForUniqueItemID(8001);
		assertEquals("B1", found.getBufferCode());
		assertEquals("12", found.getPosition());
		assertEquals(1, found.getPlantID());
	}
}
