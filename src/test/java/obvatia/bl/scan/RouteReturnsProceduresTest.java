/*
 * Tests RouteReturnsProcedures: which garment statuses can be taken back on a route, how a smart
 * barcode is matched to a wearer and to a customer, and how a smart barcode for a wearer who has
 * left is turned into a counted garment. Settings that the smart barcode procedures read are
 * committed once before the class. Each test runs in a nested English session for user profile 7
 * in business unit 9601 of plant 9602. Test rows go through the session's transaction and are
 * rolled back in @After. The automatic flag is the exception: it is committed on separate
 * connections and removed in a finally block.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static obvatia.dal.billing.BillingFixture.executeCommitted;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.scan.DTOUniqueItemToBeProcessedRouteReturns;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SmartBarcodeUtils;

public class RouteReturnsProceduresTest
{
	/**
	 * Language 1 is used both for the session and for the status descriptions, so the refusal
	 * message can carry a description given here.
	 */
	private static final Language ENGLISH = new Language(1);

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// the settings the smart barcode procedures read (on connections of their own, so committed)
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// The plant setting is stored for plant 9602, the plant of the session's business
			// unit. The two system settings are inserted as '0' only when no row with that code
			// exists.
			stmt.execute("insert into PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) values (9602, 'REASONCODEFORCREATESBC', 'SBC')");
			for ( String code : new String[] { "DELIVERYSORTSEQREUSAGE", "ROUTERETURNSUNEXPECTED" })
				stmt.execute("insert into SYSTEMSETTING (CODE, SETTINGVALUE) select '" + code + "', '0' from DUAL "
						+ "where not exists (select 1 from SYSTEMSETTING where CODE = '" + code + "')");
		}
		// Commits the settings so that connections other than this transaction can read them.
		Transaction.end(true);
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setCurrentLanguage(ENGLISH);
		session.setSysUserProfile(new SysUserProfile(7));
		// route returns are scanned in a business unit of a plant
		BusinessUnit businessUnit = new BusinessUnit(9601);
		businessUnit.setPlant(new Plant(9602));
		session.setBusinessUnit(businessUnit);
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Builds a status that is not stored (ID -1) and has only a code and an English description.
	 * checkForStatus decides by the code, and its refusal message is expected to contain the
	 * description.
	 */
	private static Status status(String code, String description)
	{
		Status status = new Status(-1);
		status.setCode(code);
		status.addDescription(new DescriptionObject('X', ENGLISH, description));
		return status;
	}

	private static UniqueItem garmentWithStatus(Status status)
	{
		// A wearer's garment (non-pool item with ID 1) carrying only the given status.
		UniqueItem item = new UniqueItemNonPool(1);
		item.setStatus(status);
		return item;
	}

	@Test
	public void onlyGarmentsInCirculationAtTheCustomerOrInStockAreTakenBackAndTheRefusalNamesTheStatus() throws Exception
	{
		RouteReturnsProcedures procedures = Main.getBean(RouteReturnsProcedures.class);
		// Codes 20, 30 and 70 must pass without an exception. Code 90 must throw, and its message
		// must contain the description "Ragged".
		procedures.checkForStatus(garmentWithStatus(status("20", "In circulation")));
		procedures.checkForStatus(garmentWithStatus(status("30", "Returned")));
		procedures.checkForStatus(garmentWithStatus(status("70", "Route returned")));
		try
		{
			procedures.checkForStatus(garmentWithStatus(status("90", "Ragged")));
			// Reached only when checkForStatus accepted the garment.
			fail("a ragged garment is taken back");
		}
		catch ( ServerArchipelException e )
		{
			assertTrue(e.getMessage(), e.getMessage().contains("Ragged"));
		}
	}

	/** Wearers of customer 9611 with their lockers, each wearing a product of sort group 07. */
	private static void wearersWithLockers(String... lockers) throws Exception
	{
		// Uses the test transaction's connection, so these rows are rolled back in @After.
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			stmt.execute("insert into PRODUCTSORTGROUP (PRODUCTSORTGROUP_ID, CODE) values (9621, '07')");
			stmt.execute("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTSORTGROUP_ID) values (9622, 'JACKET', 9621)");
			// For index i the IDs are wearer 9630+i, locker 9640+i, employment 9650+i and
			// inventory 9660+i, with wearer number i+1. For example, lockers A123, B123 and A124
			// get employments 9650, 9651 and 9652.
			for ( int i = 0; i < lockers.length; i++)
			{
				long wearer = 9630 + i;
				stmt.execute("insert into LOCKER (LOCKER_ID, CUSTOMER_ID, LOCKER) values (" + (9640 + i) + ", 9611, '" + lockers[i] + "')");
				stmt.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (" + wearer + ", 9611, " + (i + 1) + ", 'Wearer " + (i + 1) + "')");
				stmt.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, LOCKER_ID) values (" + (9650 + i) + ", " + wearer + ", 1, " + (9640 + i) + ")");
				stmt.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID) values (" + (9660 + i) + ", " + (9650 + i) + ", 9622)");
			}
		}
	}

	/** A smart barcode: route 01, driving day 3, sort sequence 05, locker ending 123, product sort group 07. */
	private static RouteReturnsPO smartBarcode()
	{
		UniqueItemNonPool item = new UniqueItemNonPool();
		// Only the primary ID is set. The item has no wearer employment yet, which
		// selectWearerEmployment is expected to leave unset when it cannot choose one.
		item.setPrimaryID("0130512307");
		RouteReturnsPO hint = new RouteReturnsPO(item);
		return hint;
	}

	@Test
	public void aSmartBarcodeWhoseLockerEndingFitsSeveralWearersOffersThemToChooseFrom() throws Exception
	{
		wearersWithLockers("A123", "B123", "A124");
		RouteReturnsProcedures procedures = Main.getBean(RouteReturnsProcedures.class);
		// Looks for the wearers of customer 9611 whose locker matches the barcode on the given
		// date.
		RouteReturnsPO hint = procedures.selectWearerEmployment(smartBarcode(), 9611, -1, Date.valueOf("2026-03-04"));

		assertEquals(SmartBarcodeUtils.SelectionSteps.SELECT_WEARER_EMPLOYMENT, hint.getCurrentSelectionStep());
		List<Long> offered = new ArrayList<Long>();
		for ( DTOCodeDouble dto : hint.getSelectionList())
			offered.add(dto.getID());
		// A null comparator sorts in natural order, so the assertion does not depend on the order
		// of the selection list.
		offered.sort(null);
		// Only employments 9650 (A123) and 9651 (B123) are offered. 9652 has locker A124, which
		// does not end in 123.
		assertEquals(List.of(9650L, 9651L), offered);
		// With more than one match, no employment is picked for the item, and the hint asks for a
		// choice instead.
		assertNull(hint.getUniqueItemNonPool().getWearerEmployment());
	}

	/** Route 1 of the plant, driving on the day, with a stop of the customer at sort sequence 05. */
	private static void routeWithStop(long routeID, long drivingDay, long customerID) throws Exception
	{
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// Every route has number 1 in plant 9602 and gets its stop at ID routeID + 100 with
			// sort sequence 5.
			stmt.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID) values (" + routeID + ", 1, 9602, " + drivingDay + ")");
			stmt.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, SORTSEQUENCE) values (" + (routeID + 100) + ", " + routeID + ", " + customerID + ", 5)");
		}
	}

	@Test
	public void theCustomerOfASmartBarcodeIsTheOneStoppedAtOnItsRouteDayAndSortSequenceAndMustBeTheOnlyOne() throws Exception
	{
		RouteReturnsProcedures procedures = Main.getBean(RouteReturnsProcedures.class);
		// Route 9671 drives on day 3 to customer 9611, and route 9672 drives on day 4 to customer
		// 9612.
		routeWithStop(9671, 3, 9611);
		routeWithStop(9672, 4, 9612);
		// the same customer on a second route of the day is still one customer
		routeWithStop(9673, 3, 9611);
		// Two stops of the same customer on day 3 still resolve to 9611.
		assertEquals(9611, procedures.getCustomerForSmartBarcode("0130512307"));
		// This barcode differs only in the sort-sequence digits (06 rather than 05, per the layout
		// on smartBarcode), matches no stop, and yields -1.
		assertEquals(-1, procedures.getCustomerForSmartBarcode("0130612307"));

		// A second customer, 9613, now stops on day 3 at sort sequence 5, so the first barcode
		// fits two customers and must throw.
		routeWithStop(9674, 3, 9613);
		try
		{
			procedures.getCustomerForSmartBarcode("0130512307");
			fail("a barcode of two customers is taken for one");
		}
		catch ( ServerArchipelException e )
		{
			// expected: more than one customer found
		}
	}

	@Test
	public void aSingleSmartBarcodeOfAWearerWhoHasLeftComesBackAsACountedGarmentFlaggedAsOfTheWearersEndDate() throws Exception
	{
		// the flag for garments of a wearer who has left (automatic flag 8), read by the server on a connection of its own
		boolean flagAdded = executeCommitted("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID) select 8, 46108 from DUAL "
				+ "where not exists (select 1 from AUTOMATICFLAG where AUTOMATICFLAG_ID = 8)") > 0;
		if ( flagAdded )
			executeCommitted("insert into FLAG (FLAG_ID, CODE, FLAGTYPE) values (46108, 'I46WL', 1)");
		try
		{
			// The flag ID is read from the server cache, because an automatic flag 8 that already
			// existed may point to a flag other than 46108.
			long wearerLeft = Main.getBean(AppServerCache.class).getAutoFlag(8).getID();
			try (Statement stmt = Transaction.getConnection().createStatement())
			{
				// the wearer's line is still open and holds no more than its maximum
				stmt.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, MAXINVENTORY, CIRCINVENTORY) values (46101, 2, 2)");
				stmt.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID) values (46102, '0130512307')");
			}
			DTOUniqueItemToBeProcessedRouteReturns returned = new DTOUniqueItemToBeProcessedRouteReturns();
			returned.setID(46102);
			returned.setUniqueItemPrimaryID("0130512307");
			returned.setWearerInventoryID(46101);
			// The wearer's end date is the date the resulting counted garment's flag is expected
			// to start from. The inventory line's end date is the maximum date, so that line is
			// still open.
			returned.setWearerEndDate(Date.valueOf("2026-02-27"));
			returned.setWearerInventoryEndDate(ABSDateUtils.getABSMaxDate());
			Main.getBean(RouteReturnsProcedures.class).processSmartBarcodes(List.of(returned));
			// One query reads the counted garment made on inventory 46101 together with a count of
			// unique item 46102. It expects the wearer-left flag, a start date equal to the
			// wearer's end date, and the unique item gone (count 0).
			try (Statement stmt = Transaction.getConnection().createStatement();
					ResultSet rs = stmt.executeQuery("select FLAG_ID, FLAGSTARTDATE, (select count(*) from UNIQUEITEM where UNIQUEITEM_ID = 46102) "
							+ "from NONUNIQUEITEM where WEARERINVENTORY_ID = 46101"))
			{
				assertTrue(rs.next());
				assertEquals(wearerLeft, rs.getLong(1));
				assertEquals(Date.valueOf("2026-02-27"), rs.getDate(2));
				assertEquals(0, rs.getInt(3));
			}
		}
		finally
		{
			// AUTOMATICFLAG is removed before the FLAG it points to.
			if ( flagAdded )
			{
				executeCommitted("delete from AUTOMATICFLAG where FLAG_ID = 46108");
				executeCommitted("delete from FLAG where FLAG_ID = 46108");
			}
		}
	}
}
