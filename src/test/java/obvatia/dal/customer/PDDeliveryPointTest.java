/*
 * Checks the delivery point data access bean against the test server. newDeliveryPoint builds an
 * unsaved point with a new address and one Monday opening hour, and create stores it and returns
 * the new key. loaded then reads a fresh object back by that key, so each assertion compares
 * values that have gone through the database. The transaction is ended after every test.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Time;
import java.util.ArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.dal.Transaction;

public class PDDeliveryPointTest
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
	 * Builds an unsaved delivery point, marked by ID -1, whose address also carries -1, so create
	 * has to insert the address as well. The customer is given by ID only.
	 */
	private static DeliveryPoint newDeliveryPoint(long customerID)
	{
		DeliveryPoint dp = new DeliveryPoint(-1);
		dp.setCustomer(new Customer(customerID));
		dp.setCode("DP1");
		dp.setDescription("Kitchen entrance");
		dp.setActive(true);
		Address address = new Address(-1);
		address.setStreet("Harbour Road");
		address.setZipCode("2000");
		address.setCity("Portville");
		address.setHouseNr(5);
		dp.setDeliveryAddress(address);
		DeliveryPointOpeningHour monday = new DeliveryPointOpeningHour(-1);
		monday.setDay(new Day(1));
		monday.setStartTime(Time.valueOf("07:00:00"));
		monday.setEndTime(Time.valueOf("15:30:00"));
		monday.setDbFlag('I');
		ArrayList<DeliveryPointOpeningHour> openingHours = new ArrayList<>();
		openingHours.add(monday);
		dp.setOpeningHours(openingHours);
		return dp;
	}

	/**
	 * Loads into a new DeliveryPoint that holds only the ID, so nothing checked afterwards can
	 * come from the object that was stored.
	 */
	private static DeliveryPoint loaded(long id) throws Exception
	{
		DeliveryPoint dp = new DeliveryPoint(id);
		Main.getBean(IPDDeliveryPoint.class).load(dp);
		return dp;
	}

	@Test
	public void aDeliveryPointIsStoredWithANewAddressAndItsOpeningHoursAndLoadedBack() throws Exception
	{
		IPDDeliveryPoint pd = Main.getBean(IPDDeliveryPoint.class);
		DeliveryPoint dp = newDeliveryPoint(4711);
		// Besides returning the point's key, create writes the address's generated key back into
		// the nested address object, as the assertion after the next one checks.
		long id = pd.create(dp);
		assertTrue(id > 0);
		assertTrue("the new address is created before the delivery point", dp.getDeliveryAddress().getID() > 0);

		DeliveryPoint copy = loaded(id);
		assertEquals(4711, copy.getCustomer().getID());
		assertEquals("DP1", copy.getCode());
		assertTrue(copy.isActive());
		assertEquals("Harbour Road", copy.getDeliveryAddress().getStreet());
		assertEquals(5, copy.getDeliveryAddress().getHouseNr());
		assertEquals(1, copy.getOpeningHours().size());
		DeliveryPointOpeningHour hour = (DeliveryPointOpeningHour) copy.getOpeningHours().get(0);
		assertEquals(1, hour.getDay().getID());
		// Time.toString prints hh:mm:ss, so the start time 07:00 set in newDeliveryPoint reads
		// back as 07:00:00.
		assertEquals("07:00:00", hour.getStartTime().toString());
		assertEquals("15:30:00", hour.getEndTime().toString());
	}

	@Test
	public void storingADeliveryPointWritesItsOwnAddressBack() throws Exception
	{
		IPDDeliveryPoint pd = Main.getBean(IPDDeliveryPoint.class);
		long id = pd.create(newDeliveryPoint(4712));
		DeliveryPoint copy = loaded(id);
		// Both the nested address and the point itself are changed, so the reload below shows
		// whether store writes the address row as well as the point row.
		copy.getDeliveryAddress().setStreet("Dock Street");
		copy.setDescription("Back door");
		pd.store(copy);

		DeliveryPoint again = loaded(id);
		assertEquals("Back door", again.getDescription());
		assertEquals("Dock Street", again.getDeliveryAddress().getStreet());
	}
}
