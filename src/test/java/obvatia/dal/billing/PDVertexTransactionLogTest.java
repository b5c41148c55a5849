/*
 * Checks the Vertex transaction log store. A batch is to be skipped once one of its lines has
 * status 1, and error texts are written either to a single invoice line or to every line of a
 * batch. Lines are created and stored through the bean and read back through getCollection
 * filtered on BATCHID. Each test's rows are rolled back afterwards.
 */
package obvatia.dal.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.VertexTransactionLog;
import obvatia.dal.Transaction;
import obvatia.util.SelectionCriteria;

public class PDVertexTransactionLogTest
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
	 * Every line built here has type SALE, quantity 2 and extended price 10.5; only the batch,
	 * line item number and document number vary.
	 */
	private static VertexTransactionLog line(long batchID, int lineItemNumber, String documentNumber)
	{
		VertexTransactionLog log = new VertexTransactionLog();
		log.setBatchID(batchID);
		log.setLineItemNumber(lineItemNumber);
		log.setDocumentNumber(documentNumber);
		log.setTransactionType("SALE");
		log.setQuantity(2);
		log.setExtendedPrice(10.5);
		return log;
	}

	/**
	 * Scans the lines of one batch and returns the first one with the given item number, or null
	 * when the batch has no such line.
	 */
	private static VertexTransactionLog find(IPDVertexTransactionLog pd, long batchID, int lineItemNumber) throws Exception
	{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("BATCHID", batchID);
		ArrayList<VertexTransactionLog> lines = pd.getCollection(sc);
		for ( VertexTransactionLog log : lines)
			if ( log.getLineItemNumber() == lineItemNumber )
				return log;
		return null;
	}

	@Test
	public void aBatchIsSkippedOnceOneOfItsLinesIsSentOrExported() throws Exception
	{
		IPDVertexTransactionLog pd = Main.getBean(IPDVertexTransactionLog.class);
		pd.create(line(31, 1, "1001L"));
		VertexTransactionLog second = line(31, 2, "1001L");
		pd.create(second);
		// Two new lines without a status, so the batch is not skipped.
		assertFalse(pd.shouldSkipBatch(31));

		// Only the second line gets status 1, and store writes it back, which is enough to make
		// the whole batch skipped.
		second.setStatus(1);
		pd.store(second);
		assertTrue(pd.shouldSkipBatch(31));
		assertEquals(1, find(pd, 31, 2).getStatus());
		// The first line keeps its type, so storing the second line did not change it.
		assertEquals("SALE", find(pd, 31, 1).getTransactionType());
		// Batch 32 has no lines and is not skipped.
		assertFalse(pd.shouldSkipBatch(32));
	}

	@Test
	public void anErrorOfOneInvoiceLineStaysOnThatLineAndTheRootCauseGoesToTheWholeBatch() throws Exception
	{
		IPDVertexTransactionLog pd = Main.getBean(IPDVertexTransactionLog.class);
		pd.create(line(41, 1, "2001L"));
		pd.create(line(41, 2, "2001L"));
		pd.create(line(42, 1, "2002L"));

		pd.updateErrorTextForInvoiceAndLine(41, 2001, 2, "postal code unknown");
		assertNull(find(pd, 41, 1).getErrorText());
		assertEquals("postal code unknown", find(pd, 41, 2).getErrorText());

		pd.updateErrorCauseAndType(41, "service down", "ConnectException");
		assertEquals("service down", find(pd, 41, 1).getErrorText());
		assertEquals("ConnectException", find(pd, 41, 2).getRootException());
		assertNull(find(pd, 42, 1).getErrorText());
	}
}
