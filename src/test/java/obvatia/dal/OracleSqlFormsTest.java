/*
 * Runs DAL methods and service calls against rows inserted for each test and checks the rows or
 * values they produce, read back through a small SQL reader. Every test starts a nested session
 * with system user 17001 and business unit 17001 "I17", so rows the DAL updates are expected with
 * SYSTEMUSER_ID 17001. Most fixtures go through execute on the test's transaction connection and
 * are never committed by the test. The tests that need committed rows use
 * BillingFixture.executeCommitted and remove those rows again in a finally block. Settings are set
 * once before the tests and removed after them.
 */
package obvatia.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScanService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.BillingFixture;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteControlExtraInfo;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dto.bpa.response.BPADeliveryDayDTO;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.la.LAPackingNoteItemDTO;
import obvatia.dto.ra.CustomerProductDTO;
import obvatia.dto.ws.cardconnect.StatementAmountsDTO;
import obvatia.exceptions.SequenceNotFound;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * The program's SQL in Oracle forms that the database stand-in rewrites for H2, and the database's own
 * procedures it stands in for, each through a DAL method that uses it.
 */
public class OracleSqlFormsTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		BillingFixture.setting("USEROUTECHECKINSCREEN", "N");
		BillingFixture.setting("INVOICELINEADJAPPROVERULE", "0");
		BillingFixture.setting("BUDGETPROTECTIONGLPPERC", "0");
		BillingFixture.setting("DELIVERYDETERMINATION", "0");
		BillingFixture.setting("PWBSCANBYROUTE", "N");
		BillingFixture.setting("SOILCOUNTINSTREVENEXCH", "N");
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		BillingFixture.removeAddedSettings();
	}

	@Before
	public void startSession()
	{
		// User 17001 and unit "I17" are the session values the DAL reads: updated rows carry
		// SYSTEMUSER_ID 17001 in the assertions, and generateIdCode looks for a sequence of unit
		// I17.
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(17001));
		session.setCurrentLanguage(new Language(1));
		session.setBusinessUnit(new BusinessUnit(17001, "I17"));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void rollBack()
	{
		// Fixtures inserted through execute share this transaction and were not committed by the
		// test.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Binds each value by position with setObject, starting at parameter 1, on the test's
	 * transaction connection; nothing is committed here.
	 */
	private static void execute(String sql, Object... values) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			for ( int i = 0; i < values.length; i++ )
				stmt.setObject(i + 1, values[i]);
			stmt.execute();
		}
	}

	/**
	 * Joins each row's columns with a space and ends each row with ';'; a SQL null reads as
	 * "null", since appending a null String does so, and no rows give an empty string. Two rows of
	 * (1, null) read "1 null;1 null;".
	 */
	private static String read(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			StringBuilder rows = new StringBuilder();
			while ( rs.next() )
			{
				for ( int i = 1; i <= rs.getMetaData().getColumnCount(); i++ )
					rows.append(i > 1 ? " " : "").append(rs.getString(i));
				rows.append(";");
			}
			return rows.toString();
		}
	}

	@Test
	public void insertIntoATableWithAnAlias() throws Exception
	{
		// The row of route control 17001 is expected with bulk packing status 1, truck load status
		// 2 and the session's user.
		Main.getBean(IPDRouteControlExtraInfo.class).createWithTruckLoadingStatusInProgress(17001);
		assertEquals("1 2 17001;", read("select BULKPACKINGSTATUS, TRUCKLOADSTATUS, TRUCKLOADEDSYSTEMUSER_ID from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = 17001"));
	}

	@Test
	public void updateOfAJoinChangesTheRowsTheJoinSelects() throws Exception
	{
		Date future = Date.valueOf(LocalDate.now().plusDays(10));
		// Route controls 17011 and 17012 drive in ten days and 17013 drove ten days ago, so
		// today's date separates them whatever day the test runs.
		execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE, PACKINGSTATUS) values (17011, 17011, ?, 1), (17012, 17012, ?, 3), (17013, 17013, ?, 2)", future, future,
				Date.valueOf(LocalDate.now().minusDays(10)));
		execute("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STATUS) values (17011, 17011, 17010, 0), (17012, 17012, 17010, 0), "
				+ "(17013, 17013, 17010, 0), (17014, 17011, 17011, 0)");
		// Of the four stops only 17011 moves to status 4 with user 17001: 17012's route control
		// has packing status 3, 17013's drove ten days ago, and 17014 belongs to customer 17011.
		Main.getBean(IPDStop.class).setStopsInactive(new ProxyCallbackProgressListener(), new Customer(17010), Date.valueOf(LocalDate.now()));
		// only the customer's stop on a later route control that is not packed yet
		assertEquals("17011 4 17001;17012 0 null;17013 0 null;17014 0 null;",
				read("select STOP_ID, STATUS, SYSTEMUSER_ID from STOP where STOP_ID between 17011 and 17014 order by STOP_ID"));
	}

	@Test
	public void nestedAggregatesCountTheGroups() throws Exception
	{
		execute("insert into ROUTECONTROL (ROUTECONTROL_ID) values (17020)");
		execute("insert into REASONCODE (REASONCODE_ID, CODE, CANCELINVOICE) values (17020, 'I17RC', 4)");
		execute("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, REASONCODE_ID, STATUS) values (17021, 17020, 17020, 17020, 0), "
				+ "(17022, 17020, 17020, 17020, 0)");
		execute("insert into INVOICEHEADER (INVOICEHEADER_ID, ROUTECONTROL_ID, DELTOCUSTOMER_LINK_ID) values (17020, 17020, 17020)");
		// two transactions without a quantity on the first stop, one with a quantity on the second
		execute("insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTECONTROL_ID, STOP_ID, ROUTETRANSACTIONTYPE_ID, NUMBERVALUE3) values "
				+ "(17021, 17020, 17021, 202, 0), (17022, 17020, 17021, 202, 0), (17023, 17020, 17022, 202, 5)");
		// Three transactions on two stops give 1, neither the row count nor the stop count, so the
		// result counts the groups the query keeps rather than rows.
		assertEquals(1, Main.getBean(IPDRouteTransaction.class).getTabsCountsForRouteCheckInScreen(17020).getNoOfStops());
	}

	@Test
	public void parametersTakeTheTypeOfTheirValues() throws Exception
	{
		execute("insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTECONTROL_ID) values (17031, 17030), (17032, 17030)");
		RouteTransaction first = new RouteTransaction(17031);
		first.setReasonCode(new ReasonCode(17031));
		first.setStringValue10("I17A");
		RouteTransaction second = new RouteTransaction(17032);
		second.setReasonCode(new ReasonCode(17032));
		// Each transaction gets its own reason code and the session user; the second, given no
		// StringValue10, leaves null there.
		Main.getBean(IPDRouteTransaction.class).updateRouteTransactionsReasonCodeAndRebill(Arrays.asList(first, second));
		assertEquals("17031 17031 I17A 17001;17032 17032 null 17001;",
				read("select ROUTETRANSACTION_ID, REASONCODE_ID, STRINGVALUE10, SYSTEMUSER_ID from ROUTETRANSACTION where ROUTECONTROL_ID = 17030 order by 1"));

		// TRUNC(?) of a bound date: the route check-in list of a driving date
		execute("insert into PLANT (PLANT_ID, CODE, NAME) values (17030, 'I17', 'Plant I17')");
		execute("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME) values (17030, 17030, 'I17 Manager')");
		execute("insert into DISTRICT (DISTRICT_ID, CODE) values (17030, 'I17')");
		execute("insert into DISTRICTPLANT (DISTRICT_ID, PLANT_ID, EMPLOYEE_ID) values (17030, 17030, 17030)");
		execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DISTRICT_ID) values (17030, 17030, 17030, 17030)");
		// The two route controls of route 17030 differ only in driving date, so the criterion on
		// 2026-03-02 has to pick 17030 alone.
		execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE) values (17030, 17030, 17030, ?), (17031, 17030, 17030, ?)",
				Date.valueOf("2026-03-02"), Date.valueOf("2026-03-03"));
		SelectionCriteria criteria = new SelectionCriteria();
		criteria.addEqualCondition("drivingDate", Date.valueOf("2026-03-02"));
		criteria.addEqualCondition("route", 17030);
		List<RouteControl> routes = Main.getBean(IPDRouteControl.class).getRoutesForCheckInScreen(criteria);
		assertEquals(1, routes.size());
		assertEquals(17030, routes.get(0).getID());

		// "D >= ? - ?" with a bound date and a number of days: the oldest open soil ticket in the range
		execute("insert into SOILTICKET (SOILTICKET_ID, CUSTOMER_ID, ROUTECONTROL_ID, PROCESSED, INVOICEDATE) values (17031, 17030, 17030, 'N', ?), "
				+ "(17032, 17030, 17030, 'N', ?), (17033, 17030, 17030, 'Y', ?), (17034, 17030, 17030, 'N', ?)", Date.valueOf("2026-03-01"),
				Date.valueOf("2026-02-20"), Date.valueOf("2026-02-15"), Date.valueOf("2026-02-01"));
		// From 2026-03-05 the ticket returned is 17032 (02-20): 17031 (03-01) is newer, 17033 is
		// processed, and 17034 (02-01) falls outside the range.
		assertEquals(17032, Main.getBean(IPDSoilTicket.class).getOldestNonProcessedSoilTicket(17030, 20, 2, Date.valueOf("2026-03-05")).getID());
	}

	@Test
	public void aDerivedTableReadsTheColumnsOfTheQueryAroundIt() throws Exception
	{
		Date today = Date.valueOf(LocalDate.now());
		Date later = Date.valueOf(LocalDate.now().plusYears(1));
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (17041, 17041, 'I17 With list'), (17042, 17042, 'I17 Without list')");
		execute("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, ENDDATE) values (17041, 17040, 17041, ?), (17042, 17040, 17042, ?)",
				later, later);
		execute("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID) values (17040, 17040, 17040)");
		execute("insert into CONTRACTPRODUCTBGPROTECTION (CONTRACTPRODUCT_ID) values (17040)");
		execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, DATEACTIVE, DATEINACTIVE) values "
				+ "(17041, 17041, 17040, 17040, ?, ?), (17042, 17042, 17040, 17040, ?, ?)", today, later, today, later);
		execute("insert into CONTRACTPRODUCTPLPC (CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID) values (17040, 17041), (17040, 17042)");
		execute("insert into CUSTOMERBGPROTECTIONPRICE (CUSTOMERBGPROTECTIONPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICE) values "
				+ "(17041, 17041, 17040, 17040, 1), (17042, 17042, 17040, 17040, 1)");
		// the first of the first customer's price lists of type 9 by priority
		execute("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, GENERALPRICELIST_ID, PRIORITY) values "
				+ "(17041, 17041, 9, 17041, 2), (17042, 17041, 9, 17042, 1)");
		// Both customers are on contract 17040, whose product has a budget protection row.
		List<DTOCustomerContractCompliancy> customers = Main.getBean(IPDContractCustomer.class).getCustomerContractProductBudgetProtection(17040);
		// The test does not rely on the order of the result, so the list is sorted by ID before
		// the checks.
		customers.sort((a, b) -> Long.compare(a.getID(), b.getID()));
		assertEquals(2, customers.size());
		// Only customer 17041 has price lists of type 9, and it is the one marked as a budget
		// protection group.
		assertTrue(customers.get(0).isBudgetProtectionGroup());
		assertFalse(customers.get(1).isBudgetProtectionGroup());

		// a derived table without alias whose columns hold parameters: merged, its values bound where they went
		Date today2 = Date.valueOf(LocalDate.now());
		// DAYNUMBER takes today's day of week as java.time numbers it, Monday 1 through Sunday 7,
		// so the day row matches today's route controls on any day.
		execute("insert into DAY (DAY_ID, DAYNUMBER, COLOR) values (17040, ?, 17040)", LocalDate.now().getDayOfWeek().getValue());
		execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, PACKINGSTATUS) values (17040, 17040, 17040, ?, 2), (17041, 17041, 17040, ?, 2)", today2, today2);
		execute("insert into PACKINGNOTE (PACKINGNOTE_ID, ROUTECONTROL_ID) values (17040, 17040), (17041, 17041)");
		execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PUTUPTYPE) values (17040, 17040, 2), (17041, 17041, 2)");
		// the first route control half packed, the second packed
		execute("insert into ROUTECONTROLBULKPACKING (ROUTECONTROLBULKPACKING_ID, ROUTECONTROL_ID, TYPE, QUANTITYPACKED) values "
				+ "(17040, 17040, 1, 5), (17041, 17040, 1, null), (17042, 17041, 1, 3)");
		List<BPADeliveryDayDTO> days = Main.getBean(IPDPackingNote.class).getDeliveryDaysForStepPacking(17040, 1);
		// Other day rows may come back as well; only the one with color 17040 made here is
		// checked.
		days.removeIf(day -> !"17040".equals(day.getDayColor()));
		assertEquals(1, days.size());
		// Route control 17040 has a quantity on one of its two bulk packing lines and 17041 on its
		// only line; the day's percentage over both is expected to be 50.
		assertEquals(50, days.get(0).getPercentage());

		// an ordered derived table read up to ROWNUM 1 (the route assistant's product list of a stop): the
		// destination of the latest conversion started by the date
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CUSTOMERTYPE) values (17045, 17045, 'I17 Converted', 0)");
		execute("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STATUS) values (17045, 17045, 17045, 0)");
		execute("insert into PRODUCT (PRODUCT_ID, TYPEOFMERCHANDISE) values (17045, 1)");
		execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, DATEACTIVE, DATEINACTIVE) values "
				+ "(17045, 17045, 17045, 17045, ?, ?)", today, later);
		execute("insert into PRODUCTCONVERSION (PRODUCTCONVERSION_ID, STARTDATE, STATUS) values (17045, ?, 1), (17046, ?, 1), (17047, ?, 1)",
				Date.valueOf(LocalDate.now().minusDays(10)), Date.valueOf(LocalDate.now().minusDays(2)), Date.valueOf(LocalDate.now().plusDays(1)));
		execute("insert into PRODUCTCONVERSIONLINE (PRODUCTCONVERSIONLINE_ID, PRODUCTCONVERSION_ID, SOURCEPLPC_ID, DESTINATIONPLPC_ID) values "
				+ "(17045, 17045, 17045, 17046), (17046, 17046, 17045, 17047), (17047, 17047, 17045, 17048)");
		// Conversions of source 17045 started ten and two days ago, and one starts tomorrow; the
		// latest one already started, two days ago, leads to 17047, so tomorrow's 17048 is not
		// taken.
		List<CustomerProductDTO> products = Main.getBean(IPDProductListPerCustomer.class).getAllCustomerPlpcForRA("17045", new Plant(17001), today, 1, new MobileDevice(17045));
		assertEquals(1, products.size());
		assertEquals(17047, products.get(0).getProductConvertedID());
	}

	@Test
	public void xmlAggregationJoinsTheTextsOfTheGroup() throws Exception
	{
		execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (17080, 17080)");
		execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (17080, 17080)");
		execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID) values (17080, 17080, 17080)");
		execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, FINISHINGMETHOD_ID) values (17080, 'I17A', 1), (17081, 'I17B', 1), (17082, 'I17C', 1)");
		execute("insert into LACUSTOMERPRODUCT (LACUSTOMERPRODUCT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values "
				+ "(17080, 17080, 17080, 17080, 1), (17081, 17080, 17081, 17080, 1)");
		// Scans 17080 and 17081 are of product 17080 and scan 17082 of product 17081, all on
		// delivery note 17080 of the packing note that is asked for.
		execute("insert into SCAN (SCAN_ID, CUSTOMER_LINK_ID, DELIVERYNOTENUMBER, TRANSACTIONTYPE_ID, UNIQUEITEM_LINK_ID, PRODUCT_LINK_ID, "
				+ "SIZEDEFINITION_LINK_ID) values (17080, 17080, 17080, 2, 17080, 17080, 17080), (17081, 17080, 17080, 2, 17081, 17080, 17080), "
				+ "(17082, 17080, 17080, 2, 17082, 17081, 17080)");
		List<LAPackingNoteItemDTO> items = Main.getBean(IPDPackingNote.class).getPackingNotesItemsForCustomerAndDeliveryNotes(17080,
				new ArrayList<>(Arrays.asList(17080L)));
		// Sorted by customer product, 17080 with two scans comes first and 17081 with one scan
		// second.
		items.sort((a, b) -> Long.compare(a.getCustomerProductID(), b.getCustomerProductID()));
		assertEquals(2, items.size());
		// The two codes are joined by ';' in an order the test does not rely on, so they are split
		// and sorted before comparing.
		List<String> codes = Arrays.asList(items.get(0).getIdCode().split(";"));
		codes.sort(null);
		assertEquals(Arrays.asList("I17A", "I17B"), codes);
		assertEquals("I17C", items.get(1).getIdCode());
	}

	@Test
	public void aDateMinusADateIsANumberOfDays() throws Exception
	{
		execute("insert into ROUTECONTROL (ROUTECONTROL_ID, STARTTIME) values (17120, ?)", java.sql.Timestamp.valueOf("2026-03-02 08:00:00"));
		execute("insert into STOP (STOP_ID, ROUTECONTROL_ID, STATUS, ARRIVALTIME, DEPARTURETIME) values (17120, 17120, 0, ?, ?), (17121, 17120, 0, ?, ?)",
				java.sql.Timestamp.valueOf("2026-03-02 08:30:00"), java.sql.Timestamp.valueOf("2026-03-02 09:00:00"),
				java.sql.Timestamp.valueOf("2026-03-02 09:20:00"), java.sql.Timestamp.valueOf("2026-03-02 09:35:00"));
		// Stop 17120 stays from 08:30 to 09:00 (30) after travelling from 08:00 (30); stop 17121
		// stays from 09:20 to 09:35 (15) after travelling from 09:00 (20).
		Main.getBean(IPDStop.class).updateVisitAndTranvelMinutesForRC(17120);
		// minutes at the stop, and minutes from the route's start or the stop before
		assertEquals("17120 30 30;17121 15 20;", read("select STOP_ID, VISITMINUTES, TRAVELMINUTES from STOP where ROUTECONTROL_ID = 17120 order by 1"));
	}

	@Test
	public void aMissingSequenceIsOraclesMissingSequence() throws Exception
	{
		ScanService scanService = Main.getBean(ScanService.class);
		try
		{
			// Package type 7 has no sequence for unit I17, so the call must throw
			// SequenceNotFound; the AssertionError from fail is not caught by that catch.
			scanService.generateIdCode(7);
			fail("there is no sequence of package type 7 for unit I17");
		}
		catch ( SequenceNotFound e )
		{
			// the code's own error for a sequence that does not exist, with its message for the user
			assertTrue(e.getMessage(), e.getMessage().startsWith(scanService.getResourceBundle().getString("msgConfigurationNotExist") + ": "));
		}
	}

	@Test
	public void theCostSpecificationSumsTheInvoiceLinesPerDistributionPoint() throws Exception
	{
		// Only customer 17060 has the appendix of type 46.
		execute("insert into INVOICEHEADER (INVOICEHEADER_ID, ROUTECONTROL_ID, BILLTOCUSTOMER_LINK_ID) values (17060, 17060, 17060), (17061, 17060, 17061)");
		execute("insert into INVOICEAPPENDIX (INVOICEAPPENDIX_ID, INVOICEAPPENDIXTYPE) values (17060, 46)");
		execute("insert into INVOICEAPPENDIXPERCUSTOMER (CUSTOMER_ID, INVOICEAPPENDIX_ID) values (17060, 17060)");
		execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID) values (17060, 17060), (17061, 17061), (17062, 17060)");
		// the second line adjusted; the fourth not billed; the last on the invoice of a customer without the appendix
		execute("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, EXTEND, AMOUNT, ADJUSTMENTREASON_ID, ADJUSTEDAMOUNT) values "
				+ "(17060, 17060, 'Y', 10, null, null), (17061, 17060, 'Y', 20, 1, 5), (17062, 17060, 'Y', 7, null, null), (17063, 17060, 'N', 100, null, null), "
				+ "(17064, 17061, 'Y', 3, null, null)");
		execute("insert into INVOICELINEPRODUCT (INVOICELINE_ID, WEAREREMPLOYMENT_LINK_ID) values (17060, 17060), (17061, 17062), (17062, 17061), (17063, 17060), "
				+ "(17064, 17060)");
		assertEquals(1, Main.getBean(IPDInvoiceHeader.class).generateDpCostSpecification(17060, 17060));
		assertEquals("17060 17060 15 2;17060 17061 7 1;", read("select INVOICEHEADER_ID, DISTRIBUTIONPOINT_ID, cast(AMOUNT as int), NUMBEROFLINES "
				+ "from DPCOSTSPECIFICATION where INVOICEHEADER_ID in (17060, 17061) order by 1, 2"));
	}

	@Test
	public void theRouteStatusOverviewHoldsThePlantsComingRouteControls() throws Exception
	{
		Date today = Date.valueOf(LocalDate.now());
		execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, PACKINGSTATUS) values (17070, 17070, 17070, ?, 2), (17071, 17071, 17070, ?, 1), "
				+ "(17072, 17072, 17071, ?, 1)", today, Date.valueOf(LocalDate.now().minusDays(1)), today);
		execute("insert into STOP (STOP_ID, ROUTECONTROL_ID) values (17070, 17070), (17071, 17070)");
		PlantProcess plantProcess = new PlantProcess(17070);
		plantProcess.setPlant(new Plant(17070));
		plantProcess.setAbsLogProcessJob(new AbsLogProcessJob(17070));
		// Only 17070 is kept, since 17071 drove yesterday and 17072 belongs to plant 17071; its
		// two stops give NUMBEROFSTOPS 2, and the method returns 1.
		assertEquals(1, Main.getBean(IPDRouteControl.class).processFillRouteStatusControl(plantProcess));
		assertEquals("17070 2 2 17070;", read("select ROUTECONTROL_ID, PACKINGSTATUS, NUMBEROFSTOPS, PLANTPROCESS_ID from ROUTESTATUSCONTROL where PLANT_ID = 17070"));
	}

	@Test
	public void aBusinessUnitsSequenceGoesOnAfterItsNumbersInUse() throws Exception
	{
		// These rows are committed, so the finally block deletes them and drops the sequence
		// itself, with "if exists" for the case where createSequence failed before making it.
		BillingFixture.executeCommitted("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE) values (17050, 'I17S')");
		BillingFixture.executeCommitted("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICEBUSINESSUNIT_ID, INVOICENUMBER, DOCUMENTTYPE) values "
				+ "(17050, 17050, 1500, 1), (17051, 17050, 1700, 2), (17052, 17050, 99500, 1)");
		try
		{
			Main.getBean(IPDBusinessUnit.class).createSequence("SEQ_INVOICE", "I17S", 1000, 9999);
			// Within 1000 to 9999 the unit holds 1500 of document type 1 and 1700 of type 2, and
			// 99500 lies outside the range. The expected next value 1501 follows 1500, so 1700 is
			// not counted.
			assertEquals("1501;", read("select SEQ_INVOICE_I17S.nextval from DUAL"));
		}
		finally
		{
			Transaction.end(false);
			BillingFixture.executeCommitted("delete from INVOICEHEADER where INVOICEHEADER_ID between 17050 and 17052");
			BillingFixture.executeCommitted("delete from BUSINESSUNIT where BUSINESSUNIT_ID = 17050");
			BillingFixture.executeCommitted("drop sequence if exists SEQ_INVOICE_I17S");
		}
	}

	@Test
	public void anUpdateRunThroughExecuteQueryRuns() throws Exception
	{
		// deleting a stop releases its soil tickets with an update given to executeQuery
		BillingFixture.executeCommitted("insert into STOP (STOP_ID, ROUTECONTROL_ID, STATUS) values (17500, 17500, 0)");
		BillingFixture.executeCommitted("insert into SOILTICKET (SOILTICKET_ID, STOP_ID) values (17500, 17500)");
		try
		{
			Main.getBean(BillingMgr.class).cancelOrDeleteStop(new ArrayList<>(Arrays.asList(new Stop(17500))), false);
			// The ticket stays but loses its stop and takes the session's user; the stop itself is
			// gone, which read gives as an empty string.
			assertEquals("17500 null 17001;", read("select SOILTICKET_ID, STOP_ID, SYSTEMUSER_ID from SOILTICKET where SOILTICKET_ID = 17500"));
			assertEquals("", read("select STOP_ID from STOP where STOP_ID = 17500"));
		}
		finally
		{
			Transaction.end(false);
			BillingFixture.executeCommitted("delete from SOILTICKET where SOILTICKET_ID = 17500");
			BillingFixture.executeCommitted("delete from STOP where STOP_ID = 17500");
		}
	}

	@Test
	public void theOpenAmountsOfAStatementAreThoseOfItsOpenDebits() throws Exception
	{
		// The statement is invoice 17510 with document type 2, the status of type ST and code 2,
		// dated yesterday.
		execute("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, BILLTOCUSTOMER_LINK_ID, STATUS_ID, INVOICEDATE, DOCUMENTTYPE) values "
				+ "(17510, 17510, 17510, (select STATUS_ID from STATUS where STATUSTYPE = 'ST' and CODE = '2'), ?, 2)", Date.valueOf(LocalDate.now().minusDays(1)));
		// a finance charge (type number 3) and a payment returned for lack of funds (usage 5)
		execute("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER, USAGE) values (17510, 'D', 3, 0), (17511, 'D', 1, 5)");
		execute("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONTYPE_ID, DEBITCREDIT, AMOUNT, TOTALAPPLIEDAMOUNT, INVOICEHEADER_ID, ISOPEN_YN) values "
				+ "(17510, 17510, 'D', 30, 10, 17510, 'Y'), (17511, 17511, 'D', 8, 0, 17510, 'Y'), (17512, 17510, 'D', 100, 0, 17510, 'N')");
		execute("insert into STATEMENTLINE (STATEMENTLINE_ID, INVOICEHEADER_ID, ARTRANSACTION_ID, INVOICELINETYPE_ID) values (17510, 17510, 17510, 13), "
				+ "(17511, 17510, 17511, 1), (17512, 17510, 17512, 13)");
		List<StatementAmountsDTO> amounts = Main.getBean(IPDInvoiceHeader.class).getStatementOpenAmounts(17510);
		assertEquals(1, amounts.size());
		// 17510 is 30 less 10 applied, so 20 is open; 17511 is 8; 17512 is closed and left out; 20
		// plus 8 gives 28 to pay.
		assertEquals(28, amounts.get(0).getPayThisAmount(), 0.001);
		assertEquals(20, amounts.get(0).getFinanceChargeAmount(), 0.001);
		assertEquals(8, amounts.get(0).getNotSufficientFundsAmount(), 0.001);
	}

	@Test
	public void theRemainderOfADateDifferenceKeepsThePartOfTheDay() throws Exception
	{
		// a delivery variation waiting 2 days, 3 hours and 10 minutes (and some seconds)
		java.sql.Timestamp waiting = java.sql.Timestamp.valueOf(java.time.LocalDateTime.now().withNano(0).minusDays(2).minusHours(3).minusMinutes(10).minusSeconds(20));
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (17520, 17520, 'I17 Waiting', 17001)");
		execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (17520, 17520)");
		execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (17520, 17520)");
		execute("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PROCESSED, ORIGIN, TIMESTAMP) values (17520, 17520, 'N', 1, ?)", waiting);
		List<DTOCustomerInfo> customers = Main.getBean(IPDCustomer.class).getCustomerListForGeneratePNAtInscan();
		// Other customers with waiting variations may be listed; only 17520 is checked.
		customers.removeIf(customer -> customer.getNumber() != 17520);
		assertEquals(1, customers.size());
		assertEquals("2 3 10", customers.get(0).getDays() + " " + customers.get(0).getHours() + " " + customers.get(0).getMin());
	}
}
