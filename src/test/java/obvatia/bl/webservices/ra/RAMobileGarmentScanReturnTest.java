/*
 * Tests the upload of garment scans from a route assistant device against the test server's
 * database. The class setup inserts one plant and business unit, a product with size and wearer
 * inventory, three pool garments (G-1001, G-1002, G-1003) with status code 40 and stay 20, one
 * plant scan of G-1002, and two route controls with a stop each. Every test runs inside a nested
 * session built for that plant and ends its transaction afterwards. The tests feed TransactionDTOs
 * made by scanReturn either through upload into RAMobileGarmentScanReturn or through
 * RouteAssistantMobileWS, then read ROUTETRANSACTION, UNIQUEITEM and SCAN with plain SQL to check
 * what was written.
 */
package obvatia.bl.webservices.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.dal.Transaction;
import obvatia.dto.ra.TransactionDTO;

/** Garments a driver scans as returned at a customer, uploaded by the route assistant. */
public class RAMobileGarmentScanReturnTest
{
	/**
	 * Runs once for the class: the server must be up before the fixture rows can be inserted, and
	 * every test reads these rows by their fixed ids.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// The STATUS and STAY ids are looked up by type and code in subselects, so the test
		// database must already hold those rows. All three garments share business unit 1302,
		// product 1305, size 1312 and distribution point 1309 and differ only in id and PRIMARYID.
		RouteAssistantMobileWSTest.execute("INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (1301, 'RAG', 'Garment plant')",
				"INSERT INTO BUSINESSUNIT (BUSINESSUNIT_ID, CODE, PLANT_ID) VALUES (1302, 'RAGBU', 1301)",
				"INSERT INTO PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) VALUES (1303, 'COATS', 1304)",
				"INSERT INTO PRODUCT (PRODUCT_ID, PRODUCTGROUP_ID) VALUES (1305, 1303)",
				"INSERT INTO CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID) VALUES (1304, 1306, 1302)",
				"INSERT INTO SIZEDEFINITION (SIZEDEFINITION_ID, CODE) VALUES (1312, 'L')",
				"INSERT INTO WEARERINVENTORY (WEARERINVENTORY_ID, PRODUCT_ID) VALUES (1307, 1305)",
				// two coats at the customer's consumption point
				"INSERT INTO UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, IDCODESEQUENCENUMBER, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID,"
						+ " SIZEDEFINITION_ID, DISTRIBUTIONPOINT_ID) VALUES (1308, 'G-1001', 1302, 1, 1, (SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'UI' AND CODE = '40'),"
						+ " (SELECT STAY_ID FROM STAY WHERE STAYTYPE = 1 AND STAYNR = 20), 1305, 1312, 1309)",
				"INSERT INTO UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) VALUES (1308)",
				"INSERT INTO UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, IDCODESEQUENCENUMBER, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID,"
						+ " SIZEDEFINITION_ID, DISTRIBUTIONPOINT_ID) VALUES (1318, 'G-1002', 1302, 1, 1, (SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'UI' AND CODE = '40'),"
						+ " (SELECT STAY_ID FROM STAY WHERE STAYTYPE = 1 AND STAYNR = 20), 1305, 1312, 1309)",
				"INSERT INTO UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) VALUES (1318)",
				// G-1002 was scanned in the plant after the driver's scan
				"INSERT INTO SCAN (SCAN_ID, UNIQUEITEM_LINK_ID, SCANTIMESTAMP) VALUES (1321, 1318, TIMESTAMP '2026-03-02 15:00:00')",
				"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE) VALUES (1314, 1315, 1301, DATE '2026-03-02')",
				"INSERT INTO STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER) VALUES (1313, 1314, 1306, 1)",
				"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE) VALUES (33005, 1315, 1301, DATE '2026-03-03')",
				"INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) VALUES (33003, 33003, 'On-site customer')",
				"INSERT INTO STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER) VALUES (33006, 33005, 33003, 4)",
				"INSERT INTO UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, IDCODESEQUENCENUMBER, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID,"
						+ " SIZEDEFINITION_ID, DISTRIBUTIONPOINT_ID) VALUES (33020, 'G-1003', 1302, 1, 1, (SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'UI' AND CODE = '40'),"
						+ " (SELECT STAY_ID FROM STAY WHERE STAYTYPE = 1 AND STAYNR = 20), 1305, 1312, 1309)",
				"INSERT INTO UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) VALUES (33020)");
	}

	/**
	 * Builds the session on the fixture's plant 1301 and business unit 1302, so the processing
	 * code sees the same plant the inserted rows belong to.
	 */
	@Before
	public void startSession()
	{
		Language language = new Language(1);
		language.setCode("EN");
		Plant plant = new Plant(1301);
		plant.setCode("RAG");
		BusinessUnit businessUnit = new BusinessUnit(1302);
		businessUnit.setPlant(plant);
		Session session = new Session();
		session.setCurrentLanguage(language);
		session.setPlant(plant);
		session.setBusinessUnit(businessUnit);
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
	}

