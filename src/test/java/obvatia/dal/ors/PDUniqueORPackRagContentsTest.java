/*
 * Creates a row tying a unique OR pack content to a ragged item, then checks that it is found by
 * the ragged item and that deleting by both IDs removes it. No session is started; the transaction
 * is ended with false after the test.
 */
package obvatia.dal.ors;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.ors.UniqueORPackContents;
import obvatia.bl.ors.UniqueORPackRagContents;
import obvatia.bl.scan.RaggedItem;
import obvatia.dal.Transaction;

public class PDUniqueORPackRagContentsTest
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
	public void aCreatedRowIsFoundAndDeletedByItsRaggedItem() throws Exception
	{
		IPDUniqueORPackRagContents pd = Main.getBean(IPDUniqueORPackRagContents.class);
		UniqueORPackRagContents contents = new UniqueORPackRagContents();
		contents.setUniqueORPackContents(new UniqueORPackContents(48820));
		contents.setRaggedItem(new RaggedItem(48821));
		pd.create(contents);
		assertEquals(1, pd.getAllUniqueORPackRagContentsForRaggedItem(48821).size());
		// Deletion takes the pack content ID and the ragged item ID, so the lookup afterwards
		// finds none.
		pd.deleteORPackRagContentsForRaggedItem(48820, 48821);
		assertEquals(0, pd.getAllUniqueORPackRagContentsForRaggedItem(48821).size());
	}
}
