package obvatia.bl.webservices.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.States;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ContactPersonFunctionDTO;
import obvatia.dto.ra.ContactPhraseDTO;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.exceptions.WebServicesException;

/**
 * Behind the module gate, as the download runs them: each route of the driver is stamped when its download starts and when
 * it ends; the contact person functions and contact phrases go in the session's language; a stop's loss charge is taxed as the
 * customer's state says.
 */
public class RouteAssistantDownloadTest
{
	/** whether this class put the SETTLEMENTACTIVE setting in (and so takes it out again) */
	private static boolean settlementSettingAdded;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// the routes of the device are read as the SETTLEMENTACTIVE setting says, a setting the server reads on a connection of its own
		settlementSettingAdded = executeCommitted("insert into SYSTEMSETTING (CODE, SETTINGVALUE) select 'SETTLEMENTACTIVE', 'N' from DUAL "
				+ "where not exists (select 1 from SYSTEMSETTING where CODE = 'SETTLEMENTACTIVE')") > 0;
		// Route control 23105 has POCKETPCSTATUS 3 and is exported; 23106, with 0, is not. Plant
		// 33000 allows one wearer per customer, and customer 33031 has two.
		RouteAssistantMobileWSTest.execute("INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (23100, 'I23D', 'Download plant')",
				"INSERT INTO MOBILEDEVICE (MOBILEDEVICE_ID, PLANT_ID, CODE) VALUES (23101, 23100, 'I23DL')",
				"INSERT INTO EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, PLANT_ID, MOBILEDEVICE_ID) VALUES (23102, 2312, 'Download driver', 23100, 23101)",
				"INSERT INTO TRUCK (TRUCK_ID, PLANT_ID, CODE, DESCRIPTION) VALUES (23103, 23100, 'I23T', 'Truck')",
				"INSERT INTO ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION) VALUES (23104, 23100, 23, 'Route 23')",
				// ready for the device (3); the other one is not
				"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVERNUMBER, TRUCKCODE, POCKETPCSTATUS, SETTLEMENTSTATUS, DRIVINGDATE, ORIGINALDRIVINGDATE)"
						+ " VALUES (23105, 23104, 23100, 2312, 'I23T', 3, 1, DATE '2026-03-02', DATE '2026-03-02')",
				"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVERNUMBER, TRUCKCODE, POCKETPCSTATUS, SETTLEMENTSTATUS, DRIVINGDATE, ORIGINALDRIVINGDATE)"
						+ " VALUES (23106, 23104, 23100, 2312, 'I23T', 0, 1, DATE '2026-03-03', DATE '2026-03-03')",
				"INSERT INTO CONTACTPERSONFUNCTION (CONTACTPERSONFUNCTION_ID, CODE) VALUES (23110, 'I23CHEF')",
				"INSERT INTO CONTACTPERSONFUNCTION_DESC (CONTACTPERSONFUNCTION_ID, LANGUAGE_ID, DESCRIPTION) VALUES (23110, 1, 'Head chef')",
				"INSERT INTO PREDEFINEDCONTACTNOTES (PREDEFINEDCONTACTNOTES_ID, SEQUENCENUMBER) VALUES (23111, 2)",
				"INSERT INTO PREDEFINEDCONTACTNOTES_DESC (PREDEFINEDCONTACTNOTES_ID, LANGUAGE_ID, DESCRIPTION) VALUES (23111, 1, 'Nobody at the door')",
				// the plant's tax definition is the US one; one of its states suppresses the state tax of a tax group
				"INSERT INTO PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) VALUES (23100, 'TAXDEFINITION', 'US')",
				"INSERT INTO TAXGROUP (TAXGROUP_ID, CODE) VALUES (23112, 'I23TG')",
				"INSERT INTO TAXGROUPSTATESUPPRESS (TAXGROUP_ID, STATES_ID, SUPPRESSSTATETAX) VALUES (23112, 23113, 'Y')",
				"INSERT INTO TAXGROUPSTATESUPPRESS (TAXGROUP_ID, STATES_ID, SUPPRESSSTATETAX) VALUES (23112, 23114, 'N')",
				// a plant whose devices hold up to one wearer per customer; customer 33031 has two
				"INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (33000, 'S2P', 'Wearer plant')",
				"INSERT INTO PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) VALUES (33000, 'MAXWEARERSPDA', '1')",
				"INSERT INTO WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) VALUES (33032, 33030, 1)",
				"INSERT INTO WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) VALUES (33033, 33031, 1)",
				"INSERT INTO WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) VALUES (33034, 33031, 2)");
	}

	@AfterClass
	public static void removeSetting() throws Exception
	{
		// A setting that was there before the class ran is left alone.
		if ( settlementSettingAdded )
			executeCommitted("delete from SYSTEMSETTING where CODE = 'SETTLEMENTACTIVE'");
	}

	private static int executeCommitted(String sql) throws Exception
	{
		// A connection of its own, committed, so the server sees the rows whatever the test's
		// transaction does; the row count tells the caller whether the guarded insert took effect.
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement())
		{
			int rows = stmt.executeUpdate(sql);
			con.commit();
			return rows;
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Before
	public void startSession()
	{
		Language language = new Language(1);
		language.setCode("EN");
		Session session = new Session();
		session.setCurrentLanguage(language);
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endSession()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void aRoutesDownloadIsStampedAtItsStartAndEnd() throws Exception
	{
		RouteAssistantMobileWS ws = RouteAssistantContactsTest.target(Main.getBean(RouteAssistantMobileWS.class));
		try
		{
			ws.validateRequest("I23D", "I23DL", "I23DRIVER", "downloadAllData");
			fail("the route assistant's module is not licensed");
		}
		catch ( WebServicesException e)
		{
			assertEquals("ERR_LOGIN_011", e.getErrorCode());
		}
		ws.versionPDA = "900";

		// Only 23105, the route with POCKETPCSTATUS 3, comes back.
		List<RouteDTO> routes = ws.exportAllRoutesData(new MobileDeviceDataDTO());
		assertEquals(1, routes.size());
		assertEquals(23105, routes.get(0).getOriginalRouteID());
		// the start is stamped in a transaction of its own, kept whatever the download does after
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select STARTDOWNLOADTIMESTAMP, ENDDOWNLOADTIMESTAMP from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID = 23105"))
		{
			assertTrue(rs.next());
			assertNotNull(rs.getTimestamp(1));
			// The end stays empty until stampEndDownloadTime runs.
			assertEquals(null, rs.getTimestamp(2));
			assertFalse(rs.next());
		}

		// stampEndDownloadTime is private, so it is called by reflection.
		Method stampEndDownloadTime = RouteAssistantMobileWS.class.getDeclaredMethod("stampEndDownloadTime");
		stampEndDownloadTime.setAccessible(true);
		stampEndDownloadTime.invoke(ws);
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select STARTDOWNLOADTIMESTAMP, ENDDOWNLOADTIMESTAMP, (select count(*) from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID = 23106)"
						+ " from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID = 23105"))
		{
			assertTrue(rs.next());
			// The end is not before the start, and route 23106, which was not exported, gets no
			// row.
			assertFalse(rs.getTimestamp(2).before(rs.getTimestamp(1)));
			assertEquals(0, rs.getInt(3));
		}
	}

	@Test
	public void theContactPersonFunctionsAndPhrasesGoInTheSessionsLanguage() throws Exception
	{
		RouteAssistantMobileWS ws = Main.getBean(RouteAssistantMobileWS.class);
		// Filtered by ID, as the database may hold other functions; the description is the _DESC
		// row for language 1, the session's.
		ContactPersonFunctionDTO function = ws.exportAllContactPersonFunctionsData().stream().filter(f -> f.getContactPersonFunction_ID() == 23110).findFirst().get();
		assertEquals("I23CHEF", function.getCode());
		assertEquals("Head chef", function.getDescription());
		ContactPhraseDTO phrase = ws.exportAllContactPhrasesData().stream().filter(p -> p.getContactPhrase_ID() == 23111).findFirst().get();
		assertEquals("Nobody at the door", phrase.getPhrase());
		assertEquals(2, phrase.getSequencenumber());
	}

	/** The garment part of the download leaves out the customers with more wearers than the plant's devices hold. */
	@Test
	public void theWearersGoOnlyForCustomersWithinThePlantsMaximum() throws Exception
	{
		RAMobileGarmentOrdering garments = Main.getBean(RAMobileGarmentOrdering.class);
		garments.initLogFilePlantAndSettings(new Plant(33000), null);
		garments.versionPDA = "900";
		// 33031 is left out with two wearers against MAXWEARERSPDA 1.
		assertEquals(Arrays.asList(33030L), garments.getCustomerListWithMaxPermittedNumberOfWearers(Arrays.asList(33030L, 33031L), java.sql.Date.valueOf("2026-03-02")));
	}

	private static int lossTaxType(RouteAssistantMobileWS ws, long statesID) throws Exception
	{
		// The customer and stop exist only in memory; only the customer's state is read from them
		// here.
		Customer customer = new Customer(23115);
		customer.setStates(new States(statesID));
		Stop stop = new Stop(23116);
		stop.setCustomer(customer);
		return ws.getTaxTypeForLoss(stop);
	}

	/** A stop's loss charge is taxed as loss lines are, unless the customer's state suppresses a tax group's state tax. */
	@Test
	public void aStopsLossChargeIsUntaxedInAStateThatSuppressesATaxGroup() throws Exception
	{
		int lossLineTaxType;
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// the loss lines' type (9), in this transaction only when the database has none
			stmt.execute("INSERT INTO INVOICELINETYPE (INVOICELINETYPE_ID, TAXTYPE) SELECT 9, 2 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM INVOICELINETYPE WHERE INVOICELINETYPE_ID = 9)");
			try (ResultSet rs = stmt.executeQuery("SELECT TAXTYPE FROM INVOICELINETYPE WHERE INVOICELINETYPE_ID = 9"))
			{
				rs.next();
				// Reads whatever type 9 holds, whether it was there before or inserted just now.
				lossLineTaxType = rs.getInt(1);
			}
		}
		RouteAssistantMobileWS ws = RouteAssistantContactsTest.target(Main.getBean(RouteAssistantMobileWS.class));
		// Loads plant 23100's settings, whose TAXDEFINITION is US.
		ws.fillSystemSettings(new Plant(23100));
		// State 23113 suppresses tax group 23112's state tax, giving 0; state 23114 ('N') keeps
		// the loss lines' type.
		assertEquals(0, lossTaxType(ws, 23113));
		assertEquals(lossLineTaxType, lossTaxType(ws, 23114));
	}

	/**
	 * The garment part of the download: the customer's active wearer with its employment and its active inventory line, the
	 * wearer gone, and per wearer inventory its garments' IDs (a secondary ID after a dash, a garment flagged for replacement with Y).
	 */
	@Test
	public void theWearersTheirInventoriesAndTheirGarmentIDsGoToTheDevice() throws Exception
	{
		// the flag that marks garments for replacement (automatic flag 4), read by the server on a connection of its own
		boolean flagAdded = executeCommitted("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID) select 4, 5700030 from DUAL where not exists (select 1 from AUTOMATICFLAG where AUTOMATICFLAG_ID = 4)") > 0;
		// The FLAG row goes in only with the AUTOMATICFLAG row, and both come out again in the
		// finally block.
		if ( flagAdded )
			executeCommitted("insert into FLAG (FLAG_ID, CODE, FLAGTYPE) values (5700030, 'I57R', 1)");
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// Read through the cache, as an automatic flag 4 that existed before may point at a
			// flag other than 5700030.
			long replace = Main.getBean(obvatia.bl.session.AppServerCache.class).getAutoFlag(4).getID();
			// Anna is active on 2026-03-02 and Bert is not; inventory 5700006 ended 2026-02-01.
			// SYSTEM_RANGE(0, 1) adds items I57G0 and I57G1; I57G0 gets secondary ID S2 and I57G1
			// the replacement flag.
			for ( String sql : new String[] {
					"INSERT INTO WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DATEACTIVE, DATEINACTIVE) VALUES (5700001, 5700010, 1, 'Anna', DATE '2026-01-01', DATE '2027-01-01')",
					"INSERT INTO WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DATEACTIVE, DATEINACTIVE) VALUES (5700002, 5700011, 1, 'Bert', DATE '2026-01-01', DATE '2026-02-01')",
					"INSERT INTO WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, LOCKER_ID) VALUES (5700003, 5700001, 1, 5700009), (5700004, 5700002, 1, null)",
					"INSERT INTO WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, CHANGESPERWEEK, MAXINVENTORY, CIRCINVENTORY, DATEACTIVE, DATEINACTIVE)"
							+ " VALUES (5700005, 5700003, 5700020, 5700021, 2, 5, 3, DATE '2026-01-01', DATE '2027-01-01'), (5700006, 5700003, 5700022, 5700021, 1, 2, 1, DATE '2026-01-01', DATE '2026-02-01')",
					"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, PLANT_ID, DRIVINGDATE) VALUES (5700007, 33000, DATE '2026-03-02')",
					"INSERT INTO STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID) VALUES (5700008, 5700007, 5700010)",
					"INSERT INTO UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, STATUS_ID) select 5700011 + X, 'I57G' || X, 5700020, STATUS_ID from STATUS, SYSTEM_RANGE(0, 1) where STATUSTYPE = 'UI' and CODE = '10'",
					"INSERT INTO UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEARERINVENTORY_ID) VALUES (5700011, 5700003, 5700005), (5700012, 5700003, 5700005)",
					"INSERT INTO SECONDARYUNIQUEITEM (UNIQUEITEM_ID, SECONDARYID) VALUES (5700011, 'S2')",
					"INSERT INTO UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE) VALUES (5700012, " + replace + ", DATE '2026-02-01')" })
				st.execute(sql);
			RAMobileGarmentOrdering garments = Main.getBean(RAMobileGarmentOrdering.class);
			garments.initLogFilePlantAndSettings(new Plant(33000), null);
			garments.versionPDA = "900";
			java.sql.Date date = java.sql.Date.valueOf("2026-03-02");
			List<obvatia.dto.ra.WearerDTO> wearers = garments.exportWearersAndWearerInvForRA(Arrays.asList(5700010L, 5700011L), date, 5700007, 900);
			assertEquals(1, wearers.size());
			// Bert left before the driving date, so only Anna is sent.
			assertEquals("5700001 Anna 5700003 5700009", wearers.get(0).getId() + " " + wearers.get(0).getFullName() + " " + wearers.get(0).getWearerEmploymentID() + " " + wearers.get(0).getLockerID());
			assertEquals(1, wearers.get(0).getWearerInventoriesList().size());
			// Inventory 5700006 is inactive by the driving date.
			assertEquals(5700005, wearers.get(0).getWearerInventoriesList().get(0).getId());
			assertEquals(3, wearers.get(0).getWearerInventoriesList().get(0).getCircInventory());
			// Bert, gone by the driving date, is sent in the inactive list instead.
			assertEquals("Bert", garments.exportInactiveWearersForRA(Arrays.asList(5700010L, 5700011L), date).get(0).getFullName());
			obvatia.bl.billing.RouteControl rc = new obvatia.bl.billing.RouteControl(5700007);
			rc.setDrivingDate(date);
			List<obvatia.dto.ra.GarmentIDDTO> ids = garments.fillGarmentIdDTOBasedOnRAVersion(Arrays.asList(rc), date);
			assertEquals(1, ids.size());
			// Route 5700007 stops only at customer 5700010. The IDs are comma-joined: I57G0 with
			// its secondary after a dash, I57G1 with Y as it is flagged.
			assertEquals("5700010 5700005 I57G0-S2,I57G1Y", ids.get(0).getCustomerID() + " " + ids.get(0).getWearerInventoryID() + " " + ids.get(0).getIdCode());
		}
		finally
		{
			if ( flagAdded )
			{
				executeCommitted("delete from AUTOMATICFLAG where FLAG_ID = 5700030");
				executeCommitted("delete from FLAG where FLAG_ID = 5700030");
			}
		}
	}
}
