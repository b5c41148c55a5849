/*
 * Checks locker lookups by customer, bank and number, the first locker of a customer in a given
 * status, all lockers of a list of customers, and a wearer's locker through its employment rows.
 * newLocker creates each locker through the bean and returns its new id, which the assertions
 * compare against. Each test runs in a nested session and the shared transaction, and both are
 * ended after it.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Statement;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Locker;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDLockerTest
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

	/**
	 * The status is passed as an int and narrowed to short for the locker.
	 */
	private static long newLocker(IPDLocker pd, long customerID, String bank, String number, int status) throws Exception
	{
		Locker locker = new Locker();
		locker.setCustomer(new Customer(customerID));
		locker.setBank(bank);
		locker.setLocker(number);
		locker.setLockerStatus((short) status);
		return pd.create(locker);
	}

	@Test
	public void lockersAreFoundByBankAndNumberAndTheFirstFreeOneIsTakenInBankAndNumberOrder() throws Exception
	{
		IPDLocker pd = Main.getBean(IPDLocker.class);
		// Customer 9201 gets an occupied B1 001 with status 2 and two free lockers, B2 001 and B1
		// 007, with status 1. Customer 9202 has its own B1 001, so the lookup for 9201 must pick
		// 9201's locker.
		long occupied = newLocker(pd, 9201, "B1", "001", 2);
		long freeLater = newLocker(pd, 9201, "B2", "001", 1);
		long freeFirst = newLocker(pd, 9201, "B1", "007", 1);
		newLocker(pd, 9202, "B1", "001", 1);

		assertEquals(occupied, pd.getLockerByBankAndLocker(9201, "B1", "001").getID());
		assertEquals(2, pd.getLockerByBankAndLocker(9201, "B1", "001").getLockerStatus());
		assertNull(pd.getLockerByBankAndLocker(9201, "B3", "001"));

		// B1 007 comes before B2 001 because bank is compared first. A customer with no lockers
		// gives null.
		assertEquals(freeFirst, pd.getFirstLockerFromCustomerByStatus(9201, 1).getID());
		assertNull(pd.getFirstLockerFromCustomerByStatus(9203, 1));

		Locker taken = pd.getFirstLockerFromCustomerByStatus(9201, 1);
		taken.setLockerStatus((short) 2);
		// Storing status 2 on B1 007 leaves B2 001 as the first free locker.
		pd.store(taken);
		assertEquals(freeLater, pd.getFirstLockerFromCustomerByStatus(9201, 1).getID());

		// The four lockers of both customers are all listed, whatever their status.
		assertEquals(4, pd.getAllLockersForRA(Arrays.asList(9201L, 9202L)).size());
	}

	@Test
	public void theLockerOfAWearerIsThatOfItsLatestEmploymentWithOne() throws Exception
	{
		IPDLocker pd = Main.getBean(IPDLocker.class);
		long first = newLocker(pd, 9201, "B1", "011", 2);
		long second = newLocker(pd, 9201, "B1", "012", 2);
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// Both employments of wearer 9501 carry a locker. The one with sequence 2 is the
			// latest, and its locker is the answer.
			stmt.execute("INSERT INTO WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, LOCKER_ID) VALUES (9401, 9501, 1, " + first + ")");
			stmt.execute("INSERT INTO WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, LOCKER_ID) VALUES (9402, 9501, 2, " + second + ")");
		}
		assertEquals(second, pd.getLockerIDForWearer(9501));
		// A wearer with no employment gives -1, and an unknown employment id gives null.
		assertEquals(-1, pd.getLockerIDForWearer(9502));
		assertEquals(first, pd.getLockerForWearerEmploymentID(9401).getID());
		assertNull(pd.getLockerForWearerEmploymentID(9403));
	}
}
