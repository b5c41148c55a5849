package obvatia.dal.billing;

import static org.junit.Assert.assertEquals;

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
import obvatia.dal.Transaction;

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
		return Main.getBean(IPDRouteTransaction.class).create(rt);
	}

	@Test
	public void onlyTheApprovedPaymentsOfTheStopNotYetProcessedAreToApplyToItsInvoice() throws Exception
	{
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
		assertEquals(45.5, payments.get(0).getDoubleValue1(), 0.001);
	}
}
