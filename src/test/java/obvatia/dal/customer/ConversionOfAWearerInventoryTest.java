/*
 * Seeds one customer with a wearer employment that holds two inventory lines: a stocked line for
 * an old product and an empty line for a new product, with the old line phased out into the new
 * one. A customer-specific conversion turns the old product into the new one from a future start
 * date, and its size rule keeps the size the same. The test then reads the extended inventory list
 * and checks that only the old line carries the conversion's start. It also checks that the
 * conversion is found for that line, is not found when only conversions already active are asked
 * for, and maps the size to itself. Rows are rolled back after each test.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDWearerInventory;

/**
 * A wearer's inventory line shows when its product starts converting for the wearer's customer
 * (the list the web and web service work orders read), and the conversion is found for the line.
 */
public class ConversionOfAWearerInventoryTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		// Language 1 and profile 7 form the session; the rows are inserted afterwards on the
		// transaction's connection.
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// The customer is its own master account and its own debtor.
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, DEBTOR_ID) values (21401, 21401, 'I21 customer', 21401, 21401)");
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (21402, 21401, 1, 'I21 wearer')");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (21403, 21402)");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (21405, 'I21OLD'), (21408, 'I21NEW')");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (21406, 'I21L')");
			st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (21407, 'I21F')");
			// The old product's line holds 5 pieces both as maximum and in circulation; the new
			// product's line holds 0 of each.
			st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY, CIRCINVENTORY)"
					+ " values (21404, 21403, 21405, 21406, 21407, 5, 5), (21409, 21403, 21408, 21406, 21407, 0, 0)");
			// the line is phased out into the new product's line
			st.execute("insert into PHASEOUTWEARERINVENTORY (PHASEOUTWEARERINVENTORY_ID, PHASEINWEARERINVENTORY_ID) values (21404, 21409)");
			// the customer's old product converts into the new one for the inventory's size from February
			st.execute("insert into PRODUCTCONVERSION (PRODUCTCONVERSION_ID, CUSTOMERSELECTION, CUSTOMER_LINK_ID, SOURCEPRODUCT_ID, DESTINATIONPRODUCT_ID, STARTDATE, STATUS)"
					+ " values (21411, 0, 21401, 21405, 21408, DATE '2027-02-01', 1)");
			// The size rule maps source size 21406 to the same size 21406.
			st.execute("insert into PRODUCTCONVERSIONSIZE (PRODUCTCONVERSIONSIZE_ID, PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID, DESTINATIONSIZEDEFINITION_ID) values (21412, 21411, 21406, 21406)");
		}
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void theInventoryLineCarriesTheStartOfItsProductsConversionAndTheConversionIsFoundForIt() throws Exception
	{
		// Both lines of employment 21403 come back.
		List<?> lines = Main.getBean(IPDWearerInventory.class).getInfoCollectionExtended(21403, 21401, false);
		assertEquals(2, lines.size());
		for ( Object line : lines)
		{
			WearerInventory inventory = (WearerInventory) line;
			assertEquals(inventory.getID() == 21404 ? Date.valueOf("2027-02-01") : null, inventory.getStartDateProductConversion());
		}

		IPDProductConversion pd = Main.getBean(IPDProductConversion.class);
		// The conversion is found for the old line and leads to destination product I21NEW.
		ProductConversion pc = pd.getProductConversionForWearerInventory(21404, -1);
		assertEquals(21411, pc.getID());
		assertEquals("I21NEW", pc.getDestinationProduct().getCode());
		// With the third argument true, a conversion whose start date has not arrived yet is not
		// returned.
		assertNull("a conversion not started today is not active", pd.getProductConversionForWearerInventory(21404, -1, true));
		assertEquals(21406, Main.getBean(IPDProductConversionSize.class).getSizeToConvertTo(21411, 21406, 21404));
	}
}
