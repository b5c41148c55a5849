/*
 * Drives the billing exports of BillingMgr against committed rows and reads back the files they
 * write. Before each test, the export path settings are pointed at a temporary folder, and two
 * customers are committed, the second on the first's master account. Each customer gets an invoice
 * and an AR transaction, with ids derived from the loop counter. The tests run the exports and
 * check the folder's files and the committed marks. After each test, removeRows deletes every
 * committed row any test may have added, writes back the saved folder settings and empties the
 * folder. Because the rows are committed, the cleanup must run fully or later runs meet duplicate
 * keys.
 */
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
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.util.SelectionCriteria;

/**
 * The exports whose entry takes the rows to export: OIOUBL invoices (the selected ones) and the PocWin4 customers (without its invoices,
 * which take every AR transaction not exported yet), the CSV invoice appendixes of invoices as the program loads them, into a folder of the test's own.
 * Committed rows removed again.
 */
public class InvoiceExportsTest
{
	/**
	 * One temporary folder is shared by all tests in the class. removeRows empties it after each
	 * test, but the folder itself is kept.
	 */
	private static File folder;
	/**
	 * The three path values are saved in insertRows so removeRows can write them back. A value
	 * stays null when the setting row is missing, and is then not restored.
	 */
	private static String previousFolder;
	private static String previousFinanceFolder;
	private static String previousPdfFolder;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		folder = Files.createTempDirectory("i20cexport").toFile();
	}

	@Before
	public void insertRows() throws Exception
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		BusinessUnit businessUnit = new BusinessUnit(20480);
		businessUnit.setPlant(new Plant(20480));
		session.setBusinessUnit(businessUnit);
		ServerSessionMgr.startNestedSession(session);
		// Read on the test transaction's connection, which is ended just below before any
		// committed writes start.
		previousFolder = settingValue("OIOUBLEXPORTPATH");
		previousFinanceFolder = settingValue("FINEXPORTDIRECTORY");
		previousPdfFolder = settingValue("PDFEXPORTPATH");
		Transaction.end(false);
		// For each of these three paths, the committed update also overwrites the existing
		// SYSTEMSETTING row, and that is the change removeRows reverses with the saved value.
		BillingFixture.setting("OIOUBLEXPORTPATH", folder.getAbsolutePath());
		BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + folder.getAbsolutePath() + "' where CODE = 'OIOUBLEXPORTPATH'");
		BillingFixture.setting("FINEXPORTDIRECTORY", folder.getAbsolutePath());
		BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + folder.getAbsolutePath() + "' where CODE = 'FINEXPORTDIRECTORY'");
		BillingFixture.setting("PDFEXPORTPATH", folder.getAbsolutePath());
		BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + folder.getAbsolutePath() + "' where CODE = 'PDFEXPORTPATH'");
		// These paths are set only through setting(), so removeAddedSettings is their only
		// cleanup.
		BillingFixture.setting("BOOKKEEPINGEXPORTPATH", folder.getAbsolutePath());
		for ( String code : Arrays.asList("ROTAFORMEXPORTPATH", "AVENANCEEXPORTPATH", "EDIEXPORTPATH"))
			BillingFixture.setting(code, folder.getAbsolutePath());
		// Type number 77 and debit code D reappear as fields of the bookkeeping export's lines.
		BillingFixture.executeCommitted("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) values (20489, 'D', 77)");
		BillingFixture.executeCommitted("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, PLANT_ID) values (20480, 'I29', 20480)");
		BillingFixture.executeCommitted("insert into CURRENCY (CURRENCY_ID, CODE) values (20480, 'I29')");
		// Ids are built by concatenation. For i = 2 this gives customer 20482 on master account
		// 20481, and invoice 20492 dated the second day. The invoice has 20 excluding VAT and 24
		// to pay, and transaction 20982 has amount 24 and EXPORTSTATUS 8.
		for ( int i = 1; i <= 2; i++)
		{
			// customer 2 belongs to customer 1's master account; both take their invoices by EDI (method 7)
			BillingFixture.executeCommitted("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, EDIMETHOD) values (2048" + i + ", 2048" + i
					+ ", 'I20C exported " + i + "', " + (i == 2 ? "20481" : "null") + ", 7)");
			BillingFixture.executeCommitted("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (2048" + i + ", 2048" + i + ", 2048" + i
					+ ", 'I20C exported " + i + "')");
			BillingFixture.executeCommitted("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, DELTOCUSTOMER_LINK_ID,"
					+ " BILLTOCUSTOMER_LINK_ID, STATUS_ID, FINALIZATIONTIMESTAMP, INVOICEBUSINESSUNIT_ID, CURRENCY_ID, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT) values (2049" + i
					+ ", 2049" + i + ", 1, DATE '2026-04-0" + i + "', 2048" + i + ", 2048" + i + ", 106, DATE '2026-04-03', 20480, 20480, " + 10 * i + ", " + 12 * i + ")");
			BillingFixture.executeCommitted("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONTYPE_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, DEBITCREDIT,"
					+ " AMOUNT, EXPORTSTATUS) values (2098" + i + ", 20489, DATE '2026-04-0" + i + "', 2048" + i + ", 'D', " + 12 * i + ", 8)");
		}
	}

	@After
	public void removeRows() throws Exception
	{
		// The nested session ends first, then the committed rows are deleted. Child rows such as
		// line products, invoice lines and AR transactions go before the line type, invoice
		// headers, transaction type and customers they refer to. Rows added only by single tests,
		// such as the packing note, employee, user and client, are deleted even when that test did
		// not run.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		BillingFixture.executeCommitted("delete from INVOICEOIOUBL where INVOICEHEADER_ID in (20491, 20492)");
		// Besides the two invoices, every export row with system ACCPAC is removed.
		BillingFixture.executeCommitted("delete from INVOICEEXPORT where INVOICEHEADER_ID in (20491, 20492) or EXPORTSYSTEM = 'ACCPAC'");
		BillingFixture.executeCommitted("delete from INVOICEHEADERTAXEXPORT where INVOICEHEADER_ID in (20491, 20492)");
		BillingFixture.executeCommitted("delete from CUSTOMEREXPORT where CUSTOMER_ID in (20481, 20482)");
		BillingFixture.executeCommitted("delete from PACKINGNOTE where PACKINGNOTE_ID = 20485");
		BillingFixture.executeCommitted("delete from BUSINESSUNIT where BUSINESSUNIT_ID = 20480");
		BillingFixture.executeCommitted("delete from CURRENCY where CURRENCY_ID = 20480");
		BillingFixture.executeCommitted("delete from SYSTEMUSER where SYSTEMUSER_ID = 20480");
		BillingFixture.executeCommitted("delete from EMPLOYEE where EMPLOYEE_ID = 20480");
		BillingFixture.executeCommitted("delete from CSVEXPORTLINE where INVOICEHEADER_ID in (20491, 20492)");
		BillingFixture.executeCommitted("delete from INVOICEHEADERCLIENT where INVOICEHEADER_ID = 20491");
		BillingFixture.executeCommitted("delete from CLIENTBILLINGINFO where CLIENT_ID = 380491");
		BillingFixture.executeCommitted("delete from CLIENTINVOICECATEGORY where CLIENTINVOICECATEGORY_ID = 380491");
		BillingFixture.executeCommitted("delete from CLIENT where CLIENT_ID = 380491");
		BillingFixture.executeCommitted("delete from INVOICELINEPRODUCT where INVOICELINE_ID in (380491, 380492)");
		BillingFixture.executeCommitted("delete from INVOICELINE where INVOICELINE_ID in (380491, 380492, 380493)");
		BillingFixture.executeCommitted("delete from INVOICELINETYPE where INVOICELINETYPE_ID = 380490");
		BillingFixture.executeCommitted("delete from INVOICEHEADER where INVOICEHEADER_ID in (20491, 20492)");
		BillingFixture.executeCommitted("delete from ARTRANSACTION where ARTRANSACTION_ID in (20981, 20982)");
		BillingFixture.executeCommitted("delete from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID = 20489");
		BillingFixture.executeCommitted("delete from CUSTOMER_LINK where CUSTOMER_LINK_ID in (20481, 20482)");
		BillingFixture.executeCommitted("delete from CUSTOMER where CUSTOMER_ID in (20481, 20482)");
		BillingFixture.removeAddedSettings();
		if ( previousFolder != null )
			BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + previousFolder + "' where CODE = 'OIOUBLEXPORTPATH'");
		if ( previousFinanceFolder != null )
			BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + previousFinanceFolder + "' where CODE = 'FINEXPORTDIRECTORY'");
		if ( previousPdfFolder != null )
			BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + previousPdfFolder + "' where CODE = 'PDFEXPORTPATH'");
		// Only the files are deleted, so the next test's fileText sees just what that test wrote.
		for ( File file : folder.listFiles())
			file.delete();
	}

	/**
	 * Reads through the current test transaction and returns null when no row has the code.
	 */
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

	/**
	 * Asserts that exactly one file starts with the prefix, using the prefix as the failure
	 * message. The file's lines are joined with newlines, so an empty file yields "".
	 */
	private static String fileText(String prefix) throws Exception
	{
		File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix));
		assertEquals(prefix, 1, files.length);
		return String.join("\n", Files.readAllLines(files[0].toPath()));
	}

	/**
	 * Converts each value to int, whatever Number type the driver returns, so results compare
	 * equal to Arrays.asList of int literals.
	 */
	private static List<Integer> ints(List<Object> values)
	{
		List<Integer> ints = new ArrayList<>();
		for ( Object value : values)
			ints.add(((Number) value).intValue());
		return ints;
	}

	@Test
	public void aSettledInvoicePaidByDirectDebitIsWrittenToAClieop03FileAndMarkedExported() throws Exception
	{
		// laundry account 1111111111 and payer account 0123456789 both pass the eleven test
		BillingFixture.executeCommitted("insert into BANKINSTITUTION (BANKINSTITUTION_ID, ELEVENPROOF, LAUNDRYBANKACCOUNT) values (5800001, 'Y', '1111111111')");
		BillingFixture.executeCommitted("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, BANKACCOUNT, BANKINSTITUTION_ID) values (20481, '0123456789', 5800001)");
		BillingFixture.executeCommitted("insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID, BANKACCOUNT, BANKINSTITUTION_ID, LAUNDRYBANKINSTITUTION_ID, PAYMENTTYPE)"
				+ " values (20491, '0123456789', 5800001, 5800001, 6)");
		// Links transaction 20981 to invoice 20491 and changes its export status to 2.
		BillingFixture.executeCommitted("update ARTRANSACTION set INVOICEHEADER_ID = 20491, EXPORTSTATUS = 2 where ARTRANSACTION_ID = 20981");
		try
		{
			// The invoice number range is 20491 to 20491, so only the first invoice is selected.
			Main.getBean(BillingMgr.class).exportInvoicesClieop03(null, null, null, null, 20491, 20491, new java.util.Date(), false);

			String file = fileText("CLIEOP03_");
			// Fixed fragments of the written file; the first of them joins the payer account and
			// the laundry account.
			assertTrue(file, file.contains("0100A1002000000001200" + "0123456789" + "1111111111"));
			assertTrue(file, file.contains("0150A20491"));
			assertTrue(file, file.contains("9990A000000000000001200"));
			// The invoice is expected to be marked by a non-null EXPORTCLIEOP03.
			assertEquals(1, BillingFixture.queryCommitted("select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID = 20491 and EXPORTCLIEOP03 is not null").size());
		}
		finally
		{
			// Rows only this test adds are removed here whatever the outcome, since removeRows
			// does not cover them.
			BillingFixture.executeCommitted("delete from CLIEOP03BATCH where FILENAME like 'CLIEOP03_%'");
			BillingFixture.executeCommitted("delete from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID = 20491");
			BillingFixture.executeCommitted("delete from CUSTOMERBILLINGINFO where CUSTOMER_ID = 20481");
			BillingFixture.executeCommitted("delete from BANKINSTITUTION where BANKINSTITUTION_ID = 5800001");
		}
	}

	@Test
	public void theSelectedInvoicesAreWrittenAsOIOUBLDocumentsAndMarkedSent() throws Exception
	{
		// The export receives the invoice ids directly, and each document is named after its
		// invoice id.
		Main.getBean(BillingMgr.class).exportInvoicesOIOUBL(null, new ArrayList<>(Arrays.asList(20491L, 20492L)));

		for ( int i = 1; i <= 2; i++)
		{
			String document = String.join("\n", Files.readAllLines(new File(folder, "OIOUBL_2049" + i + ".xml").toPath()));
			assertTrue(document, document.contains("<cbc:ID>2048" + i + "</cbc:ID>") && document.contains("<cbc:Name>I20C exported " + i + "</cbc:Name>"));
			assertTrue(document, document.contains("<cbc:IssueDate>2026-04-0" + i + "</cbc:IssueDate>"));
			// The payable amount is 12 * i, so 12 for invoice 20491 and 24 for 20492.
			assertTrue(document, document.contains("<cbc:PayableAmount>" + 12 * i));
		}
		// Both invoices are expected to be recorded as sent.
		assertEquals(2, BillingFixture.queryCommitted("select INVOICEHEADER_ID from INVOICEOIOUBL where INVOICEHEADER_ID in (20491, 20492) and SENT = 1").size());
	}

	@Test
	public void aProteusRunOfTheNotExportedLeavesOutWhatTheLastRunExported() throws Exception
	{
		// This path is set only in this test and is undone by removeAddedSettings.
		BillingFixture.setting("PROTEUSEXPORTPATH", folder.getAbsolutePath());
		// Only invoice 20491 gets bill-to customer number 20481, which is the whole customer range
		// of both runs.
		BillingFixture.executeCommitted("update INVOICEHEADER set BILLTOCUSTOMERNUMBER = 20481 where INVOICEHEADER_ID = 20491");

		// The first run with the last flag true writes invoice 20491.
		Main.getBean(BillingMgr.class).exportInvoicesToProteus(null, null, 20481, 20481, 0, 0, 20260401, true);
		assertTrue(fileText("Proteus_Invoices_").contains(";20491;2026-04-01;"));
		// The folder is emptied so that the second fileText sees only the second run's file.
		for ( File file : folder.listFiles())
			file.delete();
		Main.getBean(BillingMgr.class).exportInvoicesToProteus(null, null, 20481, 20481, 0, 0, 20260401, true);

		// The second run, with the same arguments, still writes a file, but an empty one, because
		// the first run already exported the invoice.
		assertEquals("", fileText("Proteus_Invoices_"));
	}

	@Test
	public void theCustomersOfTheTransactionsExportedToPocWin4AreWrittenAndASelectedTransactionIsToBeExportedAgain() throws Exception
	{
		// Only transaction 20981 is selected.
		Main.getBean(BillingMgr.class).exportToPocWin4(null, new ArrayList<>(Arrays.asList(20981L)), "Y", "N");

		File[] files = folder.listFiles((dir, name) -> name.startsWith("PocWin4Customers_"));
		assertEquals(1, files.length);
		String customers = String.join("\n", Files.readAllLines(files[0].toPath()));
		// Worked case: selected transaction 20981 is expected back at export status 0, so its
		// customer 20481 is absent from the file. Transaction 20982 stays at status 8, so its
		// customer 20482 is written.
		assertTrue(customers, customers.contains("20482") && !customers.contains("20481"));
		// the reset is kept (committed) as the export's own work is
		assertEquals(Arrays.asList(0, 8), ints(BillingFixture.queryCommitted("select EXPORTSTATUS from ARTRANSACTION where ARTRANSACTION_ID in (20981, 20982)"
				+ " order by ARTRANSACTION_ID")));
	}

	@Test
	public void theInvoiceExportsWriteTheInvoicesWithTheirCustomersAndTheBookkeepingExportTheTransactionsWithTheirTypes() throws Exception
	{
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		billingMgr.exportInvoicesToRotaform(null, 20260401, 20260402);
		billingMgr.exportInvoicesToAvenance(null, 20481, 20260401, 20260402);
		billingMgr.exportInvoicesToEDIFaktOIO(null, false, 7, 20260401, 20260402, 0, 0, 0, 0, 0, 0, null, null);
		SelectionCriteria sc = new SelectionCriteria();
		// Limits the bookkeeping export to transactions of the type inserted in insertRows.
		sc.addCondition("arTransactionType", SelectionCriteria.EQUAL, 20489L, 9);
		// The arguments 4 and 1234 come back as the first two fields of each exported line.
		billingMgr.exportTransactionsExact(null, 4, 1234, sc);

		// Rotaform by dates and Avenance (the master account's two customers) take both invoices
		for ( String export : Arrays.asList(fileText("Rotaform_"), fileText("Avenance_20481_"), fileText("EDIFaktOIO_7_")))
			for ( int i = 1; i <= 2; i++)
				assertTrue(export, export.contains("2049" + i + ";2026-04-0" + i + ";2048" + i + ";I20C exported " + i + ";"));
		String exact = fileText("Exact_");
		// Each line carries the type number 77 and the debit code of type 20489, and the amounts
		// 12 * i give 12.0 and 24.0.
		assertTrue(exact, exact.contains("4;1234;2026-04-01;20481;77;D;12.0") && exact.contains("4;1234;2026-04-02;20482;77;D;24.0"));
	}

	@Test
	public void theCustomerExportTheHungarianTaxResendAndTheAccPacExportKeepTheirMarks() throws Exception
	{
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		// The customer range 20481 to 20482 yields a return of 2, one for each test customer.
		assertEquals(2, billingMgr.exportCustomerData(20489, true, null, null, 20481, 20482, 0, 0));
		billingMgr.resendHuTaxInvoices(null, new ArrayList<>(Arrays.asList(20491L, 20492L)));
		billingMgr.exportAccPac(null);
		// The rollback comes before the checks, so the three kinds of marks counted below must
		// have been committed by the calls themselves.
		Transaction.end(false);

		assertEquals(2, BillingFixture.queryCommitted("select CUSTOMER_ID from CUSTOMEREXPORT where PAYMENTSYSTEMTYPE_ID = 20489").size());
		assertEquals(2, BillingFixture.queryCommitted("select INVOICEHEADER_ID from INVOICEHEADERTAXEXPORT where INVOICEHEADER_ID in (20491, 20492)").size());
		assertEquals(2, BillingFixture.queryCommitted("select INVOICEHEADER_ID from INVOICEEXPORT where INVOICEHEADER_ID in (20491, 20492) and EXPORTSYSTEM = 'ACCPAC'").size());
		String accPac = fileText("AccPac_");
		assertTrue(accPac, accPac.contains("20491;2026-04-01;20481;I20C exported 1;") && accPac.contains("20492;2026-04-02;20482;I20C exported 2;"));
	}

	@Test
	public void theResentPostingOfAnInvoiceNumberRangeAndADeliveryNotesEmailStatusAreKept() throws Exception
	{
		// The packing note starts with email status 0 and is committed, so removeRows deletes it.
		BillingFixture.executeCommitted("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, EMAILSTATUS) values (20485, 20485, 0)");
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		// The invoice range is 20492 to 20492, so only the second invoice is expected to gain an
		// AXAPTA export row.
		billingMgr.resendPostingsToAxapta(null, 20492, 20492, 0, 0, false);
		billingMgr.updateEmailStatusReadyToBeSent(20485);

		assertEquals(Arrays.asList(20492), ints(BillingFixture.queryCommitted("select INVOICEHEADER_ID from INVOICEEXPORT where INVOICEHEADER_ID in (20491, 20492)"
				+ " and EXPORTSYSTEM = 'AXAPTA'")));
		// Status 0 becomes 1 once the note is marked ready to be sent.
		assertEquals(Arrays.asList(1), ints(BillingFixture.queryCommitted("select EMAILSTATUS from PACKINGNOTE where PACKINGNOTE_ID = 20485")));
	}

	@Test
	public void aMailingRunWithAnUnknownInvoiceMailsTheOthersAndKeepsTheirStatus() throws Exception
	{
		for ( String[] setting : new String[][] { { "SMTPSERVERNAME", "mail.i29.test" }, { "MAILUSERNAME", "i29" }, { "MAILUSERPASSWORD", "i29" }, { "MAILPORT", "25" },
				{ "EMAILVIASECURESMTPS", "N" } })
			BillingFixture.setting(setting[0], setting[1]);
		// Both invoices get an email address and start at email status 0.
		BillingFixture.executeCommitted("update INVOICEHEADER set EMAILADDRESS = 'i29@mail.i29.test', EMAILSTATUS = 0 where INVOICEHEADER_ID in (20491, 20492)");
		// the sender: the e-mail address of the user's employee
		BillingFixture.executeCommitted("insert into EMPLOYEE (EMPLOYEE_ID, NAME, EMAIL) values (20480, 'I29 mailer', 'billing@mail.i29.test')");
		BillingFixture.executeCommitted("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, EMPLOYEE_ID) values (20480, 'I29', 20480)");
		// The session switches to user 20480, so the sender is found through that user's employee.
		ServerSessionMgr.getCurrentSession().setSysUserProfile(new SysUserProfile(20480));
		// The outbox is cleared so that the count below reflects only this run.
		obvatia.stubs.mail.MailServerStandIn.clearOutbox();

		// Id 20499 has no invoice header row.
		Main.getBean(BillingMgr.class).sendAllInvoices(null, "I29", new ArrayList<>(Arrays.asList(20491L, 20499L, 20492L)), 1, null);

		assertEquals(2, obvatia.stubs.mail.MailServerStandIn.getOutbox().size());
		// The unknown id in the middle of the list neither stops the run nor lowers the count:
		// both real invoices are mailed and reach status 2.
		assertEquals(Arrays.asList(2, 2), ints(BillingFixture.queryCommitted("select EMAILSTATUS from INVOICEHEADER where INVOICEHEADER_ID in (20491, 20492)")));
	}

	@Test
	public void theCSVAppendixesOfTwoInvoicesAsTheProgramLoadsThemAreWrittenWithTheirLinesClientAndWearers() throws Exception
	{
		// invoice 20491: a client's invoice with product lines of two wearers; 20492: one line
		BillingFixture.executeCommitted("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) values (380490, 38, 'I38 wash', 0)");
		for ( int i = 1; i <= 3; i++)
			BillingFixture.executeCommitted("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, LINENUMBER, CODE, DESCRIPTION, BILLEDQTY,"
					+ " PRICE, AMOUNT, EXTEND) values (38049" + i + ", " + (i < 3 ? 20491 : 20492) + ", 380490, " + i + ", 'I38C" + i + "', 'I38 line " + i + "', " + i + ", 1.5, " + 1.5 * i + ", 'Y')");
		// Only the first two lines get a wearer, with wearer id and number equal to their line id.
		for ( int i = 1; i <= 2; i++)
			BillingFixture.executeCommitted("insert into INVOICELINEPRODUCT (INVOICELINE_ID, WEAREREMPLOYMENT_LINK_ID, WEARERNAME, WEARERNUMBER) values (38049" + i
					+ ", 38049" + i + ", 'I38 wearer " + i + "', 38049" + i + ")");
		BillingFixture.executeCommitted("insert into INVOICEHEADERCLIENT (INVOICEHEADER_ID, CLIENT_LINK_ID, CLIENTNUMBER, NAME, ROOMNUMBER) values (20491, 380491, 380491, 'I38 client', 12)");
		BillingFixture.setting("SETTLEMENTACTIVE", "N");
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		// One session number is shared by all prepare calls and the final export, and it appears
		// in every appendix file name.
		long sessionNo = billingMgr.getCsvExportSessionNo();
		// Invoice 20491 is loaded through the appendix loader and 20492 through getInvoiceHeader.
		// Each is prepared for the three appendix types with the same second argument, 2.
		for ( InvoiceHeader header : Arrays.asList(billingMgr.getInvoiceInfoAppendixForExport(new InvoiceHeader(20491)), (InvoiceHeader) billingMgr.getInvoiceHeader(20492)))
			for ( int type : new int[] { 30, 36, 37 })
				billingMgr.prepareCSVExport(header, sessionNo, 2, type);
		billingMgr.exportToCSV(sessionNo);

		String appendix = fileText("InvoiceAppendix_30_" + sessionNo + "_");
		assertTrue(appendix, appendix.contains("20491;2026-04-01;20481;I20C exported 1;2;I38C2;I38 line 2;2.00;1.50;3.00")
				&& appendix.contains("20492;2026-04-02;20482;I20C exported 2;3;I38C3;I38 line 3;3.00;1.50;4.50"));
		assertTrue(fileText("InvoiceAppendix_36_" + sessionNo + "_").contains("20491;2026-04-01;380491;I38 client;12;I38C1;I38 line 1;1.00;1.50;1.50"));
		String wearers = fileText("InvoiceAppendix_37_" + sessionNo + "_");
		// Wearer totals are the amounts of their lines: 1.50 for wearer 1 and 3.00 for wearer 2.
		assertTrue(wearers, wearers.contains("20491;380491;I38 wearer 1;TOTAL;;;;1.50") && wearers.contains("20491;380492;I38 wearer 2;TOTAL;;;;3.00"));
	}

	@Test
	public void aClientsInvoiceIsLoadedWithItsClientAndTheClientsInvoiceCategory() throws Exception
	{
		// The client row's name differs from the invoice header client's name, so the assertion
		// below shows which of the two the loaded client carries.
		BillingFixture.executeCommitted("insert into CLIENT (CLIENT_ID, CLIENTNUMBER, NAME) values (380491, 380491, 'I38 client now')");
		BillingFixture.executeCommitted("insert into CLIENTINVOICECATEGORY (CLIENTINVOICECATEGORY_ID, CODE, MININVOICEAMOUNT) values (380491, 'I38', 25)");
		BillingFixture.executeCommitted("insert into CLIENTBILLINGINFO (CLIENT_ID, CLIENTINVOICECATEGORY_ID) values (380491, 380491)");
		BillingFixture.executeCommitted("insert into INVOICEHEADERCLIENT (INVOICEHEADER_ID, CLIENT_LINK_ID, CLIENTNUMBER, NAME, ROOMNUMBER) values (20491, 380491, 380491, 'I38 client', 12)");
		BillingFixture.setting("SETTLEMENTACTIVE", "N");

		InvoiceHeader header = (InvoiceHeader) Main.getBean(BillingMgr.class).getInvoiceHeader(20491);

		obvatia.bl.pwb.Client client = header.getInvoiceHeaderClient().getClient();
		// The expected name is the one stored on the invoice header client, not the CLIENT row's
		// current name.
		assertEquals("I38 client;380491;12", client.getName() + ";" + client.getClientNumber() + ";" + header.getInvoiceHeaderClient().getRoomNumber());
		// The minimum amount of 25 is reached through the client's billing info and its invoice
		// category.
		assertEquals(25.0, client.getBillingInfo().getInvoiceCategory().getMinInvoiceAmount(), 0.001);
	}
}