	/**
	 * Undoes startSession in reverse order: the transaction the test wrote through is ended with
	 * false first, then the nested session it ran in is closed.
	 */
	@After
	public void endSession()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Fills one device transaction aimed at fixture route control 1314, stop 1313 and customer
	 * 1306. deviceID becomes the transaction's DTO id and comes back as DEVICETRANSACTION_ID.
	 * idCode is matched against a garment's PRIMARYID. longDate1 holds route 1314's driving date
	 * as yyyyMMdd digits, and creationTimestamp holds the device's scan time as yyyyMMddHHmmss
	 * digits.
	 */
	private static TransactionDTO scanReturn(long deviceID, String idCode, long creationTimestamp)
	{
		TransactionDTO dto = new TransactionDTO();
		dto.setType(804);
		dto.setTransactionDtoID(deviceID);
		dto.setRouteID(1314L);
		dto.setStopID(1313L);
		dto.setStopDtoID(1313L);
		dto.setCustomerID(1306L);
		dto.setWearerID(1319L);
		dto.setWearerInvID(1307L);
		dto.setString1(idCode);
		dto.setCreationTimestamp(creationTimestamp);
		dto.setLongDate1(20260302L);
		return dto;
	}

	/** As the upload does it: the plant's settings and the device, then the device's scan returns. */
	private static void upload(TransactionDTO... transactions) throws Exception
	{
		RAMobileGarmentScanReturn returns = Main.getBean(RAMobileGarmentScanReturn.class);
		returns.initLogFilePlantAndSettings(new Plant(1301), new RALogFile(new Plant(1301), "PDA9", "driver", null, "test", "scanReturn"));
		// versionPDA is a plain field and is set directly, after the plant settings and before the
		// device and the transactions.
		returns.versionPDA = "900";
		MobileDevice device = new MobileDevice(1320);
		device.setCode("PDA9");
		returns.setMobileDevice(device);
		returns.processAllGarmentScanReturnTransactions(Arrays.asList(transactions));
	}

