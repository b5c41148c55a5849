/*
 * Checks the national account data access bean: create, loadInfo and store of an account, and
 * finding customer IDs by account. Country, business unit and CUSTOMER rows are inserted with
 * plain SQL on the transaction's connection, because loadInfo fills the country code and business
 * unit description from them. The session started before each test carries language 1 and user
 * profile 7. After each test the transaction and then the session are ended.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.Statement;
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
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.util.ABSDateUtils;

public class PDNationalAccountTest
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

	@Test
	public void aNationalAccountIsStoredAndLoadedBackAndItsCustomersAreFound() throws Exception
	{
		try ( Statement st = Transaction.getConnection().createStatement() )
		{
			// Fixed IDs 9861 and 9862 let the account below reference these rows without reading
			// generated keys back.
			st.executeUpdate("insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION) values (9861, 'BE', 'Belgium')");
			st.executeUpdate("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION) values (9862, 'BU9', 'Laundry south')");
		}
		IPDNationalAccount pd = Main.getBean(IPDNationalAccount.class);
		NationalAccount na = new NationalAccount(-1);
		na.setCode("NA1");
		na.setName("Hotel chain");
		na.setCountry(new Country(9861));
		na.setBusinessUnit(new BusinessUnit(9862));
		na.setActive(true);
		// Only a start date is set, and the end date is left open.
		na.setCorpManagedStartDate(Date.valueOf("2026-01-01"));
		long id = pd.create(na);

		NationalAccount copy = new NationalAccount(id);
		pd.loadInfo(copy);
		assertEquals("NA1", copy.getCode());
		assertEquals("Hotel chain", copy.getName());
		assertEquals("BE", copy.getCountry().getCode());
		assertEquals("Laundry south", copy.getBusinessUnit().getDescription());
		assertTrue(copy.isActive());
		assertEquals(Date.valueOf("2026-01-01"), copy.getCorpManagedStartDate());
		// an open end is stored as the maximum date
		assertEquals(ABSDateUtils.getABSMaxDate(), copy.getCorpManagedEndDate());

		// Name and active flag are changed on the loaded copy and then reloaded into a third
		// object, so the store is checked through the database.
		copy.setName("Hotel chain Benelux");
		copy.setActive(false);
		pd.store(copy);
		NationalAccount again = new NationalAccount(id);
		pd.loadInfo(again);
		assertEquals("Hotel chain Benelux", again.getName());
		assertFalse(again.isActive());

		try ( Statement st = Transaction.getConnection().createStatement() )
		{
			// Two customers belong to the new account, one to account 9869 and one to none, so
			// each query below has a known expected count.
			st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NATIONALACCOUNT_ID) values (9871, 9871, " + id + "), (9872, 9872, " + id
					+ "), (9873, 9873, 9869), (9874, 9874, null)");
		}
		List<Long> customers = pd.getCustomerIDsFromNationalAccountsList(Arrays.asList(id));
		// The result is sorted before comparing, because the test does not rely on the query's
		// order.
		Collections.sort(customers);
		assertEquals(Arrays.asList(9871L, 9872L), customers);
		// Adding account 9869 brings in customer 9873, giving 2 + 1 = 3. The customer with a null
		// account is not matched.
		assertEquals(3, pd.getCustomerIDsFromNationalAccountsList(Arrays.asList(id, 9869L)).size());
		assertTrue(pd.getCustomerIDsFromNationalAccountsList(Collections.emptyList()).isEmpty());
	}

	@Test
	public void aNationalAccountsReferencesAreReadEachByItsOwnColumn() throws Exception
	{
		try ( Statement st = Transaction.getConnection().createStatement() )
		{
			st.executeUpdate("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION) values (9863, 'BU8', 'Laundry east')");
		}
		IPDNationalAccount pd = Main.getBean(IPDNationalAccount.class);
		NationalAccount na = new NationalAccount(-1);
		na.setCode("NA2");
		na.setName("Care group");
		na.setBusinessUnit(new BusinessUnit(9863));
		// Only the business unit is set, so every other reference must come back null. A value
		// read from the wrong column would show up as a non-null reference.
		long id = pd.create(na);

		NationalAccount copy = new NationalAccount(id);
		pd.loadInfo(copy);
		assertNull("no country", copy.getCountry());
		assertEquals("Laundry east", copy.getBusinessUnit().getDescription());
		assertNull(copy.getContractType());
		assertNull(copy.getCompetitor());
		assertNull("no manager", copy.getManagedBy());
	}
}
