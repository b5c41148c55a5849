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
	private static final long INVOICE = 8401;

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
		debitID = Main.getBean(IPDARTransaction.class).create(debit);
		CreditCardTransaction cct = new CreditCardTransaction();
		cct.setArtransaction(new ARTransaction(debitID));
		cct.setBusinessUnit(new BusinessUnit(8401));
		cct.setAmount(100.0);
		cct.setProfileNumber("PROFILE84");
		cct.setStatus(PDCreditCardTransaction.STATUS_TO_SETTLE);
		cctID = Main.getBean(IPDCreditCardTransaction.class).create(cct);
		Transaction.end(true);
	}

	@Test
	public void aCardPaymentTheGatewayDeclinesIsMarkedDeclinedAndLeavesTheInvoiceOpen() throws Exception
	{
		cardPaymentToSettle();
		HashMap<RemitBatch, List<Long>> cctsPerRB = new HashMap<>();
		List<Long> ids = new ArrayList<>();
		ids.add(cctID);
		cctsPerRB.put(new RemitBatch(-1), ids);

		int result = Main.getBean(ProcessCreditCardTransactionUSAEPay.class).settleTransactions(null, cctsPerRB, 8401, null, null);

		assertEquals(3, result);
		CreditCardTransaction loaded = new CreditCardTransaction(cctID);
		Main.getBean(IPDCreditCardTransaction.class).load(loaded);
		assertEquals(3, loaded.getStatus());
		assertEquals(3, loaded.getApprovalStatus());
		assertEquals("Declined", loaded.getRespCodeMessage());
		assertEquals(100, Main.getBean(IPDARTransaction.class).getRemainingBalance(INVOICE), 0.001);
		assertEquals(1, Main.getBean(IPDARTransaction.class).getOpenDebitArtransForCCTAcceptPayment(INVOICE).size());
	}
}
