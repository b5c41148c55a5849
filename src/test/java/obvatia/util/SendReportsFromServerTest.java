/*
 * Tests SendReportsFromServer against a test server started once for the class. The first test
 * checks that a periodical invoice run holds one report parameter row, and that its PDF name
 * depends on the EMAILPDFPREFIX setting. The second test exports a client delivery note and reads
 * the passed parameters back out of the PDF text. Each test exports into its own temporary
 * directory and ends the transaction in finally.
 */
package obvatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.billing.BillingFixture;

public class SendReportsFromServerTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement())
		{
			// The NOT EXISTS guard inserts the setting only when no row with that code exists, so
			// reruns against the same database add no duplicate; the commit keeps it for every
			// test in the class.
			stmt.execute("INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) SELECT 'EMAILPDFPREFIX', '1' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE CODE = 'EMAILPDFPREFIX')");
			con.commit();
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	/**
	 * The invoice ID is 900 plus the invoice number, so 4711 gets ID 5611; the debtor and customer
	 * IDs and the customer number 34 are fixed, and only the debtor number varies.
	 */
	private static InvoiceHeader invoice(long invoiceNumber, long debtorNumber)
	{
		InvoiceHeader ih = new InvoiceHeader(900 + invoiceNumber);
		ih.setInvoiceNumber(invoiceNumber);
		Debtor debtor = new Debtor(800);
		debtor.setNumber(debtorNumber);
		ih.setDebtor(debtor);
		Customer customer = new Customer(801);
		customer.setNumber(34);
		ih.setCustomer(customer);
		return ih;
	}

	@Test
	public void aPeriodicalInvoiceIsExportedAsOnePdfOfDocumentTypeOneWithItsPageCount() throws Exception
	{
		File dir = Files.createTempDirectory("invoices").toFile();
		SendReportsFromServer srs = Main.getBean(SendReportsFromServer.class);
		srs.initialize(dir.getPath(), 1);
		try
		{
			long run = srs.createReportParamForPeriodicalInvoice(555, 2);
			List<ReportParam> rows = Main.getBean(IPDReportParam.class).getReportParams(run);
			assertEquals(1, rows.size());
			assertEquals(555, rows.get(0).getNumberValue());
			assertEquals(2, rows.get(0).getCopyNumber());

			// with EMAILPDFPREFIX the debtor number leads the file name
			String file = srs.exportPeriodicalInvoice(invoice(4711, 12), run, "EN", false);
			assertEquals(new File(dir, "12_1_4711.pdf").getPath(), file);
			assertTrue(new File(file).isFile());
			assertEquals(1, srs.getPageCount());

			// With the prefix turned off the debtor number is dropped, so invoice 4712 for debtor
			// 12 becomes 1_4712.pdf in the same directory.
			srs.setEmailPdfPrefixNeeded(false);
			assertEquals(new File(dir, "1_4712.pdf").getPath(), srs.exportPeriodicalInvoice(invoice(4712, 12), run, "EN", false));
		}
		finally
		{
			// Ending the transaction in finally means a failed assertion still leaves no open
			// transaction behind for the next test.
			Transaction.end(false);
		}
	}

	/** the value the exported report was given for a parameter (the report server's stand-in lists them in the PDF) */
	private static String parameter(File pdf, String name) throws Exception
	{
		// ISO-8859-1 maps each byte to exactly one char, so binary parts of the PDF cannot break
		// decoding and string indexes match byte offsets.
		String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		String line = "(" + name + " = ";
		int at = text.indexOf(line);
		assertTrue(name + " is passed", at >= 0);
		// The value runs from just after "(NAME = " to the first ") Tj" that follows it, so "(X =
		// 42) Tj" yields "42".
		return text.substring(at + line.length(), text.indexOf(") Tj", at));
	}

	@Test
	public void aClientDeliveryNoteIsExportedWithADeliveryDateRangeThatHoldsItsDeliveryDate() throws Exception
	{
		File dir = Files.createTempDirectory("clientnotes").toFile();
		SendReportsFromServer srs = Main.getBean(SendReportsFromServer.class);
		srs.initialize(dir.getPath(), 1);
		Date deliveryDate = Date.valueOf("2026-03-04");
		// The anonymous subclass returns the customer, delivery date and process business unit
		// directly, instead of what the base class would return.
		ClientDeliveryNote note = new ClientDeliveryNote(46301)
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Customer getCustomer()
			{
				return new Customer(46302);
			}

			@Override
			public Date getDeliveryDate()
			{
				return deliveryDate;
			}

			@Override
			public BusinessUnit getProcessBU()
			{
				return new BusinessUnit(46303);
			}
		};
		File pdf = new File(dir, "client46301.pdf");
		try
		{
			srs.exportClientDeliveryNote(note, "client46301");
			assertTrue(pdf.isFile());
			assertEquals(String.valueOf(note.getID()), parameter(pdf, "{?PARAM_CLIENTDELIVERYNOTE_ID}"));
			Date from = Date.valueOf(parameter(pdf, "{?PARAM_FROM_DELIVERYDATE}"));
			Date to = Date.valueOf(parameter(pdf, "{?PARAM_TO_DELIVERYDATE}"));
			// The range need not equal the delivery date; the test only requires that from is not
			// after it and to is not before it.
			assertTrue("the range starts after the delivery date, on " + from, !from.after(deliveryDate));
			assertTrue("the range ends before the delivery date, on " + to, !to.before(deliveryDate));
		}
		finally
		{
			Transaction.end(false);
			// The run ID can only be read back from the PDF, and the guard skips the cleanup when
			// no PDF was written, since parameter would then fail.
			if (pdf.isFile())
				BillingFixture.executeCommitted("delete from REPORTPARAM where REPORTPARAM_ID = " + parameter(pdf, "{?PARAM_REPORT_RUN_ID}"));
		}
	}
}
