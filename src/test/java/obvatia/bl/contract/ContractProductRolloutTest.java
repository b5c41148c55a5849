/*
 * Integration test that drives ContractMgr and the contract-product persistence beans against a
 * test server's database. Before each test it seeds customers, a contract, a product and residual
 * value schemes, and after each test it deletes them again. Each test builds a billed contract
 * product through billedContractProduct, commits with Transaction.end(true), then checks the
 * outcome by counting rows with number. The nested server session opened in startSession is ended
 * in removeData, and both helpers run their SQL on the current Transaction's connection.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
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
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductAddBilling;
import obvatia.dal.contract.IPDContractProductBilling;

/**
 * A contract product is created with its billing records, refused for release without a residual
 * value scheme, and rolled out to the chosen customers of the contract; then a customer leaves the
 * contract. The manager commits, so the rows are removed afterwards.
 */
public class ContractProductRolloutTest
{
	/**
	 * Fixed primary keys of the seeded rows; removeData deletes by these same values, so a key
	 * changed here must also change there.
	 */
	private static final long CONTRACT = 21201, CUSTOMER1 = 21211, CUSTOMER2 = 21212, PRODUCT = 21221, SIZE = 21231, FINISHING = 21232, SCHEME = 21241;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// The server must be running before Main.getConnectionHelper hands out a connection.
		ServerForTests.start();
		// settings are read on a connection of their own: committed (the same values as PDProductListPerCustomerTest's)
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement st = con.createStatement())
		{
			// A merge keyed on CODE updates existing settings or inserts missing ones, so
			// rerunning the class never fails on a duplicate key.
			st.executeUpdate("merge into SYSTEMSETTING (CODE, SETTINGVALUE) key (CODE) values ('FIXEDWEARERSCHANGESINV', '0'), ('MINMAXQTYTODELIVER', '0')");
			con.commit();
		}
		finally
		{
			// Runs in finally so the connection is closed even when the merge or commit throws.
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Before
	public void startSession() throws Exception
	{
		// The session carries language 1, user profile 7 and business unit 21203 on plant 21204;
		// startNestedSession makes it current for the bean calls that follow.
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		BusinessUnit bu = new BusinessUnit(21203);
		bu.setPlant(new Plant(21204));
		session.setBusinessUnit(bu);
		ServerSessionMgr.startNestedSession(session);
		// Each customer is its own master account, and both join the contract through
		// CONTRACTCUSTOMER rows 21213 and 21214 from 2020-01-01 to 2999-12-31; the second test
		// removes 21214 by that id.
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, MASTERACCOUNT) values (" + CUSTOMER1 + ", 21211, 'I21 first', " + CUSTOMER1
				+ ", 2), (" + CUSTOMER2 + ", 21212, 'I21 second', " + CUSTOMER2 + ", 2)",
				"insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE) values (" + CONTRACT + ", 'I21K3', 'I21 contract', DATE '2020-01-01', DATE '2999-12-31')",
				"insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (21213, " + CONTRACT + ", " + CUSTOMER1
						+ ", DATE '2020-01-01', DATE '2999-12-31'), (21214, " + CONTRACT + ", " + CUSTOMER2 + ", DATE '2020-01-01', DATE '2999-12-31')",
				"insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (21222, 'I21PG')",
				"insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, PRODUCTGROUP_ID) values (" + PRODUCT + ", 'I21SHIRT', 'Y', 21222)",
				"insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (" + SIZE + ", 'I21M')",
				"insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (" + FINISHING + ", 'I21F')",
				// with two schemes none is preset on a new contract product
				"insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, CODE, CALCULATIONWEEKS) values (" + SCHEME + ", 'I21RV', 52), (21242, 'I21RW', 104)");
		// Committing makes the seeded rows visible to the managers, which commit work of their
		// own.
		Transaction.end(true);
	}

	@After
	public void removeData() throws Exception
	{
		// Ends the open transaction without committing, so whatever a failed test left pending
		// does not mix with the cleanup.
		Transaction.end(false);
		// The subquery text is reused as the IN list for every table keyed by contract product.
		String products = "(select CONTRACTPRODUCT_ID from CONTRACTPRODUCT where CONTRACT_ID = " + CONTRACT + ")";
		// Link and per-customer rows are removed first because they point at the contract products
		// and customers deleted at the end.
		execute("delete from CONTRACTPRODUCTPLPC where CONTRACTPRODUCT_ID in " + products,
				"delete from CONTRACTCUSTOMERGAINLOSS where CONTRACTCUSTOMER_ID in (select CONTRACTCUSTOMER_ID from CONTRACTCUSTOMER where CONTRACT_ID = " + CONTRACT + ")",
				"delete from PRICELISTPERCUSTOMER where CUSTOMER_ID in (" + CUSTOMER1 + ", " + CUSTOMER2 + ")",
				"delete from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID in (" + CUSTOMER1 + ", " + CUSTOMER2 + ")");
		// Per-product detail tables, including the billing rows that billedContractProduct
		// creates.
		for ( String table : new String[] { "CONTRACTPRODUCTBILLING", "CONTRACTPRODUCTADDBILLING", "CONTRACTPRODUCTORDERDELIVERY", "CONTRACTPRODUCTMISCELLANEOUS",
				"CONTRACTPRODUCTDELFREQ" })
			execute("delete from " + table + " where CONTRACTPRODUCT_ID in " + products);
		// Wearer-function rows exist only after the second test; for the other test these deletes
		// match nothing and do no harm.
		execute("delete from STANDARDINVENTORY where WEARERFUNCTION_ID = 21253", "delete from CONTRACTWEARERFUNCCUST where CONTRACTWEARERFUNCTION_ID = 21251",
				"delete from WEARERFUNCTION where WEARERFUNCTION_ID = 21253", "delete from CONTRACTSTDINVENTORY where CONTRACTWEARERFUNCTION_ID = 21251",
				"delete from CONTRACTWEARERFUNCTION where CONTRACTWEARERFUNCTION_ID = 21251");
		// Parents go last: contract products before their contract, customers and product after
		// their links, and the product group after the product.
		execute("delete from CONTRACTPRODUCT where CONTRACT_ID = " + CONTRACT, "delete from CONTRACTCOMPONENTMISC where CONTRACT_ID = " + CONTRACT,
				"delete from CONTRACTCUSTOMER where CONTRACT_ID = " + CONTRACT, "delete from CONTRACT where CONTRACT_ID = " + CONTRACT,
				"delete from CUSTOMER where CUSTOMER_ID in (" + CUSTOMER1 + ", " + CUSTOMER2 + ")", "delete from PRODUCT where PRODUCT_ID = " + PRODUCT,
				"delete from SIZEDEFINITION where SIZEDEFINITION_ID = " + SIZE, "delete from FINISHINGMETHOD where FINISHINGMETHOD_ID = " + FINISHING,
				"delete from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID in (" + SCHEME + ", 21242)", "delete from PRODUCTGROUP where PRODUCTGROUP_ID = 21222");
		// Commit the deletions before ending the session, mirroring the order used in
		// startSession.
		Transaction.end(true);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Runs the statements in the given order on one Statement; the first failure throws and the
	 * remaining statements are skipped.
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
	 * Returns the first column of the first row and fails with the SQL as the message if there is
	 * no row; a count(*) query always yields one row, so this returns the count.
	 */
	private static long number(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			assertTrue(sql, rs.next());
			return rs.getLong(1);
		}
	}

	/** A contract product of the contract, billed by its garments in circulation (billing method 1). */
	private static long billedContractProduct() throws Exception
	{
		// Constructed with -1; create returns the id under which the product is stored, and that
		// id keys all later lookups.
		ContractProduct cp = new ContractProduct(-1);
		cp.setContract(new Contract(CONTRACT));
		cp.setProduct(new Product(PRODUCT));
		cp.setSizeDefinition(new SizeDefinition(SIZE));
		cp.setFinishingMethod(new FinishingMethod(FINISHING));
		// Starting yesterday makes the product current today.
		cp.setStartDate(Date.valueOf(LocalDate.now().minusDays(1)));
		cp.setEndDate(Date.valueOf("2999-12-31"));
		long cpID = Main.getBean(IPDContractProduct.class).create(cp);
		IPDContractProductBilling pdBilling = Main.getBean(IPDContractProductBilling.class);
		ContractProductBilling billing = new ContractProductBilling(cpID);
		// Loading before storing means the stored record keeps the loaded values, with only the
		// billing method changed.
		pdBilling.loadInfo(billing);
		billing.setBillingMethod(1);
		pdBilling.store(billing);
		// Committing makes the billing rows visible to the manager calls in the tests.
		Transaction.end(true);
		return cpID;
	}

	@Test
	public void customersAddedToTheContractWithAllItsProductsGetTheContractProductOnTheirProductList() throws Exception
	{
		// Starts with one billing and one add-billing row, but no residual value scheme.
		long cpID = billedContractProduct();
		// only released contract products go to new customers
		execute("delete from CONTRACTCUSTOMER where CONTRACT_ID = " + CONTRACT, "update CONTRACTPRODUCT set RELEASED = 'Y' where CONTRACTPRODUCT_ID = " + cpID);
		Transaction.end(true);
		// The customers join from tomorrow until 2999-12-31; the single COPY_ALL option is the one
		// the test relies on to copy the contract's products, and every other option is COPY_NONE.
		Main.getBean(ContractMgr.class).processAddCustomersToContract(new CallbackObject("I21 add customers"), new Contract(CONTRACT),
				Arrays.asList(new ContractCustomer(new Customer(CUSTOMER1)), new ContractCustomer(new Customer(CUSTOMER2))), null,
				obvatia.util.ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.now().plusDays(1))), obvatia.util.ABSDateUtils.fromDateToLong(Date.valueOf("2999-12-31")),
				ProcessAddCustomerToContract.COPY_NONE, null, ProcessAddCustomerToContract.COPY_NONE, null, ProcessAddCustomerToContract.COPY_ALL, null,
				ProcessAddCustomerToContract.COPY_NONE, null, ProcessAddCustomerToContract.COPY_NONE, null, ProcessAddCustomerToContract.COPY_NONE, null);
		// One contract-customer row and one product-list link per customer, so each count is 2.
		assertEquals(2, number("select count(*) from CONTRACTCUSTOMER where CONTRACT_ID = " + CONTRACT));
		assertEquals(2, number("select count(*) from CONTRACTPRODUCTPLPC CPL join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = CPL.PRODUCTLISTPERCUSTOMER_ID"
				+ " where CPL.CONTRACTPRODUCT_ID = " + cpID + " and PLPC.CUSTOMER_ID in (" + CUSTOMER1 + ", " + CUSTOMER2 + ")"));
	}

	@Test
	public void aContractProductIsReleasedOnlyWithAResidualValueSchemeAndRolledOutToTheChosenCustomersOneOfWhichLeaves() throws Exception
	{
		ContractMgr mgr = Main.getBean(ContractMgr.class);
		long cpID = billedContractProduct();
		// Creating the product and storing its billing leaves exactly one billing row and one
		// add-billing row.
		assertEquals(1, number("select count(*) from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = " + cpID));
		assertEquals(1, number("select count(*) from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCT_ID = " + cpID));
		try
		{
			// Without a scheme, release must throw ContractProductValidationException rather than
			// set RELEASED.
			mgr.releaseContractProduct(cpID);
			fail("a contract product billed without a residual value scheme is not released");
		}
		catch ( ContractProductValidationException e)
		{
			// The refused release leaves the RELEASED flag unset.
			assertEquals(0, number("select count(*) from CONTRACTPRODUCT where RELEASED = 'Y' and CONTRACTPRODUCT_ID = " + cpID));
		}
		// Setting scheme 21241, which runs for 52 weeks, on the add-billing record is what lets
		// the product be rolled out afterwards.
		IPDContractProductAddBilling pdAddBilling = Main.getBean(IPDContractProductAddBilling.class);
		ContractProductAddBilling addBilling = new ContractProductAddBilling(cpID);
		pdAddBilling.loadInfo(addBilling);
		addBilling.setResidualValueScheme(new ResidualValueScheme(SCHEME));
		pdAddBilling.store(addBilling);
		Transaction.end(true);
		assertTrue(pdAddBilling.existsResidualValueScheme(cpID));

		// The product is reloaded so that the rollout receives the stored contract, product, size
		// and dates.
		ContractProduct cp = new ContractProduct(cpID);
		Main.getBean(IPDContractProduct.class).loadInfo(cp);
		// Both customers start on 2020-01-01, before the product's start date.
		ContractCustomer first = new ContractCustomer(new Customer(CUSTOMER1)), second = new ContractCustomer(new Customer(CUSTOMER2));
		first.setStartDateCustomerContract(Date.valueOf("2020-01-01"));
		second.setStartDateCustomerContract(Date.valueOf("2020-01-01"));
		mgr.processAddProductToCustomers(new CallbackObject("I21 rollout"), cp, Arrays.asList(first, second));
		// The rollout creates one product-list row per customer for the product, each linked back
		// to the contract product, so the count is 2.
		assertEquals(2, number("select count(*) from CONTRACTPRODUCTPLPC CPL join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = CPL.PRODUCTLISTPERCUSTOMER_ID"
				+ " where CPL.CONTRACTPRODUCT_ID = " + cpID + " and PLPC.PRODUCT_ID = " + PRODUCT + " and PLPC.CUSTOMER_ID in (" + CUSTOMER1 + ", " + CUSTOMER2 + ")"));

		// the second customer leaves the contract: its links to the contract's products and the
		// standard inventory its wearer function took from the contract's go with it
		execute("insert into CONTRACTWEARERFUNCTION (CONTRACTWEARERFUNCTION_ID, CONTRACT_ID, CODE) values (21251, " + CONTRACT + ", 'I21WF')",
				"insert into CONTRACTSTDINVENTORY (CONTRACTSTDINVENTORY_ID, CONTRACTWEARERFUNCTION_ID, PRODUCT_ID) values (21252, 21251, " + PRODUCT + ")",
				"insert into WEARERFUNCTION (WEARERFUNCTION_ID, CUSTOMER_ID, CODE) values (21253, " + CUSTOMER2 + ", 'I21WF')",
				"insert into CONTRACTWEARERFUNCCUST (CONTRACTWEARERFUNCTION_ID, WEARERFUNCTION_ID) values (21251, 21253)",
				"insert into STANDARDINVENTORY (WEARERFUNCTION_ID, PRODUCT_ID) values (21253, " + PRODUCT + ")");
		// The wearer-function rows are committed so that removeContractCustomer sees them.
		Transaction.end(true);
		// Removes customer 21212 from the contract through its contract-customer row 21214.
		mgr.removeContractCustomer(new ArrayList<>(), CONTRACT, CUSTOMER2, 21214);
		// The departing customer's contract row and its standard inventory are gone, while
		// customer 21211 keeps its row and its single link to the contract product.
		assertEquals(0, number("select count(*) from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 21214"));
		assertEquals(0, number("select count(*) from STANDARDINVENTORY where WEARERFUNCTION_ID = 21253"));
		assertEquals(1, number("select count(*) from CONTRACTPRODUCTPLPC where CONTRACTPRODUCT_ID = " + cpID));
		assertEquals(1, number("select count(*) from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 21213"));
	}
}
