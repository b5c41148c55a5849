/*
 * Reads business units through the business unit bean after inserting them with a helper. The
 * helper fixes every column except ID, code and plant. Each unit therefore has division 3, region
 * 4, invoice prefix 'INV' with length 8, and a description of its code plus " unit". Only the
 * third test opens a session, and it closes it in its own finally block, since @After only ends
 * the transaction.
 */
package obvatia.dal.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDBusinessUnitTest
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

	private static void businessUnit(long id, String code, long plantID) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
				"insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PACKNOTENUMBERPREFIX, DIVISION_ID, REGION_ID, PLANT_ID, "
						+ "PACKNOTENUMBERLENGTH, INVOICENUMBERPREFIX, INVOICENUMBERLENGTH, STATUSBARCOLOR, ORSERVICINGBU) "
						+ "values (?, ?, ?, 'PN', 3, 4, ?, 6, 'INV', 8, 'blue', 0)"))
		{
			stmt.setLong(1, id);
			stmt.setString(2, code);
			stmt.setString(3, code + " unit");
			stmt.setLong(4, plantID);
			stmt.executeUpdate();
		}
	}

	@Test
	public void aBusinessUnitIsReadWithItsPlantDivisionAndNumberSeries() throws Exception
	{
		businessUnit(7101, "BU1", 31);
		IPDBusinessUnit pd = Main.getBean(IPDBusinessUnit.class);

		BusinessUnit bu = new BusinessUnit(7101);
		pd.loadInfo(bu);
		assertEquals("BU1", bu.getCode());
		assertEquals("BU1 unit", bu.getDescription());
		assertEquals(31, bu.getPlant().getID());
		assertEquals(3, bu.getDivision().getID());
		assertEquals(4, bu.getRegion().getID());
		assertEquals("INV", bu.getInvoiceNumberPrefix());
		assertEquals(8, bu.getInvoiceNumberLength());

		assertEquals(31, pd.getPlantIdForBusinessUnitId(7101));
		// Both an unknown unit and ID 0 give -1.
		assertEquals(-1, pd.getPlantIdForBusinessUnitId(7999));
		assertEquals(-1, pd.getPlantIdForBusinessUnitId(0));
	}

	@Test
	public void withoutALicenceALoginSeesNoBusinessUnits() throws Exception
	{
		businessUnit(7201, "BU2", 32);
		IPDBusinessUnit pd = Main.getBean(IPDBusinessUnit.class);
		// No session is opened in this test, and the unit just inserted still shows up in neither
		// list.
		assertTrue(pd.getAllBusinessUnitsForLogin().isEmpty());
		assertTrue(pd.getAllBusinessUnitsForMSL().isEmpty());
	}

	@Test
	public void theUnitsThatInvoiceActivitiesOfAPlantAreReadWithTheirPlant() throws Exception
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
		try
		{
			// Both units belong to plant 7300, but only 7301 is named as invoicing unit, for
			// activity 7303 of unit 7302, so the query must return 7301 alone.
			businessUnit(7301, "BU3", 7300);
			businessUnit(7302, "BU4", 7300);
			try (Statement stmt = Transaction.getConnection().createStatement())
			{
				// The plant row lets the returned unit carry plant code and name, which are
				// checked at the end.
				stmt.execute("insert into PLANT (PLANT_ID, CODE, NAME) values (7300, 'P73', 'Plant 73')");
				stmt.execute("insert into BUSINESSUNITACTIVITIES (BUSINESSUNIT_ID, ACTIVITY_ID, INVOICEDBYBUSINESSUNIT_ID) values (7302, 7303, 7301)");
			}
			List<?> units = Main.getBean(IPDBusinessUnit.class).getAllBUDefinedAsInvoiceForPlant(7300);
			assertEquals(1, units.size());
			BusinessUnit bu = (BusinessUnit) units.get(0);
			assertEquals(7301, bu.getID());
			assertEquals("BU3", bu.getCode());
			assertEquals("BU3 unit", bu.getDescription());
			assertEquals(7300, bu.getPlant().getID());
			assertEquals("P73", bu.getPlant().getCode());
			assertEquals("Plant 73", bu.getPlant().getName());
		}
		finally
		{
			// Closing here keeps the nested session from outliving the test when an assertion
			// fails.
			ServerSessionMgr.endNestedSession();
		}
	}
}
