/*
 * Exercises the data-access beans for cleanroom batches, their customers, counts and contents, and
 * for active stock deliveries and repairs. Beans come from Main. Fixture rows are written with
 * ORSSql.update and objects through each bean's create, all on the current transaction, which
 * @After ends with false. No session is opened in this class, and each test uses its own block of
 * 988xx IDs.
 */
package obvatia.dal.ors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.scan.ActiveStockDelivery;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDActiveStockDelivery;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.dto.ors.DTOPackingNoteForCleanroomBatch;

public class ORSAndScanPDsTest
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
	public void aBatchCustomerIsFoundAgainAndGivesTheRouteAndDateOfItsItems() throws Exception
	{
		// The batch number goes in as the literal '4711'; the DTO read later returns it as the int
		// 4711.
		ORSSql.update("insert into CLEANROOMBATCH (CLEANROOMBATCH_ID, CLEANROOMBATCHNUMBER) values (98801, '4711')");
		// Unique item 98802 stands at distribution point 98803, the point the batch customer below
		// is given, and carries product 98804, the product link used for the count row later.
		ORSSql.update("insert into UNIQUEITEM (UNIQUEITEM_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (98802, 98803, 98804)");
		IPDCleanroomBatchCustomer pd = Main.getBean(IPDCleanroomBatchCustomer.class);
		Date date = Date.valueOf("2026-03-02");
		CleanroomBatchCustomer customer = new CleanroomBatchCustomer();
		customer.setCleanroomBatch(new CleanroomBatch(98801));
		customer.setDistributionPoint(new DistributionPoint(98803));
		customer.setDeliveryDate(date);
		customer.setDeliveryRoute(new Route(98805));
		// Before create no matching row exists, so getUnique answers -1; after create it finds the
		// new row from the customer's fields and returns the ID create returned.
		assertEquals(-1, pd.getUnique(customer));
		long id = pd.create(customer);
		assertEquals(id, pd.getUnique(customer));

		List<DTOPackingNoteForCleanroomBatch> open = pd.getDeliveryDateAndRouteForCleanroomBatch(98801);
		assertEquals(1, open.size());
		assertEquals(4711, open.get(0).getCleanroomBatchCustomer().getCleanroomBatch().getCleanRoomBatchNumber());
		assertEquals(1, pd.getDeliveryDateAndRouteForCleanroomBatchList(98803, date).size());
		// The item reaches the batch customer through distribution point 98803, giving a map from
		// delivery date 2026-03-02 to route 98805.
		Map<Date, Long> routeAndDate = pd.getRouteAndDateForUniqueItem(98801, new UniqueItem(98802));
		assertEquals(Long.valueOf(98805), routeAndDate.get(date));

		IPDCleanroomBatchCountContent pdCount = Main.getBean(IPDCleanroomBatchCountContent.class);
		// Without any count row the count bean answers null rather than an empty map. Once a count
		// of 3 for product link 98804 is attached to the customer, the same item resolves to route
		// 98805.
		assertNull(pdCount.getRouteAndDateForUniqueItem(98801, new UniqueItem(98802)));
		CleanroomBatchCountContent count = new CleanroomBatchCountContent();
		count.setCleanroomBatchCustomer(new CleanroomBatchCustomer(id));
		count.setProductLink(new ProductLink(98804));
		count.setQuantity(3);
		pdCount.create(count);
		// create fills the object's own ID, which getUnique must then find again.
		assertEquals(count.getID(), pdCount.getUnique(count));
		assertTrue(pdCount.areStillRecordsForCleanroomBatchCustomer(id));
		assertEquals(Long.valueOf(98805), pdCount.getRouteAndDateForUniqueItem(98801, new UniqueItem(98802)).get(date));
	}

	@Test
	public void zeroActiveStockDeliveriesAreRemovedAfterTheReset() throws Exception
	{
		IPDActiveStockDelivery pd = Main.getBean(IPDActiveStockDelivery.class);
		ActiveStockDelivery asd = new ActiveStockDelivery();
		asd.setRouteControl(new obvatia.bl.billing.RouteControl(98811));
		asd.setCustomer(new Customer(98812));
		asd.setQuantityRequested(5);
		// The returned ID is used both to load the row back and to count it after the two calls
		// below.
		long id = pd.create(asd);
		ActiveStockDelivery loaded = new ActiveStockDelivery(id);
		pd.load(loaded);
		assertEquals(5, loaded.getQuantityRequested());
		pd.updateQuantityRequested(98811);
		pd.removeAllZeroQuantities(98811);
		// Both calls take route control 98811, and the row created with 5 requested is expected to
		// be gone afterwards.
		assertEquals(0, ORSSql.queryLong("select count(*) from ACTIVESTOCKDELIVERY where ACTIVESTOCKDELIVERY_ID = ?", id));
	}

	@Test
	public void aRepairIsFoundForItsOutOfCirculationUntilItIsInvoiced() throws Exception
	{
		IPDRepairHistory pd = Main.getBean(IPDRepairHistory.class);
		RepairHistory repair = new RepairHistory();
		repair.setCustomer(new Customer(98821));
		repair.setRepairType(new RepairType(98822));
		repair.setPrimaryID("P98823");
		repair.setYear(2026);
		repair.setWeek(10);
		repair.setDay(2);
		repair.setStatus(1);
		repair.setQuantity(1);
		repair.setBusinessUnit(new BusinessUnit(98824));
		// 86400000 ms is one day, so the repair dates from yesterday, before the date passed to
		// getLinesToInvoice.
		repair.setRepairDate(new Timestamp(System.currentTimeMillis() - 86400000L));
		pd.create(repair);
		// The out-of-circulation record carries the same customer, primary ID and year, week and
		// day as the repair, and is looked up with the repair's type 98822.
		obvatia.bl.scan.OutOfCirculationHistory ooc = new obvatia.bl.scan.OutOfCirculationHistory();
		ooc.setCustomer(new Customer(98821));
		ooc.setPrimaryID("P98823");
		ooc.setOutOfCircYear(2026);
		ooc.setOutOfCircWeek(10);
		ooc.setOutOfCircDay(2);
		assertEquals(repair.getID(), pd.getRepairHistoryForOutOfCirculation(ooc, 98822, false, false).getID());
		List<RepairHistory> lines = pd.getLinesToInvoice(new BusinessUnit(98824), new Customer(98821), new Date(System.currentTimeMillis()));
		assertEquals(1, lines.size());
		InvoiceHeader header = new InvoiceHeader();
		header.setID(98825);
		// Once the repair is marked invoiced under header 98825, the out-of-circulation search
		// returns null and the lines to invoice come back empty.
		pd.setLinesToInvoiced(Arrays.asList(repair), header);
		assertNull(pd.getRepairHistoryForOutOfCirculation(ooc, 98822, false, false));
		// assertFalse on the negation requires the list to be empty.
		assertFalse(!pd.getLinesToInvoice(new BusinessUnit(98824), new Customer(98821), new Date(System.currentTimeMillis())).isEmpty());
	}

	@Test
	public void aBatchKeepsItsNumberStatusAndDates() throws Exception
	{
		IPDCleanroomBatch pd = Main.getBean(IPDCleanroomBatch.class);
		CleanroomBatch batch = new CleanroomBatch();
		// 98831 bounds the maximum batch number only from below, since other batches may hold
		// higher numbers; hence >= rather than equality.
		batch.setCleanRoomBatchNumber(98831);
		batch.setInternalCart(new obvatia.bl.ors.Cart(98832));
		long id = pd.create(batch);
		assertEquals(98831, pd.getNumber(id));
		assertTrue(pd.getMaxBatchNumber() >= 98831);
		pd.updateCleanroomBatchStatusToCompleted(Arrays.asList(id));
		pd.setCompletionDate(batch);
		pd.storeWashCycleNumber(id, "W1");
		CleanroomBatch loaded = new CleanroomBatch(id);
		pd.loadInfo(loaded);
		// loadInfo is expected to show status 2 after the completion update, together with the
		// stored wash cycle number and the cart set at creation.
		assertEquals(2, loaded.getBatchStatus());
		assertEquals("W1", loaded.getWashCycleNumber());
		assertEquals(98832, loaded.getInternalCart().getID());
		pd.clearInternalCartForCleanroomBatch(loaded);
		// No treatment scan, ragged item, unique-item loss or emblem line was set up, so each of
		// these queries expects 0 or an empty list.
		assertEquals(0, pd.findTreatmentScanForCleanroomBatch(loaded));
		assertTrue(pd.getCleanroomBatchForRaggedItem(98833).isEmpty());
		assertTrue(pd.findCleanroomBatchForUIAndStatus(2, "X98834").isEmpty());
		assertTrue(Main.getBean(obvatia.dal.scan.IPDUniqueItemLoss.class).getUniqueItemLossToDirectInvoice(98835, new Date(System.currentTimeMillis()), false, 0).isEmpty());
		assertTrue(Main.getBean(obvatia.dal.scan.IPDEmblemHistory.class).getLinesToInvoice(new BusinessUnit(1), new Customer(98835), new Date(System.currentTimeMillis())).isEmpty());
	}

	@Test
	public void batchContentRowsAnswerTheirQueries() throws Exception
	{
		// Item 98841 is at distribution point 98842, while the batch customer below has none; the
		// content row alone ties item, batch 98844 and customer together.
		ORSSql.update("insert into UNIQUEITEM (UNIQUEITEM_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (98841, 98842, 98843)");
		IPDCleanroomBatchCustomer pdCustomer = Main.getBean(IPDCleanroomBatchCustomer.class);
		CleanroomBatchCustomer customer = new CleanroomBatchCustomer();
		customer.setCleanroomBatch(new CleanroomBatch(98844));
		customer.setDeliveryDate(Date.valueOf("2026-04-01"));
		customer.setDeliveryRoute(new Route(98845));
		long customerID = pdCustomer.create(customer);
		IPDCleanroomBatchContent pd = Main.getBean(IPDCleanroomBatchContent.class);
		obvatia.bl.ors.CleanroomBatchContent content = new obvatia.bl.ors.CleanroomBatchContent();
		content.setCleanroomBatch(new CleanroomBatch(98844));
		content.setCleanroomBatchCustomer(new CleanroomBatchCustomer(customerID));
		content.setUniqueItem(new UniqueItem(98841));
		content.setInscanRecord(new obvatia.bl.scan.Scan(98846));
		pd.create(content);
		// Only an inscan record was set on the content row, so the inscan check holds and the
		// outscan check does not.
		assertTrue(pd.existsInscanRecordForCurrentBatch(98844, 98841));
		assertFalse(pd.existsOutscanRecordForCurrentBatch(98844, 98841));
		assertTrue(pd.areStillRecordsForCleanroomBatchCustomer(customerID));
		// Both route lookups resolve item 98841 in batch 98844 to route 98845 for 2026-04-01, with
		// only the content row above linking them.
		assertEquals(Long.valueOf(98845), pd.getRouteAndDateForUniqueItem(98844, new UniqueItem(98841)).get(Date.valueOf("2026-04-01")));
		assertEquals(Long.valueOf(98845), pd.getRouteAndDateForUniqueItemWithSameProductSizeFM(98844, new UniqueItem(98841)).get(Date.valueOf("2026-04-01")));
		obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
		// The criteria name batch 98844, which holds exactly the one content row created above.
		sc.addCondition("CLEANROOMBATCH", 1, 98844L, 9);
		assertEquals(1, pd.getCollectionForTreatmentBatchContent(sc).size());
		assertTrue(pd.getFlagsForCleanroomBatchContent(content).isEmpty());
		assertTrue(pd.getCleanroomBatchCustomerForRaggedItem(98847, 98844).isEmpty());
		pd.clearOutscanRecordIDForUniqueItem(98841, 98844);
		pd.deleteCleanroomBatchContentForUniqueItem(98841, 98848);
		// After the clear and delete calls, the undo-outscan lookup for item 98841 is expected to
		// find nothing.
		assertNull(pd.getInfoForUndoOutscanPerCust(new obvatia.dto.scan.DTOUniqueItemForUndoOutScan(98841)));
	}
}
