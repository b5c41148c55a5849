/*
 * Cancels a loss charge through the billing manager and checks how the flagged garments of wearer
 * inventory 561001 are written off. Setup adds an invoice line and two uncharged garments that
 * carry the same flag, one in the plant and one at the customer. The test cancels with a monitor
 * DTO whose ID and invoice line are both 561001, then reads each garment back as one concatenated
 * string.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.dto.billing.DTOLossChargesMonitor;

/** Cancelling a loss charge writes off the flagged garments of the wearer inventory; the rows are committed and removed again. */
public class LossChargesTest
{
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
		ServerSessionMgr.startNestedSession(session);
		// The DTO's invoice line, expected afterwards as each garment's loss-charge invoice line.
		BillingFixture.executeCommitted("insert into INVOICELINE (INVOICELINE_ID) values (561001)");
		// a flagged item in the plant (stay 1/30) and one at the customer (stay 1/20), both in circulation
		BillingFixture.executeCommitted("insert into UNIQUEITEM (UNIQUEITEM_ID, STATUS_ID, STAY_ID, CUSTOMEROWNED) values (561001, 120, 210, 'N'), (561002, 120, 202, 'N')");
		BillingFixture.executeCommitted("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, CHARGEDFORLOSS) values (561001, 561001, 'N'), (561002, 561001, 'N')");
		BillingFixture.executeCommitted("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID) values (561001, 561001), (561002, 561001)");
	}

	@After
	public void removeRows() throws Exception
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		// Child tables go first: flags and non-pool rows before UNIQUEITEM, over the 561000 to
		// 561099 range.
		for (String table : new String[] { "UNIQUEITEMFLAG", "UNIQUEITEMNONPOOL", "UNIQUEITEM" })
			BillingFixture.executeCommitted("delete from " + table + " where UNIQUEITEM_ID between 561000 and 561099");
		BillingFixture.executeCommitted("delete from INVOICELINE where INVOICELINE_ID between 561000 and 561099");
	}

	@Test
	public void flaggedUniqueItemsAreChargedAndRaggedOrCustomerOwned() throws Exception
	{
		DTOLossChargesMonitor dto = new DTOLossChargesMonitor();
		dto.setID(561001);
		dto.setInvoiceLineID(561001);
		Main.getBean(BillingMgr.class).cancelLossCharges(Arrays.asList(dto));

		assertEquals(Arrays.asList("561001 Y 561001 123 N", "561002 Y 561001 120 Y"), BillingFixture.queryCommitted("select UIN.UNIQUEITEM_ID || ' ' || UIN.CHARGEDFORLOSS || ' ' "
				+ "|| UIN.LOSSCHARGEINVOICELINE_ID || ' ' || UI.STATUS_ID || ' ' || UI.CUSTOMEROWNED from UNIQUEITEMNONPOOL UIN, UNIQUEITEM UI "
				+ "where UI.UNIQUEITEM_ID = UIN.UNIQUEITEM_ID and UIN.WEARERINVENTORY_ID = 561001 order by UIN.UNIQUEITEM_ID"));
	}
}
