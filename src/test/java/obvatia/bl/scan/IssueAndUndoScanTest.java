/*
 * Runs ScanService calls inside a nested session on plant and business unit 22201, with one
 * transaction per test that holds the currency, country, plant, customer, product with its
 * reference rows and two garments the scan code loads. After each test the transaction is ended
 * with false and the nested session closed. The tests check the service's return values and then
 * read the rows it wrote with plain SQL through helpers on the same transaction connection. Only
 * the plant's tax setting goes in through a separate, committed connection.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.exceptions.WarningException;

/** Issuing garments from stock on a stock delivery work order, and undoing a sort batch out scan, through ScanService. */
public class IssueAndUndoScanTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// a garment's product reads the plant's tax definition, on a connection of its own
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement st = con.createStatement())
		{
			// The insert-select with not exists adds the setting at most once, so running the
			// class again against the same database inserts no duplicate row.
			st.executeUpdate("insert into PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) select 22201, 'TAXDEFINITION', 'EU' from DUAL "
					+ "where not exists (select 1 from PLANTSYSTEMSETTING where PLANT_ID = 22201 and CODE = 'TAXDEFINITION')");
			// Committed on its own connection, apart from any test transaction, because the
			// product reads this setting on a connection of its own.
			con.commit();
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Before
	public void startSession() throws Exception
	{
		// The session's plant and business unit are built in memory with the same ids and code as
		// the rows inserted below, the unit pointing at the plant and the plant at country 22201.
		Plant plant = new Plant(22201);
		plant.setCountry(new Country(22201));
		BusinessUnit bu = new BusinessUnit(22201);
		bu.setCode("I22S");
		bu.setPlant(plant);
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(22001));
		session.setPlant(plant);
		session.setBusinessUnit(bu);
		// The inserts below run on Transaction.getConnection(), the connection the number queries
		// read and endTransaction ends.
		ServerSessionMgr.startNestedSession(session);
		// Rows go in an order where every id a row refers to is already inserted: currency before
		// the country that defaults to it, country before plant, plant before business unit, unit
		// and currency before customer.
		execute("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (22201, 'EUR', 2)");
		execute("insert into COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID) values (22201, 'NL', 22201)");
		execute("insert into PLANT (PLANT_ID, CODE, NAME, COUNTRY_ID) values (22201, 'I22S', 'Plant 22', 22201)");
		execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (22201, 'I22S', 'BU 22', 22201)");
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID, CURRENCY_ID) values (22201, 22201, 'Customer 22', 'Y', 22201, 22201)");
		// a garment loads whole: its product with color, fabric, size type, washing process and unit, its status, stay and fixed info
		execute("insert into COLOR (COLOR_ID, CODE) values (22201, 'I22RED')");
		execute("insert into FABRIC (FABRIC_ID, CODE) values (22201, 'I22COT')");
		execute("insert into SIZETYPE (SIZETYPE_ID, CODE) values (22201, 'I22ST')");
		execute("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE) values (22201, 'I22WP')");
		execute("insert into REGISTRATIONUNIT (REGISTRATIONUNIT_ID, CODE) values (22201, 'I22PC')");
		execute("insert into PRODUCT (PRODUCT_ID, CODE, COLOR_ID, FABRIC_ID, SIZETYPE_ID, WASHINGPROCESS_ID, REGISTRATIONUNIT_ID) "
				+ "values (22201, 'I22S', 22201, 22201, 22201, 22201, 22201)");
		execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (22201, 'L')");
		execute("insert into STAY (STAY_ID, STAYTYPE, STAYNR) values (22201, 1, 22201)");
		execute("insert into STATUS (STATUS_ID, STATUSTYPE, CODE) values (22201, 'UI', 'I22')");
		// Both garments share product, size L, business unit, status and stay and differ only in
		// id and primary id, I22G1 and I22G2, the codes the tests scan.
		execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, PRODUCT_ID, SIZEDEFINITION_ID, BUSINESSUNIT_ID, STATUS_ID, STAY_ID, CUSTOMEROWNED) values "
				+ "(22201, 'I22G1', 1, 22201, 22201, 22201, 22201, 22201, 'N'), (22202, 'I22G2', 1, 22201, 22201, 22201, 22201, 22201, 'N')");
		execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (22201), (22202)");
	}

	@After
	public void endTransaction()
	{
		// Runs after every test, including a failing one, and ends the transaction before closing
		// the nested session it was opened in.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Runs one statement on the test's transaction connection and closes only the statement, so
	 * later steps keep using that connection.
	 */
	private static void execute(String sql) throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute(sql);
		}
	}

	private static long number(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			// Yields the first column of the first row, or -1 when the query finds no row.
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	@Test
	public void garmentsIssuedByIdCodeFillTheLineAndGoOnTheWorkOrdersStockTransferAnUnknownCodeIssuesNothing() throws Exception
	{
		// Work order 22201 for customer 22201 gets one line for the garments' product and size,
		// ordering 3 with none filled or cancelled, so two issues stay within the order.
		execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, CUSTOMER_LINK_ID, ORIGIN, BUSINESSUNIT_ID) values (22201, 22201, 22201, 1, 22201)");
		execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED) "
				+ "values (22201, 22201, 22201, 22201, 3, 0, 0)");
		ScanService scanService = Main.getBean(ScanService.class);
		// Each known code is expected to issue exactly one garment.
		for (String code : new String[] { "I22G1", "I22G2" })
			assertEquals(1, scanService.issueStockDelivery(22201, 22201, -1, -1, code, 5, false, null, null, false, -1, -1, null, 0, null));
		assertEquals(2, number("select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = 22201"));
		long header = number("select STOCKTRANSFERHEADER_ID from STOCKTRANSFERHEADER where STOCKDELIVERYWORKORDER_ID = 22201");
		// Both garments go on a single stock transfer header linked to the work order, so the
		// header lookup above yields the one id the item count uses.
		assertEquals(1, number("select count(*) from STOCKTRANSFERHEADER where STOCKDELIVERYWORKORDER_ID = 22201"));
		assertEquals(2, number("select count(*) from STOCKTRANSFERUNIQUEITEM where STOCKTRANSFERHEADER_ID = " + header));
		// The transfer rows keep the scanned code as PRIMARY_ID and link back to garment 22202.
		assertEquals(22202, number("select UNIQUEITEM_LINK_ID from STOCKTRANSFERUNIQUEITEM where PRIMARY_ID = 'I22G2'"));

		try
		{
			// An unknown code must throw WarningException; reaching the next line fails the test.
			scanService.issueStockDelivery(22201, 22201, -1, -1, "I22NONE", 1, false, null, null, false, -1, -1, null, 0, null);
			fail("an unknown id code");
		}
		catch (WarningException e)
		{
			// The failed issue left the line at 2 of 3 filled.
			assertEquals(2, number("select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = 22201"));
		}
	}

	@Test
	public void undoingASortBatchOutScanRemovesTheGarmentsNotProcessedScansAnUnknownCodeIsAnswered() throws Exception
	{
		// Each garment gets a delivery scan on business unit 22201, so the undo has a second scan
		// it must leave alone.
		execute("insert into DELIVERYSCAN (DELIVERYSCAN_ID, UNIQUEITEM_LINK_ID, BUSINESSUNIT_ID) values (22201, 22201, 22201), (22202, 22202, 22201)");
		ScanService scanService = Main.getBean(ScanService.class);
		// Undoing by I22G1 returns 0 and deletes only that garment's delivery scan.
		assertEquals(0, scanService.undoOutscanSortBatch("I22G1"));
		assertEquals(0, number("select count(*) from DELIVERYSCAN where UNIQUEITEM_LINK_ID = 22201"));
		assertEquals(1, number("select count(*) from DELIVERYSCAN where UNIQUEITEM_LINK_ID = 22202"));
		// An unknown code is answered with -1 rather than thrown, unlike issueStockDelivery.
		assertEquals(-1, scanService.undoOutscanSortBatch("I22NONE"));
	}

	@Test
	public void aGarmentOnAStockLocationChangedInSizeOnlyIsScannedAsASizeChange() throws Exception
	{
		// Puts garment 22201 on a stock room location and adds a second size, XL, so size is the
		// only thing that differs between the two copies loaded below.
		execute("insert into STOCKROOM (STOCKROOM_ID, CODE) values (387601, 'S17SR')");
		execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE) values (387602, 387601, 'R1', 'L1')");
		execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (387202, 'XL')");
		execute("update UNIQUEITEMFIXEDINFO set STOCKROOMLOCATION_ID = 387602 where UNIQUEITEM_ID = 22201");
		obvatia.dal.scan.IPDUniqueItem pd = Main.getBean(obvatia.dal.scan.IPDUniqueItem.class);
		// Both copies load the same stored garment; old keeps size L, and changed gets XL before
		// the update.
		UniqueItemPool old = new UniqueItemPool(22201), changed = new UniqueItemPool(22201);
		pd.load(old);
		pd.load(changed);
		changed.setSizeDefinition(new obvatia.bl.product.SizeDefinition(387202));
		// The new state is passed first and the old one second.
		Main.getBean(ScanService.class).updateStockWhenChangingUniqueItem(changed, old);
		// Because number returns -1 when no row is found, this also fails if no scan was written
		// for the garment.
		assertEquals(82, number("select TRANSACTIONTYPE_ID from SCAN where UNIQUEITEM_LINK_ID = 22201"));
	}
}
