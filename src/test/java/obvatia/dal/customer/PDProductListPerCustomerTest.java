/*
 * Tests the persistence bean for customer product list lines and the delivery history that
 * ContractMgr builds from them. A line ties a customer to a product, size and finishing method for
 * an active period and a billing method. Tests create lines through createLine, then read them
 * back by date with getProductListPerCustomer or getCollection, or check that overlapping periods
 * are refused. startServer first commits two system settings on a connection of its own. Each test
 * runs in a nested session that the After method ends together with the transaction.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.contract.ContractMgr;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerExtended;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public class PDProductListPerCustomerTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// settings are read on a connection of their own: committed
		Connection con = Main.getConnectionHelper().openCon(null);
		try ( Statement st = con.createStatement() )
		{
			// The merge with key (CODE) updates the row of that code or inserts it, so starting
			// the class again leaves a single row per setting, each set to '0'.
			st.executeUpdate("merge into SYSTEMSETTING (CODE, SETTINGVALUE) key (CODE) values ('FIXEDWEARERSCHANGESINV', '0'), ('MINMAXQTYTODELIVER', '0')");
			con.commit();
		}
		finally
		{
			// Closing runs in finally, so the connection goes back even when the merge or commit
			// throws.
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Before
	public void startSession() throws Exception
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	private static long createLine(long customerID, long sizeID, String from, String until, int billingMethod) throws Exception
	{
		// Defaults the finishing method to 9703, the one most tests look up.
		return createLine(customerID, sizeID, 9703, from, until, billingMethod);
	}

	/**
	 * Every line is for product 9701. The ID -1 marks the line as new, and the ID that create
	 * returns is passed back to the caller.
	 */
	private static long createLine(long customerID, long sizeID, long finishingMethodID, String from, String until, int billingMethod) throws Exception
	{
		ProductListPerCustomer plpc = new ProductListPerCustomer(-1);
		plpc.setCustomer(new Customer(customerID));
		plpc.setProduct(new Product(9701));
		plpc.setSizeDefinition(new SizeDefinition(sizeID));
		plpc.setFinishingMethod(new FinishingMethod(finishingMethodID));
		plpc.setDateActive(Date.valueOf(from));
		plpc.setDateInactive(Date.valueOf(until));
		plpc.setBillingMethod(billingMethod);
		return Main.getBean(IPDProductListPerCustomer.class).create(plpc);
	}

	@Test
	public void theProductListLineOfACustomerIsReadForADate() throws Exception
	{
		// Two back-to-back periods for the same key: the first ends 2026-05-31 and the second
		// starts 2026-06-01.
		long first = createLine(9711, 9702, "2026-01-01", "2026-05-31", 1);
		long second = createLine(9711, 9702, "2026-06-01", "9999-12-31", 1);
		IPDProductListPerCustomer pd = Main.getBean(IPDProductListPerCustomer.class);
		// -1 leaves the billing method open. Of the booleans, only the second is exercised by this
		// class: the next test turns it on to let the '*' size match.
		ProductListPerCustomer found = pd.getProductListPerCustomer(Date.valueOf("2026-07-01"), 9711, 9701, 9702, 9703, -1, false, false, false, false, true);
		assertEquals(second, found.getID());
		// On 2026-05-31 the first line is still found, so for product list lines the inactive date
		// is itself a running day.
		assertEquals(first, pd.getProductListPerCustomer(Date.valueOf("2026-05-31"), 9711, 9701, 9702, 9703, -1, false, false, false, false, true).getID());
		assertNull(pd.getProductListPerCustomer(Date.valueOf("2025-12-31"), 9711, 9701, 9702, 9703, -1, false, false, false, false, true));
	}

	@Test
	public void aLineForTheStarSizeStandsInForAnySizeOnlyWhenAskedAndTheBillingMethodFilters() throws Exception
	{
		try ( Statement st = Transaction.getConnection().createStatement() )
		{
			// Size 9704 has the code '*'; the lookups below ask for size 9702 and find this line
			// only when the second boolean is true.
			st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9704, '*')");
		}
		// The '*' line has billing method 2, so the lookups below test the billing filter against
		// 2.
		long star = createLine(9712, 9704, "2026-01-01", "9999-12-31", 2);
		IPDProductListPerCustomer pd = Main.getBean(IPDProductListPerCustomer.class);
		Date date = Date.valueOf("2026-07-01");
		assertEquals(star, pd.getProductListPerCustomer(date, 9712, 9701, 9702, 9703, -1, false, true, false, false, true).getID());
		assertNull(pd.getProductListPerCustomer(date, 9712, 9701, 9702, 9703, -1, false, false, false, false, true));
		// Billing method 2 equals the line's, so the line is found. With 1 it is not, even though
		// '*' is allowed.
		assertEquals(star, pd.getProductListPerCustomer(date, 9712, 9701, 9702, 9703, 2, false, true, false, false, true).getID());
		assertNull(pd.getProductListPerCustomer(date, 9712, 9701, 9702, 9703, 1, false, true, false, false, true));
	}

	@Test
	public void aLineMayNotOverlapAnotherOfTheSameCustomerProductSizeAndFinishing() throws Exception
	{
		createLine(9713, 9702, "2026-01-01", "2026-05-31", 1);
		try
		{
			// Starts on the first line's last day. Because the inactive date counts as running,
			// both lines cover 2026-05-31.
			createLine(9713, 9702, "2026-05-31", "2026-12-31", 1);
			fail("the lines overlap on 31 May");
		}
		catch ( ServerArchipelException e)
		{
			// The exception message names the refused line's start and end dates, which the check
			// matches as text.
			assertTrue(e.getMessage(), e.getMessage().contains("SD = 2026-05-31, ED = 2026-12-31"));
		}
		// Starting the next day leaves no shared day, so create accepts the line.
		createLine(9713, 9702, "2026-06-01", "2026-12-31", 1);
		// Same customer, product, size and dates, but finishing method 9705. An overlap only
		// counts within one full key.
		createLine(9713, 9702, 9705, "2026-01-01", "2026-12-31", 1);
		// Another customer with an overlapping period is accepted as well.
		createLine(9714, 9702, "2026-01-01", "2026-12-31", 1);
	}

	@Test
	public void theCustomersProductListHoldsTheLinesRunningOnTheDate() throws Exception
	{
		try ( Statement st = Transaction.getConnection().createStatement() )
		{
			// Rows the lines point to: the customer with its currency, the product with its color,
			// size 'M', and both finishing methods 9703 and 9705.
			st.executeUpdate("insert into CURRENCY (CURRENCY_ID, CODE) values (9721, 'EUR')");
			st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, CURRENCY_ID) values (9715, 9715, 9721)");
			st.executeUpdate("insert into COLOR (COLOR_ID) values (9722)");
			st.executeUpdate("insert into PRODUCT (PRODUCT_ID, COLOR_ID) values (9701, 9722)");
			st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9702, 'M')");
			st.executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID) values (9703), (9705)");
		}
		long first = createLine(9715, 9702, "2026-01-01", "2026-05-31", 1);
		long second = createLine(9715, 9702, "2026-06-01", "9999-12-31", 1);
		// A third line of the same customer, product and size, with finishing 9705 and billing
		// method 2, running from January without end.
		long other = createLine(9715, 9702, 9705, "2026-01-01", "9999-12-31", 2);
		// On 2026-07-01 the first line has ended, so only the second and the other line run.
		// lineIDs sorts the IDs, so these lists match only while create hands out increasing IDs.
		assertEquals(Arrays.asList(second, other), lineIDs(true, "2026-07-01"));
		assertEquals(Arrays.asList(first, other), lineIDs(true, "2026-03-01"));
		// With onlyActive false the date no longer filters, and all three lines come back.
		assertEquals(Arrays.asList(first, second, other), lineIDs(false, "2026-03-01"));
	}

	@Test
	public void theDeliveryHistoryOfAProductListLineCountsThisWeeksDeliveriesPerDayAndLastWeeksTotal() throws Exception
	{
		insertDeliveryHistoryRows();
		SelectionCriteria sc = new SelectionCriteria();
		// Begin row 1, unlike the count call below, makes the call return the line objects.
		sc.setBeginRow(1);
		sc.addCondition("customerId", SelectionCriteria.EQUAL, 4500001L, SelectionCriteria.AND);
		List<?> history = Main.getBean(ContractMgr.class).getPLPCDeliveryHistory(sc);
		// Both lines of customer 4500001 come back, the delivered 'L' line first and the
		// undelivered 'XL' line second.
		assertEquals(2, history.size());
		ProductListPerCustomerExtended line = (ProductListPerCustomerExtended) history.get(0);
		assertEquals("TOWEL45", line.getProduct().getCode());
		assertEquals("L", line.getSizeDefinition().getCode());
		// the line of the other size had no delivery in the weeks shown
		ProductListPerCustomerExtended undelivered = (ProductListPerCustomerExtended) history.get(1);
		assertEquals("XL", undelivered.getSizeDefinition().getCode());
		assertEquals(0, Arrays.stream(undelivered.getDeliveredAmountPerDayOfWeek()).sum());
		assertEquals(0, undelivered.getTotalDelAmtLastWeek());
		// ISO day of week, 1 for Monday through 7 for Sunday. The array is indexed from Monday, so
		// today's slot is today - 1.
		int today = java.time.LocalDate.now().getDayOfWeek().getValue();
		assertEquals(12, line.getDeliveredAmountPerDayOfWeek()[today - 1]);
		// The whole week sums to 12, only today's note. The note from 7 days ago always falls in
		// the previous ISO week, and the 60-day-old 40 is in neither total.
		assertEquals(12, Arrays.stream(line.getDeliveredAmountPerDayOfWeek()).sum());
		// The 5 delivered on the same weekday a week ago is last week's whole total.
		assertEquals(5, line.getTotalDelAmtLastWeek());
		// the list's count: the lines' deliveries in the window (a row each, a line without one row); the manager's call ended the transaction with its rows
		insertDeliveryHistoryRows();
		SelectionCriteria count = new SelectionCriteria();
		// Begin row 0, only columns 0 and 1 visible, and onlyActive set: with this setup the call
		// returns a single count instead of lines.
		count.setBeginRow(0);
		count.setVisibleColumns(new ArrayList<>(Arrays.asList(0, 1)));
		count.addCondition("customerId", SelectionCriteria.EQUAL, 4500001L, SelectionCriteria.AND);
		count.addCondition("onlyActive", SelectionCriteria.EQUAL, Boolean.TRUE, SelectionCriteria.AND);
		// Worked count: the 'L' line has two notes in the window (today and a week ago) and the
		// 'XL' line contributes one row, giving 2 + 1 = 3.
		assertEquals(Arrays.asList(3L), Main.getBean(ContractMgr.class).getPLPCDeliveryHistory(count));
	}

	/** A customer's product list lines: one with processed deliveries today, a week ago and two months ago, one without. */
	private static void insertDeliveryHistoryRows() throws Exception
	{
		try ( Statement st = Transaction.getConnection().createStatement() )
		{
			st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER) values (4500001, 4500001)");
			st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (4500002, 'TOWEL45', 1)");
			st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4500003, 'L'), (4500014, 'XL')");
			st.executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4500004, 'FOLD')");
			// Both lines run from 2020 without end, and they differ only in size, 'L' or 'XL'.
			st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE)"
					+ " values (4500005, 4500001, 4500002, 4500003, 4500004, DATE '2020-01-01', DATE '9999-12-31'), (4500015, 4500001, 4500002, 4500014, 4500004, DATE '2020-01-01', DATE '9999-12-31')");
			// The department and distribution point connect the packing notes below to customer
			// 4500001.
			st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (4500006, 4500001)");
			st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (4500007, 4500006)");
			// processed notes delivered today, a week ago and two months ago
			st.executeUpdate("insert into PACKINGNOTE (PACKINGNOTE_ID, DISTRIBUTIONPOINT_ID, STATUS_ID, DELIVERYDATE) values (4500008, 4500007, 110, trunc(sysdate)),"
					+ " (4500009, 4500007, 110, trunc(sysdate) - 7), (4500010, 4500007, 110, trunc(sysdate) - 60)");
			// All three note lines are for size 'L' (4500003): 12 today, 5 a week ago and 40 two
			// months ago. Size 'XL' gets nothing.
			st.executeUpdate("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT)"
					+ " values (4500011, 4500008, 4500002, 4500003, 4500004, 12), (4500012, 4500009, 4500002, 4500003, 4500004, 5), (4500013, 4500010, 4500002, 4500003, 4500004, 40)");
		}
	}

	/**
	 * Reads customer 9715's lines through getCollection with a null first argument and the other
	 * three flags false, then returns their IDs sorted ascending.
	 */
	private static List<Long> lineIDs(boolean onlyActive, String date) throws Exception
	{
		List<Long> ids = new ArrayList<>();
		for ( Object line : Main.getBean(IPDProductListPerCustomer.class).getCollection(null, 9715, onlyActive, false, false, false, Date.valueOf(date)) )
			ids.add(((ProductListPerCustomer) line).getID());
		Collections.sort(ids);
		return ids;
	}
}
