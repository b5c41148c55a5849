/*
 * Checks the customer billing comment store through one flow on customer 81: create an invoice
 * comment (type 1) and a statement comment (type 2), load each by its type, filter by an active
 * date, change one and remove one. The test runs in a transaction that is ended with false after
 * it.
 */
package obvatia.dal.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.dal.Transaction;

public class PDCustomerBillingCommentTest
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

	private static CustomerBillingComment comment(long customerID, int type, String text, String start, String end)
	{
		CustomerBillingComment comment = new CustomerBillingComment(customerID);
		comment.setType(type);
		comment.setDescription(text);
		// A null start or end stays a null date, because Date.valueOf rejects null; the statement
		// comment below is created with neither.
		comment.setStartDate(start != null ? Date.valueOf(start) : null);
		comment.setEndDate(end != null ? Date.valueOf(end) : null);
		return comment;
	}

	@Test
	public void aCustomerKeepsOneInvoiceAndOneStatementCommentAndOnlyActiveOnesCountWhenAsked() throws Exception
	{
		IPDCustomerBillingComment pd = Main.getBean(IPDCustomerBillingComment.class);
		pd.create(comment(81, 1, "deliver at the back door", "2026-01-01", "2026-01-31"));
		pd.create(comment(81, 2, "statement to head office", null, null));

		assertEquals("deliver at the back door", pd.loadInvoiceComment(81).getDescription());
		assertEquals("statement to head office", pd.loadStatementComment(81).getDescription());
		assertNull(pd.loadInvoiceComment(82));

		// With the active flag true, a day inside the period finds the comment and the day after
		// its end finds none. With the flag false, that later day still finds it.
		assertEquals("deliver at the back door", pd.loadComment(81, 1, true, Date.valueOf("2026-01-15")).getDescription());
		assertNull(pd.loadComment(81, 1, true, Date.valueOf("2026-02-01")));
		assertEquals("deliver at the back door", pd.loadComment(81, 1, false, Date.valueOf("2026-02-01")).getDescription());

		CustomerBillingComment changed = pd.loadInvoiceComment(81);
		changed.setDescription("ring twice");
		pd.store(changed);
		assertEquals("ring twice", pd.loadInvoiceComment(81).getDescription());

		pd.removeCustomerBillingComment(81, 1);
		assertNull(pd.loadInvoiceComment(81));
		assertEquals("statement to head office", pd.loadStatementComment(81).getDescription());
	}
}
