/*
 * Exercises five scan-history persistence beans by creating a row with each and reading it back
 * through its query methods: scans, issue history, out-of-circulation history, delivery scans and
 * ragged items. The two invoicing tests show that the invoice-line queries filter by business
 * unit, customer and a cut-off date. They also show that lines marked as invoiced drop out of
 * later queries. The server is started once for the class, and the transaction is ended after each
 * test.
 */
package obvatia.dal.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.Transaction;

public class ScanHistoryPDTest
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
	public void aSoilScanOfAStopIsKnownAsProcessed() throws Exception
	{
		IPDScan pd = Main.getBean(IPDScan.class);
		// The batch number is stored below as the string "55" but queried as the number 55, so the
		// lookup must match the two forms.
		assertFalse(pd.isPDASoilTransactionProcessed(55, "A100"));
		Scan scan = new Scan();
		scan.setUniqueItemLink(new UniqueItemLink(9001));
		scan.setPrimaryID("A100");
		scan.setTransactionType(new TransactionType(18));
		scan.setBatchnumber("55");
		scan.setScanTimestamp(Timestamp.valueOf("2026-03-02 10:00:00"));
		long id = pd.create(scan);
		assertTrue(pd.isPDASoilTransactionProcessed(55, "A100"));
		// The scan's timestamp lies between these two times: a time before it finds the scan and a
		// time after it does not, so the given time acts as a lower bound.
		assertTrue(pd.existsLaterScan(9001, Timestamp.valueOf("2026-03-01 10:00:00")));
		assertFalse(pd.existsLaterScan(9001, Timestamp.valueOf("2026-03-03 10:00:00")));
		Scan loaded = new Scan(id);
		pd.load(loaded);
		assertEquals("A100", loaded.getPrimaryID());
		assertEquals(18, loaded.getTransactionType().getID());
	}

	@Test
	public void issuesToChargeAreInvoicedOnce() throws Exception
	{
		IPDIssueHistory pd = Main.getBean(IPDIssueHistory.class);
		IssueHistory ih = new IssueHistory();
		ih.setCustomer(new Customer(701));
		ih.setInvoicedBusinessUnit(new BusinessUnit(3));
		ih.setWearerEmployment(new WearerEmployment(801));
		ih.setIssueStatus(1);
		ih.setQuantity(2);
		ih.setInCircDate(Date.valueOf("2026-02-01"));
		// create returns the new ID without setting it on the object, so it is set by hand.
		ih.setID(pd.create(ih));
		assertTrue(pd.hasIssueHistoryForEmployment(801));
		// The cut-off date lies after the line's in-circulation date, so exactly this one line is
		// returned.
		List<IssueHistory> lines = pd.getLinesToInvoice(new BusinessUnit(3), new Customer(701), Date.valueOf("2026-02-28"));
		assertEquals(1, lines.size());
		assertEquals(2, lines.get(0).getQuantity());
		pd.setLinesToInvoiced(lines, new InvoiceHeader(66));
		// After the lines are linked to invoice header 66, the same query is empty, so a line is
		// invoiced only once.
		assertTrue(pd.getLinesToInvoice(new BusinessUnit(3), new Customer(701), Date.valueOf("2026-02-28")).isEmpty());
	}

	@Test
	public void residualValueLinesAreChargedByChargeType() throws Exception
	{
		IPDOutOfCirculationHistory pd = Main.getBean(IPDOutOfCirculationHistory.class);
		OutOfCirculationHistory och = new OutOfCirculationHistory();
		och.setCustomer(new Customer(702));
		och.setProcessBusinessUnit(new BusinessUnit(3));
		och.setChargeType(3);
		och.setAmount(12.5);
		och.setOutOfCircDate(Timestamp.valueOf("2026-02-10 08:00:00"));
		och.setID(pd.create(och));
		List<Integer> types = new ArrayList<>();
		types.add(3);
		types.add(4);
		// One overload takes a list of charge types and the other a single type; the type-3 line
		// matches the list 3, 4 with true and is not found for type 2 with false.
		assertEquals(1, pd.getLinesToInvoice(new BusinessUnit(3), new Customer(702), Date.valueOf("2026-02-28"), types, true).size());
		assertTrue(pd.getLinesToInvoice(new BusinessUnit(3), new Customer(702), Date.valueOf("2026-02-28"), 2, false).isEmpty());
	}

	@Test
	public void aDeliveryScanOnAPackingNoteIsRestoredWhenTheNoteIsCancelled() throws Exception
	{
		IPDDeliveryScan pd = Main.getBean(IPDDeliveryScan.class);
		DeliveryScan ds = new DeliveryScan();
		ds.setUniqueItemLink(new UniqueItemLink(9100));
		ds.setCustomerLink(new CustomerLink(703));
		ds.setPackingNote(new PackingNote(4400));
		ds.setID(pd.create(ds));
		assertEquals(ds.getID(), pd.getDeliveryScanForPackingNoteAndUniqueItem(4400, 9100).getID());
		// The returned count is the number of delivery scans restored for note 4400, here the one
		// just created; after that the lookup by note and item gives null.
		assertEquals(1, pd.restoreAllForCancelPackingNote(4400, -1));
		assertEquals(null, pd.getDeliveryScanForPackingNoteAndUniqueItem(4400, 9100));
	}

	@Test
	public void aRaggedItemIsFoundByItsPrimaryOrSecondaryCode() throws Exception
	{
		IPDRaggedItem pd = Main.getBean(IPDRaggedItem.class);
		// An unknown code gives -1 from getUniqueItemID.
		assertEquals(-1, pd.getUniqueItemID("R-77"));
		RaggedItem ri = new RaggedItem();
		ri.setPrimaryID("R-77");
		ri.setSecondaryID("S-77");
		ri.setResValueCharged(4.5);
		long id = pd.create(ri);
		// getUniqueItemID finds the item by its secondary code as well, while
		// getRaggedItemIDByCode finds it by the primary code.
		assertEquals(id, pd.getUniqueItemID("S-77"));
		assertEquals(id, pd.getRaggedItemIDByCode("R-77"));
		// Searching secondary codes for the primary code gives 0, not -1, so these lookups use
		// different not-found values.
		assertEquals(0, pd.getRaggedItemIDbySecondaryIDIfExists("R-77"));
		RaggedItem loaded = new RaggedItem(id);
		pd.load(loaded);
		assertEquals(4.5, loaded.getResValueCharged(), 0.0001);
	}
}
