/*
 * Tests the per-customer price list persistence bean, fetched with Main.getBean, against the
 * database of the test server. Before each test a nested session is opened with language 1 and
 * user profile 7. Each test writes rows, either as raw SQL through execute or through the bean's
 * create, and then checks the bean's lookups. These cover whether a product is priced in a
 * customer's active lists, which list of a price type runs on a date, the first unused priority,
 * and the master-account inheritance flag. The After method ends the transaction and the nested
 * session.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDPriceListPerCustomerTest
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
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
	}

	/**
	 * Ends the transaction with false, then closes the nested session, the reverse of the order
	 * startSession set up.
	 */
	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Runs the statements in the given order on the current Transaction's connection, the one the
	 * bean reads, so its lookups in the same test see the rows. The first failing statement throws
	 * and skips the rest, and try-with-resources closes the Statement either way.
	 */
	private static void execute(String... statements) throws Exception
	{
		try ( Statement st = Transaction.getConnection().createStatement() )
		{
			for ( String sql : statements )
				st.executeUpdate(sql);
		}
	}

	/**
	 * Builds an unsaved list with ID -1; create stores it and returns the new ID. A null general
	 * list ID leaves the general list null, which makes it the customer's own list, as the last
	 * test's check on a loaded own list shows. Date.valueOf only accepts yyyy-[m]m-[d]d strings.
	 */
	private static PriceListPerCustomer newList(long customerID, int priceType, Long generalPriceListID, int priority, String from, String until)
	{
		PriceListPerCustomer plc = new PriceListPerCustomer(-1);
		plc.setCustomer(new Customer(customerID));
		plc.setPriceType((short) priceType);
		plc.setGeneralPriceList(generalPriceListID == null ? null : new GeneralPriceList(generalPriceListID));
		plc.setPriority((short) priority);
		plc.setDateActive(Date.valueOf(from));
		plc.setDateInactive(Date.valueOf(until));
		return plc;
	}

	@Test
	public void aProductIsFoundInTheCustomersActivePriceListsThatPriceIt() throws Exception
	{
		// General list 9901 is active and prices product 9921 in size 9922 and finishing 9923.
		// List 9902 is marked 'N' and prices product 9924. Wash list 9903 prices product 9925.
		execute("insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, ACTIVE) values (9901, 'PLC-RENT', 'Y'), (9902, 'PLC-OFF', 'N'), (9903, 'PLC-WASH', 'Y')",
				"insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, PRICE) values "
						+ "(9911, 9901, 9921, 9922, 9923, DATE '2026-01-01', 2), (9912, 9902, 9924, 9922, 9923, DATE '2026-01-01', 2)",
				"insert into GENERALWASHPRICE (GENERALWASHPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, PRICE) values "
						+ "(9913, 9903, 9925, 9922, 9923, DATE '2026-01-01', 1)");
		IPDPriceListPerCustomer pd = Main.getBean(IPDPriceListPerCustomer.class);
		pd.create(newList(9931, 2, 9901L, 1, "2026-01-01", "9999-12-31"));
		pd.create(newList(9931, 2, 9902L, 2, "2026-01-01", "9999-12-31"));
		// the wash list ended: its products are no longer the customer's
		pd.create(newList(9931, 1, 9903L, 1, "2020-01-01", "2021-01-01"));

		assertTrue(pd.isProductDefinedInPriceListPerCustomer(9931, 9921, 9922, 9923));
		// Passing -1 for size and finishing still matches 9921, so -1 leaves that part of the key
		// unchecked.
		assertTrue(pd.isProductDefinedInPriceListPerCustomer(9931, 9921, -1, -1));
		assertFalse("another size", pd.isProductDefinedInPriceListPerCustomer(9931, 9921, 9926, 9923));
		assertFalse("another customer", pd.isProductDefinedInPriceListPerCustomer(9932, 9921, 9922, 9923));
		// 9924 is priced only in 9902, which is linked to the customer but marked inactive, so the
		// lookup skips it.
		assertFalse("priced in an inactive general list", pd.isProductDefinedInPriceListPerCustomer(9931, 9924, 9922, 9923));
		assertFalse("priced in an ended list", pd.isProductDefinedInPriceListPerCustomer(9931, 9925, 9922, 9923));
	}

	@Test
	public void theListOfAPriceTypeRunningOnADateIsTheCustomersOwnOrTheGeneralOne() throws Exception
	{
		IPDPriceListPerCustomer pd = Main.getBean(IPDPriceListPerCustomer.class);
		// The own list runs from 2026-01-01 up to 2026-07-01. The general list 9942 has priority 2
		// and no end.
		long own = pd.create(newList(9941, 2, null, 1, "2026-01-01", "2026-07-01"));
		long general = pd.create(newList(9941, 2, 9942L, 2, "2026-01-01", "9999-12-31"));

		// A general list ID of -1 selects the customer's own list.
		assertEquals(own, pd.getPriceListPerCustomer(9941, 2, -1, Date.valueOf("2026-01-01")).getID());
		assertNull("the inactive date is not a running day", pd.getPriceListPerCustomer(9941, 2, -1, Date.valueOf("2026-07-01")));
		assertNull(pd.getPriceListPerCustomer(9941, 2, -1, Date.valueOf("2025-12-31")));
		// On 2026-07-01 the own list has stopped, yet naming general list 9942 finds the general
		// one, which runs until 9999-12-31.
		assertEquals(general, pd.getPriceListPerCustomer(9941, 2, 9942, Date.valueOf("2026-07-01")).getID());
		assertNull("another price type", pd.getPriceListPerCustomer(9941, 1, 9942, Date.valueOf("2026-07-01")));
	}

	@Test
	public void theFirstFreePriorityFillsTheFirstGapAndStartsAtTwoWithTheSetting() throws Exception
	{
		IPDPriceListPerCustomer pd = Main.getBean(IPDPriceListPerCustomer.class);
		// With no lists at all the first free priority is 1, or 2 when the flag is true.
		assertEquals(1, pd.getFirstPriorityNotUsed(9951, 2, false));
		assertEquals(2, pd.getFirstPriorityNotUsed(9951, 2, true));
		// Type 2 uses priorities 1, 2 and 4, and type 1 uses only 3, so gaps are counted per price
		// type.
		pd.create(newList(9951, 2, 9952L, 1, "2026-01-01", "9999-12-31"));
		pd.create(newList(9951, 2, 9953L, 2, "2026-01-01", "9999-12-31"));
		pd.create(newList(9951, 2, 9954L, 4, "2026-01-01", "9999-12-31"));
		pd.create(newList(9951, 1, 9955L, 3, "2026-01-01", "9999-12-31"));
		// For type 2 the first hole in 1, 2, 4 is 3. For type 1, priority 3 leaves 1 free, or 2
		// with the flag.
		assertEquals(3, pd.getFirstPriorityNotUsed(9951, 2, false));
		assertEquals(1, pd.getFirstPriorityNotUsed(9951, 1, false));
		assertEquals(2, pd.getFirstPriorityNotUsed(9951, 1, true));
	}

	@Test
	public void aListLoadedBackInheritsTheMasterAccountsListOfTheSameTypePriorityAndGeneralList() throws Exception
	{
		// customer 9961 belongs to master account 9962
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, MASTERACCOUNT_ID, MASTERACCOUNT) values (9961, 9961, 9962, 0), (9962, 9962, 9962, 1)");
		IPDPriceListPerCustomer pd = Main.getBean(IPDPriceListPerCustomer.class);
		pd.create(newList(9962, 2, 9963L, 1, "2026-01-01", "9999-12-31"));
		// Same type (2), priority (1) and general list (9963) as the master's list, which is what
		// makes it inherit on load.
		long inherited = pd.create(newList(9961, 2, 9963L, 1, "2026-01-01", "9999-12-31"));
		// Only the priority differs from the master's list, and that alone stops inheritance, as
		// the next checks show.
		long otherPriority = pd.create(newList(9961, 2, 9963L, 2, "2026-01-01", "9999-12-31"));
		long own = pd.create(newList(9961, 2, null, 3, "2026-01-01", "9999-12-31"));

		PriceListPerCustomer plc = new PriceListPerCustomer(inherited);
		pd.loadInfo(plc);
		assertTrue(plc.isInheritMAPriceList());
		// Inheriting does not swap in the master: the loaded list keeps the sub-customer and its
		// own inactive date.
		assertEquals(9961, plc.getCustomer().getID());
		assertEquals(9963, plc.getGeneralPriceList().getID());
		assertEquals(Date.valueOf("9999-12-31"), plc.getDateInactive());

		plc = new PriceListPerCustomer(otherPriority);
		pd.loadInfo(plc);
		assertFalse(plc.isInheritMAPriceList());
		plc = new PriceListPerCustomer(own);
		pd.loadInfo(plc);
		assertNull("a customer specific list has no general list", plc.getGeneralPriceList());
	}

	@Test
	public void aSubCustomersOwnListInTheCollectionDoesNotInheritWhenTheMasterAccountHasNoSuchList() throws Exception
	{
		// customer 9971 belongs to master account 9972, which has no price lists
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, MASTERACCOUNT_ID, MASTERACCOUNT) values (9971, 9971, 9972, 0), (9972, 9972, 9972, 1)");
		IPDPriceListPerCustomer pd = Main.getBean(IPDPriceListPerCustomer.class);
		pd.create(newList(9971, 2, null, 1, "2026-01-01", "9999-12-31"));
		obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
		sc.addEqualCondition("customer_id", 9971L);
		// getCollection returns a raw ArrayList whose elements are cast back to
		// PriceListPerCustomer.
		java.util.ArrayList lists = pd.getCollection(sc);
		assertEquals(1, lists.size());
		// With no list at master account 9972 to match, the sub-customer's own list comes back
		// with the flag false.
		assertFalse(((PriceListPerCustomer) lists.get(0)).isInheritMAPriceList());
	}
}
