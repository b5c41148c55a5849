package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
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
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.stubs.ws.USAePayGatewayStandIn;

/** The card payments are settled in a transaction of their own, so the data is committed and removed again. */
public class ProcessCreditCardTransactionUSAEPayTest
{
	/**
	 * The invoice header the first debit points at; the test later finds the debit again through
	 * this id.
	 */
	private static final long INVOICE = 8401;

	/**
	 * Set from the ids that create returns in cardPaymentToSettle; they stay 0 in the second test.
	 */
	private long debitID;
	private long cctID;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		// The same 8401 that the tests insert as plant and business unit and pass to the settle
		// call.
		BusinessUnit businessUnit = new BusinessUnit(8401);
		businessUnit.setPlant(new Plant(8401));
		session.setBusinessUnit(businessUnit);
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void removeData() throws Exception
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		USAePayGatewayStandIn.setApproving(false);
		BillingFixture.executeCommitted("delete from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = " + cctID);
		BillingFixture.executeCommitted("delete from CASHAPPLICATION where CREDITARTRANSACTION_ID = 4900051");
		BillingFixture.executeCommitted("delete from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = 4900041");
		BillingFixture.executeCommitted("delete from ARTRANSACTION where ARTRANSACTION_ID in (4900031, 4900051)");
		BillingFixture.executeCommitted("delete from REMITBATCH where BUSINESSUNIT_ID = 8401");
		BillingFixture.executeCommitted("delete from INVOICEHEADER where INVOICEHEADER_ID = 4900021");
		BillingFixture.executeCommitted("delete from CURRENCY where CURRENCY_ID = 4900001");
		BillingFixture.executeCommitted("delete from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID in (4900004, 4900005)");
		BillingFixture.removeAddedSettings();
		BillingFixture.executeCommitted("delete from ARTRANSACTION where ARTRANSACTION_ID = " + debitID);
		BillingFixture.executeCommitted("delete from PLANTCREDITCARDEBC where PLANT_ID = 8401");
		BillingFixture.executeCommitted("delete from BUSINESSUNIT where BUSINESSUNIT_ID = 8401");
		BillingFixture.executeCommitted("delete from PLANT where PLANT_ID = 8401");
	}

	/** An open debit of 100 for the invoice and a card transaction to settle for it, committed. */
	private void cardPaymentToSettle() throws Exception
	{
		BillingFixture.executeCommitted("insert into PLANT (PLANT_ID, CODE) values (8401, 'P84')");
		BillingFixture.executeCommitted("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (8401, 'B84', 'Laundry', 8401)");
		BillingFixture.executeCommitted("insert into PLANTCREDITCARDEBC (PLANT_ID, SOURCEKEY) values (8401, 'KEY84')");
		ARTransaction debit = new ARTransaction();
		debit.setDebitCredit("D");
		debit.setAmount(100);
		debit.setArtransactionDate(Date.valueOf("2026-03-01"));
		debit.setInvoiceHeader(new InvoiceHeader(INVOICE));
		debit.setIsOpen_YN(true);
		// create returns the generated id, used by the card transaction and by tear-down.
		debitID = Main.getBean(IPDARTransaction.class).create(debit);
		CreditCardTransaction cct = new CreditCardTransaction();
		cct.setArtransaction(new ARTransaction(debitID));
		cct.setBusinessUnit(new BusinessUnit(8401));
		cct.setAmount(100.0);
		cct.setProfileNumber("PROFILE84");
		// Marked to settle, the state in which the settle call is handed it.
		cct.setStatus(PDCreditCardTransaction.STATUS_TO_SETTLE);
		cctID = Main.getBean(IPDCreditCardTransaction.class).create(cct);
		// Commits the debit and the card transaction before settling.
		Transaction.end(true);
	}

	@Test
	public void aCardPaymentTheGatewayDeclinesIsMarkedDeclinedAndLeavesTheInvoiceOpen() throws Exception
	{
		cardPaymentToSettle();
		HashMap<RemitBatch, List<Long>> cctsPerRB = new HashMap<>();
		List<Long> ids = new ArrayList<>();
		ids.add(cctID);
		// One remit batch, keyed by a RemitBatch with id -1, holding the single card transaction.
		cctsPerRB.put(new RemitBatch(-1), ids);

		int result = Main.getBean(ProcessCreditCardTransactionUSAEPay.class).settleTransactions(null, cctsPerRB, 8401, null, null);

		// On the decline, the returned value, the stored status and the approval status are all
		// expected to be 3, with the response message "Declined".
		assertEquals(3, result);
		CreditCardTransaction loaded = new CreditCardTransaction(cctID);
		Main.getBean(IPDCreditCardTransaction.class).load(loaded);
		assertEquals(3, loaded.getStatus());
		assertEquals(3, loaded.getApprovalStatus());
		assertEquals("Declined", loaded.getRespCodeMessage());
		// The debit still has its full 100 remaining and still counts as the invoice's one open
		// debit for card payment.
		assertEquals(100, Main.getBean(IPDARTransaction.class).getRemainingBalance(Main.getBean(IPDARTransaction.class).getARTransactionIDByInvoiceHeaderId(INVOICE)), 0.001);
		assertEquals(1, Main.getBean(IPDARTransaction.class).getOpenDebitArtransForCCTAcceptPayment(INVOICE).size());
	}

	/** The payment of a statement (document type 2) that the gateway approves, settled by hand, pays the statement's open debit. */
	@Test
	public void aStatementsCardPaymentTheGatewayApprovesPaysTheStatement() throws Exception
	{
		BillingFixture.executeCommitted("insert into PLANT (PLANT_ID, CODE) values (8401, 'P84')");
		BillingFixture.executeCommitted("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (8401, 'B84', 'Laundry', 8401)");
		BillingFixture.executeCommitted("insert into PLANTCREDITCARDEBC (PLANT_ID, SOURCEKEY) values (8401, 'KEY84')");
		// A currency with two invoice decimals and a statement header of document type 2 with a
		// prebill amount of 40.
		BillingFixture.executeCommitted("insert into CURRENCY (CURRENCY_ID, CODE, INVOICEAMOUNTDECIMALS) values (4900001, 'H9C', 2)");
		BillingFixture.executeCommitted("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, INVOICEBUSINESSUNIT_ID, PREBILLAMOUNT, CURRENCY_ID)"
				+ " values (4900021, 4900021, 2, CURRENT_DATE, 8401, 40, 4900001)");
		// The statement's open debit of 40 and an unlinked open credit of 40, neither with
		// anything applied.
		BillingFixture.executeCommitted("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, DEBITCREDIT, AMOUNT, TOTALAPPLIEDAMOUNT, CURRENCY_ID, BUSINESSUNIT_ID,"
				+ " INVOICEHEADER_ID, ISOPEN_YN, SYSTEMUSER_ID, TIMESTAMP) values (4900031, CURRENT_DATE, 'D', 40, 0, 4900001, 8401, 4900021, 'Y', 5, CURRENT_TIMESTAMP)");
		BillingFixture.executeCommitted("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, DEBITCREDIT, AMOUNT, TOTALAPPLIEDAMOUNT, CURRENCY_ID, BUSINESSUNIT_ID,"
				+ " ISOPEN_YN, SYSTEMUSER_ID, TIMESTAMP) values (4900051, CURRENT_DATE, 'C', 40, 0, 4900001, 8401, 'Y', 5, CURRENT_TIMESTAMP)");
		// Card transaction 4900041 for 40 links the credit AR transaction to the statement, with
		// status 0.
		BillingFixture.executeCommitted("insert into CREDITCARDTRANSACTION (CREDITCARDTRANSACTION_ID, AMOUNT, ARTRANSACTION_ID, INVOICEHEADER_ID, BUSINESSUNIT_ID, PROFILENUMBER,"
				+ " STATUS, ORIGIN, SYSTEMUSER_ID, TIMESTAMP) values (4900041, 40, 4900051, 4900021, 8401, 'PROFILE84', 0, 1, 5, CURRENT_TIMESTAMP)");
		// Debit and credit types of type number 4 are added only if missing; tear-down deletes
		// only the two ids added here.
		BillingFixture.executeCommitted("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) select 4900004, 'D', 4 from DUAL"
				+ " where not exists (select 1 from ARTRANSACTIONTYPE where DEBITCREDIT = 'D' and TYPENUMBER = 4)");
		BillingFixture.executeCommitted("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) select 4900005, 'C', 4 from DUAL"
				+ " where not exists (select 1 from ARTRANSACTIONTYPE where DEBITCREDIT = 'C' and TYPENUMBER = 4)");
		BillingFixture.setting("CREDITCARDGATEWAY", "1");
		HashMap<RemitBatch, List<Long>> cctsPerRB = new HashMap<>();
		List<Long> ids = new ArrayList<>();
		ids.add(4900041L);
		cctsPerRB.put(new RemitBatch(-1), ids);
		USAePayGatewayStandIn.setApproving(true);

		Main.getBean(BillingMgr.class).settleCreditCardTransactions(null, cctsPerRB, 8401);

		// Card status 2, the debit closed with 40 applied, and one cash application of 40 from the
		// credit to the debit with UNAPPLIED_YN 0.
		assertEquals(1, BillingExportFile.selectIDs("select CREDITCARDTRANSACTION_ID from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = 4900041 and STATUS = 2").size());
		assertEquals(1, BillingExportFile.selectIDs("select ARTRANSACTION_ID from ARTRANSACTION where ARTRANSACTION_ID = 4900031 and ISOPEN_YN = 'N' and TOTALAPPLIEDAMOUNT = 40")
				.size());
		assertEquals(1, BillingExportFile.selectIDs("select CASHAPPLICATION_ID from CASHAPPLICATION where CREDITARTRANSACTION_ID = 4900051 and DEBITARTRANSACTION_ID = 4900031"
				+ " and AMOUNT = 40 and UNAPPLIED_YN = 0").size());
	}
}
