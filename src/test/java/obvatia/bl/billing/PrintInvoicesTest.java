package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

/** The invoices are printed to a text file in the PDF export folder (PDFEXPORTPATH, a folder of the test's own). */
public class PrintInvoicesTest
{
	/**
	 * Created once for the class. Each print call is expected to leave exactly one "Invoices_"
	 * file here, so every test deletes the one it made.
	 */
	private static File folder;
	/**
	 * PDFEXPORTPATH as it stood before each test, or null when there was no such row. It is
	 * written back in removeRows.
	 */
	private static String previousFolder;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		folder = Files.createTempDirectory("i20print").toFile();
	}

	@Before
	public void insertRows() throws Exception
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		ServerSessionMgr.startNestedSession(session);
		// the folder of the test's own, whatever the setting was (restored after)
		previousFolder = settingValue("PDFEXPORTPATH");
		// Ends the transaction the read above ran in, without committing, before the setting is
		// written with committed statements.
		Transaction.end(false);
		BillingFixture.setting("PDFEXPORTPATH", folder.getAbsolutePath());
		// The committed update also points a PDFEXPORTPATH row that was already there at the
		// folder, so both ways lead to the same path.
		BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + folder.getAbsolutePath() + "' where CODE = 'PDFEXPORTPATH'");
		BillingFixture.setting("BILLINGTAB", "0");
		// Customers 20501 and 20502 with 2 and 3 invoice copies, and invoices 20511 and 20512 with
		// one line each: 5 × 2.5 = 12.5 and 10 × 2.5 = 25.
		for ( int i = 1; i <= 2; i++)
		{
			BillingExportFile.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, INVOICECOPIES) values (?, ?, ?, ?)", 20500L + i, 20500L + i, "I20 PRINTED " + i,
					i + 1);
			BillingExportFile.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID,"
					+ " PAYTHISAMOUNT) values (?, ?, 1, DATE '2026-03-01', ?, ?, ?)", 20510L + i, 20510L + i, 20500L + i, 20500L + i, 12.5 * i);
			BillingExportFile.update("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, CODE, DESCRIPTION, BILLEDQTY, PRICE, AMOUNT, EXTEND)"
					+ " values (?, ?, 1, ?, 'I20 towels', ?, 2.5, ?, 'Y')", 20520L + i, 20510L + i, "I20L" + i, 5.0 * i, 12.5 * i);
			BillingExportFile.update("insert into INVOICELINEVARIOUS (INVOICELINE_ID) values (?)", 20520L + i);
		}
		// a customer with a billing info and no invoice copies, whose invoice has the lowest number
		BillingExportFile.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, INVOICECOPIES) values (20503, 20503, 'I20 PRINTED 3', 0)");
		BillingExportFile.update("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PRINTINVOICE) values (20503, '1')");
		// This invoice has no PAYTHISAMOUNT and no lines. Asked for among the others, it shows the
		// print order follows the customer, not the invoice number.
		BillingExportFile.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID)"
				+ " values (20510, 20510, 1, DATE '2026-03-01', 20503, 20503)");
	}

	@After
	public void removeRows() throws Exception
	{
		// Ends without committing, which drops the rows insertRows added, before the committed
		// restore below.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		BillingFixture.removeAddedSettings();
		// Null means there was no PDFEXPORTPATH row before the test, so there is nothing to write
		// back.
		if ( previousFolder != null )
			BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + previousFolder + "' where CODE = 'PDFEXPORTPATH'");
	}

	private static String settingValue(String code) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select SETTINGVALUE from SYSTEMSETTING where CODE = ?"))
		{
			stmt.setString(1, code);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@Test
	public void eachInvoiceIsPrintedWithItsCustomerAndLinesSortedByCustomer() throws Exception
	{
		// Asked for in the order 20512, 20510, 20511 and printed by customer: 20511 (20501), 20512
		// (20502), then 20510 (20503), although 20510 has the lowest number.
		Main.getBean(BillingMgr.class).printInvoices(null, new ArrayList<>(Arrays.asList(20512L, 20510L, 20511L)), true, true);

		File[] files = folder.listFiles((dir, name) -> name.startsWith("Invoices_"));
		assertEquals(1, files.length);
		List<String> rows = Files.readAllLines(files[0].toPath());
		String text = String.join("\n", rows);
		assertTrue(text, text.indexOf("INVOICE 20511") < text.indexOf("INVOICE 20512") && text.indexOf("INVOICE 20512") < text.indexOf("INVOICE 20510"));
		assertTrue(text, text.contains("CUSTOMER 20501  I20 PRINTED 1"));
		assertTrue(text, text.contains("CUSTOMER 20502  I20 PRINTED 2"));
		assertTrue(text, text.contains("I20L1"));
		assertTrue(text, text.contains("I20L2"));
		files[0].delete();
	}

	@Test
	public void anInvoiceNumberThatIsNotThereIsLeftOut() throws Exception
	{
		Main.getBean(BillingMgr.class).printInvoices(null, new ArrayList<>(Arrays.asList(20599L, 20511L)), false, false);

		File[] files = folder.listFiles((dir, name) -> name.startsWith("Invoices_"));
		assertEquals(1, files.length);
		String text = String.join("\n", Files.readAllLines(files[0].toPath()));
		// Deleted before the assertions, so a failing one leaves no file behind for the next
		// test's count.
		files[0].delete();
		assertTrue(text, text.contains("INVOICE 20511"));
		assertTrue(text, !text.contains("INVOICE 20599"));
	}

	@Test
	public void aPrintedInvoiceIsLoadedWithItsPrintDate() throws Exception
	{
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		// Writes today's print date. The finally below removes the INVOICEPRINT row with a
		// committed delete rather than leaving it to the rollback.
		billingMgr.updatePrintDate(new ArrayList<>(Arrays.asList(new InvoiceHeader(20511))), true);
		try
		{
			InvoiceHeader invoice = billingMgr.loadPrintDate(new ArrayList<>(Arrays.asList(new InvoiceHeader(20511)))).get(0);
			// the client reads the field (the class has no getter for it)
			java.lang.reflect.Field printDate = InvoiceHeader.class.getDeclaredField("externalPrintDate");
			printDate.setAccessible(true);
			// LocalDate.toString gives yyyy-mm-dd, e.g. 2026-03-01. A field that was not loaded
			// would read "null" here.
			assertEquals(java.time.LocalDate.now().toString(), String.valueOf(printDate.get(invoice)));
		}
		finally
		{
			BillingFixture.executeCommitted("delete from INVOICEPRINT where INVOICEHEADER_ID = 20511");
		}
	}

	@Test
	public void theChildInvoicesOfAConsolidatedInvoiceAreListedForItsPrintJob() throws Exception
	{
		// Not committed, so the rollback in removeRows takes the parent links away again.
		BillingExportFile.update("update INVOICEHEADER set PARENTINVOICEHEADER_ID = 20510 where INVOICEHEADER_ID in (20511, 20512)");
		List<?> children = Main.getBean(BillingMgr.class).getChildInvoicesForPrintInvoiceJob(20510);
		assertEquals(2, children.size());
		// Of the two children the lower number, 20511, is expected first.
		assertEquals(20511, ((InvoiceHeader) children.get(0)).getInvoiceNumber());
		assertEquals(java.sql.Date.valueOf("2026-03-01"), ((InvoiceHeader) children.get(0)).getInvoiceDate());
	}

	@Test
	public void theFirstInvoiceDateIsAnsweredFromTheInvoicesDateColumn() throws Exception
	{
		// the DATE column comes back as a timestamp; the client gets the day as yyyymmdd
		assertTrue(Main.getBean(BillingMgr.class).getMinInvoiceDate() > 19000101);
	}

	@Test
	public void theReportOfDirectlyPrintedInvoicesHasAnEntryPerCopyOfEachInvoice() throws Exception
	{
		List<obvatia.bl.applicationaccess.ReportParam> parameters = Main.getBean(BillingMgr.class).paramReportsPrintDirectInvoice(new ArrayList<>(Arrays.asList(20511L, 20512L,
				20510L)), true, true, 0, false);

		// the customers' invoice copies: 2 and 3; the third customer's invoice, without copies, is not printed
		assertEquals(5, parameters.size());
	}
}
