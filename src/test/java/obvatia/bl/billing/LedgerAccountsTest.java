/*
 * Exercises the billing manager's ledger-account calls against the test server. Turnover-group
 * accounts are stored by their db flag (insert, update, delete) and read back per country and
 * market segment or by criteria. Product accounts are created per stockroom and removed by type or
 * by stockroom. An AR transaction's accounts are listed. Each test runs in a nested session opened
 * in setup, and tear-down deletes the fixture rows and the accounts the tests stored.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.util.SelectionCriteria;

/** Ledger accounts of turnover groups (by country and market segment), of products (by stockroom) and of AR transactions; committed and removed again. */
public class LedgerAccountsTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void insertRows() throws Exception
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		// The nested session must be ended in removeRows, after the transaction is ended.
		ServerSessionMgr.startNestedSession(session);
		BillingFixture.executeCommitted("insert into TURNOVERGROUP (TURNOVERGROUP_ID, CODE, DESCRIPTION, ACTIVE) values (20950, 'I20BTG', 'Rental', 'Y')");
		// Both rows belong to AR transaction 20972, a debit of 125 on 1500 and a credit of 100 on
		// 4000, which the AR test expects in that order.
		BillingFixture.executeCommitted("insert into ARTRANSLEDGERACCOUNTS (ARTRANSLEDGERACCOUNTS_ID, ARTRANSACTION_ID, ACCOUNTNUMBER, DEBITCREDIT, AMOUNT) values (20970, 20972, '1500', 'D', 125)");
		BillingFixture.executeCommitted("insert into ARTRANSLEDGERACCOUNTS (ARTRANSLEDGERACCOUNTS_ID, ARTRANSACTION_ID, ACCOUNTNUMBER, DEBITCREDIT, AMOUNT) values (20971, 20972, '4000', 'C', 100)");
	}

	@After
	public void removeRows() throws Exception
	{
		// Rolls back what a test left open, then deletes with committed statements, removing the
		// group's accounts before the group itself.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		BillingFixture.executeCommitted("delete from LEDGERACCTPERTURNOVERGROUP where TURNOVERGROUP_ID = 20950");
		BillingFixture.executeCommitted("delete from TURNOVERGROUP where TURNOVERGROUP_ID = 20950");
		BillingFixture.executeCommitted("delete from LEDGERACCOUNTSPERPRODUCT where PRODUCT_ID = 20960");
		BillingFixture.executeCommitted("delete from ARTRANSLEDGERACCOUNTS where ARTRANSLEDGERACCOUNTS_ID between 20970 and 20971");
	}

	/**
	 * Every account built here is a new ('I') account of group 20950 and market segment 20952;
	 * only the country, type and number vary.
	 */
	private static LedgerAccountPerTurnoverGroup groupAccount(long countryID, long type, String number)
	{
		LedgerAccountPerTurnoverGroup account = new LedgerAccountPerTurnoverGroup();
		account.setTurnoverGroupID(20950);
		account.setCountryID(countryID);
		account.setMarketSegmentID(20952);
		account.setLedgerAccountType(type);
		account.setAccountNumber(number);
		account.setDbFlag('I');
		return account;
	}

	/**
	 * Accepts lists of either account class and keeps list order; any other element type throws a
	 * ClassCastException.
	 */
	private static List<String> numbers(List<?> accounts)
	{
		List<String> numbers = new ArrayList<>();
		for ( Object account : accounts)
			numbers.add(account instanceof LedgerAccountPerTurnoverGroup ? ((LedgerAccountPerTurnoverGroup) account).getAccountNumber()
					: ((LedgerAccountPerProduct) account).getAccountNumber());
		return numbers;
	}

	@Test
	public void aTurnoverGroupsLedgerAccountsAreStoredAndLoadedForTheCountryAndMarketSegment() throws Exception
	{
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		LedgerAccountPerTurnoverGroup revenue = groupAccount(20951, 1, "4000");
		LedgerAccountPerTurnoverGroup discount = groupAccount(20951, 2, "4010");
		// Two accounts for country 20951 and one for 20953, so the country lookup expects two
		// numbers and the group criteria expect all three.
		billingMgr.storeAllSpecificLedgerAccounts(new ArrayList<>(Arrays.asList(revenue, discount, groupAccount(20953, 1, "4100"))));

		TurnoverGroup group = null;
		// If group 20950 is not returned, group stays null and the next assertion fails with a
		// NullPointerException.
		for ( Object tg : billingMgr.getAllTurnoverGroupsWithSpLedgerAcc(20951, 20952))
			if ( ((TurnoverGroup) tg).getID() == 20950 )
				group = (TurnoverGroup) tg;
		assertEquals(Arrays.asList("4000", "4010"), numbers(group.getLedgerAccounts()));
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("turnoverGroupID", SelectionCriteria.EQUAL, 20950L, 9);
		assertEquals(Arrays.asList("4000", "4010", "4100"), numbers(billingMgr.getAllLedgerAccountsPerTournoverGroups(sc)));

		// The second store is driven by the flags: 'U' rewrites revenue to 4001 and 'D' removes
		// discount, leaving only 4001 for country 20951.
		revenue.setAccountNumber("4001");
		revenue.setDbFlag('U');
		discount.setDbFlag('D');
		billingMgr.storeAllSpecificLedgerAccounts(new ArrayList<>(Arrays.asList(revenue, discount)));
		assertEquals(Arrays.asList("4001"), BillingFixture.queryCommitted("select ACCOUNTNUMBER from LEDGERACCTPERTURNOVERGROUP where TURNOVERGROUP_ID = 20950"
				+ " and COUNTRY_ID = 20951"));
	}

	/**
	 * No db flag is set because these go through genericCreate, not the flag-driven store.
	 */
	private static LedgerAccountPerProduct productAccount(long stockRoomID, long type, String number)
	{
		LedgerAccountPerProduct account = new LedgerAccountPerProduct();
		account.setProductID(20960);
		account.setStockRoomID(stockRoomID);
		account.setLedgerAccountType(type);
		account.setAccountNumber(number);
		return account;
	}

	@Test
	public void aProductsLedgerAccountsAreStoredPerStockroomAndRemoved() throws Exception
	{
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		billingMgr.genericCreate(productAccount(20961, 1, "3000"));
		billingMgr.genericCreate(productAccount(20961, 2, "3010"));
		billingMgr.genericCreate(productAccount(20962, 1, "3100"));

		assertEquals(Arrays.asList("3000", "3010", "3100"), numbers(billingMgr.getAllLedgerAccPerProd(20960)));
		assertEquals(Arrays.asList("3010"), numbers(billingMgr.getAllLedgerAccPerProdStock(20960, 20961, 2)));
		assertTrue(billingMgr.existLedgerAccPerProd(20960, 2));
		// Removing type 2 in stockroom 20961 leaves the product with no type 2; deleting the
		// stockroom then leaves only 3100 of stockroom 20962.
		billingMgr.removeLedgerAccProduct(20960, 20961, 2);
		assertFalse(billingMgr.existLedgerAccPerProd(20960, 2));
		billingMgr.deleteLedgerAccntsPerProductStock(20960, 20961);
		assertFalse(billingMgr.existLedgerAccPerProdStock(20960, 20961));
		assertEquals(Arrays.asList("3100"), BillingFixture.queryCommitted("select ACCOUNTNUMBER from LEDGERACCOUNTSPERPRODUCT where PRODUCT_ID = 20960"));
	}

	@Test
	public void anARTransactionsLedgerAccountsAreListed() throws Exception
	{
		List<?> accounts = Main.getBean(BillingMgr.class).getARTransactionLedgerAcc(20972);
		assertEquals(2, accounts.size());
		assertEquals("1500", ((ARTransLedgerAccount) accounts.get(0)).getAccountNumber());
		assertEquals("C", ((ARTransLedgerAccount) accounts.get(1)).getDebitCredit());
		assertEquals(100.0, ((ARTransLedgerAccount) accounts.get(1)).getAmount(), 0.001);
	}
}
