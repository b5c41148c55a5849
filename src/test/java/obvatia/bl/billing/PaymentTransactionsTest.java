/*
 * Lists payment transactions through BillingMgr.getAllPaymentTransactions using four boolean state
 * switches, and records open credits with processOpenCredit. Of the fixture rows, 20601 and 20602
 * have status 0, but only 20602 has a processed OPENCREDIT row; 20603 has status 2. Tear-down
 * rolls back, ends the session and deletes the processed rows before the transactions.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;

/** Imported payment transactions listed by their state; the rows are committed and removed again. */
public class PaymentTransactionsTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void insertRows() throws Exception
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		ServerSessionMgr.startNestedSession(session);
		BillingFixture.executeCommitted("insert into PAYMENTTRANSACTION (PAYMENTTRANSACTION_ID, STATUS) values (20601, 0)");
		BillingFixture.executeCommitted("insert into PAYMENTTRANSACTION (PAYMENTTRANSACTION_ID, STATUS) values (20602, 0)");
		BillingFixture.executeCommitted("insert into PAYMENTTRANSACTION (PAYMENTTRANSACTION_ID, STATUS) values (20603, 2)");
		// Marks 20602 as already processed, which moves it out of the first switch's list and into
		// the last switch's list.
		BillingFixture.executeCommitted("insert into PAYMENTTRANSACTIONPROCESSED (PAYMENTTRANSACTION_ID, ARITEMS, PROCESSTYPE) values (20602, 1, 'OPENCREDIT')");
	}

	@After
	public void removeRows() throws Exception
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		BillingFixture.executeCommitted("delete from PAYMENTTRANSACTIONPROCESSED where PAYMENTTRANSACTION_ID between 20600 and 20699");
		BillingFixture.executeCommitted("delete from PAYMENTTRANSACTION where PAYMENTTRANSACTION_ID between 20600 and 20699");
	}

	/**
	 * Keeps only ids from 20600 to 20699, in list order, so other rows in the database do not
	 * disturb the comparisons.
	 */
	private static List<Long> ids(List<?> transactions)
	{
		List<Long> ids = new ArrayList<>();
		for ( Object pt : transactions)
			if ( ((PaymentTransaction) pt).getID() >= 20600 && ((PaymentTransaction) pt).getID() < 20700 )
				ids.add(((PaymentTransaction) pt).getID());
		return ids;
	}

	@Test
	public void paymentTransactionsAreListedByTheirState() throws Exception
	{
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		// The first switch alone gives 20601 but not 20602; the last alone gives 20602; the fourth
		// alone gives 20603; setting three switches together returns the union.
		assertEquals(Arrays.asList(20601L), ids(billingMgr.getAllPaymentTransactions(null, true, false, false, false)));
		assertEquals(Arrays.asList(20602L), ids(billingMgr.getAllPaymentTransactions(null, false, false, false, true)));
		assertEquals(Arrays.asList(20603L), ids(billingMgr.getAllPaymentTransactions(null, false, false, true, false)));
		assertEquals(Arrays.asList(20601L, 20602L, 20603L), ids(billingMgr.getAllPaymentTransactions(null, true, false, true, true)));
	}

	@Test
	public void processedOpenCreditsAreKept() throws Exception
	{
		// The list mixes a PaymentTransaction and a bare Long id; both must get an OPENCREDIT row
		// with ARITEMSDUE set to the given text, with ARITEMS 1 for 20601 and 2 for 20603.
		Main.getBean(BillingMgr.class).processOpenCredit(null, new ArrayList<>(Arrays.asList(new PaymentTransaction(20601), 20603L)), "I20 open credit");

		assertEquals(Arrays.asList("20601 1 OPENCREDIT", "20603 2 OPENCREDIT"), BillingFixture.queryCommitted("select PAYMENTTRANSACTION_ID || ' ' || ARITEMS || ' ' || PROCESSTYPE"
				+ " from PAYMENTTRANSACTIONPROCESSED where PAYMENTTRANSACTION_ID in (20601, 20603) and ARITEMSDUE = 'I20 open credit' order by PAYMENTTRANSACTION_ID"));
	}

	@Test
	public void askingForNoStateListsNothing() throws Exception
	{
		// With every switch false, no test row is listed.
		assertTrue(ids(Main.getBean(BillingMgr.class).getAllPaymentTransactions(null, false, false, false, false)).isEmpty());
	}
}
