package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class ScanServiceTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// shared reference data, read on connections of their own: the route return action
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			stmt.execute("insert into SYSTEMSETTING (CODE, SETTINGVALUE) select 'DEFAULTROUTERETURNACTION', '1' from DUAL "
					+ "where not exists (select 1 from SYSTEMSETTING where CODE = 'DEFAULTROUTERETURNACTION')");
		}
		Transaction.end(true);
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

	private static void execute(String sql) throws Exception
	{
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			stmt.execute(sql);
		}
	}

	private static long number(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			rs.next();
			return rs.getLong(1);
		}
	}

	/** A garment of a wearer's line (non pool) with its washes in total and in this issue. */
	private static UniqueItem garment(long id, long wearerInventoryID, int sequence, int washesTotal, int washesThisIssue) throws Exception
	{
		execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, WASHESTOTAL) values (" + id + ", 'G" + id + "', 2, " + washesTotal + ")");
		execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, GARMENTSEQUENCENUMBER, WASHESTHISISSUE) values (" + id + ", "
				+ wearerInventoryID + ", " + sequence + ", " + washesThisIssue + ")");
		UniqueItem item = new UniqueItemNonPool(id);
		item.setPoolItem(2);
		item.setWashesTotal(washesTotal);
		return item;
	}

	private static void nonUniqueGarment(long id, long wearerInventoryID, int sequence) throws Exception
	{
		execute("insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, SEQUENCENUMBER, FREEITEM, CHARGEDFORLOSS) values (" + id + ", "
				+ wearerInventoryID + ", " + sequence + ", 'N', 'N')");
	}

	@Test
	public void theNextGarmentOfAWearerLineGetsTheFirstNumberNoUniqueOrNonUniqueGarmentOfTheLineHas() throws Exception
	{
		ScanService scanService = Main.getBean(ScanService.class);
		assertEquals(1, scanService.getNextSequenceWI(9801));
		garment(9811, 9801, 1, 0, 0);
		nonUniqueGarment(9821, 9801, 2);
		nonUniqueGarment(9822, 9801, 4);
		garment(9812, 9802, 3, 0, 0);
		assertEquals(3, scanService.getNextSequenceWI(9801));
		nonUniqueGarment(9823, 9801, 3);
		assertEquals(5, scanService.getNextSequenceWI(9801));
	}

	@Test
	public void washesAreCountedAtOutscanOnlyNeverBelowZeroAndForAWearersGarmentAlsoForItsIssue() throws Exception
	{
		ScanService scanService = Main.getBean(ScanService.class);
		scanService.updateUniqueItemWashes('O', garment(9813, 9803, 1, 3, 1), 2);
		assertEquals(5, number("select WASHESTOTAL from UNIQUEITEM where UNIQUEITEM_ID = 9813"));
		assertEquals(3, number("select WASHESTHISISSUE from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = 9813"));

		scanService.updateUniqueItemWashes('I', garment(9814, 9803, 2, 3, 1), 2);
		scanService.updateUniqueItemWashes('O', garment(9815, 9803, 3, 3, 1), -4);
		assertEquals(3, number("select WASHESTOTAL from UNIQUEITEM where UNIQUEITEM_ID = 9814"));
		assertEquals(3, number("select WASHESTOTAL from UNIQUEITEM where UNIQUEITEM_ID = 9815"));
		assertEquals(1, number("select WASHESTHISISSUE from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = 9815"));
	}

	@Test
	public void aFlagIsSetOnAGarmentOnceAndASecondSettingIsRefused() throws Exception
	{
		ScanService scanService = Main.getBean(ScanService.class);
		garment(9816, 9804, 1, 0, 0);
		execute("insert into FLAG (FLAG_ID, CODE) values (9831, 'REPAIR')");
		assertTrue(scanService.createUniqueItemFlagIfNotExists(9831, 9816, Date.valueOf("2026-03-01"), "Torn sleeve"));
		assertFalse(scanService.createUniqueItemFlagIfNotExists(9831, 9816, Date.valueOf("2026-03-05"), "Again"));
		assertEquals(1, number("select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 9816"));
	}

	@Test
	public void aGarmentOfAWearerReturnedOnTheRouteIsMovedToRouteReturnedToStockAndAPoolItemIsLeftAsItIs() throws Exception
	{
		ScanService scanService = Main.getBean(ScanService.class);
		long inCirculation = number("select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
		UniqueItemNonPool garment = (UniqueItemNonPool) garment(9817, 9805, 1, 0, 0);
		execute("update UNIQUEITEM set STATUS_ID = " + inCirculation + " where UNIQUEITEM_ID in (9817, 9818)");
		execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, STATUS_ID) values (9818, 'P9818', 1, " + inCirculation + ")");
		garment.setPrimaryID("G9817");
		garment.setWearerInventory(new obvatia.bl.garment.WearerInventory(9805));
		UniqueItemPool poolItem = new UniqueItemPool(9818);
		poolItem.setPrimaryID("P9818");

		scanService.updateStatusAndDecreaseWIForRouteReturnedToStock(garment);
		scanService.updateStatusAndDecreaseWIForRouteReturnedToStock(poolItem);

		assertEquals("80", Main.getBean(obvatia.dal.scan.IPDUniqueItem.class).getStatusForUniqueItem(9817));
		assertEquals(inCirculation, number("select PREVSTATUS_ID from UNIQUEITEM where UNIQUEITEM_ID = 9817"));
		assertEquals("20", Main.getBean(obvatia.dal.scan.IPDUniqueItem.class).getStatusForUniqueItem(9818));
	}

	private static UniqueItem garmentOfBusinessUnit(long id, long businessUnitID) throws Exception
	{
		execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, BUSINESSUNIT_ID) values (" + id + ", 'G" + id + "', 2, " + businessUnitID + ")");
		UniqueItem item = new UniqueItemNonPool(id);
		item.setBusinessUnit(new obvatia.bl.plant.BusinessUnit(businessUnitID));
		return item;
	}

	@Test
	public void aChipCodeMarriedToAGarmentFindsItAndNoOtherGarmentOfTheBusinessUnitCanTakeIt() throws Exception
	{
		ScanService scanService = Main.getBean(ScanService.class);
		obvatia.dal.scan.IPDUniqueItem pd = Main.getBean(obvatia.dal.scan.IPDUniqueItem.class);
		ServerSessionMgr.getCurrentSession().setBusinessUnit(new obvatia.bl.plant.BusinessUnit(9851));
		scanService.marryChipCodeToUniqueItem(garmentOfBusinessUnit(9841, 9851), "CHIP9841");
		assertEquals(9841, pd.getUniqueItemID("CHIP9841", false));
		try
		{
			scanService.marryChipCodeToUniqueItem(garmentOfBusinessUnit(9842, 9851), "CHIP9841");
			org.junit.Assert.fail("a chip code is married to two garments");
		}
		catch ( obvatia.exceptions.ServerArchipelException e )
		{
			assertEquals("Chip already existing", e.getMessage());
		}
		// another business unit keeps its own chip codes
		scanService.marryChipCodeToUniqueItem(garmentOfBusinessUnit(9843, 9852), "CHIP9841");
		assertEquals(2, number("select count(*) from SECONDARYUNIQUEITEM where SECONDARYID = 'CHIP9841'"));
	}
}
