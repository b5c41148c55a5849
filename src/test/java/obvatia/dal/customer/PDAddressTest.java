/*
 * Checks the address store: a create, load and store round trip in which a missing zip code reads
 * back as an empty string. It also checks that an address without its own house number takes the
 * number from V_ADDRESS, that the zip code lookup matches only stored values, and that storing an
 * address whose row does not exist throws NoDataFoundException. Each test is rolled back.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.Address;
import obvatia.dal.Transaction;
import obvatia.exceptions.NoDataFoundException;
import obvatia.util.SelectionCriteria;

public class PDAddressTest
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
	 * ID -1 marks a new address; the extension is B only when the house number is above 0,
	 * otherwise null.
	 */
	private static Address newAddress(String zipCode, long houseNr)
	{
		Address address = new Address(-1);
		address.setStreet("Main Street");
		address.setZipCode(zipCode);
		address.setCity("Springfield");
		address.setHouseNr(houseNr);
		address.setHouseNrExt(houseNr > 0 ? "B" : null);
		return address;
	}

	private static Address loaded(long id) throws Exception
	{
		Address address = new Address(id);
		Main.getBean(IPDAddress.class).load(address);
		return address;
	}

	@Test
	public void anAddressIsStoredAndLoadedBackAndAMissingZipCodeReadsEmpty() throws Exception
	{
		IPDAddress pd = Main.getBean(IPDAddress.class);
		// The address is created without a zip code; a positive ID means a row was written.
		long id = pd.create(newAddress(null, 12));
		assertTrue(id > 0);

		Address copy = loaded(id);
		assertEquals("Main Street", copy.getStreet());
		// The null zip code comes back as an empty string.
		assertEquals("", copy.getZipCode());
		assertEquals(12, copy.getHouseNr());
		assertEquals("B", copy.getHouseNrExt());

		// store updates the existing row with the same ID.
		copy.setZipCode("4711 AB");
		copy.setCity("Shelbyville");
		pd.store(copy);
		Address again = loaded(id);
		assertEquals("4711 AB", again.getZipCode());
		assertEquals("Shelbyville", again.getCity());
	}

	@Test
	public void withoutItsOwnHouseNumberTheAddressTakesTheViewsNumberWithoutDecimals() throws Exception
	{
		// House number 0 means the address has no number of its own, so the V_ADDRESS row added
		// next supplies one.
		long id = Main.getBean(IPDAddress.class).create(newAddress("1000", 0));
		try (PreparedStatement stmt = Transaction.getConnection()
				.prepareStatement("insert into V_ADDRESS (ADDRESS_ID, HOUSENUMBER, HOUSEEXTENSION) values (?, ?, ?)"))
		{
			stmt.setLong(1, id);
			// The number is given as the text 7.0 and the extension with spaces around it.
			stmt.setString(2, "7.0");
			stmt.setString(3, " a ");
			stmt.execute();
		}
		Address copy = loaded(id);
		// Trace: 7.0 becomes 7 without decimals, and the extension with spaces becomes a.
		assertEquals(7, copy.getHouseNr());
		assertEquals("a", copy.getHouseNrExt());
	}

	@Test
	public void aZipCodeExistsOnlyWhenAStoredAddressHasIt() throws Exception
	{
		IPDAddress pd = Main.getBean(IPDAddress.class);
		pd.create(newAddress("9999 ZZ", 1));
		// The criteria key is the field name zipCode.
		SelectionCriteria stored = new SelectionCriteria();
		stored.addEqualCondition("zipCode", "9999 ZZ");
		assertTrue(pd.zipCodeExists(stored));
		SelectionCriteria other = new SelectionCriteria();
		other.addEqualCondition("zipCode", "0000 XX");
		assertFalse(pd.zipCodeExists(other));
	}

	@Test(expected = NoDataFoundException.class)
	public void storingAnAddressWhoseRowIsGoneThrowsNoDataFoundSoTheCallerCanCreateIt() throws Exception
	{
		// the customer's invoice address is stored with its actions and without logging a missing row
		Address gone = newAddress("1000", 3);
		// No address row has this ID.
		gone.setID(987654321L);
		Main.getBean(IPDAddress.class).store(gone, true, false);
	}
}
