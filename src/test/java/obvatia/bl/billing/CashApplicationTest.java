/*
 * Applies one committed payment of 150 to two committed debits of 100 and 50 for customer 20000
 * through BillingMgr.applyCash and checks applied totals and open flags, then unapplies it. Other
 * tests bucket the open amounts by due date, refuse a payment that does not exist and read aging
 * kept in EXTERNALARAGING. insertRows opens a nested session and commits the currency, the two AR
 * transaction types if missing, the three AR transactions and the due dates of both invoices:
 * 20010 due 45 days ago, 20011 due in 10 days. removeRows ends the transaction and session, then
 * deletes the applications, AR transactions, extra info, added types and currency.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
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
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Cash application commits (BillingMgr.applyCash), so the rows are committed and removed again. */
public class CashApplicationTest
{
	/**
	 * The three AR transaction ids below all fall in 20000 to 20099, the range removeRows deletes.
	 */
	private static final long CUSTOMER = 20000;
	private static final long PAYMENT = 20001;
	private static final long DEBIT1 = 20002;
	private static final long DEBIT2 = 20003;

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
		ServerSessionMgr.startNestedSession(session);
		BillingFixture.executeCommitted("insert into CURRENCY (CURRENCY_ID, CODE, INVOICEAMOUNTDECIMALS) values (20000, 'I20', 2)");
		BillingFixture.executeCommitted("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) select 20004, 'D', 4 from DUAL"
				+ " where not exists (select 1 from ARTRANSACTIONTYPE where DEBITCREDIT = 'D' and TYPENUMBER = 4)");
		BillingFixture.executeCommitted("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) select 20005, 'C', 4 from DUAL"
				+ " where not exists (select 1 from ARTRANSACTIONTYPE where DEBITCREDIT = 'C' and TYPENUMBER = 4)");
		// java.sql.Date.toString gives yyyy-mm-dd, the form the DATE literal needs;
		// LocalDate.toString, used for the second date, gives the same form.
		String dueAgo45 = Date.valueOf(LocalDate.now().minusDays(45)).toString();
		transaction(PAYMENT, "C", 150, null);
		transaction(DEBIT1, "D", 100, 20010L);
		transaction(DEBIT2, "D", 50, 20011L);
		BillingFixture.executeCommitted("insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID, PAYMENTTERMSDUEDATE) values (20010, DATE '" + dueAgo45 + "')");
		BillingFixture.executeCommitted("insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID, PAYMENTTERMSDUEDATE) values (20011, DATE '" + LocalDate.now().plusDays(10)
				+ "')");
	}

	private static void transaction(long id, String debitCredit, double amount, Long invoice) throws Exception
	{
		// A null invoice is concatenated as the SQL keyword null; PAYMENT, for example, becomes
		// values (20001, CURRENT_DATE, 20000, 20000, 'C', 150.0, 0, null, 'Y').
		BillingFixture.executeCommitted("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, CURRENCY_ID, DEBITCREDIT, AMOUNT,"
				+ " TOTALAPPLIEDAMOUNT, INVOICEHEADER_ID, ISOPEN_YN) values (" + id + ", CURRENT_DATE, " + CUSTOMER + ", 20000, '" + debitCredit + "', " + amount + ", 0, "
				+ invoice + ", 'Y')");
	}

	@After
	public void removeRows() throws Exception
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		// Applications go first because they refer to the AR transactions deleted next.
		BillingFixture.executeCommitted("delete from CASHAPPLICATION where CREDITARTRANSACTION_ID = " + PAYMENT);
		BillingFixture.executeCommitted("delete from ARTRANSACTION where ARTRANSACTION_ID between 20000 and 20099");
		BillingFixture.executeCommitted("delete from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID between 20000 and 20099");
		BillingFixture.executeCommitted("delete from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID in (20004, 20005)");
		BillingFixture.executeCommitted("delete from CURRENCY where CURRENCY_ID = 20000");
	}

	/**
	 * A debit whose applied amount is how much of the payment applyCash is to put on it.
	 */
	private static ARTransaction toApply(long id, double amount)
	{
		ARTransaction debit = new ARTransaction(id);
		debit.setAppliedAmount(amount);
		return debit;
	}

	/**
	 * Returns {total applied, 1 if open else 0}, loading through loadInfo and ending the
	 * transaction with false after each load.
	 */
	private static double[] appliedAndOpen(long id) throws Exception
	{
		ARTransaction at = new ARTransaction(id);
		Main.getBean(obvatia.dal.billing.IPDARTransaction.class).loadInfo(at);
		Transaction.end(false);
		return new double[] {at.getTotalAppliedAmount(), at.isIsOpen_YN() ? 1 : 0};
	}

	@Test
	public void applyingAPaymentClosesItsDebitsAndUnapplyingReopensThem() throws Exception
	{
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		ArrayList<ARTransaction> debits = new ArrayList<>();
		debits.add(toApply(DEBIT1, 100));
		debits.add(toApply(DEBIT2, 30));
		// Worked: 100 closes DEBIT1, 30 of 50 leaves DEBIT2 open, and the payment has 130 of 150
		// applied with 20 left, so it stays open.
		billingMgr.applyCash(debits, PAYMENT, 0, false);

		assertEquals(100, appliedAndOpen(DEBIT1)[0], 0.001);
		assertEquals(0, appliedAndOpen(DEBIT1)[1], 0.001);
		assertEquals(30, appliedAndOpen(DEBIT2)[0], 0.001);
		assertEquals(1, appliedAndOpen(DEBIT2)[1], 0.001);
		assertEquals(130, appliedAndOpen(PAYMENT)[0], 0.001);
		assertEquals(1, appliedAndOpen(PAYMENT)[1], 0.001);

		// the rest of the second debit: the existing application grows, the payment closes
		debits.clear();
		debits.add(toApply(DEBIT2, 20));
		billingMgr.applyCash(debits, PAYMENT, 0, false);
		assertEquals(50, appliedAndOpen(DEBIT2)[0], 0.001);
		assertEquals(0, appliedAndOpen(PAYMENT)[1], 0.001);
		// Two application rows, not three: the second call added its 20 to the existing DEBIT2
		// application.
		assertEquals(2, BillingExportFile.selectIDs("select CASHAPPLICATION_ID from CASHAPPLICATION where CREDITARTRANSACTION_ID = ? and UNAPPLIED_YN = 0", PAYMENT)
				.size());
		Transaction.end(false);

		// Unlike applyCash, the unapply is ended with true before the reads; afterwards both
		// debits and the payment are back to 0 applied and open.
		billingMgr.unapplyPayment(PAYMENT, null);
		Transaction.end(true);
		assertEquals(0, appliedAndOpen(DEBIT1)[0], 0.001);
		assertEquals(1, appliedAndOpen(DEBIT1)[1], 0.001);
		assertEquals(0, appliedAndOpen(DEBIT2)[0], 0.001);
		assertEquals(0, appliedAndOpen(PAYMENT)[0], 0.001);
		assertEquals(1, appliedAndOpen(PAYMENT)[1], 0.001);
	}

	@Test
	public void dueDateAgingBucketsTheOpenPartOfEachInvoiceByItsDueDate() throws Exception
	{
		ArrayList<ARTransaction> debits = new ArrayList<>();
		debits.add(toApply(DEBIT1, 40));
		Main.getBean(BillingMgr.class).applyCash(debits, PAYMENT, 0, false);
		// aging by due date (any method other than 1 and 2), the setting's own value restored after
		List<Long> previous = BillingExportFile.selectIDs("select SETTINGVALUE from SYSTEMSETTING where CODE = 'ARAGINGMETHOD'");
		Transaction.end(false);
		// The method is set both as an added setting and in the SYSTEMSETTING row itself; finally
		// undoes both.
		BillingFixture.setting("ARAGINGMETHOD", "3");
		BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '3' where CODE = 'ARAGINGMETHOD'");
		try
		{
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer", 1, CUSTOMER, 9);
			ARAgingControlDTO aging = Main.getBean(BillingMgr.class).getFinancialAggingInformation(sc);
			// With 40 applied to DEBIT1, its open 60 is 45 days past due and counted in the 60
			// bucket, DEBIT2's 50 is not yet due and is current, and 150 - 40 = 110 of the payment
			// is unapplied.
			assertEquals(60, aging.getAmount60(), 0.001);
			assertEquals(50, aging.getAmountCurrent(), 0.001);
			assertEquals(110, aging.getAmountUnapplied(), 0.001);
		}
		finally
		{
			BillingFixture.removeAddedSettings();
			if ( !previous.isEmpty() )
				BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + previous.get(0) + "' where CODE = 'ARAGINGMETHOD'");
		}
	}

	@Test
	public void cashForAPaymentThatIsNotThereIsRefusedAndLeavesTheDebitOpen() throws Exception
	{
		ArrayList<ARTransaction> debits = new ArrayList<>();
		debits.add(toApply(DEBIT1, 100));
		try
		{
			// Payment 20099 is never inserted, though it lies in the range removeRows deletes.
			Main.getBean(BillingMgr.class).applyCash(debits, 20099, 0, false);
			fail("a payment that does not exist is refused");
		}
		catch (ServerArchipelException e)
		{
			// refused
		}
		// The refusal leaves no partial application: DEBIT1 still has 0 applied and no
		// CASHAPPLICATION row.
		assertEquals(0, appliedAndOpen(DEBIT1)[0], 0.001);
		List<Long> applications = BillingExportFile.selectIDs("select CASHAPPLICATION_ID from CASHAPPLICATION where DEBITARTRANSACTION_ID = ?", DEBIT1);
		assertTrue(applications.isEmpty());
	}

	@Test
	public void theAgingAnOutsideSystemKeepsIsAnsweredPerCustomer() throws Exception
	{
		BillingExportFile.update("insert into EXTERNALARAGING (CUSTOMER_ID, AMOUNTCURRENT, AMOUNT30, AMOUNT60, AMOUNT90, AMOUNT120, AMOUNTUNAPPLIED)"
				+ " values (?, 10, 20, 30, 40, 50, 5)", CUSTOMER);
		BillingService billingService = Main.getBean(BillingService.class);

		// The values are read back column for column, so the 60 bucket is the inserted 30 and the
		// unapplied amount 5; customer 20099 below has no row and gets null.
		ARAgingControlDTO aging = billingService.getFinancialAggingInformationForExternalARTable(CUSTOMER);
		assertEquals(30, aging.getAmount60(), 0.001);
		assertEquals(5, aging.getAmountUnapplied(), 0.001);
		// a customer the outside system does not know
		assertEquals(null, billingService.getFinancialAggingInformationForExternalARTable(CUSTOMER + 99));
	}
}
