/*
 * Checks that a default wearer price created through the bean is the only one listed for its
 * wearer function, with its ID and price intact. Each test runs in a nested session, and the
 * transaction is ended with false before the session closes.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDDefaultWearerPriceTest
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
	public void aPriceCreatedForAWearerFunctionIsListedForIt() throws Exception
	{
		DefaultWearerPrice price = new DefaultWearerPrice();
		price.setWearerFunction(new WearerFunction(48230));
		price.setStartDate(Date.valueOf("2026-03-01"));
		price.setPrice(12.5);
		IPDDefaultWearerPrice pd = Main.getBean(IPDDefaultWearerPrice.class);
		// create returns the generated ID; the listing below must carry the same one.
		long id = pd.create(price);

		List<DefaultWearerPrice> prices = pd.loadAll(48230);
		assertEquals(1, prices.size());
		assertEquals(id, prices.get(0).getID());
		// The price is a double, so it is compared within 0.001.
		assertEquals(12.5, prices.get(0).getPrice(), 0.001);
	}
}
