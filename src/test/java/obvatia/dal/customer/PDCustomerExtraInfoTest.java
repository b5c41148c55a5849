/*
 * Checks the customer extra info delegate's merchandise buyout flag and the extra info delegate
 * for product lists per customer. Before each test a nested session with language 1 and system
 * user profile 7 is started. After each test the transaction is ended with false, and then the
 * nested session is ended.
 */
package obvatia.dal.customer;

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
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PLPCExtraInfo;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDCustomerExtraInfoTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void theMerchandiseBuyoutFlagIsKeptPerCustomer() throws Exception
	{
		IPDCustomerExtraInfo pd = Main.getBean(IPDCustomerExtraInfo.class);
		// Customer 9701 has no extra info row yet, so the flag reads false.
		assertFalse(pd.isCustomerUsingMerchandiseBuyoutCharge(9701));
		// no extra info yet: it is made
		pd.setMBYOCustomerExtraInfoDetails(9701, true);
		assertTrue(pd.isCustomerUsingMerchandiseBuyoutCharge(9701));
		CustomerExtraInfo info = new CustomerExtraInfo(9701);
		pd.loadInfo(info);
		assertTrue(info.isMerchandiseBuyoutCharge());
		info.setStoreNumber("S12");
		pd.store(info);
		// Setting the flag to false on the existing row keeps the store number S12 that was stored
		// just before.
		pd.setMBYOCustomerExtraInfoDetails(9701, false);
		CustomerExtraInfo reloaded = new CustomerExtraInfo(9701);
		pd.loadInfo(reloaded);
		assertFalse(reloaded.isMerchandiseBuyoutCharge());
		assertEquals("S12", reloaded.getStoreNumber());
	}

	@Test
	public void aProductsExtraInfoIsStoredUnderItsId() throws Exception
	{
		IPDPLPCExtraInfo pd = Main.getBean(IPDPLPCExtraInfo.class);
		assertFalse(pd.existsPLPCExtraInfo(9702));
		PLPCExtraInfo info = new PLPCExtraInfo(9702);
		info.setSpecificBulkPackingType(3);
		// The extra info is created under the id given to its constructor, which the existence
		// check and the load then use.
		pd.create(info);
		assertTrue(pd.existsPLPCExtraInfo(9702));
		PLPCExtraInfo loaded = new PLPCExtraInfo(9702);
		pd.loadWithNotWriteToLog(loaded);
		assertEquals(3, loaded.getSpecificBulkPackingType());
	}
}
