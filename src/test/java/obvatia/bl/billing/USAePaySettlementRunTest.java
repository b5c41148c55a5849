/*
 * Card payments are settled for one plant through the scheduler, and the test checks that another
 * plant's payment is left untouched. The class setup commits a card user, plus a plant, a business
 * unit and a source key for each of plants 928100 and 928200. It also commits three customers,
 * each with an open debit and a card transaction of the same amount in status 0. The test runs
 * plant 928100's card process with USAePayGatewayStandIn set to approve. It then reads back the
 * committed transaction statuses, the plant's remit batch and the receivables that batch holds.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.dal.billing.BillingFixture;
import obvatia.server.ProcessScheduler;
import obvatia.stubs.ws.USAePayGatewayStandIn;

/** The USAePay settlement of plant 928100 run through the scheduler beside plant 928200's payment, the rows read back committed. */
public class USAePaySettlementRunTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		BillingFixture.executeCommitted("INSERT INTO SYSTEMUSER (SYSTEMUSER_ID, USERNAME, FULLNAME) VALUES (928100, 'I28CARDS', 'I28 card user')");
		for (long plant : new long[] {928100, 928200})
		{
			// plant / 100 % 10 yields 1 for 928100 (9281 % 10) and 2 for 928200, which keeps the
			// plant and business unit codes distinct.
			BillingFixture.executeCommitted("INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (" + plant + ", 'I28P" + plant / 100 % 10 + "', 'I28 plant')");
			BillingFixture.executeCommitted("INSERT INTO BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) VALUES (" + plant + ", 'I28B" + plant / 100 % 10 + "', 'I28', " + plant + ")");
			BillingFixture.executeCommitted("INSERT INTO PLANTCREDITCARDEBC (PLANT_ID, SOURCEKEY) VALUES (" + plant + ", 'I28KEY')");
		}
		// two payments of plant 928100 (30 and 50) and one of plant 928200 (70), each of its customer
		for (long id : new long[] {928101, 928102, 928201})
		{
			// Integer division maps 928101 and 928102 to business unit 928100, and 928201 to
			// 928200.
			long businessUnit = id / 100 * 100;
			BillingFixture.executeCommitted("INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) VALUES (" + id + ", " + id + ", 'I28 payer', " + businessUnit + ")");
			// The amount is id % 100 * 20 + 10, giving 30 for 928101 and 50 for 928102. The debit
			// and the card transaction use the same formula, so each payment equals its
			// receivable.
			BillingFixture.executeCommitted("INSERT INTO ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, BUSINESSUNIT_ID, DEBITCREDIT, AMOUNT, TOTALAPPLIEDAMOUNT,"
					+ " ISOPEN_YN, SYSTEMUSER_ID, TIMESTAMP) VALUES (" + id + ", CURRENT_DATE, " + id + ", " + businessUnit + ", 'D', " + (id % 100 * 20 + 10) + ", 0, 'Y', 928100, CURRENT_TIMESTAMP)");
			BillingFixture.executeCommitted("INSERT INTO CREDITCARDTRANSACTION (CREDITCARDTRANSACTION_ID, AMOUNT, ARTRANSACTION_ID, BUSINESSUNIT_ID, PROFILENUMBER, STATUS, ORIGIN, SYSTEMUSER_ID,"
					+ " TIMESTAMP) VALUES (" + id + ", " + (id % 100 * 20 + 10) + ", " + id + ", " + businessUnit + ", 'I28PROFILE', 0, 1, 928100, CURRENT_TIMESTAMP)");
		}
	}

	@AfterClass
	public static void removeReceivables() throws Exception
	{
		// the receivables of these customers would count in every later balance of all customers
		BillingFixture.executeCommitted("DELETE FROM ARTRANSACTION WHERE BILLTOCUSTOMER_LINK_ID IN (928101, 928102, 928201)");
	}

	@Test
	public void aPlantsRunSettlesItsOwnPaymentsInOneBatchWithTheirTotal() throws Exception
	{
		// Process and plant process both get id 928100, inactive and owned by the card user, so
		// runPlantProcess(928100) starts this process.
		BillingFixture.executeCommitted("INSERT INTO PROCESS (PROCESS_ID, CODE, DESCRIPTION) VALUES (928100, 'ProcessCreditCardTransactionUSAEPay.processCreditCardTransactions', 'I28')");
		BillingFixture.executeCommitted("INSERT INTO PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, ACTIVE, SYSTEMUSER_ID) VALUES (928100, 928100, 928100, 'N', 928100)");
		// The finally block switches approval off again even when the run throws, so other tests
		// do not inherit an approving gateway.
		USAePayGatewayStandIn.setApproving(true);
		try
		{
			assertEquals(ProcessScheduler.STATUS_DONE, Main.getBean(ProcessScheduler.class).runPlantProcess(928100));
		}
		finally
		{
			USAePayGatewayStandIn.setApproving(false);
		}

		// In id order: both payments of plant 928100 reach status 2, while plant 928200's payment
		// keeps status 0.
		assertEquals(Arrays.asList(2, 2, 0), ints(BillingFixture.queryCommitted("SELECT STATUS FROM CREDITCARDTRANSACTION WHERE CREDITCARDTRANSACTION_ID IN (928101, 928102, 928201)"
				+ " ORDER BY CREDITCARDTRANSACTION_ID")));
		// A single remit batch for business unit 928100, with a total of 30 + 50 = 80.
		assertEquals(Arrays.asList(80), ints(BillingFixture.queryCommitted("SELECT TOTALAMOUNT FROM REMITBATCH WHERE BUSINESSUNIT_ID = 928100")));
		// Both receivables of plant 928100 point at that batch.
		assertEquals(Arrays.asList(2), ints(BillingFixture.queryCommitted("SELECT COUNT(*) FROM ARTRANSACTION AT JOIN REMITBATCH RB ON RB.REMITBATCH_ID = AT.REMITBATCH_ID"
				+ " WHERE AT.ARTRANSACTION_ID IN (928101, 928102) AND RB.BUSINESSUNIT_ID = 928100")));
	}

	/**
	 * Query values can arrive as any Number type, so each is converted to int in its original
	 * order and compared against plain Integer lists.
	 */
	private static java.util.List<Integer> ints(java.util.List<Object> values)
	{
		java.util.List<Integer> ints = new java.util.ArrayList<>();
		for (Object value : values)
			ints.add(((Number) value).intValue());
		return ints;
	}
}
