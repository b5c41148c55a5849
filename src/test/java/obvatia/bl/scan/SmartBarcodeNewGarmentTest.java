/*
 * Exercises the route-returns and scan services on a small world numbered 22640: currency,
 * country, plant, business unit, customer, wearer, employment, product and inventory line, plus
 * two counted garments. Plant and system settings are committed once for the class on separate
 * connections, and only the system settings this class added are deleted afterwards. @Before opens
 * a nested session for plant and business unit 22640 and inserts the world on the session's
 * transaction, which @After rolls back. Helpers add in-circulation garments, a residual value
 * scheme with a replacement price, and a distribution point. Tests call RouteReturnsProcedures,
 * ScanService and ScanProcedures, then check the stored rows through number.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/** A garment returned on the route with a smart barcode not known yet becomes a garment of the wearer in place of a counted one. */
public class SmartBarcodeNewGarmentTest
{
	/**
	 * The system setting codes this class inserted itself, so removeSettings deletes only those
	 * and leaves settings that already existed.
	 */
	private static final List<String> added = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// The reason code setting value 'I22BSBC' matches the code of the REASONCODE row that
		// startSession inserts.
		executeCommitted("insert into PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) values (22640, 'REASONCODEFORCREATESBC', 'I22BSBC'), "
				+ "(22640, 'TAXDEFINITION', 'EU')");
		// A code is recorded only when the insert-if-missing actually added a row.
		for (String code : new String[] { "DELIVERYSORTSEQREUSAGE", "ROUTERETURNSUNEXPECTED" })
			if (executeCommitted("insert into SYSTEMSETTING (CODE, SETTINGVALUE) select '" + code + "', '0' from DUAL "
					+ "where not exists (select 1 from SYSTEMSETTING where CODE = '" + code + "')") > 0)
				added.add(code);
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		executeCommitted("delete from PLANTSYSTEMSETTING where PLANT_ID = 22640");
		for (String code : added)
			executeCommitted("delete from SYSTEMSETTING where CODE = '" + code + "'");
	}

	private static int executeCommitted(String sql) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement st = con.createStatement())
		{
			int rows = st.executeUpdate(sql);
			con.commit();
			return rows;
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Before
	public void startSession() throws Exception
	{
		// The session's plant, country and business unit objects carry the same 22640 IDs as the
		// rows inserted below.
		Plant plant = new Plant(22640);
		plant.setCountry(new Country(22640));
		BusinessUnit bu = new BusinessUnit(22640);
		bu.setPlant(plant);
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(22001));
		session.setPlant(plant);
		session.setBusinessUnit(bu);
		ServerSessionMgr.startNestedSession(session);
		// These rows go through the nested session's transaction and are rolled back in @After.
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// Referenced rows are inserted first: the currency before the country that defaults to
			// it, the country before the plant, and the plant before the business unit.
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (22640, 'EUR', 2)");
			st.execute("insert into COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID) values (22640, 'NL', 22640)");
			st.execute("insert into PLANT (PLANT_ID, CODE, NAME, COUNTRY_ID) values (22640, 'I22BP', 'Plant 22B', 22640)");
			st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (22640, 'I22BP', 'BU 22B', 22640)");
			st.execute("insert into REASONCODE (REASONCODE_ID, CODE) values (22640, 'I22BSBC')");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID) values (22640, 22640, 'Customer 22B', 22640)");
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (22640, 22640, 1)");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (22640, 22640, 1)");
			// a garment loads whole: its product with color, fabric, size type, washing process and unit
			st.execute("insert into COLOR (COLOR_ID, CODE) values (22640, 'I22BRED')");
			st.execute("insert into FABRIC (FABRIC_ID, CODE) values (22640, 'I22BCOT')");
			st.execute("insert into SIZETYPE (SIZETYPE_ID, CODE) values (22640, 'I22BST')");
			st.execute("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE) values (22640, 'I22BWP')");
			st.execute("insert into REGISTRATIONUNIT (REGISTRATIONUNIT_ID, CODE) values (22640, 'I22BPC')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, COLOR_ID, FABRIC_ID, SIZETYPE_ID, WASHINGPROCESS_ID, REGISTRATIONUNIT_ID) "
					+ "values (22640, 'I22BG', 22640, 22640, 22640, 22640, 22640)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (22640, 'L')");
			st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (22640, 'I22BF')");
			st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
					+ "values (22640, 22640, 22640, 22640, 22640)");
			// two counted garments of the line
			st.execute("insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, SEQUENCENUMBER) values (22640, 22640, 1), (22641, 22640, 2)");
		}
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Returns the first column of the first row as a long, or -1 when there is no row. A null
	 * column comes back as 0 from getLong.
	 */
	private static long number(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	@Test
	public void theNewSmartBarcodeBecomesAGarmentOfTheWearerInPlaceOfACountedOne() throws Exception
	{
		// ID -1 marks a garment not stored yet, and its primary ID is not in UNIQUEITEM.
		UniqueItemNonPool garment = new UniqueItemNonPool(-1);
		garment.setPrimaryID("I22BSB1");
		garment.setProduct(new Product(22640));
		garment.setSizeDefinition(new SizeDefinition(22640));
		garment.setFinishingMethod(new FinishingMethod(22640));
		// the wearer with the customer, as the selection of the wearer leaves it
		WearerEmployment employment = new WearerEmployment(22640);
		employment.setWearer(new obvatia.bl.garment.Wearer(22640));
		employment.getWearer().setCustomer(new Customer(22640));
		garment.setWearerEmployment(employment);
		garment.setWearerInventory(new WearerInventory(22640));
		RouteReturnsPO hint = new RouteReturnsPO();
		hint.setUniqueItemNonPool(garment);
		Main.getBean(RouteReturnsProcedures.class).processNewSmartBarcodeForScan(hint, 22640);
		long id = number("select UNIQUEITEM_ID from UNIQUEITEM where PRIMARYID = 'I22BSB1'");
		assertEquals(22640, number("select WEARERINVENTORY_ID from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = " + id));
		assertEquals(1, number("select count(*) from NONUNIQUEITEM where WEARERINVENTORY_ID = 22640"));
	}

	/** A garment of the wearer in circulation (status UI 20) at the customer (stay 1/20), issued a week ago. */
	private static void garment(long id) throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// The primary ID is 'G' followed by the ID, so garment(31033) can be scanned as
			// G31033. The status is the UI status with code 20 and the stay is type 1 number 20,
			// both looked up by subquery. The garment belongs to product, size, finishing method
			// and business unit 22640 and has a fixed timestamp.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "BUSINESSUNIT_ID, CUSTOMEROWNED, TIMESTAMP) values (" + id + ", 'G" + id + "', 2, (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'), "
					+ "(select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 20), 22640, 22640, 22640, 22640, 'N', TIMESTAMP '2026-03-01 08:00:00')");
			st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEARERINVENTORY_ID) values (" + id + ", 22640, 22640)");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, LASTISSUEDATE) values (" + id + ", current_date - 7)");
		}
	}

	/** The garment's product list line, with a scheme leaving 80% at any age, and its replacement price of 40.00. */
	private static void replacementPrice() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// The scheme has one definition covering ranges 0 to 9999 with a fixed 80 percent. The
			// customer's product list line links product, size and finishing method 22640 to that
			// scheme, both that line and the price list run from 2020 to 2099, and the replacement
			// price is 40 from 2020 on.
			st.execute("insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, CODE, CALCULATIONWEEKS) values (31031, 'I31RV', 52)");
			st.execute("insert into RESVALSCHEMEDEFINITION (RESVALSCHEMEDEFINITION_ID, RESIDUALVALUESCHEME_ID, DEFINITIONTYPE, RANGESTART, RANGEEND, FIXEDPERCENTAGE) "
					+ "values (31031, 31031, 1, 0, 9999, 80)");
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "RESIDUALVALUESCHEME_ID, DATEACTIVE, DATEINACTIVE) values (31031, 22640, 22640, 22640, 22640, 31031, DATE '2020-01-01', DATE '2099-12-31')");
			st.execute("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
					+ "values (31031, 22640, 3, 1, DATE '2020-01-01', DATE '2099-12-31')");
			st.execute("insert into CUSTOMERREPLACEMENTPRICE (CUSTOMERREPLACEMENTPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, STARTDATE, PRICE) "
					+ "values (31031, 22640, 22640, 22640, DATE '2020-01-01', 40)");
		}
	}

	@Test
	public void aGarmentOfTheWearerIsWorthTheSchemesShareOfItsReplacementPrice() throws Exception
	{
		replacementPrice();
		garment(31037);
		// 80 percent of the replacement price of 40 is 32.
		assertEquals(32.0, Main.getBean(ScanService.class).getResidualValueForUniqueItem(Main.getBean(UniqueItemLoadService.class).getUniqueItem(31037)), 0.001);
	}

	@Test
	public void aCountedGarmentIssuedFiveWeeksAgoIsWorthHalfUnderASchemeOfTenInternalValueWeeks() throws Exception
	{
		replacementPrice();
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// Caps the scheme at 10 internal value weeks and dates both counted garments 35 days
			// back, which is 5 weeks.
			st.execute("update RESIDUALVALUESCHEME set INTERNALVALUEMAXWEEKS = 10 where RESIDUALVALUESCHEME_ID = 31031");
			st.execute("update CUSTOMER set DEFAULTBUSINESSUNIT_ID = 22640 where CUSTOMER_ID = 22640");
			st.execute("update NONUNIQUEITEM set ISSUEDATE = current_date - 35 where WEARERINVENTORY_ID = 22640");
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.OutputStreamWriter log = new java.io.OutputStreamWriter(out, java.nio.charset.StandardCharsets.UTF_8);
		// Writes one CSV line per counted garment of business unit 22640 to the log, which is read
		// back below as UTF-8.
		Main.getBean(obvatia.dal.scan.IPDNonUniqueItem.class).processAllNonUniqueItemsForInternalValue(log, 22640,
				Main.getBean(InternalValueCalculationProcess.class));
		// Two identical lines, one for each of the two counted garments from startSession, each
		// with product I22BG, size L, the value 5 and 50.00. Lines end in CRLF.
		assertEquals("WI22640;22640;I22BG;L;5;50.00\r\nWI22640;22640;I22BG;L;5;50.00\r\n", out.toString(java.nio.charset.StandardCharsets.UTF_8));
	}

	@Test
	public void aRaggedGarmentNamesTheWearersCustomerAndDistributionPointAndOnlyAChargingReasonChargesItsResidualValue() throws Exception
	{
		replacementPrice();
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (31031, 22640, 1)");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (31031, 31031, 22640, 1, 'Y')");
			st.execute("update WEAREREMPLOYMENT set DISTRIBUTIONPOINT_ID = 31031 where WEAREREMPLOYMENT_ID = 22640");
			// Rag reason 31031 charges the residual value and 31032 does not. The loop below rags
			// each garment with the reason of the same ID.
			st.execute("insert into RAGREASON (RAGREASON_ID, CHARGERESIDUALVALUE) values (31031, 'Y'), (31032, 'N')");
		}
		garment(31031);
		garment(31032);
		ScanService scanService = Main.getBean(ScanService.class);
		for (long id : new long[] { 31031, 31032 })
		{
			ReturnToStockUIPO dto = new ReturnToStockUIPO();
			dto.setUniqueItem(Main.getBean(UniqueItemLoadService.class).getUniqueItem(id));
			// Both garments are ragged with an entered residual percentage of 80.
			dto.setEnteredPercentage(new obvatia.dto.ResidualValueAmtPerc(80));
			RagReason ragReason = new RagReason(id);
			Main.getBean(obvatia.dal.scan.IPDRagReason.class).loadInfo(ragReason);
			scanService.ragUniqueItemOnTrans(dto, ragReason);
		}
		// The charging reason books 32, which is 80 percent of 40, with a residual value of 40.
		// The non-charging reason books 0, but its history row still names the customer.
		assertEquals(32, number("select AMOUNT from OUTOFCIRCULATIONHISTORY where UNIQUEITEM_LINK_ID = 31031"));
		assertEquals(40, number("select RESIDUALVALUE from OUTOFCIRCULATIONHISTORY where UNIQUEITEM_LINK_ID = 31031"));
		assertEquals(0, number("select AMOUNT from OUTOFCIRCULATIONHISTORY where UNIQUEITEM_LINK_ID = 31032"));
		assertEquals(22640, number("select CUSTOMER_LINK_ID from OUTOFCIRCULATIONHISTORY where UNIQUEITEM_LINK_ID = 31032"));
		for (long id : new long[] { 31031, 31032 })
		{
			// Both scans must name the wearer's customer and the distribution point set on the
			// employment, and both garments must end with UI status 40.
			assertEquals(22640, number("select CUSTOMER_LINK_ID from SCAN where UNIQUEITEM_LINK_ID = " + id));
			assertEquals(31031, number("select DISTRIBUTIONPOINT_LINK_ID from SCAN where UNIQUEITEM_LINK_ID = " + id));
			assertEquals(number("select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '40'"), number("select STATUS_ID from UNIQUEITEM where UNIQUEITEM_ID = " + id));
		}
	}

	@Test
	public void aGarmentTheDriverDidNotScanIsTakenBackAtTheStopOfItsWearersCustomer() throws Exception
	{
		garment(31033);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// The customer's visit address, an ID configuration for the business unit, and route
			// control 31033 on the scan date with stop 31033 of customer 22640.
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (31033, 'Main 31', 'Town')");
			st.execute("update CUSTOMER set VISITADDRESS_ID = 31033 where CUSTOMER_ID = 22640");
			st.execute("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE) values (31033, 22640, 1)");
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, PACKINGSTATUS) values (31033, 31033, 22640, DATE '2026-03-04', 0)");
			st.execute("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS, STOPTYPE) values (31033, 31033, 22640, 3, 0, 1)");
		}
		RouteReturnsPO hint = Main.getBean(RouteReturnsProcedures.class).getAndValidateUniqueItemForScan("G31033", 31033, java.sql.Date.valueOf("2026-03-04"));
		// The garment was not scanned by the driver, so the hint carries the customer's stop on
		// the route control for adding it to the route.
		assertEquals(31033, hint.getStopIdForAddingItemToRoute());
	}

	@Test
	public void aGarmentTheDriverReturnedGoesBackToItsFormerStatusWhenTheRouteReturnsAreCompleted() throws Exception
	{
		garment(5600002);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// returned by the driver on the route (status 70), its route transaction not processed yet
			st.execute("update UNIQUEITEM set PREVSTATUS_ID = STATUS_ID, STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '70') "
					+ "where UNIQUEITEM_ID = 5600002");
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, PACKINGSTATUS, RETURNSTATUS) "
					+ "values (5600002, 5600002, 22640, DATE '2026-03-04', 0, 1)");
			st.execute("insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3) "
					+ "values (5600002, 5600002, 804, 5600002, 0, 0)");
		}
		// Completing the route returns must restore the previous status on the garment and on its
		// scan, and must set the route control's return status to 3.
		Main.getBean(RouteReturnsProcedures.class).processRouteComplete(5600002, "NOWAIT");
		long inCirculation = number("select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
		assertEquals(inCirculation, number("select STATUS_ID from UNIQUEITEM where UNIQUEITEM_ID = 5600002"));
		assertEquals(inCirculation, number("select STATUS_ID from SCAN where UNIQUEITEM_LINK_ID = 5600002"));
		assertEquals(3, number("select RETURNSTATUS from ROUTECONTROL where ROUTECONTROL_ID = 5600002"));
	}

	@Test
	public void aGarmentReturnedOnTheRouteGoesToAFreeLocationOfTheStockRoomWhenRouteReturnsGoToStockAutomatically() throws Exception
	{
		replacementPrice();
		garment(5600008);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("update UNIQUEITEM set PREVSTATUS_ID = STATUS_ID, STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '70') "
					+ "where UNIQUEITEM_ID = 5600008");
			// The inventory line starts with 3 in circulation, and the assertion below expects 2
			// once the garment has gone to stock.
			st.execute("update WEARERINVENTORY set CIRCINVENTORY = 3, TIMESTAMP = TIMESTAMP '2026-03-01 08:00:00' where WEARERINVENTORY_ID = 22640");
			st.execute("update PRODUCT set RECORDPASSIVESTOCK = 'Y' where PRODUCT_ID = 22640");
			// One stock room with one location, A/01, serves business unit 22640 at priority 1.
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE) values (5600008, 'S56')");
			st.execute("insert into STOCKROOMSSERVICINGBU (BUSINESSUNIT_ID, STOCKROOM_ID, PRIORITY) values (22640, 5600008, 1)");
			st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE) values (5600008, 5600008, 'A', '01')");
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, PACKINGSTATUS, RETURNSTATUS) "
					+ "values (5600008, 5600008, 22640, DATE '2026-03-04', 0, 1)");
			st.execute("insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3) "
					+ "values (5600008, 5600008, 804, 5600008, 0, 0)");
		}
		// route returns go to stock automatically, into the stock room of the highest priority (settings restored after)
		String[][] settings = { { "DEFAULTROUTERETURNACTION", "2" }, { "RECEIVESTOCKROOMSELECTION", "0" }, { "REASONCODEFORTOSTOCK", "I22BSBC" } };
		// Keeps each setting's committed value, or null when there is none, so the finally block
		// can put back the values that existed.
		List<Object> formerValues = new ArrayList<>();
		for (String[] setting : settings)
		{
			List<Object> former = obvatia.dal.billing.BillingFixture.queryCommitted("select SETTINGVALUE from SYSTEMSETTING where CODE = ?", setting[0]);
			formerValues.add(former.isEmpty() ? null : former.get(0));
			obvatia.dal.billing.BillingFixture.setting(setting[0], setting[1]);
			// The committed update makes the value visible to connections other than this
			// transaction.
			executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + setting[1] + "' where CODE = '" + setting[0] + "'");
		}
		try
		{
			UniqueItemNonPool garment = (UniqueItemNonPool) Main.getBean(RouteReturnsProcedures.class).loadUniqueItemForScan(5600008);
			Main.getBean(ScanService.class).toStockFromRouteReturns(garment, null, 5600008);
		}
		finally
		{
			// Only settings that had a former value are written back.
			// BillingFixture.removeAddedSettings is then called for the rest.
			for (int i = 0; i < settings.length; i++)
				if (formerValues.get(i) != null)
					executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + formerValues.get(i) + "' where CODE = '" + settings[i][0] + "'");
			obvatia.dal.billing.BillingFixture.removeAddedSettings();
		}
		// The assertions run after the settings are restored. The garment must be in UI status 10
		// at location 5600008, with one fewer in circulation on the line.
		assertEquals(number("select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '10'"), number("select STATUS_ID from UNIQUEITEM where UNIQUEITEM_ID = 5600008"));
		assertEquals(5600008, number("select STOCKROOMLOCATION_ID from UNIQUEITEMFIXEDINFO where UNIQUEITEM_ID = 5600008"));
		assertEquals(2, number("select CIRCINVENTORY from WEARERINVENTORY where WEARERINVENTORY_ID = 22640"));
		// the route transaction is marked returned to stock
		assertEquals(2, number("select NUMBERVALUE3 from ROUTETRANSACTION where ROUTETRANSACTION_ID = 5600008"));
	}

	/** Distribution point 31034 of the customer, with its department. */
	private static void distributionPoint() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (31034, 22640, 1)");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (31034, 31034, 22640, 1, 'Y')");
		}
	}

	@Test
	public void anIssuedPoolGarmentCirculatesAtItsDistributionPointAndAGarmentReturnedToStockIsFoundInStock() throws Exception
	{
		// Makes the distribution point and a wearer's garment 31034, which is returned to stock
		// later in this test.
		distributionPoint();
		garment(31034);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE) values (31034, 'I31Q')");
		}
		ScanProcedures procedures = Main.getBean(ScanProcedures.class);
		// initialize(null) is called on the bean before issuePoolItem in both tests that use it.
		procedures.initialize(null);
		procedures.issuePoolItem(false, -1, 22640, 22640, 22640, 22640, 22640, 31034, 31034, "P31034", -1, null, null, false, false, new BusinessUnit(22640),
				null, -1, -1, false, null, false, 0, false, null, null, null, new obvatia.bl.customer.DistributionPoint(31034), false, null, null);
		// The issued pool garment is looked up by its primary ID P31034. It must be in circulation
		// at distribution point 31034, and its scan must name customer 22640 and that point.
		long poolID = number("select UNIQUEITEM_ID from UNIQUEITEM where PRIMARYID = 'P31034'");
		long inCirculation = number("select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
		assertEquals(inCirculation, number("select STATUS_ID from UNIQUEITEM where UNIQUEITEM_ID = " + poolID));
		assertEquals(31034, number("select DISTRIBUTIONPOINT_ID from UNIQUEITEM where UNIQUEITEM_ID = " + poolID));
		assertEquals(22640, number("select CUSTOMER_LINK_ID from SCAN where UNIQUEITEM_LINK_ID = " + poolID));
		assertEquals(31034, number("select DISTRIBUTIONPOINT_LINK_ID from SCAN where UNIQUEITEM_LINK_ID = " + poolID));

		ReturnToStockUIPO dto = new ReturnToStockUIPO();
		// Loads garment 31034 (G31034) and returns it to stock. Status UI 10 and a stock lookup by
		// G31034 must then find it.
		dto.setUniqueItem(procedures.getCurrentUniqueItem(31034));
		procedures.returnToStockUniqueItem(dto);
		assertEquals(number("select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '10'"), number("select STATUS_ID from UNIQUEITEM where UNIQUEITEM_ID = 31034"));
		assertEquals(31034, Main.getBean(ScanProcedures.class).getUniqueItemFromUniqueStock("G31034", 22640, -1, -1, -1, -1, false, false, 0).getID());
	}

	@Test
	public void aPoolGarmentIssuedFromStockByItsIdCodeIsTheStockGarmentItself() throws Exception
	{
		distributionPoint();
		garment(31038);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE) values (31038, 'I31S')");
			// Stock garment 31039 (P31039) is a pool item in UI status 10 whose stay, product,
			// size, business unit and timestamp are copied from garment 31038.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, SIZEDEFINITION_ID, BUSINESSUNIT_ID, "
					+ "CUSTOMEROWNED, TIMESTAMP) select 31039, 'P31039', 1, (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '10'), STAY_ID, "
					+ "PRODUCT_ID, SIZEDEFINITION_ID, BUSINESSUNIT_ID, 'N', TIMESTAMP from UNIQUEITEM where UNIQUEITEM_ID = 31038");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (31039)");
		}
		ScanProcedures procedures = Main.getBean(ScanProcedures.class);
		procedures.initialize(null);
		procedures.issuePoolItem(false, -1, 22640, 22640, 22640, 22640, 22640, 31038, 31038, "P31039", -1, null, null, false, false, new BusinessUnit(22640),
				null, -1, -1, false, null, false, 0, false, null, null, null, new obvatia.bl.customer.DistributionPoint(31034), false, null, null);
		// A count of 1 shows the issue reused the stock garment rather than creating a second
		// P31039. It is now in circulation at distribution point 31034.
		assertEquals(1, number("select count(*) from UNIQUEITEM where PRIMARYID = 'P31039'"));
		assertEquals(number("select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'"), number("select STATUS_ID from UNIQUEITEM where UNIQUEITEM_ID = 31039"));
		assertEquals(31034, number("select DISTRIBUTIONPOINT_ID from UNIQUEITEM where UNIQUEITEM_ID = 31039"));
	}

	@Test
	public void theDeliveryNoteScanCheckTakesAGarmentOfAWearerAndAPoolGarmentOfTheCustomer() throws Exception
	{
		distributionPoint();
		garment(31035);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// Pool garment 31036 (P31036) copies status, stay, product, size and business unit
			// from 31035 and is placed at distribution point 31034. Packing note 31035 has origin
			// 2.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, SIZEDEFINITION_ID, BUSINESSUNIT_ID, "
					+ "DISTRIBUTIONPOINT_ID, CUSTOMEROWNED) select 31036, 'P31036', 1, STATUS_ID, STAY_ID, PRODUCT_ID, SIZEDEFINITION_ID, BUSINESSUNIT_ID, 31034, 'N' "
					+ "from UNIQUEITEM where UNIQUEITEM_ID = 31035");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (31036)");
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, ORIGIN) values (31035, 31035, 2)");
		}
		ScanService scanService = Main.getBean(ScanService.class);
		// The wearer's garment G31035 must be found, and its wearer consumer ID must equal 22640.
		// The pool garment P31036 must be found by the same check.
		UniqueItemScanInfo wearers = scanService.validateDeliveryNote_UniqueItemWithinTrans("G31035", 22640, -1, -1, 1, 31035, 1);
		assertEquals(31035, wearers.getId());
		assertEquals(22640, wearers.getWearerConsID());
		assertEquals(31036, scanService.validateDeliveryNote_UniqueItemWithinTrans("P31036", 22640, -1, -1, 1, 31035, 1).getId());
	}

	@Test
	public void aSmartBarcodeSharedByGarmentsOfDifferentSetupIsScannedAsTheGarmentChosenFromTheList() throws Exception
	{
		garment(46401);
		garment(46402);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// the two garments share the barcode, the second one in another size
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (46402, 'XL')");
			// Both garments get the same primary ID, and 46402 also changes to size XL (ID 46402),
			// so the barcode alone cannot tell them apart.
			st.execute("update UNIQUEITEM set PRIMARYID = '0130512307', SIZEDEFINITION_ID = 46402 where UNIQUEITEM_ID = 46402");
			st.execute("update UNIQUEITEM set PRIMARYID = '0130512307' where UNIQUEITEM_ID = 46401");
		}
		RouteReturnsPO hint = new RouteReturnsPO(Main.getBean(UniqueItemLoadService.class).getUniqueItem(46401));
		// The hint starts from garment 46401 with flag 3, and its ID is then switched to 46402 as
		// if that garment had been picked from the selection list.
		hint.setFlag(3);
		// the garment chosen from the selection list
		hint.getUniqueItemNonPool().setID(46402);
		hint = Main.getBean(RouteReturnsProcedures.class).processUniqueItemForScan(hint, -1, false);
		// Stay type 1 number 45 is expected on the scan, on the stored garment and on the returned
		// hint. The scan must carry size 46402, the size of the chosen garment.
		long routeReturned = number("select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 45");
		assertEquals(46402, number("select SIZEDEFINITION_LINK_ID from SCAN where UNIQUEITEM_LINK_ID = 46402"));
		assertEquals(routeReturned, number("select STAY_ID from SCAN where UNIQUEITEM_LINK_ID = 46402"));
		assertEquals(routeReturned, number("select STAY_ID from UNIQUEITEM where UNIQUEITEM_ID = 46402"));
		assertEquals(routeReturned, hint.getUniqueItemNonPool().getStay().getID());
	}

	/** The message of the refusal to take back the garment on the route control (none: -1). */
	private static String refusal(String idCode, long routeControlId)
	{
		// Every call scans on 2026-03-11. The helper returns "taken back" when no exception is
		// thrown, otherwise the refusal message.
		try
		{
			Main.getBean(RouteReturnsProcedures.class).getAndValidateUniqueItemForScan(idCode, routeControlId, java.sql.Date.valueOf("2026-03-11"));
			return "taken back";
		}
		catch (ServerArchipelException e)
		{
			return e.getMessage();
		}
	}

	@Test
	public void aGarmentTakenToStockOnARouteIsReportedAsProcessedThereAndIsNotTakenBackElsewhere() throws Exception
	{
		garment(46501);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// returned on route control 46501 and taken to stock from there: a stock (pool) garment now, its previous stay the route-returned one
			st.execute("update UNIQUEITEM set POOLITEM = 1, PREVSTAY_ID = (select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 45), "
					+ "STAY_ID = (select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 10) where UNIQUEITEM_ID = 46501");
			st.execute("delete from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = 46501");
			st.execute("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE) values (46501, 22640, 1)");
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, PACKINGSTATUS) "
					+ "values (46501, 46501, 22640, DATE '2026-03-04', 0), (46502, 46501, 22640, DATE '2026-03-11', 0)");
			// The type 804 route transaction names the garment on route control 46501, with values
			// 1 and 2.
			st.execute("insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3) "
					+ "values (46501, 46501, 804, 46501, 1, 2)");
		}
		// On route control 46501 the refusal reports the garment as already processed to stock.
		// With no route control (-1) or with the later one, it is refused as not a garment.
		assertEquals("Item already processed stock", refusal("G46501", 46501));
		assertEquals("Not a garment", refusal("G46501", -1));
		assertEquals("Not a garment", refusal("G46501", 46502));
	}

	@Test
	public void aStockGarmentThatNeverMovedIsRefusedAsNotAGarment() throws Exception
	{
		garment(46601);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// a pool garment put in stock with no stay before it
			st.execute("update UNIQUEITEM set POOLITEM = 1, PREVSTAY_ID = null, STAY_ID = (select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 10) "
					+ "where UNIQUEITEM_ID = 46601");
			st.execute("delete from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = 46601");
			st.execute("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE) values (46601, 22640, 1)");
		}
		assertEquals("Not a garment", refusal("G46601", -1));
	}

	@Test
	public void anIdCodeOfNoGarmentIsReportedAsNotFound() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// Only the ID configuration exists, so no garment matches G46701 and the refusal names
			// the code.
			st.execute("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE) values (46701, 22640, 1)");
		}
		assertEquals("ID code not found: G46701", refusal("G46701", -1));
	}
}
