/*
 * Drives the scheduled card settlement runs of ProcessCreditCardTransactionUSAEPay and
 * ProcessCreditCardTransactionFreedomPay, and one USAePay refund, over card transactions committed
 * for plant and business unit 20100. Each test then checks the stored card statuses and messages,
 * the applied amounts and open flags of the linked AR transactions, or the run log. insertRows
 * commits two AR debits of 40 and 80 with a new card transaction each; freedomPayPayments must run
 * after it, because it rewrites those rows to belong to two card-paying customers with invoices
 * and adds the FreedomPay settings. Tests that need approval set FreedomPayGatewayStandIn to
 * approving and reset it in finally. removeRows ends the transaction and session, drops added
 * settings and deletes the committed rows, including rows the runs may add for customers 20141 and
 * 20142.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;

/** The card processes commit per transaction, so the rows are committed and removed again. */
public class CardSettlementTest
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
		BusinessUnit businessUnit = new BusinessUnit(20100);
		businessUnit.setPlant(new Plant(20100));
		session.setBusinessUnit(businessUnit);
		// The session's business unit and plant are 20100, matching the PLANT and BUSINESSUNIT
		// rows committed next and the plant that plantProcess runs for.
		ServerSessionMgr.startNestedSession(session);
		BillingFixture.executeCommitted("insert into PLANT (PLANT_ID, CODE) values (20100, 'I20P')");
		BillingFixture.executeCommitted("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (20100, 'I20B', 'Laundry', 20100)");
		BillingFixture.executeCommitted("insert into PLANTCREDITCARDEBC (PLANT_ID, SOURCEKEY) values (20100, 'I20KEY')");
		// For i = 1 and 2 this commits AR debit 2011i of 40 * i billed to 20100 on invoice 2012i,
		// and card transaction 2013i of the same amount linked to it with status 0 and origin 1; i
		// = 2 gives AR 20112 and card transaction 20132, both of 80.
		for ( int i = 1; i <= 2; i++)
		{
			BillingFixture.executeCommitted("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, DEBITCREDIT, AMOUNT, TOTALAPPLIEDAMOUNT,"
					+ " INVOICEHEADER_ID, ISOPEN_YN, SYSTEMUSER_ID, TIMESTAMP) values (2011" + i + ", CURRENT_DATE, 20100, 'D', " + (40 * i) + ", 0, 2012" + i + ", 'Y', 5, CURRENT_TIMESTAMP)");
			BillingFixture.executeCommitted("insert into CREDITCARDTRANSACTION (CREDITCARDTRANSACTION_ID, AMOUNT, ARTRANSACTION_ID, BUSINESSUNIT_ID, PROFILENUMBER, STATUS, ORIGIN, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (2013" + i + ", " + (40 * i) + ", 2011" + i + ", 20100, 'I20PROFILE', 0, 1, 5, CURRENT_TIMESTAMP)");
		}
	}

	@After
	public void removeRows() throws Exception
	{
		// The transaction is ended before the nested session closes; the deletes then remove rows
		// that refer to others before the rows they refer to.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		BillingFixture.removeAddedSettings();
		BillingFixture.executeCommitted("delete from CUSTOMERCREDITCARD where CUSTOMER_ID in (20141, 20142)");
		BillingFixture.executeCommitted("delete from CUSTOMER where CUSTOMER_ID in (20141, 20142)");
		BillingFixture.executeCommitted("delete from INVOICEHEADER where INVOICEHEADER_ID in (20121, 20122)");
		BillingFixture.executeCommitted("delete from CURRENCY where CURRENCY_ID = 20100");
		BillingFixture.executeCommitted("delete from CUSTOMERBILLINGINFO where CUSTOMER_ID in (20141, 20142)");
		BillingFixture.executeCommitted("delete from ADDRESS where ADDRESS_ID = 20100");
		BillingFixture.executeCommitted("delete from COUNTRY where COUNTRY_ID = 20100");
		// Besides the 20100 to 20199 range, rows whose ORIGINALTRANSACTION_ID is 20133 are
		// removed, which covers rows pointing at the payment the refund test inserts, whatever
		// their own ids.
		BillingFixture.executeCommitted("delete from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID between 20100 and 20199 or ORIGINALTRANSACTION_ID = 20133");
		BillingFixture.executeCommitted("delete from CASHAPPLICATION where DEBITARTRANSACTION_ID in (20111, 20112)");
		// AR rows billed to 20141 or 20142 are deleted by customer as well as by the id range
		// below, so rows a run adds for those customers go even with ids outside 20100 to 20199.
		BillingFixture.executeCommitted("delete from ARTRANSACTION where BILLTOCUSTOMER_LINK_ID in (20141, 20142)");
		BillingFixture.executeCommitted("delete from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID in (20104, 20105)");
		BillingFixture.executeCommitted("delete from REMITBATCH where BUSINESSUNIT_ID = 20100");
		BillingFixture.executeCommitted("delete from ARTRANSACTION where ARTRANSACTION_ID between 20100 and 20199");
		BillingFixture.executeCommitted("delete from PLANTCREDITCARDEBC where PLANT_ID = 20100");
		BillingFixture.executeCommitted("delete from BUSINESSUNIT where BUSINESSUNIT_ID = 20100");
		BillingFixture.executeCommitted("delete from PLANT where PLANT_ID = 20100");
	}

	/**
	 * Process for plant 20100 with code I20CARDS, log file name i20cards and a last run of now; a
	 * test can change the log name through getProcess before running it.
	 */
	private static PlantProcess plantProcess()
	{
		ScheduledProcess process = new ScheduledProcess();
		process.setCode("I20CARDS");
		process.setLogFileName("i20cards");
		PlantProcess plantProcess = new PlantProcess();
		plantProcess.setPlant(new Plant(20100));
		plantProcess.setProcess(process);
		plantProcess.setLastRun(new Timestamp(System.currentTimeMillis()));
		return plantProcess;
	}

	@Test
	public void theUSAePaySettlementRecordsEveryDeclinedPaymentAsDeclinedAndLeavesItsInvoiceOpen() throws Exception
	{
		// No FreedomPay settings or customers are added here, so the USAePay run works on the two
		// status 0 card transactions exactly as insertRows left them.
		Main.getBean(ProcessCreditCardTransactionUSAEPay.class).processCreditCardTransactions(plantProcess());

		// The test's name counts status 3 with the message 'Declined' as a declined payment; the
		// linked AR debits must stay open with nothing applied.
		List<Long> declined = BillingExportFile.selectIDs("select CREDITCARDTRANSACTION_ID from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID in (20131, 20132)"
				+ " and STATUS = 3 and RESPCODEMESSAGE = 'Declined'");
		assertEquals(2, declined.size());
		assertEquals(2, BillingExportFile.selectIDs("select ARTRANSACTION_ID from ARTRANSACTION where ARTRANSACTION_ID in (20111, 20112) and ISOPEN_YN = 'Y'"
				+ " and TOTALAPPLIEDAMOUNT = 0").size());
	}

	/** Two invoices to pay by the customers' cards: committed card transactions in status 0 (new) for FreedomPay. */
	private static void freedomPayPayments() throws Exception
	{
		// The card host, store and terminal settings match those of CardAdminTest; every setting
		// added here is dropped by removeAddedSettings in removeRows.
		BillingFixture.setting("GROUPELECTRONICPAYMENTS", "0");
		BillingFixture.setting("CREDITCARDHOST", "https://freeway.example.invalid/Freeway/Service");
		BillingFixture.setting("CREDITCARDSTOREID", "I20STORE");
		BillingFixture.setting("CREDITCARDTERMINALID", "I20TERMINAL");
		BillingFixture.setting("CREDITCARDAMEXSTOREID", "-");
		BillingFixture.setting("CREDITCARDAMEXTERMINALID", "-");
		// Currency 20100 has 2 invoice decimals, country 20100 the code US and address 20100 the
		// zip 10001; both customers use all three.
		BillingFixture.executeCommitted("insert into CURRENCY (CURRENCY_ID, CODE, INVOICEAMOUNTDECIMALS) values (20100, 'I20C', 2)");
		BillingFixture.executeCommitted("insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION) values (20100, 'US', 'I20 country')");
		BillingFixture.executeCommitted("insert into ADDRESS (ADDRESS_ID, ZIPCODE) values (20100, '10001')");
		// For i = 1 this commits customer 20141 with payment type 2 and an AMEX card, invoice
		// 20121 billed and delivered to it, and moves AR debit 20111 and card transaction 20131 to
		// that customer.
		for ( int i = 1; i <= 2; i++)
		{
			BillingFixture.executeCommitted("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, PAYMENTTYPE, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID,"
					+ " CURRENCY_ID, COUNTRY_ID, INVOICEADDRESS_ID) values (2014" + i + ", 2014" + i + ", 'I20 card payer', 2, 20100, 20100, 20100, 20100, 20100)");
			BillingFixture.executeCommitted("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID) values (2014" + i + ")");
			BillingFixture.executeCommitted("insert into CUSTOMERCREDITCARD (CUSTOMER_ID, CARDTYPE, TOKEN, CARDEXPIRYMONTH, CARDEXPIRYYEAR, MASKEDCARDNUMBER) values (2014" + i
					+ ", 'AMEX', 'I20TOKEN', 12, 2099, 'XXXX1234')");
			BillingFixture.executeCommitted("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID,"
					+ " INVOICEBUSINESSUNIT_ID) values (2012" + i + ", 2012" + i + ", 1, CURRENT_DATE, 2014" + i + ", 2014" + i + ", 20100)");
			BillingFixture.executeCommitted("update ARTRANSACTION set BILLTOCUSTOMER_LINK_ID = 2014" + i + " where ARTRANSACTION_ID = 2011" + i);
			// The card transaction loses its AR link, points to the invoice instead and is billed
			// to the new customer.
			BillingFixture.executeCommitted("update CREDITCARDTRANSACTION set ARTRANSACTION_ID = null, INVOICEHEADER_ID = 2012" + i + ", BILLTOCUSTOMER_LINK_ID = 2014" + i
					+ " where CREDITCARDTRANSACTION_ID = 2013" + i);
		}
	}

	@Test
	public void theFreedomPaySettlementRecordsEveryDeclinedPaymentAsDeclinedAndLeavesItsInvoiceOpen() throws Exception
	{
		freedomPayPayments();

		// The gateway stays declining here; the AR debits that freedomPayPayments moved to 20141
		// and 20142 must stay open with nothing applied.
		Main.getBean(ProcessCreditCardTransactionFreedomPay.class).processCreditCardTransactions(plantProcess());

		assertEquals(2, BillingExportFile.selectIDs("select CREDITCARDTRANSACTION_ID from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID in (20131, 20132)"
				+ " and STATUS = 3 and PROCSTATUSMESSAGE like 'Decision: REJECT%'").size());
		assertEquals(2, BillingExportFile.selectIDs("select ARTRANSACTION_ID from ARTRANSACTION where ARTRANSACTION_ID in (20111, 20112) and ISOPEN_YN = 'Y'"
				+ " and TOTALAPPLIEDAMOUNT = 0").size());
	}

	@Test
	public void aVisaCardsPaymentTheGatewayDeclinesIsRecordedAsDeclined() throws Exception
	{
		freedomPayPayments();
		// Only the card type differs from the previous test, so a VISA card has to end in the same
		// declined state as AMEX.
		BillingFixture.executeCommitted("update CUSTOMERCREDITCARD set CARDTYPE = 'VISA' where CUSTOMER_ID in (20141, 20142)");

		Main.getBean(ProcessCreditCardTransactionFreedomPay.class).processCreditCardTransactions(plantProcess());

		assertEquals(2, BillingExportFile.selectIDs("select CREDITCARDTRANSACTION_ID from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID in (20131, 20132)"
				+ " and STATUS = 3 and PROCSTATUSMESSAGE like 'Decision: REJECT%'").size());
	}

	@Test
	public void aRefundTheGatewayDeclinesIsRecordedAsAFailedRefundOfItsPayment() throws Exception
	{
		freedomPayPayments();
		// Credit AR 20151 of 40 is fully applied and closed, and card transaction 20133 of 40
		// points to it with status 2 and approval status 1, the values the approval test below
		// asserts for approved payments.
		BillingFixture.executeCommitted("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, DEBITCREDIT, AMOUNT, TOTALAPPLIEDAMOUNT,"
				+ " ISOPEN_YN, SYSTEMUSER_ID, TIMESTAMP) values (20151, CURRENT_DATE, 20141, 'C', 40, 40, 'N', 5, CURRENT_TIMESTAMP)");
		BillingFixture.executeCommitted("insert into CREDITCARDTRANSACTION (CREDITCARDTRANSACTION_ID, AMOUNT, ARTRANSACTION_ID, BUSINESSUNIT_ID, STATUS, APPROVALSTATUS,"
				+ " TXREFNUM, ORIGIN, SYSTEMUSER_ID, TIMESTAMP) values (20133, 40, 20151, 20100, 2, 1, '2013300', 1, 5, CURRENT_TIMESTAMP)");
		ArrayList<Long> transactions = new ArrayList<>(Arrays.asList(20133L));

		// Besides the one-element list, the call gets 20100 and 40, the business unit and amount
		// of 20133.
		Main.getBean(ProcessCreditCardTransactionUSAEPay.class).refundTransactions(null, transactions, 20100, null, true, 40, "I20 refund", null, null);

		// The declined refund is recorded on the payment row itself, and credit 20151 keeps its
		// applied 40.
		assertEquals(1, BillingExportFile.selectIDs("select CREDITCARDTRANSACTION_ID from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = 20133 and STATUS = 4"
				+ " and RESPCODEMESSAGE = 'Declined'").size());
		assertEquals(1, BillingExportFile.selectIDs("select ARTRANSACTION_ID from ARTRANSACTION where ARTRANSACTION_ID = 20151 and TOTALAPPLIEDAMOUNT = 40").size());
	}

	@Test
	public void aFreedomPayPaymentTheGatewayApprovesPaysItsInvoice() throws Exception
	{
		freedomPayPayments();
		// Each AR type with DEBITCREDIT D or C and TYPENUMBER 4 is inserted only when none exists,
		// so an existing one is used and removeRows deletes only 20104 and 20105.
		BillingFixture.executeCommitted("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) select 20104, 'D', 4 from DUAL"
				+ " where not exists (select 1 from ARTRANSACTIONTYPE where DEBITCREDIT = 'D' and TYPENUMBER = 4)");
		BillingFixture.executeCommitted("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) select 20105, 'C', 4 from DUAL"
				+ " where not exists (select 1 from ARTRANSACTIONTYPE where DEBITCREDIT = 'C' and TYPENUMBER = 4)");
		// Approving is static state of FreedomPayGatewayStandIn; finally resets it so a failing
		// run cannot leave later tests approving.
		obvatia.stubs.ws.FreedomPayGatewayStandIn.setApproving(true);
		try
		{
			Main.getBean(ProcessCreditCardTransactionFreedomPay.class).processCreditCardTransactions(plantProcess());
		}
		finally
		{
			obvatia.stubs.ws.FreedomPayGatewayStandIn.setApproving(false);
		}

		// Both approved payments must be status 2 with approval status 1, and their AR debits of
		// 40 and 80 closed.
		assertEquals(2, BillingExportFile.selectIDs("select CREDITCARDTRANSACTION_ID from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID in (20131, 20132)"
				+ " and STATUS = 2 and APPROVALSTATUS = 1").size());
		assertEquals(2, BillingExportFile.selectIDs("select ARTRANSACTION_ID from ARTRANSACTION where ARTRANSACTION_ID in (20111, 20112) and ISOPEN_YN = 'N'").size());
	}

	/** A customer's second payment with a card already paid with is sent to the gateway as a recurring one. */
	@Test
	public void theSecondPaymentWithACardIsSentAsRecurring() throws Exception
	{
		freedomPayPayments();
		BillingFixture.executeCommitted("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) select 20104, 'D', 4 from DUAL"
				+ " where not exists (select 1 from ARTRANSACTIONTYPE where DEBITCREDIT = 'D' and TYPENUMBER = 4)");
		BillingFixture.executeCommitted("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) select 20105, 'C', 4 from DUAL"
				+ " where not exists (select 1 from ARTRANSACTIONTYPE where DEBITCREDIT = 'C' and TYPENUMBER = 4)");
		// both invoices are the first customer's, paid with its card (the number masked as the gateway answers it)
		BillingFixture.executeCommitted("update CREDITCARDTRANSACTION set BILLTOCUSTOMER_LINK_ID = 20141 where CREDITCARDTRANSACTION_ID = 20132");
		// The last four characters, OKEN, are those of the card's token I20TOKEN.
		BillingFixture.executeCommitted("update CUSTOMERCREDITCARD set MASKEDCARDNUMBER = 'XXXXXXXXXXXXOKEN' where CUSTOMER_ID = 20141");
		obvatia.stubs.ws.FreedomPayGatewayStandIn.setApproving(true);
		try
		{
			Main.getBean(ProcessCreditCardTransactionFreedomPay.class).processCreditCardTransactions(plantProcess());
		}
		finally
		{
			obvatia.stubs.ws.FreedomPayGatewayStandIn.setApproving(false);
		}

		assertEquals(2, BillingExportFile.selectIDs("select CREDITCARDTRANSACTION_ID from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID in (20131, 20132)"
				+ " and STATUS = 2").size());
		// Invoice 20122 as the last request means 20132 is sent after 20131, so by then the
		// customer's card has paid once and the request is marked recurring.
		assertEquals("20122", obvatia.stubs.ws.FreedomPayGatewayStandIn.getLastRequest().getInvoiceHeader().getInvoiceNumber());
		assertEquals("recurring", obvatia.stubs.ws.FreedomPayGatewayStandIn.getLastRequest().getCcAuthService().getCommerceIndicator());
	}

	/** An approved payment of an invoice with a payment discount of 2 % closes its 40.00 with 39.20 of the payment and a discount of 0.80. */
	@Test
	public void anApprovedPaymentOfAnInvoiceWithAPaymentDiscountAppliesTheDiscountToTheCent() throws Exception
	{
		freedomPayPayments();
		BillingFixture.executeCommitted("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) select 20104, 'D', 4 from DUAL"
				+ " where not exists (select 1 from ARTRANSACTIONTYPE where DEBITCREDIT = 'D' and TYPENUMBER = 4)");
		BillingFixture.executeCommitted("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) select 20105, 'C', 4 from DUAL"
				+ " where not exists (select 1 from ARTRANSACTIONTYPE where DEBITCREDIT = 'C' and TYPENUMBER = 4)");
		// AR 20111 takes currency 20100 with 2 decimals, so the discount is figured to the cent;
		// 20132 is moved to status 9 and the assertions concern only invoice 20121 and AR 20111.
		BillingFixture.executeCommitted("update ARTRANSACTION set CURRENCY_ID = 20100 where ARTRANSACTION_ID = 20111");
		BillingFixture.executeCommitted("update CREDITCARDTRANSACTION set STATUS = 9 where CREDITCARDTRANSACTION_ID = 20132");
		BillingFixture.executeCommitted("insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID, PAYMENTDISCOUNT) values (20121, 2)");
		obvatia.stubs.ws.FreedomPayGatewayStandIn.setApproving(true);
		try
		{
			Main.getBean(ProcessCreditCardTransactionFreedomPay.class).processCreditCardTransactions(plantProcess());
		}
		finally
		{
			obvatia.stubs.ws.FreedomPayGatewayStandIn.setApproving(false);
			// removeRows does not delete INVOICEHEADEREXTRAINFO, so the discount row is removed
			// here even if the run throws.
			BillingFixture.executeCommitted("delete from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID = 20121");
		}

		// Ordering by amount descending puts the payment's 39.20 before the 0.80 discount.
		List<Object> applied = BillingFixture.queryCommitted("select CA.AMOUNT from CASHAPPLICATION CA join ARTRANSACTION AT on AT.ARTRANSACTION_ID = CA.CREDITARTRANSACTION_ID"
				+ " where CA.DEBITARTRANSACTION_ID = 20111 order by CA.AMOUNT desc");
		assertEquals(2, applied.size());
		assertEquals(39.2, ((Number) applied.get(0)).doubleValue(), 0.001);
		assertEquals(0.8, ((Number) applied.get(1)).doubleValue(), 0.001);
		assertEquals(1, BillingExportFile.selectIDs("select ARTRANSACTION_ID from ARTRANSACTION where ARTRANSACTION_ID = 20111 and ISOPEN_YN = 'N'").size());
	}

	/** The run's log names the customers whose payments it refuses: one not paying by card, one whose card has expired. */
	@Test
	public void theRunLogsTheCustomersWhosePaymentsItRefuses() throws Exception
	{
		freedomPayPayments();
		// Customer 20141 gets payment type 0 and customer 20142 a card expiry year long past; the
		// two names are what the log must contain.
		BillingFixture.executeCommitted("update CUSTOMER set PAYMENTTYPE = 0, NAME = 'H9 cash payer' where CUSTOMER_ID = 20141");
		BillingFixture.executeCommitted("update CUSTOMER set NAME = 'H9 expired card' where CUSTOMER_ID = 20142");
		BillingFixture.executeCommitted("update CUSTOMERCREDITCARD set CARDEXPIRYYEAR = 2001 where CUSTOMER_ID = 20142");
		PlantProcess plantProcess = plantProcess();
		// Appending the current milliseconds makes the log name unique, so files of earlier runs
		// do not match the prefix below.
		String logName = "h9refused" + System.currentTimeMillis();
		plantProcess.getProcess().setLogFileName(logName);

		Main.getBean(ProcessCreditCardTransactionFreedomPay.class).processCreditCardTransactions(plantProcess);

		// Ordered by id, 20131 of the cash payer must end with status 4 and 20132 of the expired
		// card with status 3; ints turns the driver's numeric types into Integers so the lists
		// compare equal.
		assertEquals(Arrays.asList(4, 3), ints(BillingFixture.queryCommitted("select STATUS from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID in (20131, 20132)"
				+ " order by CREDITCARDTRANSACTION_ID")));
		String text = "";
		// Every file in the log folder whose name starts with logName is read and joined; the text
		// is also the assertion message, so a failure shows the log.
		for ( java.io.File log : new java.io.File(obvatia.util.ABSFolders.getInstance().getLogFolder()).listFiles((folder, name) -> name.startsWith(logName)))
			text += new String(java.nio.file.Files.readAllBytes(log.toPath()));
		assertTrue(text, text.contains("H9 cash payer"));
		assertTrue(text, text.contains("H9 expired card"));
	}

	/**
	 * Converts each value through Number.intValue; a non-numeric value throws ClassCastException
	 * and a fractional one is truncated.
	 */
	private static List<Integer> ints(List<Object> values)
	{
		List<Integer> ints = new ArrayList<>();
		for ( Object value : values)
			ints.add(((Number) value).intValue());
		return ints;
	}
}
