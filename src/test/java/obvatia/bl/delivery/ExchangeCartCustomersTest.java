/*
 * Checks which customers the delivery service lists for exchange-cart changes on a given date.
 * Each test first inserts customers, distribution points, containers, weekdays and delivery
 * schemes through the nested session's transaction. It then queries
 * `getCustomersForDateExchangeCartDetails` and keeps only the seeded customer IDs, since the
 * shared database may hold other matching customers. The first test sets weekday and cart flags
 * against a Monday. The second sets two two-weekly schemes with different week offsets against two
 * consecutive Mondays. The `@After` method ends the transaction with `false` and then closes the
 * nested session.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.Statement;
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
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.util.SelectionCriteria;

/** The customers whose exchange carts are changed on a date: those with a cart delivered on its weekday. */
public class ExchangeCartCustomersTest
{
	/**
	 * The test server is started once for the whole class, before any per-test session is opened.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		// The nested session, with language 1 and user profile 22001, is started before the
		// inserts, which run on `Transaction.getConnection()`.
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(22001));
		ServerSessionMgr.startNestedSession(session);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// Each customer gets a distribution point and a container with the same ID; only
			// 22683's container has `EXCHANGECART` 'N'.
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (22681, 22681, 'Monday'), (22682, 22682, 'Tuesday'), (22683, 22683, 'No cart')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, CUSTOMER_ID) values (22681, 22681), (22682, 22682), (22683, 22683)");
			st.execute("insert into CONTAINER (CONTAINER_ID, DISTRIBUTIONPOINT_ID, EXCHANGECART) values (22681, 22681, 'Y'), (22682, 22682, 'Y'), (22683, 22683, 'N')");
			// Day 22681 has `DAYNUMBER` 1 and day 22682 has 2; the Monday test expects only the
			// customer on day 22681 to match.
			st.execute("insert into DAY (DAY_ID, DAYNUMBER, CODE) values (22681, 1, 'I22B1'), (22682, 2, 'I22B2')");
			// Scheme 22681 has `FREQUENCY` 1 and `OFFSETWEEK` 0 and is shared by all three
			// customers, so week parity plays no part here.
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (22681, 'I22BW', 1, 0)");
			// 22681 and 22683 are both on day 22681, so 22683 differs from 22681 only in its
			// container's cart flag.
			st.execute("insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values "
					+ "(22681, 22681, 22681, 22681), (22682, 22682, 22682, 22681), (22683, 22683, 22681, 22681)");
		}
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void onAMondayTheCustomerWithACartDeliveredOnMondays() throws Exception
	{
		SelectionCriteria sc = new SelectionCriteria();
		// 4 May 2026 is a Monday
		sc.addCondition("selectedDate", 1, Date.valueOf("2026-05-04"), 9);
		List<DTOCustomerPerExchangeCarts> customers = Main.getBean(DeliveryService.class).getCustomersForDateExchangeCartDetails(sc, 0, null);
		// Exactly one of the three seeded customers may match: 22682 is on the other day and 22683
		// has no exchange cart.
		assertEquals(1, customers.stream().filter(c -> c.getCustomer().getID() >= 22681 && c.getCustomer().getID() <= 22683).count());
		assertEquals(22681, customers.stream().filter(c -> c.getCustomer().getID() >= 22681 && c.getCustomer().getID() <= 22683).findFirst().get().getCustomer().getID());
	}

	@Test
	public void aTwoWeeklyCartIsChangedEveryOtherWeek() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (22684, 22684, 'Even'), (22685, 22685, 'Odd')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, CUSTOMER_ID) values (22684, 22684), (22685, 22685)");
			st.execute("insert into CONTAINER (CONTAINER_ID, DISTRIBUTIONPOINT_ID, EXCHANGECART) values (22684, 22684, 'Y'), (22685, 22685, 'Y')");
			// Both schemes deliver every second week (`FREQUENCY` 2) but with offsets 0 and 1, and
			// both customers are on day 22681 (`DAYNUMBER` 1).
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (22684, 'I22B0', 2, 0), (22685, 'I22B1', 2, 1)");
			st.execute("insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values "
					+ "(22684, 22684, 22681, 22684), (22685, 22685, 22681, 22685)");
		}
		// 4 and 11 May 2026 are Mondays of following weeks in the same month
		long first = twoWeeklyCustomer(Date.valueOf("2026-05-04"));
		// This Monday falls one week after the first, so the offset that matched before should not
		// match now.
		long second = twoWeeklyCustomer(Date.valueOf("2026-05-11"));
		// Both results above 0 mean each week matched exactly one of 22684 and 22685, since
		// `twoWeeklyCustomer` returns -1 for none or both. Different results show they alternate.
		// Which offset falls in which week is not asserted.
		assertTrue("one of the two in each week, the other one the next week", first > 0 && second > 0 && first != second);
	}

	/** The one two-weekly customer whose cart is changed on the date, else -1. */
	private static long twoWeeklyCustomer(Date date) throws Exception
	{
		// The query matches the Monday test's, but only IDs 22684 and 22685 are kept, so other
		// customers on that date do not affect the count.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("selectedDate", 1, date, 9);
		List<Long> ids = Main.getBean(DeliveryService.class).getCustomersForDateExchangeCartDetails(sc, 0, null).stream()
				.map(c -> c.getCustomer().getID()).filter(id -> id == 22684 || id == 22685).collect(java.util.stream.Collectors.toList());
		return ids.size() == 1 ? ids.get(0) : -1;
	}
}
