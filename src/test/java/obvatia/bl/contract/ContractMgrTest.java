/*
 * Exercises the contract manager end to end against a test server that starts once for the class,
 * checking database rows as well as returned values. Each test inserts its fixture rows with plain
 * SQL on the current transaction's connection, commits them, and calls a manager method. It then
 * usually rolls back its own transaction and reads through a freshly opened connection, so it sees
 * only what the manager itself committed. Per-test setup opens a nested session and commits two
 * customer links of the shared contract. Teardown rolls back, deletes the rows the shared-ID tests
 * leave, commits and ends the session, while tests with their own ID ranges clean up in their own
 * finally blocks.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.IHelperMgr;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmbroideryColor;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.exceptions.NoDataFoundException;
import obvatia.dal.billing.BillingFixture;
import obvatia.util.SelectionCriteria;

/** The manager commits its work, so the data is committed and removed afterwards. */
public class ContractMgrTest
{
	/**
	 * Shared contract ID of most tests. Setup links two customer rows to it and teardown deletes
	 * by it from the contract tables, so a test that needs the CONTRACT row itself inserts it.
	 */
	private static final long CONTRACT = 9850;
	/**
	 * Subquery text for the line IDs of every emblem template coded I38S3ET. The tests do not
	 * choose the IDs of the customer copies, so teardown reaches their colors, prices and lines
	 * through this code. Those deletes must run before the EMBLEMTEMPLATE delete, or the subquery
	 * would find nothing.
	 */
	private static final String LINES_I38 = "(select EMBLEMTEMPLATELINE_ID from EMBLEMTEMPLATELINE where EMBLEMTEMPLATE_ID in (select EMBLEMTEMPLATE_ID from EMBLEMTEMPLATE where CODE = 'I38S3ET'))";

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Runs once before the first test, ahead of the per-test session setup.
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		// Each test gets a fresh nested session with language 1 and user profile 7, opened before
		// any SQL runs; the teardown ends it only after its deletes have been committed.
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
		// Two links of the shared contract, 9851 to customer link 9861 and 9852 to 9862, both with
		// wearer and CPL control off ('N', 'N'). The quantity-control test starts from these
		// values and expects 9852 to stay untouched.
		execute("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE, WEARERQTYCONTROL, CPLQTYCONTROL)"
				+ " values (9851, " + CONTRACT + ", 9861, DATE '2020-01-01', DATE '2999-12-31', 'N', 'N'), (9852, " + CONTRACT
				+ ", 9862, DATE '2020-01-01', DATE '2999-12-31', 'N', 'N')");
		// Committed at once, so a test's later rollback of its own work, which many tests do
		// before reading, cannot remove these rows.
		Transaction.end(true);
	}

	@After
	public void removeData() throws Exception
	{
		// Rolls back whatever the test left uncommitted first, so the commit after the deletes
		// cannot also persist half-finished test work.
		Transaction.end(false);
		// Deletes by the fixed IDs and codes the tests use; a delete that matches nothing only
		// returns zero, so the one list runs after every test whatever it inserted. The
		// budget-protection price and general price list deletes select their IDs through
		// CONTRACTPRICELIST and therefore run before CONTRACTPRICELIST is emptied. Likewise the
		// I38S3ET colors, prices and lines go before their templates.
		execute("delete from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 9873", "delete from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 9871",
				"delete from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = 9873", "delete from DEPARTMENT where DEPARTMENT_ID = 9872",
				"delete from FINISHINGMETHOD where FINISHINGMETHOD_ID in (9874, 9875)", "delete from PRODUCT where PRODUCT_ID = 9877",
				"delete from SIZEDEFINITION where SIZEDEFINITION_ID = 9878", "delete from CONTRACTWEARERFUNCCUST where CONTRACTWEARERFUNCTION_ID = 9855",
				"delete from STANDARDINVENTORY where PRODUCT_ID = 9877", "delete from CONTRACTSTDINVENTORY where CONTRACTSTDINVENTORY_ID = 9859", "delete from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID in (9863, 9864)", "delete from WEARERFUNCTION where CODE = 'I35WF'",
				"delete from CONTRACTWEARERFUNCTION where CONTRACT_ID = " + CONTRACT, "delete from PRICELISTPERCUSTOMER where CUSTOMER_ID between 9871 and 9873",
				"delete from CUSTOMER where CUSTOMER_ID in (9861, 9862) or CUSTOMER_ID between 9871 and 9873", "delete from CUSTOMEREXTRAINFO where CUSTOMER_ID = 9861",
				"delete from CONTRACTCUSTOMER where CONTRACT_ID = " + CONTRACT, "delete from CONTRACTCOMPONENTQTYCTRL where CONTRACT_ID = " + CONTRACT,
				"delete from CONTRACTCOMPLIANCY where CONTRACT_ID = " + CONTRACT, "delete from CONTRACTEMBTEMPCUST where CONTRACTEMBTEMP_ID = 9856",
				"delete from CONTRACTEMBROIDERYCOLOR where CONTRACTEMBTEMPLINE_ID = 9857", "delete from CONTRACTEMBTEMPLINEPRICE where CONTRACTEMBTEMPLINE_ID = 9857",
				"delete from CONTRACTEMBTEMPLINECUST where CONTRACTEMBTEMPLINE_ID = 9857", "delete from EMBROIDERYCOLOR where EMBLEMTEMPLATELINE_ID in " + LINES_I38,
				"delete from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINE_ID in " + LINES_I38, "delete from EMBLEMTEMPLATELINE where EMBLEMTEMPLATELINE_ID in " + LINES_I38,
				"delete from EMBLEMTEMPLATE where CODE = 'I38S3ET'", "delete from CONTRACTEMBTEMPLINE where CONTRACTEMBTEMP_ID = 9856",
				"delete from CONTRACTEMBTEMP where CONTRACTEMBTEMP_ID = 9856", "delete from FABRIC where FABRIC_ID = 9858", "delete from GENERALBGPROTECTIONPRICE where GENERALPRICELIST_ID in"
						+ " (select GENERALPRICELIST_ID from CONTRACTPRICELIST where CONTRACT_ID = " + CONTRACT + ")", "delete from GENERALPRICELIST where GENERALPRICELIST_ID in"
						+ " (select GENERALPRICELIST_ID from CONTRACTPRICELIST where CONTRACT_ID = " + CONTRACT + ")", "delete from CONTRACTPRICELIST where CONTRACT_ID = " + CONTRACT, "delete from CONTRACT where CONTRACT_ID = " + CONTRACT,
				"delete from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = 1414095", "delete from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = 1414095");
		// Commits the deletes before the session ends; if any delete throws, this commit and
		// endNestedSession are skipped.
		Transaction.end(true);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Runs the statements in the given order on one Statement of the current transaction's
	 * connection, without committing. The first failing statement throws and the rest are not run,
	 * and the Statement is closed on exit either way.
	 */
	private static void execute(String... sqls) throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			for ( String sql : sqls)
				st.executeUpdate(sql);
		}
	}

	/**
	 * Returns the contract customer's wearer and CPL control flags joined into one string, e.g.
	 * "YN" for wearer control on and CPL control off, and fails the test if no such row exists. It
	 * reads through the current transaction, so uncommitted values are seen too.
	 */
	private static String controls(long contractCustomerID) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement()
				.executeQuery("select WEARERQTYCONTROL || CPLQTYCONTROL from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = " + contractCustomerID))
		{
			assertTrue(rs.next());
			return rs.getString(1);
		}
	}

	@Test
	public void theQuantityControlOfAContractIsKeptWithThatOfTheChosenCustomers() throws Exception
	{
		IContractMgr mgr = Main.getBean(IContractMgr.class);
		try
		{
			// A contract with no component row yet makes this lookup throw NoDataFoundException,
			// which is the expected path here.
			mgr.getContractComponentQtyControl(CONTRACT);
			fail("a contract without quantity control has no component");
		}
		catch ( NoDataFoundException e)
		{
			// adding customers to the contract then falls back to full control
		}

		// The component turns on only wearer control for the contract. Customer 9851 gets both
		// controls, and 9852 is left out of the list, so its 'N','N' from setup must survive.
		ContractComponentQtyCtrl component = new ContractComponentQtyCtrl(CONTRACT);
		component.setWearerQtyControl(true);
		DTOContractCustomerForQuantityControl first = new DTOContractCustomerForQuantityControl(9851);
		first.setWearerQtyControl(true);
		first.setCplQtyControl(true);
		mgr.createContractComponentsForQuantityControl(component, Arrays.asList(first));

		// Read back, wearer control is on and CPL control is still off, since the component never
		// set it; 9851 is now "YY" and 9852 still "NN". The consumption-point lookups take the
		// customer link IDs 9861 and 9862, not the contract customer IDs, and show the same split.
		ContractComponentQtyCtrl read = mgr.getContractComponentQtyControl(CONTRACT);
		assertTrue(read.isWearerQtyControl());
		assertFalse(read.isCplQtyControl());
		assertEquals("YY", controls(9851));
		assertEquals("NN", controls(9852));
		assertTrue(mgr.getConsumptionPointQtyControl(9861));
		assertFalse(mgr.getConsumptionPointQtyControl(9862));

		// The same component object, now with CPL control on, is stored with an empty customer
		// list, and reading it back shows the flag kept.
		component.setCplQtyControl(true);
		mgr.storeContractComponentsForQuantityControl(component, Collections.emptyList());
		assertTrue(mgr.getContractComponentQtyControl(CONTRACT).isCplQtyControl());
	}

	@Test
	public void aResetOfTheCompliancyLinksIsKept() throws Exception
	{
		// Contract I30RESET with one compliancy row, committed so that the rollback after the call
		// cannot be what removes the row.
		execute("insert into CONTRACT (CONTRACT_ID, CODE) values (" + CONTRACT + ", 'I30RESET')",
				"insert into CONTRACTCOMPLIANCY (CONTRACTCOMPLIANCY_ID, CONTRACT_ID, CONTRACTATTRIBUTE_ID, COMPLIANCYRULE) values (9853, " + CONTRACT + ", 1, 2)");
		Transaction.end(true);
		// The procedure is called by contract code and is expected to return 1 for this single-row
		// fixture.
		assertEquals(1, Main.getBean(ContractMgr.class).callResetCompliancyLinksProcedure("I30RESET"));
		// Rolling back and then counting on a newly opened connection proves the manager committed
		// the removal, not that it was merely pending in the test's transaction.
		Transaction.end(false);
		Connection con = Main.getConnectionHelper().openCon(null);
		try (ResultSet rs = con.createStatement().executeQuery("select count(*) from CONTRACTCOMPLIANCY where CONTRACT_ID = " + CONTRACT))
		{
			assertTrue(rs.next());
			assertEquals(0, rs.getInt(1));
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Test
	public void aMasterAccountsListAddedIsKeptWithTheCustomersThatInheritIt() throws Exception
	{
		// Customer 9871 is its own master account with INHERITMAPRICELIST 'N'; 9872 and 9873 name
		// 9871 as master and have it set to 'Y'.
		execute("insert into CUSTOMER (CUSTOMER_ID, MASTERACCOUNT_ID, INHERITMAPRICELIST) values (9871, 9871, 'N'), (9872, 9871, 'Y'), (9873, 9871, 'Y')");
		Transaction.end(true);
		PriceListPerCustomer plpc = new PriceListPerCustomer();
		plpc.setCustomer(new Customer(9871));
		plpc.setGeneralPriceList(new GeneralPriceList(9874));
		plpc.setPriceType((short) 1);
		plpc.setPriority((short) 1);
		// The price list line is given for the master 9871 only. The count below expects one row
		// for each of the two customers marked 'Y' and does not look at 9871 itself.
		Main.getBean(ContractMgr.class).inheritPriceListMA(null, true, false, false, null, plpc);
		Transaction.end(false);
		Connection con = Main.getConnectionHelper().openCon(null);
		// Counted on a new connection after the rollback, so the two rows must have been committed
		// by the manager.
		try (ResultSet rs = con.createStatement().executeQuery("select count(*) from PRICELISTPERCUSTOMER where GENERALPRICELIST_ID = 9874 and CUSTOMER_ID in (9872, 9873)"))
		{
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Test
	public void aWearerFunctionCopiedToTheContractsCustomersIsTheirsAndASecondCopyFindsIt() throws Exception
	{
		// Both customers carry product 9877 in their product lists. It is the same product as the
		// contract function's standard inventory row 9859, and both customers are expected to be
		// available for function 9855.
		execute("insert into CONTRACT (CONTRACT_ID, CODE) values (" + CONTRACT + ", 'I35WF')",
				"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9861, 9861, 'I35 first'), (9862, 9862, 'I35 second')",
				"insert into CONTRACTWEARERFUNCTION (CONTRACTWEARERFUNCTION_ID, CONTRACT_ID, CODE, DESCRIPTION) values (9855, " + CONTRACT + ", 'I35WF', 'cook')",
				"insert into CONTRACTSTDINVENTORY (CONTRACTSTDINVENTORY_ID, CONTRACTWEARERFUNCTION_ID, PRODUCT_ID) values (9859, 9855, 9877)",
				"insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (9863, 9861, 9877), (9864, 9862, 9877)");
		Transaction.end(true);
		IContractMgr mgr = Main.getBean(IContractMgr.class);
		java.util.List<ContractCustomer> customers = mgr.getAvailableContractCustomersForAddingWearerFunction(CONTRACT, 9855);
		assertEquals(2, customers.size());
		// Only one wearer function, 9855, is inserted for the contract, so the first available one
		// is that function.
		ContractWearerFunction function = mgr.getAvailableContractWearerFunctions(CONTRACT).get(0);
		mgr.copyContractWearerFunctionToCustomers(new obvatia.callback.CallbackObject("I35 copy"), function, customers);
		// Copies again to the first customer alone; the grouped count below fails if this added a
		// second function for it.
		mgr.copyContractWearerFunctionToCustomers(new obvatia.callback.CallbackObject("I35 copy again"), function, customers.subList(0, 1));
		// The rollback and the new connection below make every check see only committed rows.
		Transaction.end(false);
		Connection con = Main.getConnectionHelper().openCon(null);
		// one function per customer, each linked once to the contract's
		try (ResultSet rs = con.createStatement().executeQuery("select WF.CUSTOMER_ID, count(*) from WEARERFUNCTION WF left join CONTRACTWEARERFUNCCUST L"
				+ " on L.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID and L.CONTRACTWEARERFUNCTION_ID = 9855 where WF.CODE = 'I35WF' group by WF.CUSTOMER_ID order by WF.CUSTOMER_ID"))
		{
			// Ordered by customer, 9861 comes first and 9862 second. Exactly two groups means no
			// other customer got a function with this code.
			assertTrue(rs.next());
			assertEquals(9861, rs.getLong(1));
			assertEquals(1, rs.getInt(2));
			assertTrue(rs.next());
			assertEquals(9862, rs.getLong(1));
			assertEquals(1, rs.getInt(2));
			assertFalse(rs.next());
		}
		// each customer's function holds the contract function's product as its standard inventory
		try (ResultSet rs = con.createStatement().executeQuery("select count(*) from STANDARDINVENTORY SI join WEARERFUNCTION WF on WF.WEARERFUNCTION_ID = SI.WEARERFUNCTION_ID"
				+ " where WF.CODE = 'I35WF' and SI.PRODUCT_ID = 9877"))
		{
			// Two inventory rows of product 9877 across the I35WF functions, so the repeated copy
			// leaves the total at two.
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Test
	public void aFinishingMethodIsChangedOnTheCustomersDeliveryVariations() throws Exception
	{
		// Customer 9871 has department 9872 and distribution point 9873. Row 9876 uses finishing
		// method 9874 and stays active, while row 9879 uses 9875 but has already ended. Both
		// delivery variations of the point use 9874, with amounts 2 and -1.
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9871, 9871, 'I35 finishing')",
				"insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, ACTIVE, DEPARTMENTNUMBER) values (9872, 9871, 'Y', 1)",
				"insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, ACTIVE, DISTRIBUTIONPOINTNUMBER) values (9873, 9872, 9871, 'Y', 1)",
				"insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) values (9874, 'I35F', 'Y'), (9875, 'I35G', 'Y')",
				"insert into PRODUCT (PRODUCT_ID, CODE) values (9877, 'I35P')", "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9878, 'I35S')",
				"insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE,"
						+ " SYSTEMUSER_ID, TIMESTAMP) values (9876, 9871, 9877, 9878, 9874, DATE '2020-01-01', DATE '2099-12-31', 7, TIMESTAMP '2026-01-01 00:00:00'),"
						+ " (9879, 9871, 9877, 9878, 9875, DATE '2020-01-01', DATE '2020-12-31', 7, TIMESTAMP '2026-01-01 00:00:00')",
				"insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVERYDATE, AMOUNT, PROCESSED)"
						+ " values (9881, 9873, 9877, 9878, 9874, DATE '2026-03-02', 2, 'N'), (9882, 9873, 9877, 9878, 9874, DATE '2026-03-09', -1, 'N')");
		// Adds the PLPCFMCHANGE setting only when no row with that code exists, and remembers
		// whether this statement inserted it. The cleanup below then deletes the setting only if
		// this test created it and leaves an existing one alone.
		boolean settingAdded = Transaction.getConnection().createStatement().executeUpdate("insert into SYSTEMSETTING (CODE, SETTINGVALUE) select 'PLPCFMCHANGE', '1'"
				+ " from DUAL where not exists (select 1 from SYSTEMSETTING where CODE = 'PLPCFMCHANGE')") > 0;
		Transaction.end(true);
		// The session gets business unit 9883 with plant 9884 after the fixture commit; the
		// teardown ends this nested session.
		obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit(9883);
		bu.setPlant(new obvatia.bl.plant.Plant(9884));
		ServerSessionMgr.getCurrentSession().setBusinessUnit(bu);
		// the customer's line of the new finishing method is there: only its dates are set
		obvatia.bl.customer.ProductListPerCustomer oldLine = new obvatia.bl.customer.ProductListPerCustomer(9876), newLine = new obvatia.bl.customer.ProductListPerCustomer(9879);
		// The old line describes row 9876 in full, while the new line carries only its ID 9879 and
		// the target finishing method 9875.
		oldLine.setCustomer(new obvatia.bl.customer.Customer(9871));
		oldLine.setProduct(new obvatia.bl.product.Product(9877));
		oldLine.setSizeDefinition(new obvatia.bl.product.SizeDefinition(9878));
		oldLine.setFinishingMethod(new obvatia.bl.product.FinishingMethod(9874));
		oldLine.setDateInactive(java.sql.Date.valueOf("2099-12-31"));
		newLine.setFinishingMethod(new obvatia.bl.product.FinishingMethod(9875));
		try
		{
			// Each of the three lists holds one entry, and the run of -1, null and false arguments
			// is passed as shown. The call's result is not checked, only the rows it leaves.
			Main.getBean(ContractMgr.class).changeFinishingMethod(new obvatia.callback.CallbackObject("I35 finishing"), "I35FM", Arrays.asList(oldLine), Arrays.asList(newLine),
					Arrays.asList(1), -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, null, null, -1, null, false);
		}
		finally
		{
			// Runs even when the change throws. The test's pending work is rolled back, the
			// setting is removed only if this test added it, and that delete is committed so no
			// later test sees the setting.
			Transaction.end(false);
			if ( settingAdded )
				execute("delete from SYSTEMSETTING where CODE = 'PLPCFMCHANGE'");
			Transaction.end(true);
		}
		// Listagg ordered by ID gives the methods of variations 9881 and 9882 in that order, so
		// "9875,9875" means both moved off 9874. The second count finds one line of method 9875
		// whose inactive date lies after now, which row 9879 lacked before the change.
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery("select (select listagg(FINISHINGMETHOD_ID, ',') within group (order by DELIVERYVARIATIONS_ID)"
				+ " from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 9873), (select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 9871 and FINISHINGMETHOD_ID = 9875 and DATEINACTIVE > sysdate)"))
		{
			assertTrue(rs.next());
			assertEquals("9875,9875", rs.getString(1));
			assertEquals(1, rs.getInt(2));
		}
	}

	/**
	 * Adds a general price list of price type 2 together with its contract price list for the
	 * shared contract, then reads the contract's price lists back with empty criteria. The
	 * assertion of exactly one list needs the contract to have no other price list beforehand;
	 * teardown removes both rows through the contract ID.
	 */
	private static GeneralPriceList addContractPriceList(String code, boolean autoPriceUpdate) throws Exception
	{
		GeneralPriceList gpl = new GeneralPriceList();
		gpl.setCode(code);
		gpl.setPriceType(2);
		gpl.setActive(true);
		gpl.setAutoPriceUpdate(autoPriceUpdate);
		ContractPriceList cpl = new ContractPriceList();
		cpl.setContract(new Contract(CONTRACT));
		cpl.setPriceType((short) 2);
		cpl.setPriority((short) 1);
		cpl.setStartDate(java.sql.Date.valueOf("2026-01-01"));
		cpl.setEndDate(java.sql.Date.valueOf("2099-12-31"));
		gpl.setContractPriceList(cpl);
		ContractMgr mgr = Main.getBean(ContractMgr.class);
		mgr.addGeneralAndContractPriceList(gpl);
		// Returns the object read back, not the one passed in, so callers check what was stored.
		java.util.List<GeneralPriceList> lists = mgr.getContractPriceLists(new obvatia.util.SelectionCriteria(), CONTRACT);
		assertEquals(1, lists.size());
		return lists.get(0);
	}

	@Test
	public void aCustomersMerchandiseBuyoutChargeIsSwitchedOffAndOnAgain() throws Exception
	{
		ContractMgr mgr = Main.getBean(ContractMgr.class);
		String column = "select MERCHANDISEBUYOUTCHARGE from CUSTOMEREXTRAINFO where CUSTOMER_ID = 9861";
		// The sequence on, off, on checks both directions, including switching the charge on again
		// after it was off.
		for ( boolean on : new boolean[] { true, false, true })
		{
			// Customer 9861 is not inserted by this test, and the teardown deletes its
			// CUSTOMEREXTRAINFO row.
			mgr.updateMerchandiseBuyoutChargeForCompliancy(9861, on);
			// Read through the transaction's own connection, so the value is seen whether or not
			// the manager committed it.
			try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(column))
			{
				assertTrue(rs.next());
				assertEquals(on ? "Y" : "N", rs.getString(1));
			}
		}
	}

	@Test
	public void aContractPriceListAddedWithAutomaticPriceUpdateIsReadBackWithIt() throws Exception
	{
		// The flag is checked on the list as read back by the helper, not on the object that was
		// added.
		assertTrue("the automatic price update", addContractPriceList("I38S3AUTO", true).isAutoPriceUpdate());
	}

	@Test
	public void aContractPriceListReadWithTheContractIsChanged() throws Exception
	{
		GeneralPriceList gpl = addContractPriceList("I38S3CHG", false);
		// Changes only the contract price list's start date, on the object read back from the
		// manager.
		gpl.getContractPriceList().setStartDate(java.sql.Date.valueOf("2026-03-01"));
		Main.getBean(ContractMgr.class).updateGeneralAndContractPriceList(gpl);
		// The rollback and the new connection show the update itself committed the new start date.
		Transaction.end(false);
		Connection con = Main.getConnectionHelper().openCon(null);
		try (ResultSet rs = con.createStatement().executeQuery("select STARTDATE from CONTRACTPRICELIST where CONTRACT_ID = " + CONTRACT))
		{
			assertTrue(rs.next());
			assertEquals(java.sql.Date.valueOf("2026-03-01"), rs.getDate(1));
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Test
	public void aContractEmblemTemplateIsCopiedToTheContractsCustomers() throws Exception
	{
		execute("insert into CONTRACT (CONTRACT_ID, CODE) values (" + CONTRACT + ", 'I38S3ET')",
				"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9861, 9861, 'I38 first'), (9862, 9862, 'I38 second')",
				"insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9878, 'I38S')", "insert into FABRIC (FABRIC_ID) values (9858)",
				"insert into CONTRACTEMBTEMP (CONTRACTEMBTEMP_ID, ACTIVE, CODE, CONTRACT_ID, DESCRIPTION, EMBROIDERY) values (9856, 'Y', 'I38S3ET', " + CONTRACT + ", 'logo', 0)",
				"insert into CONTRACTEMBTEMPLINE (CONTRACTEMBTEMPLINE_ID, ACTIVE, CONTRACTEMBTEMP_ID, DESCRIPTION, SIZEDEFINITION_ID, FABRIC_ID) values (9857, 'Y', 9856, 'chest', 9878, 9858)",
				"insert into CONTRACTEMBROIDERYCOLOR (CONTRACTEMBROIDERYCOLOR_ID, CONTRACTEMBTEMPLINE_ID, SEQUENCENUMBER, COLOR_ID) values (9864, 9857, 1, 9866), (9865, 9857, 2, 9867)",
				"insert into CONTRACTEMBTEMPLINEPRICE (CONTRACTEMBTEMPLINEPRICE_ID, CONTRACTEMBTEMPLINE_ID, STARTDATE, PRICE) values (9868, 9857, DATE '2020-01-01', 2.5)");
		Transaction.end(true);
		IContractMgr mgr = Main.getBean(IContractMgr.class);
		java.util.List<ContractCustomer> customers = mgr.getAvailableContractCustomersForAddingEmblemTemplates(CONTRACT, 9856);
		assertEquals(2, customers.size());
		// The contract has only template 9856, so the first available template is it.
		mgr.copyContractEmblemTemplatesToCustomers(new obvatia.callback.CallbackObject("I38 emblem"), mgr.getAvailableContractEmblemTemplates(CONTRACT).get(0), customers);
		Transaction.end(false);
		Connection con = Main.getConnectionHelper().openCon(null);
		// Counts templates coded I38S3ET that belong to these two customers and are linked to
		// contract template 9856. The count runs on the new connection, so the copy was committed.
		try (ResultSet rs = con.createStatement().executeQuery("select count(*) from EMBLEMTEMPLATE ET join CONTRACTEMBTEMPCUST L on L.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID"
				+ " where L.CONTRACTEMBTEMP_ID = 9856 and ET.CODE = 'I38S3ET' and ET.CUSTOMER_ID in (9861, 9862)"))
		{
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			// the customer's template loads with the copied line, its colors and its price, and stores an edited line
			ContractMgr cm = Main.getBean(ContractMgr.class);
			// Finds customer 9861's template ID through its CUSTOMER_ID column, then loads the
			// template with its lines.
			EmblemTemplate et = cm.genericLoad(Main.getBean(IHelperMgr.class).getIDByCode("EMBLEMTEMPLATE", "CUSTOMER_ID", "EMBLEMTEMPLATE_ID", 9861), EmblemTemplate.class);
			// The first line is checked against the contract line's two colors and its price of
			// 2.5.
			EmblemTemplateLine line = et.getAllEmblems().get(0);
			assertEquals(2, line.getEmbroideryColors().size());
			assertEquals(2.5, line.getPrice().getPrice(), 0);
			EmbroideryColor color = new EmbroideryColor();
			color.setSequenceNumber(3);
			// The new color is flagged 'I', and the line is flagged 'U' with a new description.
			// The count below expects genericUpdate on the template to have stored both.
			color.setDbFlag('I');
			((java.util.List<EmbroideryColor>) line.getEmbroideryColors()).add(color);
			line.setDescription("back");
			line.setDbFlag('U');
			cm.genericUpdate(et);
			// Counted on the separately opened connection by the new description. Three colors,
			// the two copied plus the added one, show the update was committed.
			ResultSet colors = con.createStatement().executeQuery("select count(*) from EMBROIDERYCOLOR C join EMBLEMTEMPLATELINE L on L.EMBLEMTEMPLATELINE_ID = C.EMBLEMTEMPLATELINE_ID"
					+ " where L.DESCRIPTION = 'back' and L.EMBLEMTEMPLATE_ID = " + et.getID());
			assertTrue(colors.next());
			assertEquals(3, colors.getInt(1));
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Test
	public void aContractEmblemTemplateCopiedToACustomerWithATemplateOfItsCodeIsLinkedToThatTemplate() throws Exception
	{
		// Customer 9861 already has template 9863 with the contract template's code; 9862 has
		// none.
		execute("insert into CONTRACT (CONTRACT_ID, CODE) values (" + CONTRACT + ", 'I38S3ET')",
				"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9861, 9861, 'I38 first'), (9862, 9862, 'I38 second')",
				"insert into CONTRACTEMBTEMP (CONTRACTEMBTEMP_ID, ACTIVE, CODE, CONTRACT_ID, DESCRIPTION, EMBROIDERY) values (9856, 'Y', 'I38S3ET', " + CONTRACT + ", 'logo', 0)",
				"insert into EMBLEMTEMPLATE (EMBLEMTEMPLATE_ID, CODE, CUSTOMER_ID) values (9863, 'I38S3ET', 9861)");
		Transaction.end(true);
		IContractMgr mgr = Main.getBean(IContractMgr.class);
		java.util.List<ContractCustomer> customers = mgr.getAvailableContractCustomersForAddingEmblemTemplates(CONTRACT, 9856);
		mgr.copyContractEmblemTemplatesToCustomers(new obvatia.callback.CallbackObject("I38 emblem"), mgr.getAvailableContractEmblemTemplates(CONTRACT).get(0), customers);
		// copied again to the customers already linked: no second link row
		mgr.copyContractEmblemTemplatesToCustomers(new obvatia.callback.CallbackObject("I41 emblem"), mgr.getAvailableContractEmblemTemplates(CONTRACT).get(0), customers);
		Transaction.end(false);
		Connection con = Main.getConnectionHelper().openCon(null);
		try (ResultSet rs = con.createStatement().executeQuery("select ET.CUSTOMER_ID, ET.EMBLEMTEMPLATE_ID from EMBLEMTEMPLATE ET join CONTRACTEMBTEMPCUST L"
				+ " on L.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID and L.CONTRACTEMBTEMP_ID = 9856 where ET.CODE = 'I38S3ET' order by ET.CUSTOMER_ID"))
		{
			// Ordered by customer, 9861 comes first and its linked template is the existing 9863,
			// not a new copy; 9862 follows with a template of its own.
			assertTrue(rs.next());
			assertEquals(9863, rs.getLong(2));
			assertTrue(rs.next());
			assertEquals("the other customer has its own link", 9862, rs.getLong(1));
			assertFalse(rs.next());
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Test
	public void aSecondQuantityManagementAdjustmentOfTheDayChangesTodaysAdjustment() throws Exception
	{
		// The only fixture row, which the teardown deletes together with its adjustments.
		execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (1414095, 1414091, 1414002, 1414003, 1414004)");
		Transaction.end(true);
		IContractMgr mgr = Main.getBean(IContractMgr.class);
		// Two adjustments on the same day, quantity 5 then 7; the second must replace the first
		// rather than add a row.
		mgr.createUpdateRentalQtyAdjustmentForQMG(new ProductListPerDistributionPoint(1414095), 5, "first");
		mgr.createUpdateRentalQtyAdjustmentForQMG(new ProductListPerDistributionPoint(1414095), 7, "second");
		// Read on the transaction's connection; with a single row, max just returns that row's
		// quantity 7 and remark "second".
		try (ResultSet rs = Transaction.getConnection().createStatement()
				.executeQuery("select count(*), max(QUANTITY), max(REMARK) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = 1414095"))
		{
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals(7, rs.getInt(2));
			assertEquals("second", rs.getString(3));
		}
	}

	@Test
	public void theBudgetProtectionPricesOfAContractAreKeptInItsPriceList() throws Exception
	{
		execute("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION) values (" + CONTRACT + ", 'I14BG', 'budget')");
		Transaction.end(true);
		// Built in memory with only its code and end date besides the ID.
		Contract contract = new Contract(CONTRACT);
		contract.setCode("I14BG");
		contract.setEndDate(java.sql.Date.valueOf("2099-12-31"));
		GeneralBgProtectionPrice price = new GeneralBgProtectionPrice();
		// The price is flagged 'I' with ID -1, as new entries are built in this test. The query
		// below joins through the returned contract price list's general price list and expects
		// exactly one price, 3.5 for product 9877.
		price.setID(-1);
		price.setProduct(new obvatia.bl.product.Product(9877));
		price.setSizeDefinition(new obvatia.bl.product.SizeDefinition(9878));
		price.setStartDate(java.sql.Date.valueOf("2020-01-01"));
		price.setPrice(3.5);
		price.setDbFlag('I');
		// The price goes in a resizable ArrayList rather than the fixed-size Arrays.asList view.
		ContractPriceList cpl = Main.getBean(ContractMgr.class).createOrUpdateGeneralBgProtectionPriceListForContract(12, contract, new java.util.ArrayList<>(Arrays.asList(price)));
		try (ResultSet rs = Transaction.getConnection().createStatement()
				.executeQuery("select GP.PRICE, GP.PRODUCT_ID from GENERALBGPROTECTIONPRICE GP, CONTRACTPRICELIST CPL where CPL.GENERALPRICELIST_ID = GP.GENERALPRICELIST_ID"
						+ " and CPL.CONTRACTPRICELIST_ID = " + cpl.getID()))
		{
			assertTrue(rs.next());
			assertEquals(3.5, rs.getDouble(1), 0);
			assertEquals(9877, rs.getLong(2));
			assertFalse(rs.next());
		}
	}

	/**
	 * Inserts a customer product line for product 4600005 and size 4600006 with the given
	 * customer, finishing method, active range and billing method. It returns the ID so the caller
	 * can key expected rows by it. The dates are spliced into DATE literals and must be in
	 * year-month-day form.
	 */
	private static long productLine(long id, long customerID, long finishingMethodID, String from, String until, int billingMethod) throws Exception
	{
		execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE, BILLINGMETHOD)"
				+ " values (" + id + ", " + customerID + ", 4600005, 4600006, " + finishingMethodID + ", DATE '" + from + "', DATE '" + until + "', " + billingMethod + ")");
		return id;
	}

	@Test
	public void theProductsInServiceOfACustomerAreListedWithTheirInventoryInCirculationAndCounted() throws Exception
	{
		// Both settings are put in place through BillingFixture and taken out by
		// removeAddedSettings at the end of the finally block.
		BillingFixture.setting("RECORDONSITEINVENTORY", "Y");
		BillingFixture.setting("MINMAXQTYTODELIVER", "0");
		try
		{
			execute("insert into CURRENCY (CURRENCY_ID, CODE) values (4600001, 'H6C')",
					"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, CURRENCY_ID) values (4600002, 4600002, 4600001), (4600003, 4600003, 4600001)",
					"insert into COLOR (COLOR_ID, CODE) values (4600009, 'H6K')", "insert into PRODUCT (PRODUCT_ID, CODE, COLOR_ID) values (4600005, 'H6P', 4600009)", "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4600006, 'H6S')",
					"insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4600007, 'H6F'), (4600008, 'H6G')");
			// The first line is customer 4600002 with method H6F and billing method 1, and the
			// second is the same customer with H6G, billing method 2 and a later, shorter range.
			// The third belongs to customer 4600003 and must not be listed.
			long first = productLine(4600011, 4600002, 4600007, "2020-01-01", "2999-12-31", 1);
			long second = productLine(4600012, 4600002, 4600008, "2021-02-01", "2998-12-31", 2);
			productLine(4600013, 4600003, 4600007, "2020-01-01", "2999-12-31", 1);
			// Both point lines sit on customer 4600002's distribution point. Adjustments of 4 and
			// 3 on the H6F line and 2 on the H6G line lie in the past; the 100 on the H6F line is
			// dated far ahead.
			execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (4600021, 4600002)",
					"insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID) values (4600022, 4600021, 4600002)",
					"insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID)"
							+ " values (4600023, 4600022, 4600005, 4600006, 4600007), (4600024, 4600022, 4600005, 4600006, 4600008)",
					"insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY, ORIGIN, SAMPLEITEM) values"
							+ " (4600025, 4600023, DATE '2020-02-01', 4, 1, 'N'), (4600026, 4600023, DATE '2021-01-01', 3, 1, 'N'), (4600027, 4600024, DATE '2021-03-01', 2, 1, 'N'),"
							+ " (4600028, 4600023, DATE '2999-01-01', 100, 1, 'N')");
			Transaction.end(true);
			SelectionCriteria sc = new SelectionCriteria();
			sc.addEqualCondition("customerId", Long.valueOf(4600002));
			sc.setBeginRow(1);
			// With a begin row and true as the last flag the call returns row lists. The customer
			// criterion keeps customer 4600003's line out, leaving two.
			ArrayList rows = Main.getBean(ContractMgr.class).getProductsInServiceDataContainer(sc, false, true);
			assertEquals(2, rows.size());
			Map<Object, Object> byID = new HashMap<>();
			// Rows are keyed by their first element, the product line ID, so the assertions do not
			// depend on row order.
			for ( Object row : rows )
				byID.put(((List) row).get(0), row);
			// Each row holds the ID, the product, size and finishing-method codes, the billing
			// method, the quantity in circulation and the active range. For the first line, 7 is 4
			// plus 3 from the past adjustments of its point line, and the 100 dated ahead is left
			// out. The second line has just its 2.
			assertEquals(Arrays.asList(first, "H6P", "H6S", "H6F", 1, 7, java.sql.Date.valueOf("2020-01-01"), java.sql.Date.valueOf("2999-12-31")), byID.get(first));
			assertEquals(Arrays.asList(second, "H6P", "H6S", "H6G", 2, 2, java.sql.Date.valueOf("2021-02-01"), java.sql.Date.valueOf("2998-12-31")), byID.get(second));
			// Criteria without a begin row and false as the last flag return a single-element list
			// holding the count 2 as a Long.
			SelectionCriteria count = new SelectionCriteria();
			count.addEqualCondition("customerId", Long.valueOf(4600002));
			assertEquals(Arrays.asList(2L), Main.getBean(ContractMgr.class).getProductsInServiceDataContainer(count, false, false));
		}
		finally
		{
			// Rolls back, then deletes rows that refer to others before the rows they refer to,
			// commits, and finally removes the added settings.
			Transaction.end(false);
			execute("delete from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID between 4600025 and 4600028",
					"delete from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID in (4600023, 4600024)", "delete from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = 4600022",
					"delete from DEPARTMENT where DEPARTMENT_ID = 4600021", "delete from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID between 4600011 and 4600013", "delete from CUSTOMER where CUSTOMER_ID in (4600002, 4600003)",
					"delete from CURRENCY where CURRENCY_ID = 4600001", "delete from PRODUCT where PRODUCT_ID = 4600005", "delete from COLOR where COLOR_ID = 4600009",
					"delete from SIZEDEFINITION where SIZEDEFINITION_ID = 4600006", "delete from FINISHINGMETHOD where FINISHINGMETHOD_ID in (4600007, 4600008)");
			Transaction.end(true);
			BillingFixture.removeAddedSettings();
		}
	}

	@Test
	public void anEmblemTemplateLinePriceOfAWholeAmountIsBroughtToTheContractsPrice() throws Exception
	{
		try
		{
			// The contract line's price is 2.5 and the customer line's is 2. The two are linked
			// both at template level and at line level.
			execute("insert into CONTRACT (CONTRACT_ID, CODE) values (5400401, 'H14EU')",
					"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (5400402, 5400402, 'H14 f')",
					"insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (5400403, 'H14U')", "insert into FABRIC (FABRIC_ID) values (5400404)",
					"insert into CONTRACTEMBTEMP (CONTRACTEMBTEMP_ID, ACTIVE, CODE, CONTRACT_ID, DESCRIPTION, EMBROIDERY, PRINTNAMELABEL, RENTEMBLEM) values (5400405, 'Y', 'H14EU', 5400401, 'logo', 0, 'N', 'N')",
					"insert into CONTRACTEMBTEMPLINE (CONTRACTEMBTEMPLINE_ID, ACTIVE, CONTRACTEMBTEMP_ID, DESCRIPTION, SIZEDEFINITION_ID, FABRIC_ID) values (5400406, 'Y', 5400405, 'chest', 5400403, 5400404)",
					"insert into CONTRACTEMBTEMPLINEPRICE (CONTRACTEMBTEMPLINEPRICE_ID, CONTRACTEMBTEMPLINE_ID, STARTDATE, PRICE) values (5400407, 5400406, DATE '2020-01-01', 2.5)",
					"insert into EMBLEMTEMPLATE (EMBLEMTEMPLATE_ID, CODE, CUSTOMER_ID, DESCRIPTION, EMBROIDERY, PRINTNAMELABEL) values (5400408, 'H14EU', 5400402, 'logo', 0, 'N')",
					"insert into EMBLEMTEMPLATELINE (EMBLEMTEMPLATELINE_ID, EMBLEMTEMPLATE_ID, DESCRIPTION, ACTIVE, SIZEDEFINITION_ID, FABRIC_ID) values (5400409, 5400408, 'chest', 'Y', 5400403, 5400404)",
					"insert into EMBLEMTEMPLATELINEPRICE (EMBLEMTEMPLATELINEPRICE_ID, EMBLEMTEMPLATELINE_ID, STARTDATE, PRICE) values (5400411, 5400409, DATE '2020-01-01', 2)",
					"insert into CONTRACTEMBTEMPCUST (CONTRACTEMBTEMP_ID, EMBLEMTEMPLATE_ID) values (5400405, 5400408)",
					"insert into CONTRACTEMBTEMPLINECUST (CONTRACTEMBTEMPLINE_ID, EMBLEMTEMPLATELINE_ID) values (5400406, 5400409)");
			Transaction.end(true);
			// Here the returned map holds a single entry, customer 5400402 mapped to false.
			assertEquals(Collections.singletonMap(5400402L, false), Main.getBean(IContractMgr.class).updateEmblemTemplateGroupForCompliancy(5400401, Arrays.asList(5400402L)));
			Transaction.end(false);
			// Read in a new transaction after the rollback. The customer line still has one price
			// row, now 2.5, so the price was replaced rather than joined by a second row, and it
			// was committed.
			try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery("select PRICE from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINE_ID = 5400409"))
			{
				assertTrue(rs.next());
				assertEquals(2.5, rs.getDouble(1), 0);
				assertFalse(rs.next());
			}
		}
		finally
		{
			Transaction.end(false);
			execute("delete from CONTRACTEMBTEMPLINECUST where CONTRACTEMBTEMPLINE_ID = 5400406", "delete from CONTRACTEMBTEMPCUST where CONTRACTEMBTEMP_ID = 5400405",
					"delete from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINE_ID = 5400409", "delete from EMBLEMTEMPLATELINE where EMBLEMTEMPLATE_ID = 5400408",
					"delete from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = 5400408", "delete from CONTRACTEMBTEMPLINEPRICE where CONTRACTEMBTEMPLINE_ID = 5400406",
					"delete from CONTRACTEMBTEMPLINE where CONTRACTEMBTEMP_ID = 5400405", "delete from CONTRACTEMBTEMP where CONTRACTEMBTEMP_ID = 5400405",
					"delete from FABRIC where FABRIC_ID = 5400404", "delete from SIZEDEFINITION where SIZEDEFINITION_ID = 5400403",
					"delete from CUSTOMER where CUSTOMER_ID = 5400402", "delete from CONTRACT where CONTRACT_ID = 5400401");
			Transaction.end(true);
		}
	}

	@Test
	public void theEmbroideryColorsOfAnEmblemTemplateLineAreBroughtToTheContractsColors() throws Exception
	{
		try
		{
			// The contract line has colors at sequence 1 and 2; the customer's linked line has one
			// color at sequence 1 with another color ID.
			execute("insert into CONTRACT (CONTRACT_ID, CODE) values (5400501, 'H14EC')",
					"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (5400502, 5400502, 'H14 g')",
					"insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (5400503, 'H14V')", "insert into FABRIC (FABRIC_ID) values (5400504)",
					"insert into CONTRACTEMBTEMP (CONTRACTEMBTEMP_ID, ACTIVE, CODE, CONTRACT_ID, DESCRIPTION, EMBROIDERY, PRINTNAMELABEL, RENTEMBLEM) values (5400505, 'Y', 'H14EC', 5400501, 'logo', 0, 'N', 'N')",
					"insert into CONTRACTEMBTEMPLINE (CONTRACTEMBTEMPLINE_ID, ACTIVE, CONTRACTEMBTEMP_ID, DESCRIPTION, SIZEDEFINITION_ID, FABRIC_ID) values (5400506, 'Y', 5400505, 'chest', 5400503, 5400504)",
					"insert into CONTRACTEMBROIDERYCOLOR (CONTRACTEMBROIDERYCOLOR_ID, CONTRACTEMBTEMPLINE_ID, SEQUENCENUMBER, COLOR_ID) values (5400507, 5400506, 1, 5400511), (5400508, 5400506, 2, 5400512)",
					"insert into EMBLEMTEMPLATE (EMBLEMTEMPLATE_ID, CODE, CUSTOMER_ID, DESCRIPTION, EMBROIDERY, PRINTNAMELABEL) values (5400509, 'H14EC', 5400502, 'logo', 0, 'N')",
					"insert into EMBLEMTEMPLATELINE (EMBLEMTEMPLATELINE_ID, EMBLEMTEMPLATE_ID, DESCRIPTION, ACTIVE, SIZEDEFINITION_ID, FABRIC_ID) values (5400510, 5400509, 'chest', 'Y', 5400503, 5400504)",
					"insert into EMBROIDERYCOLOR (EMBROIDERYCOLOR_ID, EMBLEMTEMPLATELINE_ID, SEQUENCENUMBER, COLOR_ID, SYSTEMUSER_ID, TIMESTAMP) values (5400513, 5400510, 1, 5400514, 7, TIMESTAMP '2026-01-01 00:00:00')",
					"insert into CONTRACTEMBTEMPCUST (CONTRACTEMBTEMP_ID, EMBLEMTEMPLATE_ID) values (5400505, 5400509)",
					"insert into CONTRACTEMBTEMPLINECUST (CONTRACTEMBTEMPLINE_ID, EMBLEMTEMPLATELINE_ID) values (5400506, 5400510)");
			Transaction.end(true);
			Main.getBean(IContractMgr.class).updateEmblemTemplateGroupForCompliancy(5400501, Arrays.asList(5400502L));
			Transaction.end(false);
			try (ResultSet rs = Transaction.getConnection().createStatement()
					.executeQuery("select listagg(COLOR_ID, ',') within group (order by SEQUENCENUMBER) from EMBROIDERYCOLOR where EMBLEMTEMPLATELINE_ID = 5400510"))
			{
				assertTrue(rs.next());
				// Ordered by sequence, the customer line now holds exactly the contract's two
				// colors, and its own earlier color is gone.
				assertEquals("5400511,5400512", rs.getString(1));
			}
		}
		finally
		{
			Transaction.end(false);
			execute("delete from CONTRACTEMBTEMPLINECUST where CONTRACTEMBTEMPLINE_ID = 5400506", "delete from CONTRACTEMBTEMPCUST where CONTRACTEMBTEMP_ID = 5400505",
					"delete from EMBROIDERYCOLOR where EMBLEMTEMPLATELINE_ID = 5400510", "delete from EMBLEMTEMPLATELINE where EMBLEMTEMPLATE_ID = 5400509",
					"delete from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = 5400509", "delete from CONTRACTEMBROIDERYCOLOR where CONTRACTEMBTEMPLINE_ID = 5400506",
					"delete from CONTRACTEMBTEMPLINE where CONTRACTEMBTEMP_ID = 5400505", "delete from CONTRACTEMBTEMP where CONTRACTEMBTEMP_ID = 5400505",
					"delete from FABRIC where FABRIC_ID = 5400504", "delete from SIZEDEFINITION where SIZEDEFINITION_ID = 5400503",
					"delete from CUSTOMER where CUSTOMER_ID = 5400502", "delete from CONTRACT where CONTRACT_ID = 5400501");
			Transaction.end(true);
		}
	}

	@Test
	public void theCustomersProductLinesAndPriceListsAreAddedToTheContract() throws Exception
	{
		try
		{
			// Both customers linked to contract 5400001 have a product line with the same product,
			// size and finishing method. Only 5400002 has a customer price list, general list
			// 5400012 of price type 1.
			execute("insert into CONTRACT (CONTRACT_ID, CODE) values (5400001, 'H14C')", "insert into PRODUCT (PRODUCT_ID, CODE) values (5400006, 'H14P')",
					"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (5400002, 5400002, 'H14 a', 'Y'), (5400003, 5400003, 'H14 b', 'Y')",
					"insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (5400004, 5400001, 5400002, DATE '2020-01-01', DATE '2999-12-31'),"
							+ " (5400005, 5400001, 5400003, DATE '2020-01-01', DATE '2999-12-31')",
					"insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE)"
							+ " values (5400009, 5400002, 5400006, 5400007, 5400008, DATE '2020-01-01', DATE '2999-12-31'), (5400010, 5400003, 5400006, 5400007, 5400008, DATE '2020-01-01', DATE '2999-12-31')",
					"insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, PRICETYPE, ACTIVE) values (5400012, 'H14GPL', 1, 'Y')",
					"insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE)"
							+ " values (5400011, 5400002, 5400012, 1, 1, DATE '2020-01-01', DATE '2999-12-31')");
			Transaction.end(true);
			Contract contract = new Contract(5400001);
			contract.setEndDate(java.sql.Date.valueOf("2999-12-31"));
			// Called with COPY_ALL on a contract object that carries only its ID and end date.
			Main.getBean(ContractMgr.class).processAddProductsToContract(new obvatia.callback.CallbackObject("H14 products"), contract, true, ProcessAddCustomerToContract.COPY_ALL, null);
			Transaction.end(false);
			// Three scalar subqueries read in one row from DUAL: the product-line links of the
			// contract's product, the distinct contract products, and the general price list of
			// the contract's price-type-1 list.
			try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery("select (select count(*) from CONTRACTPRODUCT CP join CONTRACTPRODUCTPLPC L on L.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID"
					+ " where CP.CONTRACT_ID = 5400001 and CP.PRODUCT_ID = 5400006), (select count(distinct CONTRACTPRODUCT_ID) from CONTRACTPRODUCT where CONTRACT_ID = 5400001),"
					+ " (select GENERALPRICELIST_ID from CONTRACTPRICELIST where CONTRACT_ID = 5400001 and PRICETYPE = 1) from DUAL"))
			{
				assertTrue(rs.next());
				assertEquals("both lines on one contract product", 2, rs.getInt(1));
				// A single contract product, and a contract price list pointing at general list
				// 5400012, show the customer's price list was taken over as the contract's price
				// list of type 1.
				assertEquals(1, rs.getInt(2));
				assertEquals(5400012, rs.getLong(3));
			}
		}
		finally
		{
			Transaction.end(false);
			execute("delete from CONTRACTPRODUCTPLPC where PRODUCTLISTPERCUSTOMER_ID in (5400009, 5400010)", "delete from CONTRACTPRODUCT where CONTRACT_ID = 5400001",
					"delete from CONTRACTPRICELIST where CONTRACT_ID = 5400001", "delete from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = 5400011",
					"delete from GENERALPRICELIST where GENERALPRICELIST_ID = 5400012", "delete from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID in (5400009, 5400010)",
					"delete from CONTRACTCUSTOMER where CONTRACT_ID = 5400001", "delete from CUSTOMER where CUSTOMER_ID in (5400002, 5400003)", "delete from CONTRACT where CONTRACT_ID = 5400001",
					"delete from PRODUCT where PRODUCT_ID = 5400006");
			Transaction.end(true);
		}
	}

	@Test
	public void aContractPurchaseOrderTakesTheInvoiceLinesWithoutOrderAndTheirAmount() throws Exception
	{
		try
		{
			// Invoice 5400210 for customer 5400202 has two lines of 30 and 12 with no purchase
			// order; contract customer 5400204 links that customer to contract 5400201.
			execute("insert into CONTRACT (CONTRACT_ID, CODE) values (5400201, 'H14D')",
					"insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (5400204, 5400201, 5400202, DATE '2020-01-01', DATE '2999-12-31')",
					"insert into INVOICEHEADER (INVOICEHEADER_ID, CUSTOMER_ID) values (5400210, 5400202)",
					"insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, AMOUNT, INVOICELINETYPE_ID, EXTEND) values (5400211, 5400210, 30, 1, 'Y'), (5400212, 5400210, 12, 1, 'Y')");
			Transaction.end(true);
			ContractPurchaseOrder cpo = new ContractPurchaseOrder();
			cpo.setContract(new Contract(5400201));
			cpo.setPurchaseOrderNumber("H14PO");
			cpo.setStartDate(java.sql.Date.valueOf("2021-01-01"));
			cpo.setExpirationDate(java.sql.Date.valueOf("2030-01-01"));
			cpo.setValue(100);
			ContractMgr mgr = Main.getBean(ContractMgr.class);
			// Adds a purchase order worth 100 for the contract and returns its new ID.
			long id = mgr.addContractPurchaseOrder(cpo);
			obvatia.dto.contract.DTOContractPONumber none = new obvatia.dto.contract.DTOContractPONumber(), order = new obvatia.dto.contract.DTOContractPONumber();
			// The change maps a key with ID -1, the variable named none, to the new order. The
			// assertions show both invoice lines without an order moved to it.
			none.setContractPurchaseOrderID(-1);
			order.setContractPurchaseOrderID(id);
			HashMap<obvatia.dto.contract.DTOContractPONumber, obvatia.dto.contract.DTOContractPONumber> change = new HashMap<>();
			change.put(none, order);
			// The status ID is looked up in the application cache with the codes "IN" and "2" for
			// the default locale; the other string arguments are passed as given.
			mgr.changeContractPO(change, 5400210, "H14", Main.getBean(obvatia.bl.session.AppServerCache.class).getStatusID("IN", "2", java.util.Locale.getDefault()), "H14");
			Transaction.end(false);
			try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery("select INVOICEDAMOUNT, (select count(*) from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = " + id
					+ " and CONTRACTCUSTOMER_ID = 5400204), (select count(*) from INVOICELINE where INVOICEHEADER_ID = 5400210 and CONTRACTPURCHASEORDER_ID = " + id
					+ ") from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = " + id))
			{
				assertTrue(rs.next());
				// The invoiced amount 42 is 30 plus 12. There is one link between the order and
				// contract customer 5400204, and both invoice lines now reference the order.
				assertEquals(42, rs.getDouble(1), 0);
				assertEquals(1, rs.getInt(2));
				assertEquals(2, rs.getInt(3));
			}
		}
		finally
		{
			Transaction.end(false);
			execute("delete from INVOICELINE where INVOICEHEADER_ID = 5400210", "delete from INVOICEHEADER where INVOICEHEADER_ID = 5400210",
					"delete from CONTRACTPOCUSTOMER where CONTRACTCUSTOMER_ID = 5400204", "delete from CONTRACTPURCHASEORDER where CONTRACT_ID = 5400201",
					"delete from CONTRACTCUSTOMER where CONTRACT_ID = 5400201", "delete from CONTRACT where CONTRACT_ID = 5400201");
			Transaction.end(true);
		}
	}
}