	/**
	 * G-9999 matches no UNIQUEITEM, so only device transaction 81 may leave a route transaction.
	 * Its NUMBERVALUE1 is the garment id 1308 found from G-1001, and its timestamp digits ending
	 * in 111213 come back as the time 11:12:13.
	 */
	@Test
	public void aReturnedGarmentIsMarkedReturnedAsOfTheDevicesScanAndAnUnknownCodeIsSkipped() throws Exception
	{
		upload(scanReturn(81, "G-1001", 20260302111213L), scanReturn(82, "G-9999", 20260302111300L));

		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			try (ResultSet rs = stmt.executeQuery("select RT.DEVICETRANSACTION_ID, RT.ROUTETRANSACTIONTYPE_ID, RT.NUMBERVALUE1, RT.PDACREATIONTIMESTAMP"
					+ " from ROUTETRANSACTION RT where RT.ROUTECONTROL_ID = 1314 order by RT.DEVICETRANSACTION_ID"))
			{
				assertTrue(rs.next());
				assertEquals(81, rs.getLong(1));
				assertEquals(804, rs.getLong(2));
				assertEquals(1308, rs.getLong(3));
				assertEquals(Timestamp.valueOf("2026-03-02 11:12:13"), rs.getTimestamp(4));
				// A second row would mean the unknown code was stored too.
				assertFalse(rs.next());
			}
			try (ResultSet rs = stmt.executeQuery("select S.CODE, ST.STAYNR, UI.STATUSCHANGEDATE, PS.CODE from UNIQUEITEM UI join STATUS S on S.STATUS_ID = UI.STATUS_ID"
					+ " join STAY ST on ST.STAY_ID = UI.STAY_ID join STATUS PS on PS.STATUS_ID = UI.PREVSTATUS_ID where UI.UNIQUEITEM_ID = 1308"))
			{
				// The garment moves from status 40 to status 70 and from stay 20 to stay 29. The
				// old status is kept as PREVSTATUS_ID, and the status change date is the device's
				// scan time, not the upload time.
				assertTrue(rs.next());
				assertEquals("70", rs.getString(1));
				assertEquals(29, rs.getInt(2));
				assertEquals(Timestamp.valueOf("2026-03-02 11:12:13"), rs.getTimestamp(3));
				assertEquals("40", rs.getString(4));
			}
			// The SCAN row written for the garment also carries the device's time.
			try (ResultSet rs = stmt.executeQuery("select SCANTIMESTAMP from SCAN where UNIQUEITEM_LINK_ID = 1308"))
			{
				assertTrue(rs.next());
				assertEquals(Timestamp.valueOf("2026-03-02 11:12:13"), rs.getTimestamp(1));
			}
		}
	}

	/** A garment delivered on site is stored at the stop the driver scanned it at, one picked up soiled is scanned at the device's time. */
	@Test
	public void onSiteScansAreStoredAtTheirStopAndTime() throws Exception
	{
		// The delivery is moved to route control 33005, its stop 33006 and customer 33003 and
		// given type 808. The soil pickup of G-1003 keeps route 1314 but points at stop 33006 and
		// gets type 803.
		TransactionDTO delivery = scanReturn(84, "G-1001", 20260303090000L);
		delivery.setType(808);
		delivery.setRouteID(33005L);
		delivery.setStopID(33006L);
		delivery.setCustomerID(33003L);
		TransactionDTO soil = scanReturn(85, "G-1003", 20260303091500L);
		soil.setType(803);
		soil.setStopID(33006L);
		RouteAssistantMobileWS ws = RouteAssistantContactsTest.target(Main.getBean(RouteAssistantMobileWS.class));
		// One log file is shared by the web service and the delivery scan bean, and both get the
		// same plant, settings and version before the transactions are processed.
		RALogFile log = new RALogFile(new Plant(1301), "PDA9", "driver", null, "test", "deliveryScan");
		ws.initLogFilePlantAndSettings(new Plant(1301), log);
		ws.versionPDA = "900";
		RAMobileGarmentDeliveryScan scans = Main.getBean(RAMobileGarmentDeliveryScan.class);
		scans.initLogFilePlantAndSettings(new Plant(1301), log);
		scans.versionPDA = "900";
		ws.processAllGarmentSoilAndDeliveryTransactions(Arrays.asList(delivery, soil), "PDA9", scans);
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select STOP_ID, STRINGVALUE1 from ROUTETRANSACTION where ROUTECONTROL_ID = 33005 and ROUTETRANSACTIONTYPE_ID = 808"))
		{
			// The delivery's route transaction records the stop the device sent, and the scanned
			// id code is kept in STRINGVALUE1.
			assertTrue(rs.next());
			assertEquals(33006, rs.getLong(1));
			assertEquals("G-1001", rs.getString(2));
		}
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select SCANTIMESTAMP, BATCHNUMBER from SCAN where UNIQUEITEM_LINK_ID = 33020"))
		{
			// G-1003's scan time is taken from the device's digits ending in 091500, and
			// BATCHNUMBER holds the stop id 33006 as text.
			assertTrue(rs.next());
			assertEquals(Timestamp.valueOf("2026-03-03 09:15:00"), rs.getTimestamp(1));
			assertEquals("33006", rs.getString(2));
		}
	}

	/**
	 * The fixture's plant scan of G-1002 at 15:00 is newer than this device scan at 11:12:13. The
	 * garment therefore keeps status 40, while the route transaction for device transaction 83,
	 * pointing at garment 1318, is still written once.
	 */
	@Test
	public void aLateUploadLeavesTheStateOfANewerScanAsItIs() throws Exception
	{
		upload(scanReturn(83, "G-1002", 20260302111213L));
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select S.CODE, (select count(*) from ROUTETRANSACTION where DEVICETRANSACTION_ID = 83 and NUMBERVALUE1 = 1318)"
						+ " from UNIQUEITEM UI join STATUS S on S.STATUS_ID = UI.STATUS_ID where UI.UNIQUEITEM_ID = 1318"))
		{
			assertTrue(rs.next());
			assertEquals("40", rs.getString(1));
			// the return itself is recorded
			assertEquals(1, rs.getInt(2));
		}
	}

	/**
	 * The route transaction insert is made to fail on a duplicate id. The check then covers the
	 * whole return: the garment keeps status 40, gets no SCAN row, and the row that held the id
	 * keeps PROCESSEDSTATUS 0.
	 */
	@Test
	public void aReturnWhoseRouteTransactionCannotBeStoredLeavesTheGarmentAsItWas() throws Exception
	{
		long takenID;
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// the id the next route transaction gets is held already, so storing the return fails
			try (ResultSet rs = stmt.executeQuery("select SEQ_ROUTETRANSACTION.nextval from DUAL"))
			{
				rs.next();
				// Reading nextval uses up one value, so, with a sequence step of one and no other
				// caller in between, the upload's insert draws this value plus one.
				takenID = rs.getLong(1) + 1;
			}
			// Route control 46801 is not in the fixture. The row is only there to hold the id.
			stmt.execute("insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, PROCESSEDSTATUS) values (" + takenID + ", 46801, 804, 0)");
		}
		upload(scanReturn(86, "G-1001", 20260302111213L));
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select S.CODE, (select count(*) from SCAN where UNIQUEITEM_LINK_ID = 1308), "
						+ "(select PROCESSEDSTATUS from ROUTETRANSACTION where ROUTETRANSACTION_ID = " + takenID + ") "
						+ "from UNIQUEITEM UI join STATUS S on S.STATUS_ID = UI.STATUS_ID where UI.UNIQUEITEM_ID = 1308"))
		{
			assertTrue(rs.next());
			assertEquals("40", rs.getString(1));
			assertEquals(0, rs.getInt(2));
			// nor is another route transaction taken for processed
			assertEquals(0, rs.getInt(3));
		}
	}
}
