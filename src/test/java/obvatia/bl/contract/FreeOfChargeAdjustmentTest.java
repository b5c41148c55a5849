/*
 * Checks the contract manager's free of charge adjustment calls against rows committed before each
 * test: one customer with two distribution points, another customer with one, adjustments on all
 * three points, and two consecutive yearly contract links for the first customer. Each test opens
 * a nested session before the inserts and commits them, so the manager's own transactions can read
 * the rows. Afterwards the open transaction is rolled back, the rows are deleted in the reverse of
 * their insert order and committed, and only then is the session ended.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

/**
 * Free of charge adjustments of a customer's product at its distribution points, through the
 * contract manager: loading one, the dialog's checks and the customer's product line's free
 * quantity after one is made. The rows are committed for the manager and removed afterwards.
 */
public class FreeOfChargeAdjustmentTest
{
	private static final long CUSTOMER = 21641, OTHER_CUSTOMER = 21642, PLPD1 = 21611, PLPD2 = 21612;

	/**
	 * Started once for the class; every test needs the server for Main.getBean and Transaction.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		// The session must be pushed before the inserts so that the data access and the manager
		// calls both run under language 1 and profile 7.
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
		// Adjustment 21654 with quantity 9 sits on the other customer's point, so the first test
		// can tell whether the recomputation stays inside one customer.
		execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, CODE, CUSTOMER_ID) values (21601, 'I21B1', " + CUSTOMER + "), (21602, 'I21B2', " + CUSTOMER
				+ "), (21603, 'I21B3', " + OTHER_CUSTOMER + ")",
				"insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (" + PLPD1 + ", 21601, 21621), (" + PLPD2
						+ ", 21602, 21621), (21613, 21603, 21621)",
				"insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, QTYFREEOFCHARGE) values (21631, " + CUSTOMER + ", 21621, 0), (21632, "
						+ OTHER_CUSTOMER + ", 21621, 0)",
				"insert into FREEOFCHARGEADJUSTMENT (FREEOFCHARGEADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTTYPE, ADJUSTMENTDATE, QUANTITY) values "
						+ "(21651, " + PLPD1 + ", 1, DATE '2026-03-01', 3), (21652, " + PLPD2 + ", 2, DATE '2026-04-01', 2), (21653, " + PLPD1 + ", 1, DATE '2026-05-01', 4), "
						+ "(21654, 21613, 1, DATE '2026-03-01', 9)",
				"insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, EXPIRATIONDATE) values (21661, 21671, " + CUSTOMER
						+ ", DATE '2025-01-01', DATE '2025-12-31'), (21662, 21672, " + CUSTOMER + ", DATE '2026-01-01', DATE '2026-12-31')");
		// Committed here because the manager reads the rows in transactions of its own and would
		// not see uncommitted ones.
		Transaction.end(true);
	}

	@After
	public void removeData() throws Exception
	{
		// Rolls back whatever a failed test left open, so the deletes start in a fresh
		// transaction.
		Transaction.end(false);
		// The deletes run in the reverse of the insert order: contract links and adjustments
		// first, distribution points last.
		execute("delete from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID in (21661, 21662)",
				"delete from FREEOFCHARGEADJUSTMENT where FREEOFCHARGEADJUSTMENT_ID between 21650 and 21659",
				"delete from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID in (21631, 21632)",
				"delete from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID between 21611 and 21613",
				"delete from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID between 21601 and 21603");
		Transaction.end(true);
		// Ended only after the commit, so the cleanup still runs under the test's session.
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Runs the statements in order on one Statement in the thread's current transaction without
	 * committing; if one fails it throws and the rest are skipped.
	 */
	private static void execute(String... sqls) throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			for ( String sql : sqls)
				st.executeUpdate(sql);
		}
	}

	/**
	 * Answers the first column of the first row; with no row, next() is false and getLong throws a
	 * SQLException.
	 */
	private static long queryLong(String sql) throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	public void anAdjustmentMadeInTheDialogSetsTheFreeQuantityOfItsCustomersProductLineOnly() throws Exception
	{
		IContractMgr mgr = Main.getBean(IContractMgr.class);
		// Adjustment 21652 is the type 2, quantity 2 row on PLPD2; the asserts show the loaded
		// object carries the row's values.
		FreeOfChargeAdjustment fca = (FreeOfChargeAdjustment) mgr.getFreeOfChargeAdjustment(21652);
		assertEquals(PLPD2, fca.getProductListPerDistributionPoint().getID());
		assertEquals(2, fca.getAdjustmentType());
		assertEquals(2, fca.getQuantity());

		// The expected sum on 21631 takes in type 1 and type 2 adjustments alike, from both of the
		// customer's points.
		mgr.actionsAfterCreateFromDialog(fca);

		// the adjustments on both distribution points of the customer: 3 + 2 + 4
		assertEquals(9, queryLong("select QTYFREEOFCHARGE from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 21631"));
		// Still 0, although the other customer's point holds an adjustment of 9 for the same
		// product.
		assertEquals(0, queryLong("select QTYFREEOFCHARGE from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 21632"));
	}

	@Test
	public void theDialogsChecksFindTheOtherAdjustmentOfTheTypeAndTheReferenceContractsExpiration() throws Exception
	{
		IContractMgr mgr = Main.getBean(IContractMgr.class);
		// With 0 the test expects 21653 of PLPD1's two type 1 adjustments; passing 21653 as the
		// third argument yields 21651, so that argument names an adjustment to leave out.
		assertEquals(21653, mgr.getFreeOfChargeAdjustment(1, PLPD1, 0).getID());
		assertEquals(21651, mgr.getFreeOfChargeAdjustment(1, PLPD1, 21653).getID());
		// No type 4 adjustment exists on PLPD1, and the test expects null rather than an
		// exception.
		assertNull(mgr.getFreeOfChargeAdjustment(4, PLPD1, 0));

		// 20260301 is the date of PLPD1's type 1 adjustment 21651; PLPD2 has an adjustment on
		// 20260401, but it is of type 2, so the answer is false.
		assertTrue(mgr.existsFreeOfChargeAdjustmentType1or4(20260301, PLPD1));
		assertFalse(mgr.existsFreeOfChargeAdjustmentType1or4(20260401, PLPD2));

		// The date picks the contract link whose period holds it: 20260301 lies in the second
		// link, ending 20261231, and 20250601 in the first, ending 20251231; 20240101 lies in
		// neither, which the test expects to give -999.
		assertEquals(20261231, mgr.getExpirationDateOfReferenceContract(20260301, PLPD1));
		assertEquals(20251231, mgr.getExpirationDateOfReferenceContract(20250601, PLPD2));
		assertEquals(-999L, mgr.getExpirationDateOfReferenceContract(20240101, PLPD1));
	}
}
