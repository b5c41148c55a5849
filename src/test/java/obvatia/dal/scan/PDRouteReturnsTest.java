/*
 * Checks which garments getDuplicateSmartBarcodesWithDifferentSetup reports for a barcode:
 * garments sharing the barcode count only when they differ in setup within the same business unit.
 * Six non-pool garments in three barcode pairs are inserted in the session's business unit 10 or
 * in business unit 11. All of them carry the status looked up for type UI and code 70.
 */
package obvatia.dal.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Statement;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDRouteReturnsTest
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
		session.setBusinessUnit(new BusinessUnit(10));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Writes a UNIQUEITEM row with POOLITEM 0 and its UNIQUEITEMNONPOOL row, which carries the
	 * wearer inventory line.
	 */
	private static void item(Statement stmt, long id, String barcode, long businessUnitID, long statusID, long productID, long sizeID, long wearerInventoryID)
			throws Exception
	{
		stmt.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, STATUS_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM) values (" + id + ", '"
				+ barcode + "', " + businessUnitID + ", " + statusID + ", " + productID + ", " + sizeID + ", 0)");
		stmt.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID) values (" + id + ", " + wearerInventoryID + ")");
	}

	@Test
	public void onlyItemsSharingASmartBarcodeWithADifferentSetupAreDuplicates() throws Exception
	{
		// The status ID is read from the server cache, so the rows use whatever ID code 70 of type
		// UI has in this database.
		long inCirculation = Main.getBean(obvatia.bl.session.AppServerCache.class).getStatusID("UI", "70", java.util.Locale.ENGLISH);
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// same barcode, other product: both are duplicates
			item(stmt, 8001, "SB-1", 10, inCirculation, 100, 1, 500);
			item(stmt, 8002, "SB-1", 10, inCirculation, 101, 1, 500);
			// same barcode and same setup: not a duplicate
			item(stmt, 8003, "SB-2", 10, inCirculation, 100, 1, 500);
			item(stmt, 8004, "SB-2", 10, inCirculation, 100, 1, 500);
			// other setup but in another business unit: not a duplicate
			item(stmt, 8005, "SB-3", 10, inCirculation, 100, 1, 500);
			item(stmt, 8006, "SB-3", 11, inCirculation, 101, 2, 501);
		}
		PDRouteReturns pd = Main.getBean(PDRouteReturns.class);
		// SB-1 differs only in product, so both of its garments are returned.
		List<Long> duplicates = pd.getDuplicateSmartBarcodesWithDifferentSetup("SB-1");
		assertEquals(2, duplicates.size());
		assertTrue(duplicates.contains(8001L) && duplicates.contains(8002L));
		assertTrue(pd.getDuplicateSmartBarcodesWithDifferentSetup("SB-2").isEmpty());
		// SB-3 differs in product, size and wearer line, yet its second garment is in business
		// unit 11 while the session is in 10.
		assertTrue(pd.getDuplicateSmartBarcodesWithDifferentSetup("SB-3").isEmpty());
	}
}
