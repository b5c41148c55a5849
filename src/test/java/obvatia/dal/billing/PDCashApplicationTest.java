/*
 * Tests billing delegates fetched by interface from Main.getBean. They cover cash applications
 * between credit and debit AR transactions, transaction types, remit batches, AR transactions and
 * credit card transactions. Each test writes rows through the delegates, and the @After hook rolls
 * them back, so fixed ids such as 9001 or 7001 can be reused.
 */
package obvatia.dal.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.RemitBatch;
import obvatia.dal.Transaction;

public class PDCashApplicationTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
	}

	/**
	 * Builds an application of the amount from credit to debit, both given only by id, with a
	 * fixed apply date and the current time as apply timestamp.
	 */
	private static CashApplication application(long creditID, long debitID, double amount, byte origin)
	{
		CashApplication ca = new CashApplication();
		ca.setCreditARTransaction(new ARTransaction(creditID));
		ca.setDebitARTransaction(new ARTransaction(debitID));
		ca.setAmount(amount);
		ca.setApplyDate(Date.valueOf("2026-03-02"));
		ca.setApplyTimestamp(new Timestamp(System.currentTimeMillis()));
		ca.setOrigin(origin);
		return ca;
	}

	@Test
	public void appliedApplicationsOfACreditLeaveOutUnappliedOnesAndRefundsWhenAsked() throws Exception
	{
		IPDCashApplication pd = Main.getBean(IPDCashApplication.class);
		// Credit 9001 gets three applications: a plain one of 40, a refund of 10 and an unapplied
		// one of 5.
		pd.create(application(9001, 9101, 40, (byte) 1));
		pd.create(application(9001, 9102, 10, PDCashApplication.ORIGIN_REFUND));
		CashApplication unapplied = application(9001, 9103, 5, (byte) 1);
		unapplied.setUnapplied_YN(true);
		pd.create(unapplied);

		// The unapplied one is left out of both lists and the refund also drops from the no-refund
		// list, which gives 2 and 1.
		assertEquals(2, pd.getAppliedCashApplications(9001).size());
		assertEquals(1, pd.getAppliedCashApplicationsNoRefund(9001).size());
		// The lookup takes the debit id first and the credit id second, and for the unapplied pair
		// it returns null.
		CashApplication existing = pd.getExistingCashApplication(9101, 9001);
		assertNotNull(existing);
		assertEquals(40, existing.getAmount(), 0.001);
		assertNull(pd.getExistingCashApplication(9103, 9001));
	}

	@Test
	public void transactionTypesAreFoundBySignAndNumberAndBatchTotalsAdd() throws Exception
	{
		IPDARTransactionType types = Main.getBean(IPDARTransactionType.class);
		ARTransactionType payment = new ARTransactionType();
		payment.setDebitCredit("C");
		payment.setTypeNumber(5);
		payment.setUsage(1);
		long paymentID = types.create(payment);
		// The type is found by sign "C" with type number 5, and by usage 1 when the flag is true,
		// while with false no type matches.
		assertEquals(paymentID, types.getARTransactionTypeID("C", 5));
		assertEquals(paymentID, types.getARTransactionTypeForUsage(1, true).getID());
		assertNull(types.getARTransactionTypeForUsage(1, false));

		IPDRemitBatch batches = Main.getBean(IPDRemitBatch.class);
		RemitBatch batch = new RemitBatch();
		batch.setTotalAmount(100);
		batch.setBatchDate(Date.valueOf("2026-03-02"));
		long batchID = batches.create(batch);
		// The increase adds 25.5 to the stored 100, which gives 125.5 on reload, and the batch
		// number reads as the batch id.
		batches.increaseRBTotalAmount(batchID, 25.5);
		RemitBatch loaded = new RemitBatch(batchID);
		batches.load(loaded);
		assertEquals(125.5, loaded.getTotalAmount(), 0.001);
		assertEquals(String.valueOf(batchID), loaded.getBatchNumber());
	}

	@Test
	public void anInvoiceDebitIsOpenUntilAppliedAndACardTransactionLoadsItsPayment() throws Exception
	{
		IPDARTransaction transactions = Main.getBean(IPDARTransaction.class);
		ARTransaction debit = new ARTransaction();
		debit.setDebitCredit("D");
		debit.setAmount(100);
		debit.setArtransactionDate(Date.valueOf("2026-03-01"));
		debit.setInvoiceHeader(new obvatia.bl.billing.InvoiceHeader(7001));
		debit.setBillToCustomerLinK(new obvatia.bl.customer.CustomerLink(501));
		debit.setIsOpen_YN(true);
		long debitID = transactions.create(debit);

		// With nothing applied against it, the open debit's remaining balance is its full amount
		// of 100.
		assertEquals(100, transactions.getRemainingBalance(debitID), 0.001);
		assertEquals(1, transactions.getOpenDebitArtransForCCTAcceptPayment(7001).size());
		assertEquals(debitID, transactions.getARTransactionIDByInvoiceHeaderId(7001));
		assertEquals(1, transactions.checkOpenARTransactionsForCustomer(501));

		IPDCreditCardTransaction cards = Main.getBean(IPDCreditCardTransaction.class);
		obvatia.bl.billing.CreditCardTransaction cct = new obvatia.bl.billing.CreditCardTransaction();
		cct.setArtransaction(new ARTransaction(debitID));
		cct.setBusinessUnit(new obvatia.bl.plant.BusinessUnit(31));
		cct.setStatus(PDCreditCardTransaction.STATUS_TO_SETTLE);
		long cctID = cards.create(cct);
		// The new card transaction with STATUS_TO_SETTLE for business unit 31 counts once, and
		// after its status becomes 2 it no longer counts.
		assertEquals(1, cards.getNumberOfNewCCTInARemitBatch(31));

		obvatia.bl.billing.CreditCardTransaction loaded = new obvatia.bl.billing.CreditCardTransaction(cctID);
		cards.load(loaded);
		// Loading the card transaction brings its AR transaction's amount of 100 with it.
		assertEquals(100, loaded.getArtransaction().getAmount(), 0.001);
		cards.updateCreditCardTransactionStatus(cctID, 2, "AUTH01", "REF9");
		cards.load(loaded);
		assertEquals(2, loaded.getStatus());
		assertEquals("AUTH01", loaded.getAuthorizationCode());
		assertEquals(0, cards.getNumberOfNewCCTInARemitBatch(31));
	}
}
