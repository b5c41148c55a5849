/*
 * Creates an exchange cart replacement through the bean and reads it back three ways: its ID and
 * its exchange cart by container, and its container by ID. No session is started here; only the
 * transaction is ended after the test.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.ExchangeCartReplacement;
import obvatia.dal.Transaction;

public class PDExchangeCartReplacementTest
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

	@Test
	public void aCreatedReplacementIsFoundByItsContainer() throws Exception
	{
		IPDExchangeCartReplacement pd = Main.getBean(IPDExchangeCartReplacement.class);
		ExchangeCartReplacement replacement = new ExchangeCartReplacement();
		replacement.setContainer(new Container(48810));
		replacement.setExchangeCart(new ExchangeCart(48811));
		// create returns the new row's ID, which the lookups below are compared against.
		long id = pd.create(replacement);
		assertEquals(id, pd.getExchangeCartReplacementID(48810, -1));
		assertEquals(48811, pd.getExchangeCartReplacement(48810, -1));
		ExchangeCartReplacement loaded = new ExchangeCartReplacement(id);
		pd.loadInfo(loaded);
		assertEquals(48810, loaded.getContainer().getID());
	}
}
