/*
 * Checks the wearer employment delegate: creating and storing employments, the copy each gets in
 * WEAREREMPLOYMENT_LINK, sequence numbering, default prices saved on create, and budget figures
 * read from budget transactions. storedWearer inserts a wearer row by SQL and returns a matching
 * Wearer. employment builds an unsaved employment for that wearer. linkRow reads the link row back
 * as one string for compact comparison. Each test runs in a nested session whose transaction is
 * ended with false afterwards.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDWearerEmploymentTest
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

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	private static Wearer storedWearer(long id, long customerID, long number, String name) throws Exception
	{
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			stmt.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEARCHNAME) values (" + id + ", " + customerID
					+ ", " + number + ", '" + name + "', '" + name.toUpperCase() + "')");
		}
		// The returned object mirrors the inserted row; the link row checked later must show the
		// same number and name.
		Wearer wearer = new Wearer(id);
		wearer.setWearerNumber(number);
		wearer.setFullName(name);
		wearer.setSearchName(name.toUpperCase());
		return wearer;
	}

	private static WearerEmployment employment(Wearer wearer, int sequence, long distributionPointID)
	{
		WearerEmployment we = new WearerEmployment(-1);
		we.setWearer(wearer);
		// The sequence number is held as a short, so the int argument is narrowed here.
		we.setSequenceNumber((short) sequence);
		we.setDistributionPoint(new DistributionPoint(distributionPointID));
		we.setDispenseCredit(3);
		return we;
	}

	private static String linkRow(long wearerEmploymentID) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
				"select SEQUENCENUMBER, WEARERNUMBER, WEARERNAME, DISTRIBUTIONPOINT_LINK_ID from WEAREREMPLOYMENT_LINK where WEAREREMPLOYMENT_ID = ?"))
		{
			stmt.setLong(1, wearerEmploymentID);
			try (ResultSet rs = stmt.executeQuery())
			{
				rs.next();
				// The format is sequence/wearer number/name/distribution point. For example, the
				// first employment below gives "1/1234/Jane Doe/5".
				return rs.getInt(1) + "/" + rs.getLong(2) + "/" + rs.getString(3) + "/" + rs.getLong(4);
			}
		}
	}

	@Test
	public void anEmploymentIsStoredWithItsHistoryLinkAndTheNextSequenceFillsTheFirstGap() throws Exception
	{
		IPDWearerEmployment pd = Main.getBean(IPDWearerEmployment.class);
		Wearer wearer = storedWearer(501, 77, 1234, "Jane Doe");
		// Sequences 1 and 3 are used, leaving a gap at 2.
		long first = pd.create(employment(wearer, 1, 5));
		WearerEmployment third = employment(wearer, 3, 5);
		long thirdID = pd.create(third);

		assertEquals(2, pd.getNumberOfEmployments(501));
		// With 1 and 3 taken, the lowest free sequence is 2.
		assertEquals(2, pd.getFirstAvailableSequence(501));
		// The customer comes from the wearer row inserted by storedWearer (77).
		assertEquals(77, pd.getCustomerIdForWearerEmployment(thirdID));
		assertEquals("1/1234/Jane Doe/5", linkRow(first));

		// Storing moves the employment to sequence 2 and distribution point 6. The link row must
		// follow, and with 1 and 2 now taken the first free sequence becomes 3.
		third.setDistributionPoint(new DistributionPoint(6));
		third.setSequenceNumber((short) 2);
		pd.store(third);
		assertEquals("2/1234/Jane Doe/6", linkRow(thirdID));
		assertEquals(3, pd.getFirstAvailableSequence(501));
	}

	private static WearerEmpPrice price(double amount, String from)
	{
		WearerEmpPrice price = new WearerEmpPrice(-1);
		price.setPrice(amount);
		price.setStartDate(Date.valueOf(from));
		// Each price is unsaved (ID -1) and flagged 'I'. create of the employment is expected to
		// save the prices set through setDefaultPrices.
		price.setDbFlag('I');
		return price;
	}

	@Test
	public void thePricesOfANewEmploymentAreStoredWithItAndThePriceInForceIsTheLastStarted() throws Exception
	{
		Wearer wearer = storedWearer(502, 77, 1235, "John Roe");
		WearerEmployment we = employment(wearer, 1, 5);
		List<WearerEmpPrice> prices = new ArrayList<WearerEmpPrice>();
		prices.add(price(10.0, "2026-01-01"));
		prices.add(price(12.5, "2026-06-01"));
		we.setDefaultPrices(prices);
		long id = Main.getBean(IPDWearerEmployment.class).create(we);

		IPDWearerEmpPrice pdPrice = Main.getBean(IPDWearerEmpPrice.class);
		// The date lies before the earliest start, so no price is in force and null is returned.
		assertNull(pdPrice.getActualPrice(id, Date.valueOf("2025-12-31")));
		// 2026-03-01 falls between the two start dates, so the price started 2026-01-01 applies.
		// On 2026-06-01 the later price applies, so a price is in force from its start date
		// itself.
		assertEquals(10.0, pdPrice.getActualPrice(id, Date.valueOf("2026-03-01")).getPrice(), 0.001);
		assertEquals(12.5, pdPrice.getActualPrice(id, Date.valueOf("2026-06-01")).getPrice(), 0.001);
		assertEquals(2, pdPrice.loadAll(id).size());
	}

	/** Module WEARERGARMENTSBUDGET (no licence here): the load of an employment past its check reads the employment's garment budget. */
	@Test
	public void theGarmentBudgetOfAnEmploymentIsItsLatestBudgetTransactionsAndDueNextYear() throws Exception
	{
		// The function has an annual budget of 300. Two budget transactions follow, the later one
		// at sysdate - 1 with ACTUALBUDGET 250 and ACTUALRESERVED 40; the assertions expect these
		// latest running values.
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			stmt.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DATEACTIVE, DATEINACTIVE) values (4300001, 4300002, 1, 'Ann Budget', "
					+ "DATE '2020-01-01', DATE '9999-12-31')");
			stmt.execute("insert into WEARERFUNCTION (WEARERFUNCTION_ID, CUSTOMER_ID, CODE, ANNUALWEARERBUDGET, ADDANNUALBUDGET) values (4300003, 4300002, 'B43', 300, 1)");
			stmt.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, WEARERFUNCTION_ID) values (4300004, 4300001, 1, 4300003)");
			stmt.execute("insert into WEARERBUDGETTRANSACTION (WEARERBUDGETTRANSACTION_ID, WEAREREMPLOYMENT_ID, TRANSACTIONDATE, BUDGETADJUSTMENT, ACTUALBUDGET, "
					+ "RESERVEDADJUSTMENT, ACTUALRESERVED) values (4300005, 4300004, sysdate - 30, 300, 300, 0, 0)");
			stmt.execute("insert into WEARERBUDGETTRANSACTION (WEARERBUDGETTRANSACTION_ID, WEAREREMPLOYMENT_ID, TRANSACTIONDATE, BUDGETADJUSTMENT, ACTUALBUDGET, "
					+ "RESERVEDADJUSTMENT, ACTUALRESERVED) values (4300006, 4300004, sysdate - 1, -50, 250, 40, 40)");
		}

		WearerEmployment budget = Main.getBean(IPDWearerEmployment.class).loadWEBudgetInfo(4300004);

		assertEquals(250, budget.getActualBudget());
		assertEquals(40, budget.getReservedBudget());
		// The annual increase, 300, matches ANNUALWEARERBUDGET of the employment's wearer
		// function.
		assertEquals(300, budget.getAnnualBudgetIncrease());
		// The expected due date is January 1 after today's ISO week-based year, compared as
		// strings. If today falls in week-based year 2026, the expected date is 2027-01-01. Around
		// New Year this year can differ from the calendar year.
		assertEquals(java.time.LocalDate.of(java.time.LocalDate.now().get(java.time.temporal.IsoFields.WEEK_BASED_YEAR) + 1, 1, 1).toString(),
				budget.getAnnualBudgetDueDate().toString());
	}
}
