/*
 * Checks lookups on the status bean: loading by status type and code, the description in a given
 * language, equality by id, the no-data failure for an unknown code, and the status list for the
 * route assistant. byTypeAndCode sets type and code on a fresh Status, and loadByUniqueIndex fills
 * in the rest on that same object.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.dal.Transaction;
import obvatia.exceptions.NoDataFoundException;

public class PDStatusTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// The description row is inserted once for the whole class, and its transaction is ended
		// with true, whereas each test's @After ends with false.
		Connection con = Transaction.getConnection();
		con.createStatement().execute("insert into STATUS_DESC (STATUS_ID, LANGUAGE_ID, DESCRIPTION) values (139, 1, 'Processed')");
		Transaction.end(true);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
	}

	private static Status byTypeAndCode(String type, String code) throws Exception
	{
		Status status = new Status();
		status.setStatusType(type);
		status.setCode(code);
		// The result comes through the passed status, not a return value. When no row matches,
		// loadByUniqueIndex throws NoDataFoundException.
		Main.getBean(IPDStatus.class).loadByUniqueIndex(status);
		return status;
	}

	@Test
	public void aStatusIsFoundByTypeAndCodeWithItsDescriptions() throws Exception
	{
		Status processed = byTypeAndCode("WN", "30");
		assertEquals(139, processed.getID());
		assertEquals("Processed", processed.getDescription(new Language(1)).getDescription());
		// statuses are compared by id, as the ticket processing does
		assertEquals(new Status(139), processed);
		// Code 40 under the same type WN loads a status that is not equal to status 139.
		assertNotEquals(byTypeAndCode("WN", "40"), processed);
	}

	@Test
	public void anUnknownCodeIsNoData() throws Exception
	{
		try
		{
			// If the lookup returns normally, fail ends the test. Only NoDataFoundException is
			// caught and let pass.
			byTypeAndCode("WN", "99");
			fail("an unknown status must not load");
		}
		catch (NoDataFoundException e)
		{
			// expected
		}
	}

	@Test
	public void theRouteAssistantGetsTheDeliveryNoteInvoiceAndItemStatusesOnly() throws Exception
	{
		// Passing null still yields a list that holds the PN and UI statuses. The loop checks that
		// every returned status has type PN, IN or UI, so the WN status 139 is absent.
		List<Status> statuses = Main.getBean(IPDStatus.class).retrieveStatusListForRA(null);
		assertTrue(statuses.contains(byTypeAndCode("PN", "10")));
		assertTrue(statuses.contains(byTypeAndCode("UI", "20")));
		assertFalse(statuses.contains(new Status(139)));
		for (Status status : statuses)
			assertTrue(Arrays.asList("PN", "IN", "UI").contains(status.getStatusType()));
	}
}
