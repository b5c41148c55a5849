package obvatia.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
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
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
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
import obvatia.dal.billing.IPDStop;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.SequenceNotFound;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * The given SQL's Oracle forms that the database stand-in rewrites for H2, and the database's own
 * procedures it stands in for, each through a DAL method that uses it.
 */
public class GivenOracleSqlTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		BillingFixture.setting("USEROUTECHECKINSCREEN", "N");
		BillingFixture.setting("INVOICELINEADJAPPROVERULE", "0");
		BillingFixture.setting("BUDGETPROTECTIONGLPPERC", "0");
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		BillingFixture.removeAddedSettings();
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(17001));
		session.setCurrentLanguage(new Language(1));
		session.setBusinessUnit(new BusinessUnit(17001, "I17"));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void rollBack()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	private static void execute(String sql, Object... values) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			for ( int i = 0; i < values.length; i++ )
				stmt.setObject(i + 1, values[i]);
			stmt.execute();
		}
	}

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
		Main.getBean(IPDRouteControlExtraInfo.class).createWithTruckLoadingStatusInProgress(17001);
		assertEquals("1 2 17001;", read("select BULKPACKINGSTATUS, TRUCKLOADSTATUS, TRUCKLOADEDSYSTEMUSER_ID from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = 17001"));
	}

	@Test
	public void updateOfAJoinChangesTheRowsTheJoinSelects() throws Exception
	{
		Date future = Date.valueOf(LocalDate.now().plusDays(10));
		execute("insert into ROUTECONTROL (ROUTECONTROL_ID, DRIVINGDATE, PACKINGSTATUS) values (17011, ?, 1), (17012, ?, 3), (17013, ?, 2)", future, future,
				Date.valueOf(LocalDate.now().minusDays(10)));
		execute("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STATUS) values (17011, 17011, 17010, 0), (17012, 17012, 17010, 0), "
				+ "(17013, 17013, 17010, 0), (17014, 17011, 17011, 0)");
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
		Main.getBean(IPDRouteTransaction.class).updateRouteTransactionsReasonCodeAndRebill(Arrays.asList(first, second));
		assertEquals("17031 17031 I17A 17001;17032 17032 null 17001;",
				read("select ROUTETRANSACTION_ID, REASONCODE_ID, STRINGVALUE10, SYSTEMUSER_ID from ROUTETRANSACTION where ROUTECONTROL_ID = 17030 order by 1"));

		// TRUNC(?) of a bound date: the route check-in list of a driving date
		execute("insert into PLANT (PLANT_ID, CODE, NAME) values (17030, 'I17', 'Plant I17')");
		execute("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME) values (17030, 17030, 'I17 Manager')");
		execute("insert into DISTRICT (DISTRICT_ID, CODE) values (17030, 'I17')");
		execute("insert into DISTRICTPLANT (DISTRICT_ID, PLANT_ID, EMPLOYEE_ID) values (17030, 17030, 17030)");
		execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DISTRICT_ID) values (17030, 17030, 17030, 17030)");
		execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE) values (17030, 17030, 17030, ?), (17031, 17030, 17030, ?)",
				Date.valueOf("2026-03-02"), Date.valueOf("2026-03-03"));
		SelectionCriteria criteria = new SelectionCriteria();
		criteria.addEqualCondition("drivingDate", Date.valueOf("2026-03-02"));
		criteria.addEqualCondition("route", 17030);
		List<RouteControl> routes = Main.getBean(IPDRouteControl.class).getRoutesForCheckInScreen(criteria);
		assertEquals(1, routes.size());
		assertEquals(17030, routes.get(0).getID());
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
		List<DTOCustomerContractCompliancy> customers = Main.getBean(IPDContractCustomer.class).getCustomerContractProductBudgetProtection(17040);
		customers.sort((a, b) -> Long.compare(a.getID(), b.getID()));
		assertEquals(2, customers.size());
		assertTrue(customers.get(0).isBudgetProtectionGroup());
		assertFalse(customers.get(1).isBudgetProtectionGroup());
	}

	@Test
	public void aMissingSequenceIsOraclesMissingSequence() throws Exception
	{
		try
		{
			Main.getBean(ScanService.class).generateIdCode(7);
			fail("there is no sequence of package type 7 for unit I17");
		}
		catch ( SequenceNotFound e )
		{
			// expected: the code's own error for a sequence that does not exist
		}
	}

	@Test
	public void theCostSpecificationSumsTheInvoiceLinesPerDistributionPoint() throws Exception
	{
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
		execute("insert into ROUTECONTROL (ROUTECONTROL_ID, PLANT_ID, DRIVINGDATE, PACKINGSTATUS) values (17070, 17070, ?, 2), (17071, 17070, ?, 1), "
				+ "(17072, 17071, ?, 1)", today, Date.valueOf(LocalDate.now().minusDays(1)), today);
		execute("insert into STOP (STOP_ID, ROUTECONTROL_ID) values (17070, 17070), (17071, 17070)");
		PlantProcess plantProcess = new PlantProcess(17070);
		plantProcess.setPlant(new Plant(17070));
		plantProcess.setAbsLogProcessJob(new AbsLogProcessJob(17070));
		assertEquals(1, Main.getBean(IPDRouteControl.class).processFillRouteStatusControl(plantProcess));
		assertEquals("17070 2 2 17070;", read("select ROUTECONTROL_ID, PACKINGSTATUS, NUMBEROFSTOPS, PLANTPROCESS_ID from ROUTESTATUSCONTROL where PLANT_ID = 17070"));
	}

	@Test
	public void aBusinessUnitsSequenceGoesOnAfterItsNumbersInUse() throws Exception
	{
		BillingFixture.executeCommitted("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE) values (17050, 'I17S')");
		BillingFixture.executeCommitted("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICEBUSINESSUNIT_ID, INVOICENUMBER, DOCUMENTTYPE) values "
				+ "(17050, 17050, 1500, 1), (17051, 17050, 1700, 2), (17052, 17050, 99500, 1)");
		try
		{
			Main.getBean(IPDBusinessUnit.class).createSequence("SEQ_INVOICE", "I17S", 1000, 9999);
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
}
