/*
 * Starts the server and checks services as a running job meets them: the on-site scan report
 * export, lookups keyed by ContractProduct, a generic create through BillingMgr, and the
 * reconciliation import. The setup adds SOILREPORTFORMAT, and adds EMAILPDFPREFIX only when it is
 * absent. The class teardown deletes EMAILPDFPREFIX only if this class added it. Tests that write
 * through a manager run inside a nested session with a system user profile, then check the result
 * through a separate connection. After each test, the thread's transaction is ended.
 */
package obvatia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.util.SendReportsFromServer;

/** What the started program gives every job: the report server of the settings, object equality by id, writes that are kept. */
public class StartedProgramTest
{
	/**
	 * True only when the setup inserted EMAILPDFPREFIX. removeOwnSetting reads it, so a row that
	 * existed before the class started survives.
	 */
	private static boolean insertedPdfPrefix;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// The conditional insert keeps an existing SOILREPORTFORMAT value and never adds a second
		// row with that code.
		execute("INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) SELECT 'SOILREPORTFORMAT', '0' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE CODE = 'SOILREPORTFORMAT')");
		// another test class inserts this setting without looking: it is there only while this class runs
		insertedPdfPrefix = count("SELECT COUNT(*) FROM SYSTEMSETTING WHERE CODE = 'EMAILPDFPREFIX'") == 0;
		if (insertedPdfPrefix)
			execute("INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) VALUES ('EMAILPDFPREFIX', '1')");
	}

	@AfterClass
	public static void removeOwnSetting() throws Exception
	{
		if (insertedPdfPrefix)
			execute("DELETE FROM SYSTEMSETTING WHERE CODE = 'EMAILPDFPREFIX'");
	}

	@After
	public void endTransaction()
	{
		// Ends any transaction a test left on the thread, passing false, so the next test does not
		// start inside it.
		Transaction.end(false);
	}

	@Test
	public void theOnSiteScanReportGoesToTheReportServerOfTheSettingsAsThePdfTheMailPicksUp() throws Exception
	{
		// A fresh temp directory per run lets the count below see only files made by this export.
		File dir = Files.createTempDirectory("I16onsite").toFile();
		SendReportsFromServer srs = Main.getBean(SendReportsFromServer.class);
		// After initialize with this directory, the report is expected under it, in a folder named
		// 16100.
		srs.initialize(dir.getPath(), 1);
		Plant plant = new Plant(16100);
		Language language = new Language(16100);
		// The plant and its language with code en exist only in memory; no row is inserted for
		// them.
		language.setCode("en");
		plant.setLanguage(language);
		assertTrue(srs.exportOnsiteScanList(plant, 16100, 16100, 1));
		// The filter keeps only names that start with ReportOnSiteScan and end with .pdf.
		// listFiles returns null when the folder is missing, which the next assertion also
		// rejects.
		File[] reports = new File(dir, "16100").listFiles((d, name) -> name.startsWith("ReportOnSiteScan") && name.endsWith(".pdf"));
		assertTrue(reports != null && reports.length == 1);
	}

	@Test
	public void aContractProductFoundByAnEqualObjectGivesItsPartsAsAddProductToOneCustomerLooksThemUp() throws Exception
	{
		execute("INSERT INTO PRODUCT (PRODUCT_ID, CODE) VALUES (16100, 'I16CP')", "INSERT INTO SIZEDEFINITION (SIZEDEFINITION_ID, CODE) VALUES (16100, 'I16')",
				"INSERT INTO FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) VALUES (16100, 'I16')",
				"INSERT INTO CONTRACT (CONTRACT_ID, CODE, STARTDATE, ENDDATE) VALUES (16100, 'I16CP', DATE '2020-01-01', DATE '2999-12-31')",
				"INSERT INTO CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, ENDDATE)"
						+ " VALUES (16100, 16100, 16100, 16100, 16100, DATE '2020-01-01', DATE '2999-12-31')");
		// The map is read with a new ContractProduct(16100), not the instance the method put in.
		// The lookup therefore succeeds only when equality and hash code go by id.
		Map<ContractProduct, List<ContractProduct>> parts = Main.getBean(IPDContractProduct.class).getContractProductsForCopyPLPC(16100,
				Arrays.asList(16100L), false, -1L);
		assertNotNull(parts.get(new ContractProduct(16100)));
		// Two objects made with the no-argument constructor are not equal, so they never share one
		// map key.
		assertFalse(new ContractProduct().equals(new ContractProduct()));
	}

	@Test
	public void aNationalAccountCreatedThroughAManagersGenericCreateIsKept() throws Exception
	{
		execute("INSERT INTO COUNTRY (COUNTRY_ID, CODE, DESCRIPTION) VALUES (16300, 'I16', 'I16 country')",
				"INSERT INTO BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION) VALUES (16300, 'I16NA', 'I16 national accounts')");
		// The nested session carries profile 16300 for the create. endNestedSession sits in
		// finally so the nested session ends even when the create throws.
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(16300));
		ServerSessionMgr.startNestedSession(session);
		try
		{
			NationalAccount na = new NationalAccount(-1);
			na.setCode("I16NA");
			na.setName("I16 hotel chain");
			na.setCountry(new Country(16300));
			na.setBusinessUnit(new BusinessUnit(16300));
			na.setActive(true);
			Main.getBean(BillingMgr.class).genericCreate(na);
		}
		finally
		{
			ServerSessionMgr.endNestedSession();
		}
		// The count is read through a separate connection, so finding 1 row shows the create was
		// committed.
		assertEquals(1, count("SELECT COUNT(*) FROM NATIONALACCOUNT WHERE CODE = 'I16NA'"));
	}

	@Test
	public void aPaymentOfTheReconciliationFileImportedThroughTheBillingManagerIsKept() throws Exception
	{
		// The credit type with number 5 is added only when none exists, keeping any existing one.
		// Then a customer and an invoice to it with INVOICENUMBER 16700 are added.
		execute("INSERT INTO ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) SELECT 16700, 'C', 5 FROM DUAL"
				+ " WHERE NOT EXISTS (SELECT 1 FROM ARTRANSACTIONTYPE WHERE DEBITCREDIT = 'C' AND TYPENUMBER = 5)",
				"INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) VALUES (16700, 16700, 'I16 payer')",
				"INSERT INTO INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID)"
						+ " VALUES (16700, 16700, 1, CURRENT_DATE, 16700, 16700)");
		File file = File.createTempFile("I16reconciliation", ".txt");
		// The first field of a line is the invoice number, as the assertion on invoice 16700 with
		// amount 25.5 shows. The number 16799 matches no invoice of this setup.
		Files.write(file.toPath(), Arrays.asList("16700;25.50", "16799;10"));
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(16700));
		ServerSessionMgr.startNestedSession(session);
		try
		{
			Main.getBean(BillingMgr.class).importReconciliationFile(file.getPath(), 1);
		}
		finally
		{
			ServerSessionMgr.endNestedSession();
		}
		// Expects exactly one open credit of 25.5 for the invoice, its bill-to customer and user
		// 16700, the profile of the nested session.
		assertEquals(1, count("SELECT COUNT(*) FROM ARTRANSACTION WHERE INVOICEHEADER_ID = 16700 AND BILLTOCUSTOMER_LINK_ID = 16700 AND DEBITCREDIT = 'C'"
				+ " AND AMOUNT = 25.5 AND ISOPEN_YN = 'Y' AND SYSTEMUSER_ID = 16700"));
		// Deletes the rows the import wrote for invoice 16700.
		execute("DELETE FROM ARTRANSACTION WHERE INVOICEHEADER_ID = 16700");
	}

	private static long count(String sql) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement(); java.sql.ResultSet rs = stmt.executeQuery(sql))
		{
			rs.next();
			return rs.getLong(1);
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	private static void execute(String... sqls) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement())
		{
			for (String sql : sqls)
				stmt.execute(sql);
			con.commit();
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}
}
