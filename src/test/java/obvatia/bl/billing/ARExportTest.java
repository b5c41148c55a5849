/*
 * Exercises BillingMgr's AR, invoice and bookkeeping exports against committed rows: two AR
 * transactions and two invoice headers for customer 20701, under a business unit, division and
 * plant numbered 20700. Before each test, a nested session makes that business unit current, and
 * both export path settings point to a temporary folder. After each test, the rows are deleted,
 * the added settings are removed and the previous folder values are written back. Each test finds
 * its output by file-name prefix, deletes those files and reads the export marks back through
 * committed queries.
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
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.util.SelectionCriteria;

/**
 * AR transactions exported to the Exchecker finance system and invoices exported as invoice data, as files in the export folders (a
 * folder of the test's own); the marks the exports leave are read back committed. The rows are committed and removed again.
 */
public class ARExportTest
{
	/**
	 * One folder for the whole class; each test deletes the files it produced, so the next test
	 * counts only its own by prefix.
	 */
	private static File folder;
	/**
	 * Read before each test so removeRows can write them back; null when the setting has no row,
	 * and then no restore update runs.
	 */
	private static String previousFolder;
	private static String previousInvoiceFolder;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		folder = Files.createTempDirectory("i20export").toFile();
	}

	@Before
	public void insertRows() throws Exception
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		BusinessUnit businessUnit = new BusinessUnit(20700);
		businessUnit.setPlant(new Plant(20700));
		session.setBusinessUnit(businessUnit);
		// Makes business unit and plant 20700 current for the manager calls; removeRows ends this
		// session with endNestedSession.
		ServerSessionMgr.startNestedSession(session);
		// the folder of the test's own, whatever the setting was (restored after)
		previousFolder = settingValue("BOOKKEEPINGEXPORTPATH");
		previousInvoiceFolder = settingValue("INVOICEEXPORTPATH");
		// Ends the transaction that the two setting reads used before the fixture writes its
		// committed rows.
		Transaction.end(false);
		// Each path is set twice: through the fixture, whose additions removeAddedSettings undoes,
		// and in the committed SYSTEMSETTING row, which removeRows restores from the saved value.
		BillingFixture.setting("BOOKKEEPINGEXPORTPATH", folder.getAbsolutePath());
		BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + folder.getAbsolutePath() + "' where CODE = 'BOOKKEEPINGEXPORTPATH'");
		BillingFixture.setting("INVOICEEXPORTPATH", folder.getAbsolutePath());
		BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + folder.getAbsolutePath() + "' where CODE = 'INVOICEEXPORTPATH'");
		BillingFixture.executeCommitted("insert into DIVISION (DIVISION_ID, CODE) values (20700, '1')");
		BillingFixture.executeCommitted("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID) values (20700, 'I20E', 'Laundry', 20700, 20700)");
		BillingFixture.executeCommitted("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (20701, 20701, 'I20 exported')");
		// Row i (1 or 2) gets id 20710+i, a debit amount of 25*i and invoice number 20720+i, and
		// its invoice header 20800+i pays 10*i; for example, i=2 gives transaction 20712 for 50.0
		// with invoice 20722, which the second-row assertion looks for.
		for ( int i = 1; i <= 2; i++)
		{
			BillingFixture.executeCommitted("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, DEBITCREDIT, AMOUNT, INVOICENUMBER, EXPORTSTATUS)"
					+ " values (" + (20710 + i) + ", DATE '2026-03-0" + i + "', 20701, 'D', " + 25.0 * i + ", " + (20720 + i) + ", 0)");
			BillingFixture.executeCommitted("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, DELTOCUSTOMER_LINK_ID, PAYTHISAMOUNT)"
					+ " values (" + (20800 + i) + ", " + (20800 + i) + ", 1, DATE '2026-03-0" + i + "', 20701, " + 10 * i + ")");
		}
	}

	@After
	public void removeRows() throws Exception
	{
		// Discards whatever the test left open, then deletes children before parents: invoice
		// exports before their headers, and the customer and business unit before the division.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		BillingFixture.executeCommitted("delete from INVOICEEXPORT where INVOICEHEADER_ID between 20801 and 20802");
		BillingFixture.executeCommitted("delete from INVOICEHEADER where INVOICEHEADER_ID between 20801 and 20802");
		BillingFixture.executeCommitted("delete from ARTRANSACTION where ARTRANSACTION_ID between 20711 and 20712");
		BillingFixture.executeCommitted("delete from CUSTOMER where CUSTOMER_ID = 20701");
		BillingFixture.executeCommitted("delete from BUSINESSUNIT where BUSINESSUNIT_ID = 20700");
		BillingFixture.executeCommitted("delete from DIVISION where DIVISION_ID = 20700");
		BillingFixture.removeAddedSettings();
		if ( previousFolder != null )
			BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + previousFolder + "' where CODE = 'BOOKKEEPINGEXPORTPATH'");
		if ( previousInvoiceFolder != null )
			BillingFixture.executeCommitted("update SYSTEMSETTING set SETTINGVALUE = '" + previousInvoiceFolder + "' where CODE = 'INVOICEEXPORTPATH'");
	}

	private static String settingValue(String code) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select SETTINGVALUE from SYSTEMSETTING where CODE = ?"))
		{
			stmt.setString(1, code);
			try (ResultSet rs = stmt.executeQuery())
			{
				// Null when the code has no row.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private static File[] exported()
	{
		// Only AR export files match this prefix, so invoice or bookkeeping files in the same
		// folder are not counted.
		return folder.listFiles((dir, name) -> name.startsWith("Exchecker_"));
	}

	@Test
	public void theSelectedTransactionsAreWrittenWithTheDivisionsLetter() throws Exception
	{
		ArrayList<ARTransaction> transactions = new ArrayList<>(Arrays.asList(new ARTransaction(20711), new ARTransaction(20712)));
		// The transactions are passed as a list with no criteria; the test expects one file with
		// one row per transaction, and both rows carrying status 7 afterwards.
		Main.getBean(BillingMgr.class).exportARExchecker(null, transactions, null);

		assertEquals(1, exported().length);
		List<String> rows = Files.readAllLines(exported()[0].toPath());
		assertEquals(2, rows.size());
		// The first row starts with L, the first transaction's date and customer 20701; the second
		// row holds the debit marker, amount 50 and invoice 20722.
		assertTrue(String.join("\n", rows), rows.get(0).startsWith("L;2026-03-01;20701;"));
		assertTrue(rows.get(1), rows.get(1).contains(";D;50;20722"));
		// The file is removed before the status query, so later tests counting by this prefix
		// don't see it.
		exported()[0].delete();
		assertEquals(Arrays.asList(7, 7), ints(BillingFixture.queryCommitted("select EXPORTSTATUS from ARTRANSACTION where ARTRANSACTION_ID in (20711, 20712)")));
	}

	@Test
	public void theInvoicesOfTheCustomersAreRecordedAsExported() throws Exception
	{
		// Customer bounds are both 20701, and the date bounds span both invoice dates; both
		// headers are expected in one file and recorded in INVOICEEXPORT under INVOICEDATA.
		Main.getBean(BillingMgr.class).exportInvoiceData(true, null, null, 20701, 20701, 20260301, 20260331, -1);

		File[] files = folder.listFiles((dir, name) -> name.startsWith("InvoiceData_"));
		assertEquals(1, files.length);
		assertEquals(2, Files.readAllLines(files[0].toPath()).size());
		files[0].delete();
		assertEquals(Arrays.asList(20801, 20802), ints(BillingFixture.queryCommitted("select INVOICEHEADER_ID from INVOICEEXPORT where INVOICEHEADER_ID between 20801 and 20802"
				+ " and EXPORTSYSTEM = 'INVOICEDATA' order by INVOICEHEADER_ID")));
	}

	@Test
	public void theBookkeepingExportKeepsItsMarksSoASecondRunExportsNothingToAFileOfItsOwn() throws Exception
	{
		// The first run takes the two transactions as a list, and the second selects them by
		// customer. Because the first run marked them, the second is expected to export nothing
		// yet still write a file of its own, giving two files with two lines between them and both
		// statuses at 1.
		Main.getBean(BillingMgr.class).processInvoices((CallbackObject) null, new ArrayList<>(Arrays.asList(new ARTransaction(20711), new ARTransaction(20712))));
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("customer", 20701L);
		Main.getBean(BillingMgr.class).processInvoicesAll(null, sc);

		File[] files = folder.listFiles((dir, name) -> name.startsWith("Bookkeeping_"));
		assertEquals(2, files.length);
		assertEquals(2, Files.readAllLines(files[0].toPath()).size() + Files.readAllLines(files[1].toPath()).size());
		for ( File file : files)
			file.delete();
		assertEquals(Arrays.asList(1, 1), ints(BillingFixture.queryCommitted("select EXPORTSTATUS from ARTRANSACTION where ARTRANSACTION_ID in (20711, 20712)")));
	}

	@Test
	public void resettingTheExportMarksMakesTheTransactionsNotExported() throws Exception
	{
		// The bookkeeping system is set to 0 and both rows are forced to status 1 first; resetting
		// only 20711 should bring it to 0 and leave 20712 at 1, read in id order.
		BillingFixture.setting("BOOKKEEPINGSYSTEM", "0");
		BillingFixture.executeCommitted("update ARTRANSACTION set EXPORTSTATUS = 1 where ARTRANSACTION_ID in (20711, 20712)");
		Main.getBean(BillingMgr.class).resetExportedFlag(new ArrayList<>(Arrays.asList(new ARTransaction(20711))));

		assertEquals(Arrays.asList(0, 1), ints(BillingFixture.queryCommitted("select EXPORTSTATUS from ARTRANSACTION where ARTRANSACTION_ID in (20711, 20712)"
				+ " order by ARTRANSACTION_ID")));
	}

	private static List<Integer> ints(List<Object> values)
	{
		List<Integer> ints = new ArrayList<>();
		for ( Object value : values)
			ints.add(((Number) value).intValue());
		return ints;
	}

	@Test
	public void aSelectionWithoutTransactionsExportsNothing() throws Exception
	{
		SelectionCriteria sc = new SelectionCriteria();
		// The raw 1 and 9 are SelectionCriteria's EQUAL and AND; since customer 20799 has no rows,
		// no AR file is expected.
		sc.addCondition("customer", 1, 20799L, 9);
		Main.getBean(BillingMgr.class).exportARExchecker(null, null, sc);

		assertEquals(0, exported().length);
	}
}
