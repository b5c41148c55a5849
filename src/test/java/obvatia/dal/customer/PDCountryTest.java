/*
 * Checks how the country delegate picks the one country that defines tax. Countries are made
 * through the delegate, and the tax flag is set by direct SQL on the same transaction's
 * connection. After each test, @After ends that transaction with false.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.PreparedStatement;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.Country;
import obvatia.dal.Transaction;

public class PDCountryTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
	}

	/**
	 * Creates a country whose description is the code plus " land" ("AA" gives "AA land") and
	 * returns the id the delegate's create hands back.
	 */
	private static long country(IPDCountry pd, String code) throws Exception
	{
		Country country = new Country(-1);
		country.setCode(code);
		country.setDescription(code + " land");
		return pd.create(country);
	}

	/**
	 * Sets DEFINETAX to 'Y' straight in the COUNTRY row, on the transaction's connection, so the
	 * delegate's later reads in this transaction see it.
	 */
	private static void defineTax(long countryID) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("update COUNTRY set DEFINETAX = 'Y' where COUNTRY_ID = ?"))
		{
			stmt.setLong(1, countryID);
			stmt.executeUpdate();
		}
	}

	@Test
	public void theTaxableCountryIsTheOneCountryThatDefinesTax() throws Exception
	{
		IPDCountry pd = Main.getBean(IPDCountry.class);
		long first = country(pd, "AA");
		long second = country(pd, "BB");
		assertNull("no country defines tax", pd.getTaxableCountry());

		defineTax(second);
		// With only BB flagged, the no-argument lookup returns BB, and the lookup by id returns a
		// country only when that id itself defines tax.
		assertEquals(second, pd.getTaxableCountry().getID());
		assertEquals("BB", pd.getTaxableCountry(second, false).getCode());
		assertNull("a country that does not define tax is not taxable", pd.getTaxableCountry(first, false));

		defineTax(first);
		assertNull("with several countries defining tax there is no single taxable country", pd.getTaxableCountry());
	}
}
