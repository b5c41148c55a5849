/*
 * The contract manager is driven through a contract's whole life, and every step is checked by
 * reading rows back on the session's connection. Before each test, a nested session starts on
 * business unit 21103 of plant 21104, and two customers, a lost reason and a competitor are
 * committed. Because the manager's work is read back after commits, cleanup finds the tests'
 * contracts and price lists by the code prefix "I21" rather than by id. After each test the open
 * transaction is rolled back, the linked rows are deleted child-first, and the deletions are
 * committed. Fixture rows written with execute are committed with Transaction.end(true) before the
 * manager is called, so it can read them.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.util.ABSDateUtils;

/**
 * A contract's life through the contract manager: created with a price list and a purchase order,
 * given its components, terminated for its two customers, extended and reactivated. The manager
 * commits, so the rows are removed afterwards.
 */
public class ContractLifecycleTest
{
	private static final long CUSTOMER1 = 21101, CUSTOMER2 = 21102, LOST_REASON = 21111, COMPETITOR = 21112;

	/**
	 * The first test sets this to the id the manager assigns. Cleanup does not use it.
	 */
	private long contractID = -1;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		BusinessUnit bu = new BusinessUnit(21103);
		bu.setPlant(new Plant(21104));
		session.setBusinessUnit(bu);
		ServerSessionMgr.startNestedSession(session);
		// Each customer's MASTERACCOUNT_ID is its own id, with MASTERACCOUNT set to 2.
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, MASTERACCOUNT) values (" + CUSTOMER1 + ", 21101, 'I21 first', " + CUSTOMER1
				+ ", 2), (" + CUSTOMER2 + ", 21102, 'I21 second', " + CUSTOMER2 + ", 2)",
				"insert into GAINLOSTREASON (GAINLOSTREASON_ID, CODE) values (" + LOST_REASON + ", 'I21LR')",
				"insert into COMPETITOR (COMPETITOR_ID, CODE, NAME) values (" + COMPETITOR + ", 'I21C', 'I21 competitor')");
		Transaction.end(true);
	}

	@After
	public void removeData() throws Exception
	{
		// Rolls back anything the test left open, so the deletions below start from committed data
		// only.
		Transaction.end(false);
		// A subquery reused by every child-table delete, so rows of contracts created by the
		// manager are reached through the code prefix.
		String contract = "(select CONTRACT_ID from CONTRACT where CODE like 'I21%')";
		// Gain/loss rows go before the contract customers, every contract child goes before
		// CONTRACT, rent prices go before their price lists, and the customers, lost reason and
		// competitor come last.
		execute("delete from CONTRACTCUSTOMERGAINLOSS where CONTRACTCUSTOMER_ID in (select CONTRACTCUSTOMER_ID from CONTRACTCUSTOMER where CONTRACT_ID in " + contract + ")",
				"delete from CONTRACTCUSTOMER where CONTRACT_ID in " + contract, "delete from CONTRACTPRICELIST where CONTRACT_ID in " + contract,
				"delete from CONTRACTPURCHASEORDER where CONTRACT_ID in " + contract, "delete from CONTRACTCOMPONENTMISC where CONTRACT_ID in " + contract,
				"delete from CONTRACTCOMPONENTPAYMENT where CONTRACT_ID in " + contract, "delete from CONTRACTBILLINGCOMMENTS where CONTRACT_ID in " + contract,
				"delete from CONTRACTUSERGROUP where CONTRACT_ID in " + contract, "delete from CONTRACTCOMPLIANCY where CONTRACT_ID in " + contract,
				"delete from CONTRACTPRIMARYTOSECLINK where PRIMARYCONTRACT_ID in " + contract,
				"delete from CONTRACT where CODE like 'I21%'", "delete from GENERALRENTPRICE where GENERALPRICELIST_ID in (select GENERALPRICELIST_ID from GENERALPRICELIST where CODE like 'I21%')",
				"delete from GENERALPRICELIST where CODE like 'I21%'",
				"delete from CUSTOMER where CUSTOMER_ID in (" + CUSTOMER1 + ", " + CUSTOMER2 + ")", "delete from GAINLOSTREASON where GAINLOSTREASON_ID = " + LOST_REASON,
				"delete from COMPETITOR where COMPETITOR_ID = " + COMPETITOR);
		Transaction.end(true);
		ServerSessionMgr.endNestedSession();
	}

	private static void execute(String... sqls) throws Exception
	{
		// Runs on the session's connection without committing. Callers commit with
		// Transaction.end(true) when the manager must see the rows.
		try (Statement st = Transaction.getConnection().createStatement())
		{
			for ( String sql : sqls)
				st.executeUpdate(sql);
		}
	}

	/**
	 * Fails with the SQL as its message when the query returns no row. Otherwise it returns the
	 * first column as a string, so a count comes back as "0" and a numeric id as its digits.
	 */
	private static String text(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			assertTrue(sql, rs.next());
			return rs.getString(1);
		}
	}

	/**
	 * String.valueOf on a java.sql.Date gives the yyyy-mm-dd form, which compares directly with
	 * days(n).toString(). A null date gives "null".
	 */
	private static String date(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			assertTrue(sql, rs.next());
			return String.valueOf(rs.getDate(1));
		}
	}

	private static Date days(int days)
	{
		return Date.valueOf(LocalDate.now().plusDays(days));
	}

	/**
	 * Each call builds fresh objects. The contract has id -1 and code I21K1, runs from 10 days ago
	 * to 355 days ahead, and terminates at the ABS maximum date. It gets one general price list
	 * with price type 2, whose contract price list is flagged 'I' and linked back to the contract,
	 * plus one purchase order of 1000. The second test relies on getting separate objects from two
	 * calls.
	 */
	private Contract newContract()
	{
		Contract contract = new Contract(-1);
		contract.setCode("I21K1");
		contract.setDescription("I21 contract");
		contract.setCategory(0);
		contract.setCurrency(new Currency(1));
		contract.setStartDate(days(-10));
		contract.setEndDate(days(355));
		contract.setTerminationDate(ABSDateUtils.getABSMaxDate());
		GeneralPriceList wash = new GeneralPriceList(-1);
		wash.setCode("I21WASH");
		wash.setPriceType(2);
		wash.setUsage(1);
		wash.setActive(true);
		ContractPriceList cpl = new ContractPriceList();
		cpl.setDbFlag('I');
		cpl.setPriceType((short) 2);
		cpl.setPriority((short) 1);
		cpl.setStartDate(days(-10));
		cpl.setEndDate(days(355));
		cpl.setAgreed(true);
		cpl.setContract(contract);
		wash.setContractPriceList(cpl);
		contract.setContractGeneralPricelist(new ArrayList<>(Arrays.asList(wash)));
		ContractPurchaseOrder po = new ContractPurchaseOrder();
		po.setPurchaseOrderNumber("I21PO1");
		po.setStartDate(days(-10));
		po.setExpirationDate(days(355));
		po.setValue(1000);
		contract.setContractPurchaseOrderList(new ArrayList<>(Arrays.asList(po)));
		contract.setContractAmendments(new ArrayList<>());
		return contract;
	}

	@Test
	public void aContractIsCreatedWithItsPriceListPurchaseOrderAndComponentsThenTerminatedForItsCustomersExtendedAndReactivated() throws Exception
	{
		ContractMgr mgr = Main.getBean(ContractMgr.class);
		Contract contract = newContract();
		// The manager gives the contract its id, and the assertion below checks it is positive.
		mgr.addContractAndBothPricelists(contract);
		contractID = contract.getID();
		assertTrue(contractID > 0);
		assertEquals("I21WASH", text("select GPL.CODE from CONTRACTPRICELIST CPL join GENERALPRICELIST GPL on GPL.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID where CPL.CONTRACT_ID = " + contractID));
		assertEquals("I21PO1", text("select PURCHASEORDERNUMBER from CONTRACTPURCHASEORDER where CONTRACT_ID = " + contractID));

		// Each component is created through the same manager method, keyed by the contract id.
		ContractComponentMisc misc = new ContractComponentMisc(contractID);
		misc.setSoilCount(true);
		mgr.createContractComponents(misc);
		ContractComponentPayment payment = new ContractComponentPayment(contractID);
		payment.setPaymentType(1);
		mgr.createContractComponents(payment);
		assertEquals("Y", text("select SOILCOUNT from CONTRACTCOMPONENTMISC where CONTRACT_ID = " + contractID));
		assertEquals("1", text("select PAYMENTTYPE from CONTRACTCOMPONENTPAYMENT where CONTRACT_ID = " + contractID));

		// updating the contract takes its user groups off
		execute("insert into CONTRACTUSERGROUP (CONTRACT_ID, USERGROUP_ID) values (" + contractID + ", 21131)");
		// Commits the user group row so the manager's update can see it.
		Transaction.end(true);
		Contract stored = new Contract(contractID);
		Main.getBean(obvatia.dal.contract.IPDContract.class).loadInfo(stored);
		stored.setDescription("I21 contract, updated");
		// The update is given an empty general price list list.
		stored.setContractGeneralPricelist(new ArrayList<>());
		mgr.updateContractAndBothPricelists(stored);
		assertEquals("I21 contract, updated", text("select DESCRIPTION from CONTRACT where CONTRACT_ID = " + contractID));
		assertEquals("0", text("select count(*) from CONTRACTUSERGROUP where CONTRACT_ID = " + contractID));

		Main.getBean(obvatia.dal.contract.IPDContract.class).loadInfo(stored);
		// The extension is called with the stored end date, 24, 500 days ahead and 400 days ahead.
		// Afterwards both the contract and its price list end 500 days ahead.
		mgr.extendContract(null, stored, ABSDateUtils.fromDateToLong(stored.getEndDate()), 24, ABSDateUtils.fromDateToLong(days(500)), ABSDateUtils.fromDateToLong(days(400)));
		assertEquals(days(500).toString(), date("select ENDDATE from CONTRACT where CONTRACT_ID = " + contractID));
		assertEquals(days(500).toString(), date("select ENDDATE from CONTRACTPRICELIST where CONTRACT_ID = " + contractID));

		// Links both customers to the contract from 2020-01-01 to 2999-12-31, then commits so the
		// termination can see them.
		execute("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (21121, " + contractID + ", " + CUSTOMER1
				+ ", DATE '2020-01-01', DATE '2999-12-31'), (21122, " + contractID + ", " + CUSTOMER2 + ", DATE '2020-01-01', DATE '2999-12-31')");
		Transaction.end(true);
		Contract loaded = new Contract(contractID);
		Main.getBean(obvatia.dal.contract.IPDContract.class).loadInfo(loaded);
		// Terminates 30 days ahead, with the lost reason, the competitor and true as they stand.
		mgr.terminateContract(null, loaded, LOST_REASON, COMPETITOR, ABSDateUtils.fromDateToLong(days(30)), true);
		// the links have no gain/loss rows yet: both end and get one
		assertEquals(days(30).toString(), date("select ENDDATE from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 21121"));
		assertEquals(days(30).toString(), date("select ENDDATE from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 21122"));
		assertEquals(String.valueOf(LOST_REASON), text("select LOSTREASON_ID from CONTRACTCUSTOMERGAINLOSS where CONTRACTCUSTOMER_ID = 21121"));
		assertEquals(String.valueOf(COMPETITOR), text("select LOSTCOMPETITOR_ID from CONTRACTCUSTOMERGAINLOSS where CONTRACTCUSTOMER_ID = 21122"));
		// The contract's own termination date moves to the same day as its customer links.
		assertEquals(days(30).toString(), date("select TERMINATIONDATE from CONTRACT where CONTRACT_ID = " + contractID));

		// Reloads the contract so the reactivation starts from the state the termination stored.
		Main.getBean(obvatia.dal.contract.IPDContract.class).loadInfo(loaded);
		mgr.reactivateContract(new CallbackObject("I21 reactivate"), loaded, ABSDateUtils.fromDateToLong(days(700)));
		// Reactivation moves the contract's end date to the date it was given, 700 days ahead.
		assertEquals(days(700).toString(), date("select ENDDATE from CONTRACT where CONTRACT_ID = " + contractID));
	}

	@Test
	public void theContractsWashAndRentListsBothCarryItsCodeAndTheRentListIsPriced() throws Exception
	{
		ContractMgr mgr = Main.getBean(ContractMgr.class);
		Contract contract = newContract();
		// A second newContract call yields a separate wash list object. Its type is changed to 1
		// and it is linked to the first contract, so the contract carries lists of type 2 and type
		// 1.
		GeneralPriceList wash = newContract().getContractGeneralPricelist().get(0);
		wash.setPriceType(1);
		wash.getContractPriceList().setPriceType((short) 1);
		wash.getContractPriceList().setContract(contract);
		contract.getContractGeneralPricelist().add(wash);
		// Both lists take the contract's code "I21K1", so the cleanup's "I21%" pattern also
		// reaches them.
		for ( GeneralPriceList gpl : contract.getContractGeneralPricelist())
			gpl.setCode(contract.getCode());
		mgr.addContractAndBothPricelists(contract);
		// Exactly two general price lists carry the contract's code.
		assertEquals("2", text("select count(*) from GENERALPRICELIST where CODE = 'I21K1'"));

		// A new rent price of 4.5 for product 21141, size 21142, starting today and flagged 'I'.
		GeneralRentPrice price = new GeneralRentPrice(-1);
		price.setProduct(new Product(21141));
		price.setSizeDefinition(new SizeDefinition(21142));
		price.setPrice(4.5);
		price.setStartDate(days(0));
		price.setDbFlag('I');
		// Saved with 2 and a contract object carrying only the id. The query below looks for the
		// price on the list of price type 2.
		mgr.saveAllGeneralContractPrices(2, new Contract(contract.getID()), new ArrayList<>(Arrays.asList(price)));
		assertEquals(4.5, Double.parseDouble(text("select RP.PRICE from GENERALRENTPRICE RP join GENERALPRICELIST GPL on GPL.GENERALPRICELIST_ID = RP.GENERALPRICELIST_ID"
				+ " where GPL.CODE = 'I21K1' and GPL.PRICETYPE = 2 and RP.PRODUCT_ID = 21141")), 0.001);
	}

	@Test
	public void aPrimarysTerminationDateLeavesItsSecondarysPriceListsActiveWhileTheyRun() throws Exception
	{
		// Primary contract 21151 (category 3) is linked to secondary 21152 (category 1). Each list
		// runs to 2030-12-31, and the termination dates are 2099-12-31. All codes start with I21,
		// so the usual cleanup covers these rows.
		execute("insert into CONTRACT (CONTRACT_ID, CODE, CATEGORY, CURRENCY_ID, STARTDATE, ENDDATE, TERMINATIONDATE, SYSTEMUSER_ID, TIMESTAMP) values (21151, 'I21P35', 3, 1,"
				+ " DATE '2020-01-01', DATE '2030-12-31', DATE '2099-12-31', 7, TIMESTAMP '2026-01-01 00:00:00'), (21152, 'I21S35', 1, 1, DATE '2020-01-01', DATE '2030-12-31',"
				+ " DATE '2099-12-31', 7, TIMESTAMP '2026-01-01 00:00:00')",
				"insert into CONTRACTPRIMARYTOSECLINK (PRIMARYCONTRACT_ID, SECONDARYCONTRACT_ID) values (21151, 21152)",
				"insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, PRICETYPE, USAGE, ACTIVE) values (21161, 'I21P35W', 2, 1, 'Y'), (21162, 'I21S35W', 2, 1, 'Y'),"
						+ " (21163, 'I21S35R', 1, 1, 'Y')",
				"insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE) values (21171, 21151, 21161, DATE '2020-01-01',"
						+ " DATE '2030-12-31'), (21172, 21152, 21162, DATE '2020-01-01', DATE '2030-12-31'), (21173, 21152, 21163, DATE '2020-01-01', DATE '2030-12-31')");
		Transaction.end(true);
		Contract primary = new Contract(21151);
		Main.getBean(obvatia.dal.contract.IPDContract.class).loadInfo(primary);
		// The primary is terminated as of yesterday, and an empty price list list is passed to the
		// update.
		primary.setTerminationDate(days(-1));
		primary.setContractGeneralPricelist(new ArrayList<>());
		Main.getBean(ContractMgr.class).updateContractAndBothPricelists(primary);
		// A rollback after the update, so the checks below see only what the manager committed.
		Transaction.end(false);
		// The primary's own wash list is now inactive.
		assertEquals("N", text("select ACTIVE from GENERALPRICELIST where GENERALPRICELIST_ID = 21161"));
		// listagg joins both secondary lists' flags. "YY" means both stay active, whatever order
		// they are joined in.
		assertEquals("YY", text("select listagg(ACTIVE, '') from GENERALPRICELIST where GENERALPRICELIST_ID in (21162, 21163)"));
	}
}
