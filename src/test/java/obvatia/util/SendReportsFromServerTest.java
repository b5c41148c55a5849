package obvatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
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
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDReportParam;

public class SendReportsFromServerTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement())
		{
			// Inserted only when absent, because StartedProgramTest may have put the row there
			// already.
			stmt.execute("INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) SELECT 'EMAILPDFPREFIX', '1' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE CODE = 'EMAILPDFPREFIX')");
			con.commit();
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	private static InvoiceHeader invoice(long invoiceNumber, long debtorNumber)
	{
		// The id is 900 plus the number, so invoice 4711 gets id 4811; debtor 800 and customer 801
		// are the same for every invoice.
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
		// Files are written into the temporary folder.
		srs.initialize(dir.getPath(), 1);
		try
		{
			// One parameter row for the run: number 555, copy 2.
			long run = srs.createReportParamForPeriodicalInvoice(555, 2);
			List<ReportParam> rows = Main.getBean(IPDReportParam.class).getReportParams(run);
			assertEquals(1, rows.size());
			assertEquals(555, rows.get(0).getNumberValue());
			assertEquals(2, rows.get(0).getCopyNumber());

			// with EMAILPDFPREFIX the debtor number leads the file name
			String file = srs.exportPeriodicalInvoice(invoice(4711, 12), run, "EN", false);
			// The name is debtor_documentType_invoice: debtor 12, type 1, invoice 4711.
			assertEquals(new File(dir, "12_1_4711.pdf").getPath(), file);
			assertTrue(new File(file).isFile());
			assertEquals(1, srs.getPageCount());

			srs.setEmailPdfPrefixNeeded(false);
			// Without the prefix only documentType_invoice is left.
			assertEquals(new File(dir, "1_4712.pdf").getPath(), srs.exportPeriodicalInvoice(invoice(4712, 12), run, "EN", false));
		}
		finally
		{
			// Ends whatever transaction the export left on the thread, also when an assert fails.
			Transaction.end(false);
		}
	}
}
