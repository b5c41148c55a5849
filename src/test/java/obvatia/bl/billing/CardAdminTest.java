/*
 * Runs the billing manager's card calls for two committed customers against
 * FreedomPayGatewayStandIn and checks what they leave in CREDITCARDTRANSACTION, WEBSERVICELOG and
 * the customer card tables. insertRows gives each test a nested session, the card gateway
 * settings, country 20300 and customers 20301 and 20302. removeRows ends the transaction, closes
 * that session, drops the added settings and deletes the committed rows, removing rows that name a
 * customer before the customer and its country. The tests expect declines unless they switch the
 * gateway to approving, and a test that does so switches it back in a finally block.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.CustomerCreditCard;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.dto.ws.freedompay.BillToCustomerDTO;
import obvatia.dto.ws.freedompay.ResponseDTO;

/** A card is checked through the FreedomPay stand-in (declining) in committed transactions; the rows are removed again. */
public class CardAdminTest
{
	/**
	 * The server is started once for the class, before any insertRows runs.
	 */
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
		BusinessUnit businessUnit = new BusinessUnit(20300);
		businessUnit.setPlant(new Plant(20300));
		session.setBusinessUnit(businessUnit);
		// The session carries user profile 5, language 1 and business unit and plant 20300, the
		// same 20300 that billTo sends as the customer's default business unit and invoice plant.
		ServerSessionMgr.startNestedSession(session);
		// Settings added through BillingFixture.setting are undone by removeAddedSettings in
		// removeRows.
		BillingFixture.setting("CREDITCARDHOST", "https://freeway.example.invalid/Freeway/Service");
		BillingFixture.setting("CREDITCARDSTOREID", "I20STORE");
		BillingFixture.setting("CREDITCARDTERMINALID", "I20TERMINAL");
		BillingFixture.setting("CREDITCARDAMEXSTOREID", "-");
		BillingFixture.setting("CREDITCARDAMEXTERMINALID", "-");
		BillingFixture.executeCommitted("insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION) values (20300, 'US', 'I20 country')");
		// For i = 1 the loop commits customer id and number 20301 named 'I20 card 1', and for i =
		// 2 customer 20302, both in country 20300.
		for ( int i = 1; i <= 2; i++)
			BillingFixture.executeCommitted("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, COUNTRY_ID) values (2030" + i + ", 2030" + i + ", 'I20 card "
					+ i + "', 20300)");
	}

	@After
	public void removeRows() throws Exception
	{
		// The test's open transaction is ended with false before the nested session it ran in is
		// closed.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		BillingFixture.removeAddedSettings();
		// In LIKE, '_' matches one character, so '% customer 2030_ %' covers the log rows naming
		// 20301 or 20302; rows with CODE 'REJECT' go too, but only from the first matching row's
		// id onward, so REJECT rows logged before these tests stay.
		BillingFixture.executeCommitted("delete from WEBSERVICELOG where WEBSERVICELOG_ID >= (select min(WEBSERVICELOG_ID) from WEBSERVICELOG where MESSAGE like"
				+ " '% customer 2030_ %') and (MESSAGE like '% customer 2030_ %' or CODE = 'REJECT')");
		// Card transactions and card history are deleted before the cards and customers they name,
		// and customers before country 20300, which they refer to.
		BillingFixture.executeCommitted("delete from CREDITCARDTRANSACTION where BILLTOCUSTOMER_LINK_ID in (20301, 20302)");
		BillingFixture.executeCommitted("delete from CUSTOMERCREDITCARDHIST where CUSTOMER_ID in (20301, 20302)");
		BillingFixture.executeCommitted("delete from CUSTOMERCREDITCARD where CUSTOMER_ID in (20301, 20302)");
		BillingFixture.executeCommitted("delete from CUSTOMER where CUSTOMER_ID in (20301, 20302)");
		BillingFixture.executeCommitted("delete from COUNTRY where COUNTRY_ID = 20300");
	}

	/**
	 * Request for one customer whose id and number are both the given value; the zip and business
	 * unit and plant 20300 fit the rows and session of insertRows.
	 */
	private static BillToCustomerDTO billTo(long customer)
	{
		BillToCustomerDTO dto = new BillToCustomerDTO();
		dto.setCustomerID(customer);
		dto.setCustomerNumber(customer);
		dto.setCustomerZipCode("10001");
		dto.setCustomerDefaultBUID(20300);
		dto.setCustInvoiceBUPlantId(20300);
		return dto;
	}

	/**
	 * An AMEX card with track data only; LengthString1 is 8, the length of "I20TRACK". Each call
	 * builds a new card, so a test can change its own copy.
	 */
	private static CustomerCreditCard card()
	{
		CustomerCreditCard card = new CustomerCreditCard();
		card.setCardType(CustomerCreditCard.CardType.AMERICANEXPRESS);
		card.setDataString1("I20TRACK");
		card.setLengthString1(8);
		return card;
	}

	@Test
	public void aNewCardAndATestCardTheGatewayDeclinesAreRecordedAsDeclinedWithTheirLog() throws Exception
	{
		// Neither call switches the gateway to approving; both answers must carry REJECT, and each
		// customer must end up with one card transaction of status 3 and origin 9 whose message
		// starts with the decision, plus one REQUEST log row naming it.
		IBillingMgr billingMgr = Main.getBean(IBillingMgr.class);
		ResponseDTO newCard = billingMgr.processNewCard(billTo(20301), card());
		ResponseDTO testCard = billingMgr.processTestCard(billTo(20302), card());

		assertTrue(newCard.getProcStatusMessage().contains("REJECT"));
		assertTrue(testCard.getProcStatusMessage().contains("REJECT"));
		for ( long customer : new long[] {20301, 20302})
		{
			// selectIDs binds the customer to the ? and the test counts the returned ids.
			assertEquals(1, BillingExportFile.selectIDs("select CREDITCARDTRANSACTION_ID from CREDITCARDTRANSACTION where BILLTOCUSTOMER_LINK_ID = ? and STATUS = 3"
					+ " and ORIGIN = 9 and PROCSTATUSMESSAGE like 'Decision: REJECT%'", customer).size());
			assertEquals(1, BillingExportFile.selectIDs("select WEBSERVICELOG_ID from WEBSERVICELOG where MESSAGE like ?", "REQUEST % customer " + customer + " %")
					.size());
		}
		// the gateway's answer, logged by the SOAP handler, gets the decision and the message
		assertEquals(2, BillingExportFile.selectIDs("select WEBSERVICELOG_ID from WEBSERVICELOG where CODE = 'REJECT' and MESSAGE like 'Decision: REJECT%'"
				+ " and WEBSERVICELOG_ID > (select min(WEBSERVICELOG_ID) from WEBSERVICELOG where MESSAGE like '% customer 20301 %')").size());
		Transaction.end(false);
	}

	@Test
	public void aVisaCardTheGatewayApprovesIsAddedAndLoadsAsAVisaCard() throws Exception
	{
		CustomerCreditCard card = card();
		card.setCardType(CustomerCreditCard.CardType.VISA);
		// Approving is static state of FreedomPayGatewayStandIn shared with later tests, so
		// finally resets it even if processNewCard throws.
		obvatia.stubs.ws.FreedomPayGatewayStandIn.setApproving(true);
		ResponseDTO newCard;
		try
		{
			newCard = Main.getBean(IBillingMgr.class).processNewCard(billTo(20301), card);
		}
		finally
		{
			obvatia.stubs.ws.FreedomPayGatewayStandIn.setApproving(false);
		}
		assertEquals(1, BillingExportFile.selectIDs("select CREDITCARDTRANSACTION_ID from CREDITCARDTRANSACTION where BILLTOCUSTOMER_LINK_ID = 20301 and CARDBRAND = 'VISA'")
				.size());
		// The card in the response has no customer yet; after it is given 20301 and created, a new
		// CustomerCreditCard(20301) is loaded, so the VISA type has to survive the create and load
		// round trip.
		newCard.getCustomerCreditCard().setCustomer(new obvatia.bl.customer.Customer(20301));
		obvatia.dal.customer.IPDCustomerCreditCard cards = Main.getBean(obvatia.dal.customer.IPDCustomerCreditCard.class);
		cards.create(newCard.getCustomerCreditCard());
		CustomerCreditCard loaded = new CustomerCreditCard(20301);
		cards.load(loaded);
		assertEquals(CustomerCreditCard.CardType.VISA, loaded.getCardType());
	}

	@Test
	public void aReplacedCardIsKeptAsTheCustomersHistory() throws Exception
	{
		IBillingMgr billingMgr = Main.getBean(IBillingMgr.class);
		// Customer 20301 starts without history; after its card is created and then stored again
		// with a changed token, 20301 has history while 20302, which has no card, still has none.
		assertFalse(billingMgr.hasCreditCardHistory(20301));
		obvatia.dal.customer.IPDCustomerCreditCard cards = Main.getBean(obvatia.dal.customer.IPDCustomerCreditCard.class);
		CustomerCreditCard card = card();
		card.setCustomer(new obvatia.bl.customer.Customer(20301));
		card.setToken("I20TOKEN1");
		card.setCardExpiryMonth(12);
		card.setCardExpiryYear(2030);
		cards.create(card);

		CustomerCreditCard loaded = new CustomerCreditCard(20301);
		cards.load(loaded);
		assertEquals("I20TOKEN1", loaded.getToken());
		loaded.setToken("I20TOKEN2");
		cards.store(loaded);
		assertTrue(billingMgr.hasCreditCardHistory(20301));
		assertFalse(billingMgr.hasCreditCardHistory(20302));
	}
}
