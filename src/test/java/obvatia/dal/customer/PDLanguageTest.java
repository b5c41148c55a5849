/*
 * Checks the language data access bean, both lookup by code and lookup through the LANGUAGE_ID
 * column of a CUSTOMER row that the test inserts with plain SQL on the transaction's connection. A
 * code or customer that has no row yields null rather than an exception.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.Language;
import obvatia.dal.Transaction;

public class PDLanguageTest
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

	@Test
	public void aLanguageIsFoundByItsCodeAndAnUnknownCodeFindsNone() throws Exception
	{
		IPDLanguage pd = Main.getBean(IPDLanguage.class);
		Language dutch = new Language(-1);
		dutch.setCode("NL_BE");
		dutch.setDescription("Dutch");
		dutch.setTranslateDescription(true);
		long id = pd.create(dutch);

		Language found = pd.getLanguageForCode("NL_BE");
		assertEquals(id, found.getID());
		assertEquals("Dutch", found.getDescription());
		assertTrue(found.isTranslateDescription());
		// The locale follows from the code: NL_BE reads back as language nl with country BE.
		assertEquals("nl_BE", found.getLocale().toString());
		assertNull(pd.getLanguageForCode("XX_NONE"));
	}

	@Test
	public void aCustomersLanguageIsTheOneItsRowPointsTo() throws Exception
	{
		IPDLanguage pd = Main.getBean(IPDLanguage.class);
		Language french = new Language(-1);
		french.setCode("FR");
		french.setDescription("French");
		long id = pd.create(french);
		// The customer row is written directly, so its LANGUAGE_ID points at the language just
		// created. Only the four columns the lookup needs are filled.
		try (PreparedStatement stmt = Transaction.getConnection()
				.prepareStatement("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (?, ?, ?, ?)"))
		{
			stmt.setLong(1, 880001);
			stmt.setLong(2, 880001);
			stmt.setString(3, "Hotel du Lac");
			stmt.setLong(4, id);
			stmt.execute();
		}
		assertEquals("FR", pd.getLanguageForCustomer(880001).getCode());
		assertNull("a customer that does not exist has no language", pd.getLanguageForCustomer(880002));
	}
}
