/*
 * Checks that an invoice line type's purchase order check round-trips between the bean's boolean
 * and the table's Y/N column. A committed row with 'N' loads as false; after setting true, saving
 * with genericUpdate and committing, the column reads 'Y' and the type loads as true. The class
 * setup and per-test nested session follow the other invoicing tests.
 */
package obvatia.bl.invgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.Transaction;

/** An invoice line type's purchase order check, kept as the Y/N flag that the invoice line statements compare. */
public class InvoiceLineTypePOCheckTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		InvoicingFixture.make();
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		InvoicingFixture.removeSettings();
	}

	@Before
	public void startSession()
	{
		InvoicingFixture.startSession();
	}

	@After
	public void endSession()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void thePurchaseOrderCheckIsStoredAndReadAsAFlag() throws Exception
	{
		// Written committed on a separate connection, so the manager's read in the session
		// transaction sees it; this row is never deleted.
		InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE, INCLUDEPOCHECK, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (19751, 19751, 'I19B', 0, 'N', 5, TIMESTAMP '2026-01-01 00:00:00')");
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		InvoiceLineType lineType = billingMgr.getInvoiceLineTypeForType(19751);
		assertFalse(lineType.isIncludePOCheck());

		lineType.setIncludePOCheck(true);
		billingMgr.genericUpdate(lineType);
		// The session transaction must be committed here, because InvoicingFixture.select reads on
		// its own connection and sees only committed rows.
		Transaction.end(true);

		assertEquals("Y", InvoicingFixture.select("select INCLUDEPOCHECK from INVOICELINETYPE where INVOICELINETYPE_ID = 19751"));
		// Reloading through the manager checks the read path from 'Y' back to true, as the assert
		// above checked the write path.
		assertTrue(billingMgr.getInvoiceLineTypeForType(19751).isIncludePOCheck());
	}
}
