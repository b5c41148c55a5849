/*
 * Sets up committed rows for one plant, device, driver, route control and a customer's stop, with
 * five AR transactions for that customer. It then exports the device's routes and checks the
 * stop's last payment and aging. The export runs on the web service bean after a validateRequest
 * call that is expected to be refused, with versionPDA set directly by the test. Each test runs in
 * a nested English session, which is closed after its transaction ends.
 */
package obvatia.bl.webservices.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.StopDataDTO;
import obvatia.exceptions.WebServicesException;

/**
 * Behind the module gate, as the download runs it for a route assistant before version 800: a stop's last payment is the
 * customer's latest cash payment (a credit AR transaction of type number 5), not another credit; its aging holds its open
 * items, without those consolidated in another.
 */
public class RouteAssistantLastPaymentTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		// The server must be up before BillingFixture and execute can reach the database; execute
		// commits, so these rows outlive each test's transaction.
		ServerForTests.start();
		// the routes of the device are read as the SETTLEMENTACTIVE setting says
		BillingFixture.setting("SETTLEMENTACTIVE", "N");
		BillingFixture.setting("ARAGINGMETHOD", "1");
		// Payments 20930 (40 on 02-10) and 20931 (60 on 02-20) are of type 20920, number 5. 20932
		// (99 on 02-25) is later but of type 20921, number 4, so the expected last payment is 60
		// on 2026-02-20, not 99.
		RouteAssistantMobileWSTest.execute("INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (20900, 'I20BP', 'Last payment plant')",
				"INSERT INTO MOBILEDEVICE (MOBILEDEVICE_ID, PLANT_ID, CODE) VALUES (20901, 20900, 'I20BPDA')",
				"INSERT INTO EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, PLANT_ID, MOBILEDEVICE_ID) VALUES (20902, 20902, 'Payment driver', 20900, 20901)",
				"INSERT INTO TRUCK (TRUCK_ID, PLANT_ID, CODE, DESCRIPTION) VALUES (20903, 20900, 'I20BT', 'Truck')",
				"INSERT INTO ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION) VALUES (20904, 20900, 20904, 'Route I20B')",
				"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVERNUMBER, TRUCKCODE, POCKETPCSTATUS, SETTLEMENTSTATUS, DRIVINGDATE, ORIGINALDRIVINGDATE)"
						+ " VALUES (20905, 20904, 20900, 20902, 'I20BT', 3, 1, DATE '2026-03-02', DATE '2026-03-02')",
				"INSERT INTO ADDRESS (ADDRESS_ID, STREET, CITY) VALUES (20912, 'Main street 1', 'Springfield')",
				"INSERT INTO COUNTRY (COUNTRY_ID, CODE) VALUES (20913, 'I20B')",
				"INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CUSTOMERTYPE, VISITADDRESS_ID, COUNTRY_ID) VALUES (20910, 20910, 'I20B paying customer', 1, 20912, 20913)",
				"INSERT INTO STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS) VALUES (20911, 20905, 20910, 1, 0)",
				"INSERT INTO ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) VALUES (20920, 'C', 5)",
				"INSERT INTO ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) VALUES (20921, 'C', 4)",
				"INSERT INTO ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, ARTRANSACTIONTYPE_ID, DEBITCREDIT, AMOUNT, ISOPEN_YN)"
						+ " VALUES (20930, DATE '2026-02-10', 20910, 20920, 'C', 40, 'N')",
				"INSERT INTO ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, ARTRANSACTIONTYPE_ID, DEBITCREDIT, AMOUNT, ISOPEN_YN)"
						+ " VALUES (20931, DATE '2026-02-20', 20910, 20920, 'C', 60, 'N')",
				// a later credit that is no cash payment
				"INSERT INTO ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, ARTRANSACTIONTYPE_ID, DEBITCREDIT, AMOUNT, ISOPEN_YN)"
						+ " VALUES (20932, DATE '2026-02-25', 20910, 20921, 'C', 99, 'N')",
				// the open invoice the customer owes, and an invoice of it consolidated in it (aged as the consolidated one)
				"INSERT INTO ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, DEBITCREDIT, AMOUNT, TOTALAPPLIEDAMOUNT, ISOPEN_YN, PARENTARTRANSACTION_ID)"
						+ " VALUES (20933, DATE '2026-03-01', 20910, 'D', 80, 0, 'Y', 20933)",
				"INSERT INTO ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, DEBITCREDIT, AMOUNT, TOTALAPPLIEDAMOUNT, ISOPEN_YN, PARENTARTRANSACTION_ID)"
						+ " VALUES (20934, DATE '2026-03-01', 20910, 'D', 30, 0, 'Y', 20933)");
	}

	@AfterClass
	public static void removeSetting() throws Exception
	{
		// Takes out the settings added through BillingFixture.setting in startServer.
		BillingFixture.removeAddedSettings();
	}

	@Before
	public void startSession()
	{
		Language language = new Language(1);
		language.setCode("EN");
		Session session = new Session();
		session.setCurrentLanguage(language);
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endSession()
	{
		// The test's transaction is ended first, then the nested session opened in startSession is
		// left.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void aStopsLastPaymentIsTheCustomersLatestCashPayment() throws Exception
	{
		RouteAssistantMobileWS ws = RouteAssistantContactsTest.target(Main.getBean(RouteAssistantMobileWS.class));
		// The call is expected to throw ERR_LOGIN_011; the AssertionError from fail is no
		// WebServicesException, so it escapes the catch if the call returns.
		try
		{
			ws.validateRequest("I20BP", "I20BPDA", "I20BDRIVER", "downloadAllData");
			fail("the route assistant's module is not licensed");
		}
		catch ( WebServicesException e)
		{
			assertEquals("ERR_LOGIN_011", e.getErrorCode());
		}
		// Set by the test rather than by a passed validation, so exportAllRoutesData runs as for a
		// device version 700, under the 800 the class is about.
		ws.versionPDA = "700";

		// An empty device DTO is passed; the single route and its first stop are expected to be
		// route control 20905 and stop 20911 of the fixture.
		List<RouteDTO> routes = ws.exportAllRoutesData(new MobileDeviceDataDTO());
		assertEquals(1, routes.size());
		StopDataDTO stopData = routes.get(0).getStopList().get(0).getStopData();
		assertEquals(60.0, stopData.getLastPaymentAmount(), 0.001);
		// The date comes back as a yyyyMMdd number, here 20260220 for the payment of 60.
		assertEquals(20260220L, stopData.getLastPaymentDate());
		// Only 20933's 80 counts across the five buckets: 20934 (30) names 20933 as its parent, so
		// it is held in 20933 and not aged again; counting it too would give 110.
		assertEquals(80.0, stopData.getAgingCurent() + stopData.getAging30() + stopData.getAging60() + stopData.getAging90() + stopData.getAging120(), 0.001);
	}
}
