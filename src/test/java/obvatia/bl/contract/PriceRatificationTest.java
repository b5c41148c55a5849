/*
 * Tests the ratification of general wash prices in ContractMgr, plus one row helper for customer
 * sales prices. Before each test, a session for user 7 is started and a general price list in
 * currency 21302 is committed with two products and three prices. Prices 21311 and 21312 wait for
 * ratification, having no start date but a ratification start date. Price 21313 is already in
 * force from 2026-01-05. Because the manager commits, the seed rows are committed too, and after
 * each test they are deleted explicitly and that deletion is committed, following a rollback of
 * any leftover work.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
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
import obvatia.dto.customer.DTOPriceRatification;

/** New general prices wait for ratification: confirmed they start on their ratification date, rejected they go. The manager commits. */
public class PriceRatificationTest
{
	/**
	 * These ids link the seed rows, the manager's lookups and the cleanup deletes. CURRENCY is the
	 * price list's currency, which the dialog query filters on.
	 */
	private static final long PRICE_LIST = 21301, CURRENCY = 21302;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
		execute("insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, PRICETYPE, USAGE, ACTIVE, CURRENCY_ID) values (" + PRICE_LIST + ", 'I21PR', 1, 1, 'Y', " + CURRENCY + ")",
				"insert into PRODUCT (PRODUCT_ID, CODE) values (21321, 'I21P1'), (21322, 'I21P2')",
				"insert into GENERALWASHPRICE (GENERALWASHPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, PRICE, STARTDATE, RATIFICATIONSTARTDATE) values "
						+ "(21311, " + PRICE_LIST + ", 21321, 1.5, null, DATE '2027-01-04'), (21312, " + PRICE_LIST + ", 21322, 2.5, null, DATE '2027-01-11'), "
						+ "(21313, " + PRICE_LIST + ", 21322, 2.0, DATE '2026-01-05', null)");
		// The seed rows must be committed before the manager runs, because the manager commits its
		// own work.
		Transaction.end(true);
	}

	@After
	public void removeData() throws Exception
	{
		// Pending work is rolled back before the seed rows are deleted, with the prices deleted
		// before the products and the price list that they reference.
		Transaction.end(false);
		execute("delete from GENERALWASHPRICE where GENERALPRICELIST_ID = " + PRICE_LIST, "delete from PRODUCT where PRODUCT_ID in (21321, 21322)",
				"delete from GENERALPRICELIST where GENERALPRICELIST_ID = " + PRICE_LIST);
		Transaction.end(true);
		ServerSessionMgr.endNestedSession();
	}

	private static void execute(String... sqls) throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			for ( String sql : sqls)
				st.executeUpdate(sql);
		}
	}

	@Test
	public void aConfirmedPriceStartsOnItsRatificationDateAndARejectedOneIsGone() throws Exception
	{
		ContractMgr mgr = Main.getBean(ContractMgr.class);
		// Only 21311 and 21312 are returned, because 21313 already has a start date. The test
		// relies on I21P1's price coming first in the list.
		List<DTOPriceRatification> waiting = mgr.getGeneralPricesForRatificationDialog(1, PRICE_LIST, CURRENCY);
		assertEquals("only the prices waiting for ratification", 2, waiting.size());
		assertEquals("I21P1", waiting.get(0).getProductCode());
		// Passing currency 1 instead of the list's currency 21302 yields no prices at all.
		assertTrue("another currency's prices are not shown", mgr.getGeneralPricesForRatificationDialog(1, PRICE_LIST, 1).isEmpty());

		// The first waiting price is confirmed and the second is deleted, each in a call of its
		// own.
		mgr.confirmRatificationForGeneralPrices(Arrays.asList(waiting.get(0)));
		mgr.deleteGeneralPricesForRatification(Arrays.asList(waiting.get(1)));
		try (ResultSet rs = Transaction.getConnection().createStatement()
				.executeQuery("select STARTDATE, RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID from GENERALWASHPRICE where GENERALWASHPRICE_ID = 21311"))
		{
			assertTrue(rs.next());
			// The confirmed price now starts on its former ratification date. That ratification
			// date is cleared, and the session's user 7 is recorded as the ratifying user.
			assertEquals(Date.valueOf("2027-01-04"), rs.getDate(1));
			assertNull(rs.getDate(2));
			assertEquals(7, rs.getLong(3));
		}
		// After the calls, only 21311 and 21313 remain in the list, which means the rejected 21312
		// row was deleted.
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery("select GENERALWASHPRICE_ID from GENERALWASHPRICE where GENERALPRICELIST_ID = " + PRICE_LIST
				+ " order by GENERALWASHPRICE_ID"))
		{
			assertTrue(rs.next());
			assertEquals(21311, rs.getLong(1));
			assertTrue(rs.next());
			assertEquals("the price already in force stays", 21313, rs.getLong(1));
			assertTrue(!rs.next());
		}
		// Once both waiting prices have been handled, the dialog has nothing left to show.
		assertTrue(mgr.getGeneralPricesForRatificationDialog(1, PRICE_LIST, CURRENCY).isEmpty());
	}

	@Test
	public void aCustomerSalesPriceRowShowsTheDateThePriceWaitsToStartOn() throws Exception
	{
		// A customer sales price that has no start date and waits to start on 2027-02-01.
		execute("insert into CUSTOMERSALESPRICE (CUSTOMERSALESPRICE_ID, CUSTOMER_ID, PRODUCT_ID, STARTDATE, PRICE, RATIFICATIONSTARTDATE) values (46201, 46201, 21321, null, 3.5,"
				+ " DATE '2027-02-01')");
		try
		{
			obvatia.bl.customer.CustomerSalesPrice price = new obvatia.bl.customer.CustomerSalesPrice(46201);
			Main.getBean(obvatia.dal.customer.IPDCustomerSalesPrice.class).loadInfo(price);
			// In the mapped table row, index 4 holds the start date and index 6 holds the
			// ratification start date.
			List<?> row = new obvatia.bl.customer.CustomerSalesPriceTableRowHelper(null, "*", new Language(1), false, true, false).mapObjectToRow(price);
			assertNull("start date", row.get(4));
			assertEquals("ratification start date", Date.valueOf("2027-02-01"), row.get(6));
		}
		finally
		{
			execute("delete from CUSTOMERSALESPRICE where CUSTOMERSALESPRICE_ID = 46201");
		}
	}
}
