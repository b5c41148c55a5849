/*
 * Drives card administration through BillingMgr and BillingService against a test server:
 * cancelling card transactions, refunding them through a gateway class that can be switched
 * between declining and approving, loading an invoice's card payment, and putting customers on a
 * fixed-pay-dates charge schedule. Before each test, a nested session of user 5 is opened for
 * business unit 20420 of plant 20420 and CREDITCARDGATEWAY is set to 1. The fixture then commits a
 * plant, business unit, source key, currency and country, plus two customers with one closed
 * credit AR transaction each. Tests that change the gateway setting or the approving flag restore
 * them in finally blocks, and removeRows deletes the committed rows, children before parents.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.time.LocalDate;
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
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.exceptions.RecordChangedException;
import obvatia.util.ABSDateUtils;

/** Card admin through BillingMgr: cancellations, refunds (USAePay stand-in declining) and charge schedules; committed rows removed again. */
public class CardAdminJobsTest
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
		BusinessUnit businessUnit = new BusinessUnit(20420);
		businessUnit.setPlant(new Plant(20420));
		// The session's business unit and plant carry the ID 20420 that the fixture rows below
		// use.
		session.setBusinessUnit(businessUnit);
		ServerSessionMgr.startNestedSession(session);
		// removeRows undoes this through removeAddedSettings; tests that change the value further
		// write back the value they read first.
		BillingFixture.setting("CREDITCARDGATEWAY", "1");
		BillingFixture.executeCommitted("insert into PLANT (PLANT_ID, CODE) values (20420, 'I20CP')");
		BillingFixture.executeCommitted("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (20420, 'I20CB', 'Laundry', 20420)");
		BillingFixture.executeCommitted("insert into PLANTCREDITCARDEBC (PLANT_ID, SOURCEKEY) values (20420, 'I20CKEY')");
		BillingFixture.executeCommitted("insert into CURRENCY (CURRENCY_ID, CODE, INVOICEAMOUNTDECIMALS) values (20420, 'I20CD', 2)");
		BillingFixture.executeCommitted("insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION) values (20420, 'US', 'I20C country')");
		for ( int i = 1; i <= 2; i++)
		{
			// Customer 20421 gets PAYMENTTYPE 2 and customer 20422 gets 0, a difference the
			// fixed-pay-dates test relies on.
			BillingFixture.executeCommitted("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, PAYMENTTYPE, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID,"
					+ " CURRENCY_ID, COUNTRY_ID) values (2042" + i + ", 2042" + i + ", 'I20C card payer', " + (i == 1 ? 2 : 0) + ", 20420, 20420, 20420, 20420)");
			// Customer 2042i gets one closed credit 2043i of 30 * i that is fully applied, so
			// 20431 is 30 and 20432 is 60.
			BillingFixture.executeCommitted("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, DEBITCREDIT, AMOUNT, TOTALAPPLIEDAMOUNT,"
					+ " ISOPEN_YN, SYSTEMUSER_ID, TIMESTAMP) values (2043" + i + ", CURRENT_DATE, 2042" + i + ", 'C', " + (30 * i) + ", " + (30 * i) + ", 'N', 5, CURRENT_TIMESTAMP)");
		}
	}

	@After
	public void removeRows() throws Exception
	{
		// Rolls back the test's open transaction before the session it belongs to is ended.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		BillingFixture.removeAddedSettings();
		// Removes the test card transactions 20440 to 20449 and any row pointing back to one of
		// them through ORIGINALTRANSACTION_ID, which covers refund rows created with other IDs.
		BillingFixture.executeCommitted("delete from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID between 20440 and 20449 or ORIGINALTRANSACTION_ID between 20440 and 20449");
		BillingFixture.executeCommitted("delete from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID in (4900041, 4900042) or ORIGINALTRANSACTION_ID = 4900041");
		BillingFixture.executeCommitted("delete from INVOICEHEADER where INVOICEHEADER_ID = 4900021");
		// Cash applications go before the AR transactions they reference, and those go before the
		// customers.
		BillingFixture.executeCommitted("delete from CASHAPPLICATION where CREDITARTRANSACTION_ID in (20431, 20432) or DEBITARTRANSACTION_ID in (20431, 20432)");
		// This row exists only if the approving-refund test had to add it.
		BillingFixture.executeCommitted("delete from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID = 20426");
		BillingFixture.executeCommitted("delete from ARTRANSACTION where BILLTOCUSTOMER_LINK_ID in (20421, 20422)");
		BillingFixture.executeCommitted("delete from REMITBATCH where BUSINESSUNIT_ID = 20420");
		BillingFixture.executeCommitted("delete from CUSTOMERCCCHARGESCHEDULE where CUSTOMER_ID in (20421, 20422)");
		BillingFixture.executeCommitted("delete from CREDITCARDCHARGESCHEDULE where CREDITCARDCHARGESCHEDULE_ID = 20420");
		BillingFixture.executeCommitted("delete from CREDITCARDFIXEDPAYDATES where PLANT_ID = 20420");
		BillingFixture.executeCommitted("delete from CUSTOMER where CUSTOMER_ID in (20421, 20422)");
		BillingFixture.executeCommitted("delete from COUNTRY where COUNTRY_ID = 20420");
		BillingFixture.executeCommitted("delete from CURRENCY where CURRENCY_ID = 20420");
		BillingFixture.executeCommitted("delete from PLANTCREDITCARDEBC where PLANT_ID = 20420");
		BillingFixture.executeCommitted("delete from BUSINESSUNIT where BUSINESSUNIT_ID = 20420");
		BillingFixture.executeCommitted("delete from PLANT where PLANT_ID = 20420");
	}

	/** A card transaction of the AR transaction 2043i in the status. */
	private static void cardTransaction(long id, int i, int status) throws Exception
	{
		// Amount 30 * i and AR transaction 2043i match the fixture credit of customer 2042i.
		// TXREFNUM is the ID followed by 00, for example 2044100 for 20441.
		BillingFixture.executeCommitted("insert into CREDITCARDTRANSACTION (CREDITCARDTRANSACTION_ID, AMOUNT, ARTRANSACTION_ID, BUSINESSUNIT_ID, STATUS, APPROVALSTATUS,"
				+ " TXREFNUM, ORIGIN, SYSTEMUSER_ID, TIMESTAMP) values (" + id + ", " + (30 * i) + ", 2043" + i + ", 20420, " + status + ", 1, '" + id + "00', 1, 5,"
				+ " CURRENT_TIMESTAMP)");
	}

	@Test
	public void cancellingMarksUnsettledTransactionsCancelledWithTheRemarkAndRefusesASettledOne() throws Exception
	{
		// Creates three transactions in statuses 0, 3 and 2; 20441 and 20443 both belong to AR
		// transaction 20431.
		cardTransaction(20441, 1, 0);
		cardTransaction(20442, 2, 3);
		cardTransaction(20443, 1, 2);
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		// The call for 20443 must return without an exception, because the test goes on to the
		// assertions after it.
		for ( long id : new long[] {20441, 20442, 20443})
			billingMgr.cancelCreditCardTransaction(null, new CreditCardTransaction(id), null, "I20C cancelled", 0, false, 20420);

		// The test expects statuses 0 and 3 to become 7, while 20443, in status 2, keeps its
		// status.
		assertEquals(2, BillingExportFile.selectIDs("select CREDITCARDTRANSACTION_ID from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID in (20441, 20442)"
				+ " and STATUS = 7").size());
		assertEquals(1, BillingExportFile.selectIDs("select CREDITCARDTRANSACTION_ID from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = 20443 and STATUS = 2").size());
		// Both AR transactions carry the remark; 20431 gets it through 20441 even though 20443 is
		// refused.
		assertEquals(2, BillingExportFile.selectIDs("select ARTRANSACTION_ID from ARTRANSACTION where ARTRANSACTION_ID in (20431, 20432) and REMARK = 'I20C cancelled'")
				.size());
	}

	@Test
	public void theFreedomPayGatewayCancelsTheTransactionsAsTheCallerLoadedThemAndRefusesOneChangedSince() throws Exception
	{
		// 20443 starts in status 0 here, so any refusal can only come from the change made after
		// loading.
		cardTransaction(20441, 1, 0);
		cardTransaction(20442, 2, 3);
		cardTransaction(20443, 1, 0);
		BillingService billingService = Main.getBean(BillingService.class);
		List<CreditCardTransaction> loaded = new ArrayList<>();
		for ( long id : new long[] {20441, 20442, 20443})
			loaded.add(billingService.loadCreditCardTransaction(id));
		// Ends the loading transaction before the committed update, so the loaded objects keep the
		// state from before SYSTEMUSER_ID changed.
		Transaction.end(false);
		// This change to 20443, made after it was loaded, is what the cancel call is expected to
		// detect.
		BillingFixture.executeCommitted("update CREDITCARDTRANSACTION set SYSTEMUSER_ID = 6 where CREDITCARDTRANSACTION_ID = 20443");
		// Keeps the current gateway value so the finally block can write it back.
		Object gateway = BillingFixture.queryCommitted("select SETTINGVALUE from SYSTEMSETTING where CODE = 'CREDITCARDGATEWAY'").get(0);
		BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '3' where CODE = 'CREDITCARDGATEWAY'");
		try
		{
			// The first two transactions, unchanged since loading, are expected to cancel without
			// an exception.
			for ( CreditCardTransaction cct : loaded.subList(0, 2))
				Main.getBean(BillingMgr.class).cancelCreditCardTransaction(null, cct, null, null, 0, false, 20420);
			// the refusal reaches the caller, who must not take the transaction for cancelled
			try
			{
				Main.getBean(BillingMgr.class).cancelCreditCardTransaction(null, loaded.get(2), null, null, 0, false, 20420);
				fail("the cancellation of a transaction changed since it was loaded returned normally");
			}
			catch ( RecordChangedException refused)
			{
				// expected
			}
		}
		finally
		{
			// Restores the setting whether or not a cancellation throws, so later tests do not run
			// with gateway 3.
			BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + gateway + "' where CODE = 'CREDITCARDGATEWAY'");
		}

		// Expected statuses in ID order: 7 for 20441 and 20442, and 0 still on the refused 20443.
		assertEquals(Arrays.asList(7, 7, 0), ints(BillingFixture.queryCommitted("select STATUS from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID in (20441, 20442, 20443)"
				+ " order by CREDITCARDTRANSACTION_ID")));
	}

	/**
	 * Converts the numeric values from the committed query to ints, whatever Number type comes
	 * back, so they compare equal to Integer literals.
	 */
	private static List<Integer> ints(List<Object> values)
	{
		List<Integer> ints = new ArrayList<>();
		for ( Object value : values)
			ints.add(((Number) value).intValue());
		return ints;
	}

	@Test
	public void refundsTheGatewayDeclinesAreRecordedAsFailedRefundsOfTheirPayments() throws Exception
	{
		// Both transactions are in status 2, and the gateway class is not set to approve here, so
		// both refunds are expected to be declined.
		cardTransaction(20444, 1, 2);
		cardTransaction(20445, 2, 2);

		// The arguments true and 0 used here differ from the partial refund below, which passes
		// false and 10.
		Main.getBean(BillingMgr.class).refundTransactions(null, new ArrayList<>(Arrays.asList(20444L, 20445L)), 20420, null, true, 0, "I20C refund", null);

		// Declined refunds leave the originals in status 4 with the message 'Declined'.
		assertEquals(2, BillingExportFile.selectIDs("select CREDITCARDTRANSACTION_ID from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID in (20444, 20445)"
				+ " and STATUS = 4 and RESPCODEMESSAGE = 'Declined'").size());
		// The payments stay fully applied, with TOTALAPPLIEDAMOUNT equal to AMOUNT as the fixture
		// set them.
		assertEquals(2, BillingExportFile.selectIDs("select ARTRANSACTION_ID from ARTRANSACTION where ARTRANSACTION_ID in (20431, 20432) and TOTALAPPLIEDAMOUNT = AMOUNT")
				.size());
	}

	@Test
	public void refundsTheGatewayApprovesAreBookedAsRefundDebitsAppliedToTheirPayments() throws Exception
	{
		// Adds a debit AR transaction type of usage 2 only when the database has none, so an
		// existing one is not duplicated; removeRows deletes the added 20426.
		BillingFixture.executeCommitted("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER, USAGE) select 20426, 'D', 20426, 2 from DUAL"
				+ " where not exists (select 1 from ARTRANSACTIONTYPE where DEBITCREDIT = 'D' and USAGE = 2)");
		// Approval is switched on around the setup and the refund and switched off again in
		// finally, so the other tests still get declines.
		obvatia.stubs.ws.USAePayGatewayStandIn.setApproving(true);
		try
		{
			// the payments the gateway approved earlier, by their reference numbers
			for ( int i = 1; i <= 2; i++)
			{
				cardTransaction(20445 + i, i, 2);
				// A charge of 30 * i run through the gateway class gives the reference number that
				// the refund is then issued against.
				BillingFixture.executeCommitted("update CREDITCARDTRANSACTION set TXREFNUM = '" + obvatia.stubs.ws.USAePayGatewayStandIn.runCustomerTransaction("I20CKEY",
						"I20PROFILE", 30 * i).getRefNum() + "' where CREDITCARDTRANSACTION_ID = " + (20445 + i));
			}
			Main.getBean(BillingMgr.class).refundTransactions(null, new ArrayList<>(Arrays.asList(20446L, 20447L)), 20420, null, true, 0, "I20C refund", null);
		}
		finally
		{
			obvatia.stubs.ws.USAePayGatewayStandIn.setApproving(false);
		}

		// Approved originals are expected to end in status 5.
		assertEquals(2, BillingExportFile.selectIDs("select CREDITCARDTRANSACTION_ID from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID in (20446, 20447)"
				+ " and STATUS = 5").size());
		for ( int i = 1; i <= 2; i++)
			assertEquals(1, BillingExportFile.selectIDs("select CCT.CREDITCARDTRANSACTION_ID from CREDITCARDTRANSACTION CCT join ARTRANSACTION AT on AT.ARTRANSACTION_ID"
					+ " = CCT.ARTRANSACTION_ID join CASHAPPLICATION CA on CA.DEBITARTRANSACTION_ID = AT.ARTRANSACTION_ID where CCT.ORIGINALTRANSACTION_ID = ? and CCT.STATUS = 2"
					+ " and AT.DEBITCREDIT = 'D' and AT.AMOUNT = ? and AT.BILLTOCUSTOMER_LINK_ID = ? and CA.CREDITARTRANSACTION_ID = ? and CA.AMOUNT = ?", 20445 + i,
					30 * i, 20420 + i, 20430 + i, 30 * i).size());
	}

	/** A partial refund of the card payment of an invoice takes the payment off the invoice, which is open again, and leaves the rest of it unapplied. */
	@Test
	public void aPartialRefundOfAnInvoicesPaymentReopensTheInvoiceAndLeavesTheRestOfThePaymentUnapplied() throws Exception
	{
		// Creates invoice 4900021 for customer 20421 with a debit of 30, fully paid by credit
		// 20431 through cash application 4900061.
		BillingFixture.executeCommitted("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, BILLTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID)"
				+ " values (4900021, 4900021, 1, CURRENT_DATE, 20421, 20420)");
		BillingFixture.executeCommitted("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, DEBITCREDIT, AMOUNT, TOTALAPPLIEDAMOUNT,"
				+ " INVOICEHEADER_ID, ISOPEN_YN, SYSTEMUSER_ID, TIMESTAMP) values (4900031, CURRENT_DATE, 20421, 'D', 30, 30, 4900021, 'N', 5, CURRENT_TIMESTAMP)");
		// Ties the paying credit 20431 to the same invoice.
		BillingFixture.executeCommitted("update ARTRANSACTION set INVOICEHEADER_ID = 4900021 where ARTRANSACTION_ID = 20431");
		BillingFixture.executeCommitted("insert into CASHAPPLICATION (CASHAPPLICATION_ID, CREDITARTRANSACTION_ID, DEBITARTRANSACTION_ID, AMOUNT, APPLYDATE, UNAPPLIED_YN, ORIGIN,"
				+ " SYSTEMUSER_ID, TIMESTAMP) values (4900061, 20431, 4900031, 30, CURRENT_DATE, 0, 1, 5, CURRENT_TIMESTAMP)");
		obvatia.stubs.ws.USAePayGatewayStandIn.setApproving(true);
		try
		{
			cardTransaction(4900041, 1, 2);
			BillingFixture.executeCommitted("update CREDITCARDTRANSACTION set TXREFNUM = '" + obvatia.stubs.ws.USAePayGatewayStandIn.runCustomerTransaction("I20CKEY",
					"I20PROFILE", 30).getRefNum() + "' where CREDITCARDTRANSACTION_ID = 4900041");
			// Refunds 10 out of the 30 payment, passing false and 10 where the full refunds pass
			// true and 0.
			Main.getBean(BillingMgr.class).refundTransactions(null, new ArrayList<>(Arrays.asList(4900041L)), 20420, null, false, 10, "H9 refund", null);
		}
		finally
		{
			obvatia.stubs.ws.USAePayGatewayStandIn.setApproving(false);
		}

		// The application to the invoice is expected to be marked unapplied, and the invoice debit
		// to reopen with nothing applied.
		assertEquals(1, BillingExportFile.selectIDs("select CASHAPPLICATION_ID from CASHAPPLICATION where CASHAPPLICATION_ID = 4900061 and UNAPPLIED_YN = 1").size());
		assertEquals(1, BillingExportFile.selectIDs("select ARTRANSACTION_ID from ARTRANSACTION where ARTRANSACTION_ID = 4900031 and ISOPEN_YN = 'Y' and TOTALAPPLIEDAMOUNT = 0")
				.size());
		// The credit shows 10 applied, the refunded part, so 30 − 10 = 20 of it is left unapplied.
		assertEquals(1, BillingExportFile.selectIDs("select ARTRANSACTION_ID from ARTRANSACTION where ARTRANSACTION_ID = 20431 and TOTALAPPLIEDAMOUNT = 10").size());
	}

	/**
	 * With the electronic payment gateway, a card payment of an invoice not charged yet (no amount, no AR transaction) loads with the invoice's open
	 * amount, and one the settlement made with its payment AR transaction (no amount) loads as it is.
	 */
	@Test
	public void theElectronicPaymentGatewayLoadsAnInvoicesPaymentNotChargedYetWithTheOpenAmount() throws Exception
	{
		BillingFixture.executeCommitted("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, BILLTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID)"
				+ " values (4900021, 4900021, 1, CURRENT_DATE, 20421, 20420)");
		// An open debit of 45 with nothing applied; this is the open amount the uncharged payment
		// should load with.
		BillingFixture.executeCommitted("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, DEBITCREDIT, AMOUNT, TOTALAPPLIEDAMOUNT,"
				+ " INVOICEHEADER_ID, ISOPEN_YN, SYSTEMUSER_ID, TIMESTAMP) values (4900031, CURRENT_DATE, 20421, 'D', 45, 0, 4900021, 'Y', 5, CURRENT_TIMESTAMP)");
		// 4900041 has no AR transaction and 4900042 points to credit 20431; neither row sets an
		// amount.
		for ( long id : new long[] {4900041, 4900042})
			BillingFixture.executeCommitted("insert into CREDITCARDTRANSACTION (CREDITCARDTRANSACTION_ID, INVOICEHEADER_ID, ARTRANSACTION_ID, BILLTOCUSTOMER_LINK_ID, BUSINESSUNIT_ID,"
					+ " STATUS, ORIGIN, SYSTEMUSER_ID, TIMESTAMP) values (" + id + ", 4900021, " + (id == 4900041 ? "null" : "20431") + ", 20421, 20420, 0, 5, 5,"
					+ " CURRENT_TIMESTAMP)");
		Object gateway = BillingFixture.queryCommitted("select SETTINGVALUE from SYSTEMSETTING where CODE = 'CREDITCARDGATEWAY'").get(0);
		// The gateway setting is 2 only for the two loads, and the finally block restores it.
		BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '2' where CODE = 'CREDITCARDGATEWAY'");
		CreditCardTransaction notCharged;
		CreditCardTransaction withPayment;
		try
		{
			notCharged = Main.getBean(IBillingMgr.class).loadCreditCardTransaction(4900041);
			withPayment = Main.getBean(IBillingMgr.class).loadCreditCardTransaction(4900042);
		}
		finally
		{
			BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + gateway + "' where CODE = 'CREDITCARDGATEWAY'");
		}

		assertEquals(45, notCharged.getAmount(), 0.001);
		// The customer comes back with the payment: 20421, which was inserted with PAYMENTTYPE 2.
		assertEquals(2, notCharged.getCustomer().getPaymentType());
		assertEquals(20431, withPayment.getArtransaction().getID());
		// The payment with an AR transaction keeps that transaction, and no amount is filled in
		// for it.
		assertEquals(0, withPayment.getAmount(), 0.001);
	}

	@Test
	public void aFixedPayDatesScheduleGivesTheCustomersNextPayDateAndACustomerNotPayingByCardGetsNone() throws Exception
	{
		// Schedule 20420 of TYPE 6, with two fixed pay dates a month apart for plant 20420.
		BillingFixture.executeCommitted("insert into CREDITCARDCHARGESCHEDULE (CREDITCARDCHARGESCHEDULE_ID, TYPE) values (20420, 6)");
		BillingFixture.executeCommitted("insert into CREDITCARDFIXEDPAYDATES (PLANT_ID, PAYDATE) values (20420, DATE '2030-03-10')");
		BillingFixture.executeCommitted("insert into CREDITCARDFIXEDPAYDATES (PLANT_ID, PAYDATE) values (20420, DATE '2030-04-10')");
		IBillingMgr billingMgr = Main.getBean(IBillingMgr.class);
		CreditCardChargeSchedule fixed = new CreditCardChargeSchedule(20420);
		fixed.setType(6);

		// Customer 20421, with PAYMENTTYPE 2, should be put on the schedule and get its ID back;
		// 20422, with PAYMENTTYPE 0, gets 0 and no row.
		assertEquals(20420, billingMgr.enforceCreditCardChargeSchedule(20421, fixed));
		assertEquals(0, billingMgr.enforceCreditCardChargeSchedule(20422, fixed));
		assertEquals(Arrays.asList(20421L), BillingExportFile.selectIDs("select CUSTOMER_ID from CUSTOMERCCCHARGESCHEDULE where CREDITCARDCHARGESCHEDULE_ID = 20420"));

		BillingService billingService = Main.getBean(BillingService.class);
		// Starting from the first fixed pay date, which is itself a pay date, the next date
		// expected is the second one, as the long that ABSDateUtils produces.
		assertEquals(ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.of(2030, 4, 10))),
				billingService.getNextCreditCardPaymentDateForStopDTO(Date.valueOf(LocalDate.of(2030, 3, 10)), 20421, -1));
		// Customer 20422 was not put on the schedule, and the result is -1, the same value passed
		// as the last argument.
		assertEquals(-1, billingService.getNextCreditCardPaymentDateForStopDTO(Date.valueOf(LocalDate.of(2030, 3, 10)), 20422, -1));
	}
}
