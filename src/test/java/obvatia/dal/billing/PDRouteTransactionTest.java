/*
 * Checks two route transaction queries: the payments of a stop that are to apply to its invoice,
 * and the order transactions that the check-in screen lists for a route control. Transactions are
 * either created through the store on route control 8601 and stop 8602 or inserted by SQL. Each
 * test runs in a session of user profile 5 and language 1.
 */
package obvatia.dal.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.billing.IBillingMgr;
import obvatia.dal.Transaction;
import obvatia.util.SelectionCriteria;

public class PDRouteTransactionTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void rollBack()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/** A transaction of the type on stop 8602 of route control 8601. */
	private static long transaction(long type, int approvalStatus, int processStatus, double amount) throws Exception
	{
		RouteTransaction rt = new RouteTransaction();
		rt.setRouteControl(new RouteControl(8601));
		rt.setStop(new Stop(8602));
		rt.setRouteTransactionType(new RouteTransactionType(type));
		rt.setApprovalStatus(approvalStatus);
		rt.setProcessStatus(processStatus);
		rt.setDoubleValue1(amount);
		// Returns the ID the store gives the new transaction, which the first test compares with
		// the one found.
		return Main.getBean(IPDRouteTransaction.class).create(rt);
	}

	@Test
	public void onlyTheApprovedPaymentsOfTheStopNotYetProcessedAreToApplyToItsInvoice() throws Exception
	{
		// Only this first transaction should be found: type 752, approved (1), not processed (0).
		// Each of the other three differs from it in one value: approval 0, process status 1, or
		// type 751.
		long payment = transaction(752, 1, 0, 45.5);
		transaction(752, 0, 0, 10);
		transaction(752, 1, 1, 20);
		transaction(751, 1, 0, 30);

		InvoiceHeader invoice = new InvoiceHeader();
		invoice.setRouteControl(new RouteControl(8601));
		invoice.setStop(new Stop(8602));
		List<RouteTransaction> payments = Main.getBean(IPDRouteTransaction.class).getApplyPaymentTransactionsForRoute(invoice);
		assertEquals(1, payments.size());
		assertEquals(payment, payments.get(0).getID());
		// The amount 45.5 is carried in the transaction's first double value.
		assertEquals(45.5, payments.get(0).getDoubleValue1(), 0.001);
	}

	/** An order on the check-in without an old product line: it is handed without one. */
	@Test
	public void anOrderWithoutAnOldProductLineHasNoneOnTheCheckIn() throws Exception
	{
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// The type row is inserted only when ID 301 is missing, so the test runs whether or
			// not the database already has that row.
			stmt.execute("insert into ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, ROUTETRANSACTIONCATEGORY_ID) select 301, 2 from DUAL"
					+ " where not exists (select 1 from ROUTETRANSACTIONTYPE where ROUTETRANSACTIONTYPE_ID = 301)");
			// The transaction sets nothing beyond its ID, route control, type and approval status.
			stmt.execute("insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, APPROVALSTATUS) values (4405402, 4405401, 301, 0)");
		}
		SelectionCriteria conditions = new SelectionCriteria();
		conditions.addCondition("ROUTECONTROL_ID", SelectionCriteria.EQUAL, Long.valueOf(4405401L), SelectionCriteria.AND);
		// The condition limits the list to route control 4405401, so the one row inserted above is
		// the only one expected.
		ArrayList<?> orders = Main.getBean(IBillingMgr.class).getOrderTransactionsForCheckInScreen(conditions);

		assertEquals(1, orders.size());
		assertEquals(4405402, ((RouteTransaction) orders.get(0)).getID());
		assertNull(((RouteTransaction) orders.get(0)).getOldPlpc());
	}
}
