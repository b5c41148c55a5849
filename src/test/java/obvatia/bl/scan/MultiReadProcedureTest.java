/*
 * Exercises the multi-read procedure of ScanService end to end against a running test server.
 * Before each test a session is built for plant, business unit and workstation 22701, and a full
 * garment graph with two garments and an empty batch is inserted on that session's transaction.
 * Each test feeds RFID reads into batch 22701 and then runs the procedure, checking the SCAN rows
 * and wash counts it leaves. Only the plant's tax setting is committed, once per class; every
 * other row goes away when the test's transaction ends.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.uhf.UniqueItemDTO;

/** An RFID multi-read batch processed: the garments of a sub batch scanned on a scan screen and by an unattended reader. */
public class MultiReadProcedureTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		// Started before anything else, because every later step goes through Main's connection
		// helper or beans.
		ServerForTests.start();
		// a garment's product reads the plant's tax definition, on a connection of its own
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement st = con.createStatement())
		{
			// The not exists guard keeps a rerun, or a row already present, from adding a second
			// setting. No step in this class removes the row, so it stays for later runs.
			st.executeUpdate("insert into PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) select 22701, 'TAXDEFINITION', 'EU' from DUAL "
					+ "where not exists (select 1 from PLANTSYSTEMSETTING where PLANT_ID = 22701 and CODE = 'TAXDEFINITION')");
			con.commit();
		}
		finally
		{
			// Released in finally, so the connection is returned even when the insert fails.
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Before
	public void startSession() throws Exception
	{
		// The session ids match the rows inserted below: workstation 22701 with code I22BW, and
		// plant and business unit 22701 in country 22701.
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(22001));
		Workstation workstation = new Workstation(22701);
		workstation.setCode("I22BW");
		session.setWorkstation(workstation);
		Plant plant = new Plant(22701);
		plant.setCountry(new Country(22701));
		BusinessUnit bu = new BusinessUnit(22701);
		bu.setPlant(plant);
		session.setPlant(plant);
		session.setBusinessUnit(bu);
		// Must run before Transaction.getConnection, because the inserts below go onto this nested
		// session's transaction.
		ServerSessionMgr.startNestedSession(session);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// Inserted in dependency order: the currency before the country that defaults to it,
			// the country before the plant, and the plant before its business unit.
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (22701, 'EUR', 2)");
			st.execute("insert into COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID) values (22701, 'NL', 22701)");
			st.execute("insert into PLANT (PLANT_ID, CODE, NAME, COUNTRY_ID) values (22701, 'I22B', 'Plant 22B', 22701)");
			st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (22701, 'I22B', 'BU 22B', 22701)");
			// a garment loads whole: its product with color, fabric, size type, washing process and unit, its status, stay and fixed info
			st.execute("insert into COLOR (COLOR_ID, CODE) values (22701, 'I22BRED')");
			st.execute("insert into FABRIC (FABRIC_ID, CODE) values (22701, 'I22BCOT')");
			st.execute("insert into SIZETYPE (SIZETYPE_ID, CODE) values (22701, 'I22BST')");
			st.execute("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE) values (22701, 'I22BWP')");
			st.execute("insert into REGISTRATIONUNIT (REGISTRATIONUNIT_ID, CODE) values (22701, 'I22BPC')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, COLOR_ID, FABRIC_ID, SIZETYPE_ID, WASHINGPROCESS_ID, REGISTRATIONUNIT_ID) "
					+ "values (22701, 'I22BP', 22701, 22701, 22701, 22701, 22701)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (22701, 'L')");
			st.execute("insert into STAY (STAY_ID, STAYTYPE, STAYNR) values (22701, 1, 22701)");
			st.execute("insert into STATUS (STATUS_ID, STATUSTYPE, CODE) values (22701, 'UI', 'I22B')");
			// Both garments, I22B1 and I22B2, start at zero washes, so a processed read shows up
			// as WASHESTOTAL 1.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, WASHESTOTAL, PRODUCT_ID, SIZEDEFINITION_ID, BUSINESSUNIT_ID, STATUS_ID, STAY_ID, CUSTOMEROWNED, "
					+ "SYSTEMUSER_ID, TIMESTAMP) values (22701, 'I22B1', 1, 0, 22701, 22701, 22701, 22701, 22701, 'N', 22001, TIMESTAMP '2026-01-01 00:00:00'), "
					+ "(22702, 'I22B2', 1, 0, 22701, 22701, 22701, 22701, 22701, 'N', 22001, TIMESTAMP '2026-01-01 00:00:00')");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (22701), (22702)");
			// The empty batch header that the reads are added to.
			st.execute("insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID) values (22701)");
			// Multi-read transaction type 19 is the value the unattended test expects on its scan,
			// and code I22BW matches the session workstation.
			st.execute("insert into WORKSTATION (WORKSTATION_ID, CODE, MULTIREADTRANSACTIONTYPE_ID) values (22701, 'I22BW', 19)");
		}
	}

	@After
	public void endTransaction()
	{
		// Ends the test's transaction before closing the nested session that owns it.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Returns the first column of the first row as a long, or -1 when no row comes back, so a
	 * missing row fails any assertEquals against an expected count or id.
	 */
	private static long number(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	@Test
	public void theGarmentsOfASubBatchAreScannedOnceEachUnknownTagsLeftOut() throws Exception
	{
		ScanService scanService = Main.getBean(ScanService.class);
		// Sub batch 1 gets I22B1 twice, I22B2 once and the unknown tag I22BX. Sub batch 2 gets
		// I22B2 again.
		scanService.createMultiReadScanBatchContentsForNonVirtualBundles(22701, 1, "I22B1", null);
		scanService.createMultiReadScanBatchContentsForNonVirtualBundles(22701, 1, "I22B1", null);
		scanService.createMultiReadScanBatchContentsForNonVirtualBundles(22701, 1, "I22B2", null);
		scanService.createMultiReadScanBatchContentsForNonVirtualBundles(22701, 1, "I22BX", null);
		scanService.createMultiReadScanBatchContentsForNonVirtualBundles(22701, 2, "I22B2", null);
		// Sub batch 1 with operation 1 returns 2. The repeated I22B1 read counts once and I22BX
		// matches no garment, so only I22B1 and I22B2 are scanned.
		assertEquals(2, scanService.doMultiReadProcedure(1, 22701, 1, 1, new HashMap<String, String>()));
		// One SCAN row per garment, both with transaction type 1.
		assertEquals(2, number("select count(*) from SCAN where UNIQUEITEM_LINK_ID in (22701, 22702) and TRANSACTIONTYPE_ID = 1"));
		// Operation 1 raised the wash count of I22B1 from 0 to 1.
		assertEquals(1, number("select WASHESTOTAL from UNIQUEITEM where UNIQUEITEM_ID = 22701"));

		// operation 0 only records the scans
		assertEquals(1, scanService.doMultiReadProcedure(1, 22701, 2, 0, new HashMap<String, String>()));
		// I22B2 stays at 1. Sub batch 2 scans it, returning 1, but adds no wash to the one it got
		// in sub batch 1.
		assertEquals(1, number("select WASHESTOTAL from UNIQUEITEM where UNIQUEITEM_ID = 22702"));
		// One SCAN row from each sub batch.
		assertEquals(2, number("select count(*) from SCAN where UNIQUEITEM_LINK_ID = 22702"));
	}

	@Test
	public void anUnattendedReaderScansUnderItsWorkstationsTransactionTypeAtTheReadTime() throws Exception
	{
		ScanService scanService = Main.getBean(ScanService.class);
		UniqueItemDTO read = new UniqueItemDTO();
		read.setIdCode("I22B1");
		// The read carries its own time as epoch milliseconds, and this is the time the SCAN row
		// is expected to keep.
		read.setTimestamp(Timestamp.valueOf("2026-05-04 10:15:00").getTime());
		scanService.createMultiReadScanBatchUnattended(22701, 3, read);
		// Returns 1, the single garment processed from sub batch 3.
		assertEquals(1, scanService.doMultiReadProcedureUnattended(22701, 3));
		try (ResultSet rs = Transaction.getConnection().createStatement()
				.executeQuery("select TRANSACTIONTYPE_ID, SCANSTATION, SCANTIMESTAMP from SCAN where UNIQUEITEM_LINK_ID = 22701"))
		{
			// The type is taken from the WORKSTATION row (19), the station from the session
			// workstation code, and the timestamp from the read rather than from processing time.
			rs.next();
			assertEquals(19, rs.getLong(1));
			assertEquals("I22BW", rs.getString(2));
			assertEquals(Timestamp.valueOf("2026-05-04 10:15:00"), rs.getTimestamp(3));
		}
	}
}
