/*
 * Checks listing, loading and existence of customer garment dispensers, which are keyed by
 * customer and interface. @Before starts a nested session and inserts three rows in the shared
 * transaction: interfaces 2 and 6 for customer 9101, and interface 2 for customer 9102. @After
 * ends the transaction and then the session.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDCustomerGarmentDispenserTest
{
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
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// The two rows for 9101 have opposite Y/N settings, so the flags that get loaded show
			// which row was read.
			stmt.execute("INSERT INTO CUSTOMERGARMENTDISPENSER (CUSTOMER_ID, INTERFACE, USEDISPENSEROBLIGATED, USEWEARERIDFIELD) VALUES (9101, 2, 'Y', 'N')");
			stmt.execute("INSERT INTO CUSTOMERGARMENTDISPENSER (CUSTOMER_ID, INTERFACE, USEDISPENSEROBLIGATED, USEWEARERIDFIELD) VALUES (9101, 6, 'N', 'Y')");
			stmt.execute("INSERT INTO CUSTOMERGARMENTDISPENSER (CUSTOMER_ID, INTERFACE, USEDISPENSEROBLIGATED, USEWEARERIDFIELD) VALUES (9102, 2, 'N', 'N')");
		}
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void theCustomersDispensersAreListedAllOrOfOneInterfaceAndLoadTheirSettings() throws Exception
	{
		IPDCustomerGarmentDispenser pd = Main.getBean(IPDCustomerGarmentDispenser.class);

		// Interface -1 returns both of the customer's rows, in interface order 2 then 6, while
		// interface 6 returns only its one row.
		List<CustomerGarmentDispenser> all = pd.getAllDispensersForCustomer(9101, -1);
		assertEquals(2, all.size());
		assertEquals(2, all.get(0).getInterfaceI());
		assertEquals(6, all.get(1).getInterfaceI());

		List<CustomerGarmentDispenser> interface6 = pd.getAllDispensersForCustomer(9101, 6);
		assertEquals(1, interface6.size());
		assertTrue(interface6.get(0).isUseWearerIDField());

		CustomerGarmentDispenser dispenser = new CustomerGarmentDispenser();
		dispenser.setCustomerID(9101);
		dispenser.setInterfaceI(2);
		// loadInfo finds the row by the customer and interface set on the object and fills in the
		// flags. Interface 2 has obligated Y and wearer field N.
		pd.loadInfo(dispenser);
		assertTrue(dispenser.isUseDispenserObligated());
		assertFalse(dispenser.isUseWearerIDField());

		// Customer 9102 has only interface 2, so no dispenser exists for interface 6.
		assertTrue(pd.existsCGDForCustomer(9102, 2));
		assertFalse(pd.existsCGDForCustomer(9102, 6));
	}
}
