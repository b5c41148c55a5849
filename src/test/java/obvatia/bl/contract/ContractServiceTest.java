/*
 * Tests ContractService and ContractMgr against the test server, which is started once for the
 * class. Each test starts a nested server session, writes rows through the session's transaction
 * connection, calls the bean from Main.getBean and then checks the outcome by querying the same
 * connection. Rows that are not committed go away with Transaction.end(false). The end-date test
 * commits its seed rows, because the manager works on committed data, so its finally block deletes
 * them again and commits after rolling back. The finally blocks end the transaction before they
 * end the nested session.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;

public class ContractServiceTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	/**
	 * Builds a customer product-list line (id 1) whose residual value scheme (id 2) carries the
	 * given replacement price type, so that each case below varies only that type.
	 */
	private static ProductListPerCustomer lineWithScheme(int replacementPriceType)
	{
		ProductListPerCustomer plpc = new ProductListPerCustomer(1);
		ResidualValueScheme scheme = new ResidualValueScheme(2);
		scheme.setReplacementPriceType(replacementPriceType);
		plpc.setResidualValueScheme(scheme);
		return plpc;
	}

	@Test
	public void theReplacementPriceIsTheHistoricalPriceTheResidualValueSchemeNames() throws Exception
	{
		ContractService service = Main.getBean(ContractService.class);
		// The two trailing arguments are the historical prices. Type 2 picks the first one (12.5)
		// and type 3 picks the second (20.0), as the messages state. A delta of 0 demands exact
		// equality.
		assertEquals("price at first use", 12.5, service.calculateActualReplacementPrice(lineWithScheme(2), 12.5, 20.0), 0);
		assertEquals("price at last use", 20.0, service.calculateActualReplacementPrice(lineWithScheme(3), 12.5, 20.0), 0);
		// An unknown type, a line without a scheme and a null line all yield 0.0 rather than one
		// of the prices.
		assertEquals("an unknown price type", 0.0, service.calculateActualReplacementPrice(lineWithScheme(7), 12.5, 20.0), 0);
		assertEquals("no scheme", 0.0, service.calculateActualReplacementPrice(new ProductListPerCustomer(1), 12.5, 20.0), 0);
		assertEquals("no line", 0.0, service.calculateActualReplacementPrice(null, 12.5, 20.0), 0);
		// With the two-argument overload and null fixed-item info, price type 2 has no historical
		// price to pick, so the result is 0.
		assertEquals("without fixed item info the historical prices are 0", 0.0,
				service.calculateActualReplacementPrice(lineWithScheme(2), null), 0);
	}

	@Test
	public void aDispenserTransactionIsStoredForTheCustomersFirstDispenserOfTheInterface() throws Exception
	{
		obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit(5900401);
		bu.setPlant(new obvatia.bl.plant.Plant(5900401));
		obvatia.bl.session.Session session = new obvatia.bl.session.Session();
		session.setCurrentLanguage(new obvatia.bl.customer.Language(1));
		session.setSysUserProfile(new obvatia.bl.applicationaccess.SysUserProfile(5900401));
		session.setPlant(bu.getPlant());
		session.setBusinessUnit(bu);
		// The session carries the language, the user profile, the plant and the business unit of
		// id 5900401, which are the same id as the customer and the dispenser row. It must be
		// started before the connection is taken and is ended only after the rollback in finally.
		obvatia.bl.session.ServerSessionMgr.startNestedSession(session);
		try
		{
			try (java.sql.Statement st = obvatia.dal.Transaction.getConnection().createStatement())
			{
				// The only dispenser of customer 5900401 for interface 2, with sequence number 1.
				// createGDTransaction receives interface 2 as its fourth argument, and the check
				// below expects this dispenser's code, GD5904, on the stored row.
				st.execute("insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CODE, CUSTOMER_ID, INTERFACE, SEQUENCENUMBER) values (5900401, 'GD5904', 5900401, 2, 1)");
			}
			Main.getBean(ContractService.class).createGDTransaction(30, new obvatia.bl.customer.Customer(5900401), "P5904", 2, "M", "Shirt",
					java.sql.Date.valueOf("2026-03-04"), 5900401);
			// Exactly one GDTRANSACTION row must carry the customer, the dispenser code and the
			// product code P5904 that were passed in.
			try (java.sql.ResultSet rs = obvatia.dal.Transaction.getConnection().createStatement()
					.executeQuery("select count(*) from GDTRANSACTION where CUSTOMER_ID = 5900401 and GARMENTDISPENSERCODE = 'GD5904' and PRODUCTCODE = 'P5904'"))
			{
				rs.next();
				assertEquals(1, rs.getInt(1));
			}
		}
		finally
		{
			// Rolling back removes both the dispenser row and the stored transaction.
			obvatia.dal.Transaction.end(false);
			obvatia.bl.session.ServerSessionMgr.endNestedSession();
		}
	}

	/**
	 * Runs every statement on the session's transaction connection and then commits with
	 * Transaction.end(true), so that these rows survive a later rollback.
	 */
	private static void executeCommitted(String... sqls) throws Exception
	{
		try (java.sql.Statement st = obvatia.dal.Transaction.getConnection().createStatement())
		{
			for ( String sql : sqls)
				st.execute(sql);
		}
		obvatia.dal.Transaction.end(true);
	}

	@Test
	public void changingTheContractsEndDateExtendsItsDiscountListsLikeItsPriceLists() throws Exception
	{
		obvatia.bl.session.Session session = new obvatia.bl.session.Session();
		session.setCurrentLanguage(new obvatia.bl.customer.Language(1));
		session.setSysUserProfile(new obvatia.bl.applicationaccess.SysUserProfile(7));
		obvatia.bl.session.ServerSessionMgr.startNestedSession(session);
		try
		{
			// The contract runs from 2020-01-01 to 2030-12-31, and its termination date is
			// ABSDateUtils' maximum date. Its price list and discount list both start and end on
			// the same dates as the contract.
			executeCommitted("insert into CONTRACT (CONTRACT_ID, CODE, CATEGORY, CURRENCY_ID, STARTDATE, ENDDATE, TERMINATIONDATE, SYSTEMUSER_ID, TIMESTAMP) values (46171, 'I46K17', 0, 1,"
					+ " DATE '2020-01-01', DATE '2030-12-31', DATE '" + obvatia.util.ABSDateUtils.getABSMaxDate() + "', 7, TIMESTAMP '2026-01-01 00:00:00')",
					"insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, STARTDATE, ENDDATE) values (46171, 46171, DATE '2020-01-01', DATE '2030-12-31')",
					"insert into CONTRACTDISCOUNTLIST (CONTRACTDISCOUNTLIST_ID, CONTRACT_ID, PRICETYPE, STARTDATE, ENDDATE) values (46171, 46171, 1, DATE '2020-01-01', DATE '2030-12-31')");
			Contract contract = new Contract(46171);
			Main.getBean(obvatia.dal.contract.IPDContract.class).loadInfo(contract);
			// The loaded contract gets an empty general price list and an end date one year later
			// (2031-12-31) before the manager updates it together with its lists.
			contract.setContractGeneralPricelist(new java.util.ArrayList<>());
			contract.setEndDate(java.sql.Date.valueOf("2031-12-31"));
			Main.getBean(ContractMgr.class).updateContractAndBothPricelists(contract);
			// A single query returns both list end dates. Each of them must have moved to the
			// contract's new end date.
			try (java.sql.ResultSet rs = obvatia.dal.Transaction.getConnection().createStatement().executeQuery("select (select ENDDATE from CONTRACTPRICELIST"
					+ " where CONTRACTPRICELIST_ID = 46171), (select ENDDATE from CONTRACTDISCOUNTLIST where CONTRACTDISCOUNTLIST_ID = 46171)"))
			{
				rs.next();
				assertEquals("price list", "2031-12-31", String.valueOf(rs.getDate(1)));
				assertEquals("discount list", "2031-12-31", String.valueOf(rs.getDate(2)));
			}
		}
		finally
		{
			// The rollback first drops whatever the update left uncommitted. The committed seed
			// rows are then deleted, the discount and price lists before the contract that they
			// reference, and the deletion is committed.
			obvatia.dal.Transaction.end(false);
			executeCommitted("delete from CONTRACTDISCOUNTLIST where CONTRACT_ID = 46171", "delete from CONTRACTPRICELIST where CONTRACT_ID = 46171",
					"delete from CONTRACT where CONTRACT_ID = 46171");
			obvatia.bl.session.ServerSessionMgr.endNestedSession();
		}
	}
}
