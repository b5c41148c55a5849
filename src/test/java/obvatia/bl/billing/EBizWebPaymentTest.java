package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.exceptions.ServerArchipelException;
import obvatia.stubs.ws.USAePayGatewayStandIn;

/** A web user's eBizCharge payment through BillingMgr, the gateway stand-in approving; committed rows removed again. */
public class EBizWebPaymentTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		BusinessUnit businessUnit = new BusinessUnit(4461001);
		businessUnit.setPlant(new Plant(4461001));
		session.setBusinessUnit(businessUnit);
		ServerSessionMgr.startNestedSession(session);
		BillingFixture.setting("EBIZSOURCEKEY", "I4461KEY");
		// The request is committed rather than written in the test transaction, so removeRows has
		// to delete it.
		BillingFixture.executeCommitted("insert into EBIZPAYMENTREQUEST (LOOKUPKEY, CUSTOMER_ID, WEBUSER_ID, AMOUNT, INVOICENUMBERS, STATUS, TIMESTAMP)"
				+ " values (4461001, 4461001, 4461002, 25, '[4461003]', 0, CURRENT_TIMESTAMP)");
	}

	@After
	public void removeRows() throws Exception
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		USAePayGatewayStandIn.setApproving(false);
		// Deleting by bill-to customer link removes whatever the approved payment booked.
		BillingFixture.executeCommitted("delete from ARTRANSACTION where BILLTOCUSTOMER_LINK_ID = 4461001");
		BillingFixture.executeCommitted("delete from EBIZPAYMENTREQUEST where LOOKUPKEY = 4461001");
		BillingFixture.removeAddedSettings();
	}

	@Test
	public void aRequestAlreadyPaidIsNotChargedAndBookedASecondTime() throws Exception
	{
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		USAePayGatewayStandIn.setApproving(true);
		assertTrue(billingMgr.processEBIZPayment(new Customer(4461001), 4461001, 4461002).isApproved());
		try
		{
			// The same customer, lookup key and web user again must throw ServerArchipelException
			// instead of charging.
			billingMgr.processEBIZPayment(new Customer(4461001), 4461001, 4461002);
			fail("the approved request was charged again");
		}
		catch ( ServerArchipelException refused)
		{
			// expected
		}
		// The test transaction is ended without commit before the check. The single AR transaction
		// is still found as committed, so the first payment's booking does not depend on the
		// test's transaction.
		Transaction.end(false);

		assertEquals(1, BillingFixture.queryCommitted("select ARTRANSACTION_ID from ARTRANSACTION where BILLTOCUSTOMER_LINK_ID = 4461001").size());
	}
}
