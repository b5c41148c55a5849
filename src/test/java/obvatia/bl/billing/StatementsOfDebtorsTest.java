/*
 * Statements are generated through the scheduler and through the billing manager, and the test
 * then checks what they leave behind: rows read back by query and files in a temporary export
 * folder. The class setup commits plant 928000's fixture once: a business unit, a scheduler user,
 * an invoice frequency, plant settings and two debtors, each with one open debit. The first test
 * depends on all of it. The second test builds its own plant 928300 and calls the billing manager
 * inside a nested session. The third inserts a statement and an invoice of its own and deletes
 * them again. The class teardown removes the receivables of all three debtors.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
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
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.server.ProcessScheduler;

/**
 * Statements of plant 928000's monthly debtors 928001 and 928002, printed and exported through the
 * scheduler, the rows and files they leave read back.
 */
public class StatementsOfDebtorsTest
{
	/**
	 * Created once per class. Its path becomes the plant's PDFEXPORTPATH setting, so the exported
	 * PDFs and the printed statement files land here, where the first test looks for them by name.
	 */
	private static File exportFolder;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// This has to run before the settings insert, because the folder path is spliced into that
		// SQL text.
		exportFolder = Files.createTempDirectory("i28statements").toFile();
		// Every statement runs and commits on its own. ASCIIPRINTSTATEMENT starts at '0' here, and
		// the first test later switches it to '1' for its second run.
		execute("CREATE SEQUENCE IF NOT EXISTS SEQ_INVOICE_I28S START WITH 928000",
				"INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (928000, 'I28S', 'I28 plant')",
				"INSERT INTO BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) VALUES (928000, 'I28S', 'I28 business unit', 928000)",
				"INSERT INTO SYSTEMUSER (SYSTEMUSER_ID, USERNAME, FULLNAME) VALUES (928000, 'I28USER', 'I28 scheduler user')",
				"INSERT INTO INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, FACTORYDESCRIPTION) VALUES (928000, 110, 'I28 monthly')",
				"INSERT INTO PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE) VALUES (928000, 928000, 2)",
				"INSERT INTO PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) VALUES (928000, 'PDFEXPORTPATH', '" + exportFolder.getPath() + "'),"
						+ " (928000, 'EMAILPDFPREFIX', '1'), (928000, 'STATEMENTSORTING', '0'), (928000, 'STATEMENTEMAILANDPRINT', '1'),"
						+ " (928000, 'ARAGINGMETHOD', '1'), (928000, 'MAXSTATEMENTSIZEFOREMAIL', '0'), (928000, 'ASCIIPRINTSTATEMENT', '0')");
		// Creates customers 928001 and 928002. Each gets invoice frequency 928000, business unit
		// 928000, a statement by email from 2000-01-01, and one open debit of 30 with nothing
		// applied, dated 100 days back. The ARTRANSACTION id equals the customer id.
		for (long id = 928001; id <= 928002; id++)
			execute("INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, INVOICEFREQUENCY_ID, DEFAULTBUSINESSUNIT_ID) VALUES (" + id + ", " + id + ", 'I28 debtor', 928000, 928000)",
					"INSERT INTO CUSTOMERBILLINGINFO (CUSTOMER_ID, SENDSTATEMENTBYEMAIL, STATEMENTHANDLINGSTARTDATE) VALUES (" + id + ", 'Y', DATE '2000-01-01')",
					"INSERT INTO ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, BUSINESSUNIT_ID, DEBITCREDIT, AMOUNT, TOTALAPPLIEDAMOUNT, ISOPEN_YN)"
							+ " VALUES (" + id + ", CURRENT_DATE - 100, " + id + ", 928000, 'D', 30, 0, 'Y')");
	}

	/**
	 * The finance charges of 928301 are deleted before the receivables. These rows include the
	 * ones the second test creates. Plants, customers and settings stay in place.
	 */
	@AfterClass
	public static void removeReceivables() throws Exception
	{
		// the receivables of these customers would count in every later balance of all customers
		execute("DELETE FROM FINANCECHARGE WHERE BILLTOCUSTOMER_LINK_ID = 928301", "DELETE FROM ARTRANSACTION WHERE BILLTOCUSTOMER_LINK_ID IN (928001, 928002, 928301)");
	}

	@Test
	public void printedAndExportedStatementsCarryTheirNumbersAndDebtorsAndTheNextMonthsStartsWhereTheFirstEnded() throws Exception
	{
		// Process id 928010 is used only by this run, because run inserts PROCESS and PLANTPROCESS
		// rows under the id it is given.
		assertEquals(ProcessScheduler.STATUS_DONE, run(928010, "StatementGeneratorProcess.generatePrintAndExportStatements"));
		for (long id = 928001; id <= 928002; id++)
		{
			// count returns the first column of the first row, so here it yields the statement's
			// invoice number rather than a count. For customer 928001 with statement number N, the
			// expected export file is "928001_2_N.pdf" in the export folder.
			long number = count("SELECT INVOICENUMBER FROM INVOICEHEADER WHERE DOCUMENTTYPE = 2 AND BILLTOCUSTOMER_LINK_ID = " + id + " AND EMAILSTATUS = 1");
			assertTrue(new File(exportFolder, id + "_2_" + number + ".pdf").isFile());
		}
		// a month later (the first statements were last month's), printed as text
		execute("UPDATE INVOICEHEADER SET INVOICEDATE = DATEADD(MONTH, -1, INVOICEDATE), ENDDATE = DATEADD(MONTH, -1, ENDDATE) WHERE BILLTOCUSTOMER_LINK_ID IN (928001, 928002)",
				"UPDATE PLANTSYSTEMSETTING SET SETTINGVALUE = '1' WHERE PLANT_ID = 928000 AND CODE = 'ASCIIPRINTSTATEMENT'");
		// The second run needs its own process id, 928011, so the inserts in run do not collide
		// with the first run's rows.
		assertEquals(ProcessScheduler.STATUS_DONE, run(928011, "StatementGeneratorProcess.generatePrintAndExportStatements"));
		// The self-join pairs each newer statement with an older one of the same debtor that ended
		// the day before it starts. An answer of 2 means one such pair for each of the two
		// debtors. This works only because the update above moved the first end dates back a
		// month.
		assertEquals(2, count("SELECT COUNT(*) FROM INVOICEHEADER N JOIN INVOICEHEADER P ON P.BILLTOCUSTOMER_LINK_ID = N.BILLTOCUSTOMER_LINK_ID AND P.INVOICEDATE < N.INVOICEDATE"
				+ " WHERE N.BILLTOCUSTOMER_LINK_ID IN (928001, 928002) AND N.DOCUMENTTYPE = 2 AND P.DOCUMENTTYPE = 2 AND N.STARTDATE = P.ENDDATE + 1"));
		// Every file in the folder whose name starts with "Statements_" is read and joined into
		// one string, so the check below holds however the printed output is split across files.
		String text = "";
		for (File printed : exportFolder.listFiles((d, name) -> name.startsWith("Statements_")))
			text += new String(Files.readAllBytes(printed.toPath()));
		// The whole text is passed as the failure message, so a failing run shows what was
		// printed. Both debtors must appear in it.
		assertTrue(text, text.contains("CUSTOMER 928001  I28 debtor") && text.contains("CUSTOMER 928002  I28 debtor"));
	}

	@Test
	public void theFinanceChargeOfAnInteractiveStatementRunIsKeptAndOnItsStatement() throws Exception
	{
		// This sets up plant 928300 with a 10% special charge, linked both to invoice line type 18
		// and to customer 928301, who has 30 finance charge days. The customer holds one debit of
		// 50, dated 100 days back, with 10 applied, so 40 is open. The expected finance charge is
		// therefore 10% of 40 = 4, and the statement's pay amount is 40 + 4 = 44.
		execute("CREATE SEQUENCE IF NOT EXISTS SEQ_INVOICE_I28I START WITH 928300",
				"INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (928300, 'I28I', 'I28 plant')",
				"INSERT INTO BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) VALUES (928300, 'I28I', 'I28 business unit', 928300)",
				"INSERT INTO SPECIALCHARGE (SPECIALCHARGE_ID, CODE, NEWPERCENTAGE) VALUES (928300, 'I28FC', 10)",
				"INSERT INTO INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION) VALUES (928300, 18, 'I28 finance charge')",
				"INSERT INTO INVOICELINETYPECHARGE (INVOICELINETYPE_ID, SPECIALCHARGE_ID) VALUES (928300, 928300)",
				"INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) VALUES (928301, 928301, 'I28 debtor', 928300)",
				"INSERT INTO CUSTOMERBILLINGINFO (CUSTOMER_ID, FINANCECHARGEDAYS) VALUES (928301, 30)",
				"INSERT INTO CUSTOMERSPECIALCHARGE (CUSTOMER_ID, SPECIALCHARGE_ID) VALUES (928301, 928300)",
				"INSERT INTO ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, BUSINESSUNIT_ID, DEBITCREDIT, AMOUNT, TOTALAPPLIEDAMOUNT, ISOPEN_YN)"
						+ " VALUES (928301, CURRENT_DATE - 100, 928301, 928300, 'D', 50, 10, 'Y')");
		// The manager runs in the context of this session. It carries user profile 5, language 1,
		// and business unit 928300 with code I28I on plant 928300.
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		BusinessUnit businessUnit = new BusinessUnit(928300);
		businessUnit.setCode("I28I");
		businessUnit.setPlant(new Plant(928300));
		session.setBusinessUnit(businessUnit);
		ServerSessionMgr.startNestedSession(session);
		try
		{
			// Today's date as a long in yyyyMMdd form. It is used both as the cut-off date and as
			// the statement date.
			long today = Long.parseLong(java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE));
			DTOGenerateStatementsDlgFilter filter = new DTOGenerateStatementsDlgFilter();
			filter.setLcutOffDate(today);
			filter.setLstatementDate(today);
			// Setting the minimum and maximum customer number to the same value limits the run to
			// debtor 928301.
			filter.setMinCustNo(928301);
			filter.setMaxCustNo(928301);
			filter.setDefaultBUId(928300);
			Main.getBean(BillingMgr.class).generateStatement(new CallbackObject("I28"), true, today, -1, null, filter);
		}
		finally
		{
			// Rolls back whatever the session's transaction still holds before the session ends.
			// The counts below can then only find rows that outlived this rollback.
			Transaction.end(false);
			ServerSessionMgr.endNestedSession();
		}
		// Exactly one finance charge is expected: an overdue amount of 40 and a charge of 4, per
		// the setup worked out above.
		assertEquals(1, count("SELECT COUNT(*) FROM FINANCECHARGE WHERE BILLTOCUSTOMER_LINK_ID = 928301 AND OVERDUEAMOUNT = 40 AND AMOUNT = 4"));
		assertEquals(1, count("SELECT COUNT(*) FROM INVOICEHEADER WHERE DOCUMENTTYPE = 2 AND BILLTOCUSTOMER_LINK_ID = 928301 AND PAYTHISAMOUNT = 44"));
	}

	@Test
	public void theInvoicesToPrintForAStatementAreFoundByTheStatementsNumber() throws Exception
	{
		// Statement header 389001 has number 389011 and document type 2. Invoice 389002 has number
		// 389012 and type 1. The statement line ties the statement's header id to the invoice's
		// header id, and the lookup below starts from the statement's number.
		execute("INSERT INTO INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE) VALUES (389001, 389011, 2, DATE '2026-03-31'), (389002, 389012, 1, DATE '2026-03-01')",
				"INSERT INTO STATEMENTLINE (STATEMENTLINE_ID, STATEMENTHEADER_ID, INVOICEHEADER_ID) VALUES (389001, 389001, 389002)");
		try
		{
			// The manager is given a mutable list holding the one statement number, and null as
			// its second argument.
			java.util.ArrayList<?> invoices = Main.getBean(BillingMgr.class).getInvoicesToPrintForStatement(new java.util.ArrayList<>(java.util.List.of(389011L)), null);
			// The first invoice found must be number 389012, the one the statement line points to.
			assertEquals(389012, ((InvoiceHeader) invoices.get(0)).getInvoiceNumber());
		}
		finally
		{
			// The finally block deletes the statement line before the two headers, whether the
			// assertion passed or not.
			execute("DELETE FROM STATEMENTLINE WHERE STATEMENTLINE_ID = 389001", "DELETE FROM INVOICEHEADER WHERE INVOICEHEADER_ID IN (389001, 389002)");
		}
	}

	/** Runs the entry named by the code through the scheduler from a new (inactive) plant process of plant 928000; answers its status. */
	private static int run(long id, String code) throws Exception
	{
		// The one id serves as both PROCESS_ID and PLANTPROCESS_ID, so each run needs an unused
		// id. The code is spliced into the SQL between quotes, so it must contain no quote. The
		// plant process is stored with ACTIVE 'N' under user 928000.
		execute("INSERT INTO PROCESS (PROCESS_ID, CODE, DESCRIPTION) VALUES (" + id + ", '" + code + "', 'I28')",
				"INSERT INTO PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, ACTIVE, SYSTEMUSER_ID) VALUES (" + id + ", 928000, " + id + ", 'N', 928000)");
		return Main.getBean(ProcessScheduler.class).runPlantProcess(id);
	}

	private static void execute(String... sqls) throws Exception
	{
		// Statements run in the given order, each executed and committed by the fixture on its
		// own. An exception leaves the rest unrun.
		for (String sql : sqls)
			BillingFixture.executeCommitted(sql);
	}

	private static long count(String sql) throws Exception
	{
		// Reads the first value of the first row as a Number, so it serves for COUNT(*) and for a
		// single id alike. An empty result fails with an index error.
		return ((Number) BillingFixture.queryCommitted(sql).get(0)).longValue();
	}
}
