/*
 * Creates a customer-owned standard location for a product and checks it in two ways: through the
 * bean's ownership check on location, product and customer, and by loading a fresh object by ID.
 * Tests run in a nested session, and teardown ends the transaction with false before closing it.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StandardLocationPerProduct;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDStandardLocationPerProductTest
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
	public void aCustomerOwnedLocationOfAProductIsFoundForTheProductAndCustomer() throws Exception
	{
		StandardLocationPerProduct slpp = new StandardLocationPerProduct();
		slpp.setStockRoomLocation(new StockRoomLocation(48220));
		slpp.setProduct(new Product(48221));
		slpp.setCustomer(new Customer(48222));
		slpp.setCustomerOwned(true);
		IPDStandardLocationPerProduct pd = Main.getBean(IPDStandardLocationPerProduct.class);
		long id = pd.create(slpp);

		// The arguments are location, product and customer, in that order, matching the values set
		// above.
		assertTrue(pd.isProductFromCustomerOwnedLocation(48220, 48221, 48222));
		// A new object holding only the ID is filled by loadInfo, so the checks below show that
		// the product, customer and ownership flag were stored.
		StandardLocationPerProduct copy = new StandardLocationPerProduct(id);
		pd.loadInfo(copy);
		assertEquals(48221, copy.getProduct().getID());
		assertEquals(48222, copy.getCustomer().getID());
		assertTrue(copy.isCustomerOwned());
	}
}
