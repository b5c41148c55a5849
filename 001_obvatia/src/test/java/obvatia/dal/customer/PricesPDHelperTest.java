package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PricesPDHelperTest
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
	public void theLinePriceForADateIsTheOneWithTheLatestStartDateOnOrBeforeIt() throws Exception
	{
		PricesPDHelper helper = Main.getBean(PricesPDHelper.class);
		EmblemTemplateLine line = new EmblemTemplateLine(9301);
		helper.saveAllCustomerPrices(7, line, new ArrayList<GenericPrice>(Arrays.asList(
				new EmblemTemplateLinePrice(-1, 2.5, Date.valueOf("2026-01-01"), line, 'I'),
				new EmblemTemplateLinePrice(-1, 3.0, Date.valueOf("2026-07-01"), line, 'I'))));
		helper.saveAllCustomerPrices(4, line, new ArrayList<GenericPrice>(Arrays.asList(
				new EmblemTemplateLinePrice(-1, 9.0, Date.valueOf("2026-03-01"), line, 'I'))));

		assertEquals(2.5, helper.findPrice(7, line, Date.valueOf("2026-06-30"), false).getPrice(), 0);
		assertEquals(3.0, helper.findPrice(7, line, Date.valueOf("2026-07-01"), false).getPrice(), 0);
		assertNull(helper.findPrice(7, line, Date.valueOf("2025-12-31"), false));
		assertEquals(3.0, helper.findPrice(7, line, null, false).getPrice(), 0);
		// the sales prices (type 4) are kept apart from the emblem prices (type 7)
		assertEquals(9.0, helper.findPrice(4, line, Date.valueOf("2026-06-30"), false).getPrice(), 0);

		// a price flagged 'D' is deleted, one flagged 'U' rewritten
		ArrayList<GenericPrice> prices = helper.getAllCustomerPrices(7, line);
		assertEquals(2, prices.size());
		prices.get(0).setDbFlag('U');
		prices.get(0).setPrice(2.75);
		prices.get(1).setDbFlag('D');
		helper.saveAllCustomerPrices(7, line, prices);
		assertEquals(1, prices.size());
		assertEquals(2.75, helper.findPrice(7, line, Date.valueOf("2026-08-01"), false).getPrice(), 0);
	}
}
