/*
 * Runs ProcessAddCustomerToContract twice for one customer and checks the contract link it makes,
 * the quantity controls and lost reason it inherits, and which contract price lists become
 * customer price lists. The test inserts and commits its own customer, contract and price lists,
 * then runs the process, which works in transactions of its own. The second run shows that adding
 * the customer again keeps the single link and only adds the price list that now qualifies.
 * Cleanup rolls back, deletes child rows before their parents, commits, and ends the nested
 * session.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.util.ABSDateUtils;

/** Adding customers to a contract runs in transactions of its own, so the data is committed and removed afterwards. */
public class ProcessAddCustomerToContractTest
{
	/**
	 * The customer's ID also serves as its customer number and its own master account in the
	 * insert below.
	 */
	private static final long CONTRACT = 9801, CUSTOMER = 9802;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession()
	{
		// Besides language and profile, the session carries business unit 9803 on plant 9804 for
		// the process.
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		BusinessUnit bu = new BusinessUnit(9803);
		bu.setPlant(new Plant(9804));
		session.setBusinessUnit(bu);
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void removeData() throws Exception
	{
		// Rolls back whatever the test left open before the deletes start.
		Transaction.end(false);
		// Customer price lists and gain/loss rows go before the contract links, and everything
		// pointing at the contract goes before it; the gain/loss rows are found by subquery
		// because the test never learns their IDs.
		execute("delete from PRICELISTPERCUSTOMER where CUSTOMER_ID = " + CUSTOMER, "delete from CONTRACTCUSTOMERGAINLOSS where CONTRACTCUSTOMER_ID in (select CONTRACTCUSTOMER_ID from CONTRACTCUSTOMER where CONTRACT_ID = " + CONTRACT + ")",
				"delete from CONTRACTCUSTOMER where CONTRACT_ID = " + CONTRACT, "delete from CONTRACTCOMPONENTQTYCTRL where CONTRACT_ID = " + CONTRACT,
				"delete from CONTRACTPRICELIST where CONTRACT_ID = " + CONTRACT, "delete from GENERALPRICELIST where GENERALPRICELIST_ID in (9811, 9812)",
				"delete from CONTRACT where CONTRACT_ID = " + CONTRACT, "delete from CUSTOMER where CUSTOMER_ID = " + CUSTOMER);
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

	/**
	 * Dates relative to today keep the price list windows in the same relation to the join date
	 * whenever the test runs: days(10) is always before days(30), and days(5000) after it.
	 */
	private static Date days(int days)
	{
		return Date.valueOf(LocalDate.now().plusDays(days));
	}

	@Test
	public void anAddedCustomerGetsTheContractPriceListsThatRunPastItsStart() throws Exception
	{
		// Gives the contract lost reason 55 and quantity controls 'N' and 'Y', which the asserts
		// later find on the customer's link; the customer is its own master account.
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, MASTERACCOUNT) values (" + CUSTOMER + ", 9802, 'Laundry client', " + CUSTOMER + ", 2)",
				"insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, LOSTREASON_ID) values (" + CONTRACT + ", 'K9801', 'contract', 55)",
				"insert into CONTRACTCOMPONENTQTYCTRL (CONTRACT_ID, WEARERQTYCONTROL, CPLQTYCONTROL) values (" + CONTRACT + ", 'N', 'Y')",
				"insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, PRICETYPE, USAGE, ACTIVE) values (9811, 'WASH', 2, 1, 'Y'), (9812, 'RENT', 1, 1, 'Y')",
				// the customer's own wash price list already takes priority 10
				"insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) values (9831, "
						+ CUSTOMER + ", 2, 10, DATE '2000-01-01', DATE '2099-12-31')");
		// Both contract price lists are agreed with priority 1 and differ only in their general
		// price list, their end date and their price type.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("insert into CONTRACTPRICELIST "
				+ "(CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, AGREED, PRIORITY, PRICETYPE) values (?, ?, ?, ?, ?, 'Y', 1, ?)"))
		{
			// the wash price list runs for years, the rent price list ends before the customer joins
			Object[][] rows = { { 9821L, 9811L, days(-100), days(5000), 2 }, { 9822L, 9812L, days(-100), days(10), 1 } };
			// The casts work because 9821L boxes to Long and the plain 2 boxes to Integer; a
			// literal without L would make the Long cast throw a ClassCastException.
			for ( Object[] row : rows)
			{
				stmt.setLong(1, (Long) row[0]);
				stmt.setLong(2, CONTRACT);
				stmt.setLong(3, (Long) row[1]);
				stmt.setDate(4, (Date) row[2]);
				stmt.setDate(5, (Date) row[3]);
				stmt.setInt(6, (Integer) row[4]);
				stmt.executeUpdate();
			}
		}
		// Committed before the process runs, since it reads and writes in transactions of its own.
		Transaction.end(true);

		Contract contract = new Contract(CONTRACT);
		ProcessAddCustomerToContract process = Main.getBean(ProcessAddCustomerToContract.class);
		// The customer joins at days(30) and ends at days(3000); just one copy option is COPY_ALL,
		// and the asserts below find only contract price lists copied.
		process.initialize(null, contract, Arrays.asList(new ContractCustomer(new Customer(CUSTOMER))), null, ABSDateUtils.fromDateToLong(days(30)), ABSDateUtils.fromDateToLong(days(3000)),
				ProcessAddCustomerToContract.COPY_NONE, null, ProcessAddCustomerToContract.COPY_ALL, null, ProcessAddCustomerToContract.COPY_NONE, null,
				ProcessAddCustomerToContract.COPY_NONE, null, ProcessAddCustomerToContract.COPY_NONE, null, ProcessAddCustomerToContract.COPY_NONE, null, false);
		process.doProcess();

		// An ID above 0 shows that the link was created.
		long contractCustomerID = Main.getBean(IPDContractCustomer.class).getContractCustomerID(CUSTOMER, CONTRACT);
		assertTrue("the customer is on the contract", contractCustomerID > 0);
		Connection con = Transaction.getConnection();
		// A left join, so a missing gain/loss row still gives a row, and its null lost reason
		// would read as 0 from getLong.
		try (ResultSet rs = con.createStatement().executeQuery("select STARTDATE, WEARERQTYCONTROL, CPLQTYCONTROL, LOSTREASON_ID from CONTRACTCUSTOMER CC"
				+ " left join CONTRACTCUSTOMERGAINLOSS GL on GL.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID where CC.CONTRACTCUSTOMER_ID = " + contractCustomerID))
		{
			assertTrue(rs.next());
			// The link starts on the join date given to initialize.
			assertEquals(days(30), rs.getDate(1));
			assertEquals("the contract's quantity control is inherited", "N", rs.getString(2));
			assertEquals("Y", rs.getString(3));
			assertEquals("the contract's lost reason is copied", 55, rs.getLong(4));
		}
		try (ResultSet rs = con.createStatement().executeQuery(
				"select PRIORITY, PRICETYPE, DATEACTIVE, DATEINACTIVE from PRICELISTPERCUSTOMER where CUSTOMER_ID = " + CUSTOMER + " and GENERALPRICELIST_ID is not null"))
		{
			// Only the wash price list is expected: the rent one ends at days(10), before the
			// customer joins at days(30); the filter leaves out the customer's own row 9831, which
			// has no general price list.
			assertTrue(rs.next());
			// agreed and the customer its own master account: band from 10, whose first free place is 11
			assertEquals(11, rs.getInt(1));
			assertEquals(2, rs.getInt(2));
			assertEquals("active from the customer's start on the contract", days(30), rs.getDate(3));
			// The copy runs to the maximum date, not to the wash price list's days(5000) or the
			// customer's days(3000).
			assertEquals(ABSDateUtils.getABSMaxDate(), rs.getDate(4));
			assertTrue("the rent price list ends before the customer joins and is not copied", !rs.next());
		}
		IPDContractPriceList pd = Main.getBean(IPDContractPriceList.class);
		// Of price types 1 and 2, only 2 has a customer price list attached so far.
		assertEquals(Arrays.asList(2), pd.getPriceTypeForCustomerPriceListAttached(Arrays.asList(1, 2), CUSTOMER));
		// The rent price list 9822 is the only contract price list still missing from the
		// customer.
		List<ContractPriceList> notOnCustomer = pd.getAvailableContractPriceListsWherePriceListsAreNotOnCustomer(CUSTOMER, CONTRACT, 0);
		assertEquals(1, notOnCustomer.size());
		assertEquals(9822, notOnCustomer.get(0).getID());

		// adding the customer again keeps its one link with its own dates and copies nothing twice: only the rent price list, now running on
		execute("update CONTRACTPRICELIST set ENDDATE = DATE '2099-12-31' where CONTRACTPRICELIST_ID = 9822");
		// Committed so the second process run sees the extended end date.
		Transaction.end(true);
		ProcessAddCustomerToContract again = Main.getBean(ProcessAddCustomerToContract.class);
		// Joining again at days(60) is expected to leave the link's start at days(30), and the
		// rent copy starts there too.
		again.initialize(null, contract, Arrays.asList(new ContractCustomer(new Customer(CUSTOMER))), null, ABSDateUtils.fromDateToLong(days(60)),
				ABSDateUtils.fromDateToLong(days(3000)), ProcessAddCustomerToContract.COPY_NONE, null, ProcessAddCustomerToContract.COPY_ALL, null,
				ProcessAddCustomerToContract.COPY_NONE, null, ProcessAddCustomerToContract.COPY_NONE, null, ProcessAddCustomerToContract.COPY_NONE, null,
				ProcessAddCustomerToContract.COPY_NONE, null, false);
		again.doProcess();
		// Still one link, so the second run adds no duplicate.
		assertEquals(1, count("select count(*) from CONTRACTCUSTOMER where CONTRACT_ID = " + CONTRACT));
		// Three rows: the customer's own 9831, the wash copy from the first run and the rent copy
		// from the second.
		assertEquals(3, count("select count(*) from PRICELISTPERCUSTOMER where CUSTOMER_ID = " + CUSTOMER));
		assertEquals(1, count("select count(*) from PRICELISTPERCUSTOMER where CUSTOMER_ID = " + CUSTOMER + " and PRICETYPE = 1 and DATEACTIVE = DATE '" + days(30) + "'"));
	}

	/**
	 * Answers the first column of the first row as an int, read in the thread's current
	 * transaction.
	 */
	private static int count(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			rs.next();
			return rs.getInt(1);
		}
	}
}
