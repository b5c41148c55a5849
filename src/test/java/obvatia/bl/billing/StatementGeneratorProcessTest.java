/*
 * Tests StatementGeneratorProcess.generateStatements for plant 20200. startSession opens a nested
 * session on business unit 20200 and inserts a plant, a monthly invoice frequency, and two
 * customers, each with one open debit receivable. These inserts go through
 * BillingExportFile.update into the session's transaction, which rollBack ends without commit. One
 * test registers the frequency for the plant and expects one statement per debtor for its open
 * amount. The other leaves it out and expects an exception naming the plant, with no statements
 * made.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.exceptions.ServerArchipelException;

/** Statements are made in the caller's transaction, which the test rolls back. */
public class StatementGeneratorProcessTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		BusinessUnit businessUnit = new BusinessUnit(20200);
		businessUnit.setPlant(new Plant(20200));
		session.setBusinessUnit(businessUnit);
		ServerSessionMgr.startNestedSession(session);
		BillingFixture.setting("STATEMENTSORTING", "0");
		// the business unit's invoice numbers
		BillingFixture.executeCommitted("create sequence if not exists SEQ_INVOICE_I20S start with 20200");
		BillingExportFile.update("insert into PLANT (PLANT_ID, CODE) values (20200, 'I20S')");
		BillingExportFile.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (20200, 'I20S', 'Laundry', 20200)");
		BillingExportFile.update("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, FACTORYDESCRIPTION) values (20200, 110, 'Monthly')");
		// Dating the receivables relative to today keeps them two months old whenever the test
		// runs.
		java.sql.Date twoMonthsAgo = java.sql.Date.valueOf(LocalDate.now().minusMonths(2));
		for ( int i = 1; i <= 2; i++)
		{
			BillingExportFile.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, INVOICEFREQUENCY_ID, DEFAULTBUSINESSUNIT_ID) values (?, ?, ?, 20200, 20200)",
					20200L + i, 20200L + i, "I20 debtor " + i);
			// Customer i owes 50 × i with 10 already applied, so its open amount is 40 for
			// customer 20201 and 90 for customer 20202, which matches the asserted PAYTHISAMOUNT
			// values.
			BillingExportFile.update("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, DEBITCREDIT, AMOUNT, TOTALAPPLIEDAMOUNT,"
					+ " ISOPEN_YN) values (?, ?, ?, 'D', ?, 10, 'Y')", 20210L + i, twoMonthsAgo, 20200L + i, 50.0 * i);
		}
	}

	@After
	public void rollBack() throws Exception
	{
		// The rollback takes back the rows inserted through BillingExportFile.update. After that,
		// the setting is removed and the session is closed.
		Transaction.end(false);
		BillingFixture.removeAddedSettings();
		ServerSessionMgr.endNestedSession();
	}

	private static PlantProcess plantProcess()
	{
		PlantProcess plantProcess = new PlantProcess();
		Plant plant = new Plant(20200);
		// The code I20S is the text that the refusal test looks for in the exception message.
		plant.setCode("I20S");
		plantProcess.setPlant(plant);
		return plantProcess;
	}

	@Test
	public void eachMonthlyDebtorGetsAStatementOfItsOpenBalance() throws Exception
	{
		// The frequency is registered with document type 2, the same DOCUMENTTYPE that the
		// assertions select statements by.
		Main.getBean(obvatia.dal.billing.IPDPlantInvoiceFrequency.class).create(plantInvoiceFrequency());

		Main.getBean(StatementGeneratorProcess.class).generateStatements(plantProcess());

		assertEquals(1, BillingExportFile.selectIDs("select INVOICEHEADER_ID from INVOICEHEADER where DOCUMENTTYPE = 2 and DELTOCUSTOMER_LINK_ID = 20201 and PAYTHISAMOUNT = 40")
				.size());
		assertEquals(1, BillingExportFile.selectIDs("select INVOICEHEADER_ID from INVOICEHEADER where DOCUMENTTYPE = 2 and DELTOCUSTOMER_LINK_ID = 20202 and PAYTHISAMOUNT = 90")
				.size());
	}

	private static PlantInvoiceFrequency plantInvoiceFrequency()
	{
		PlantInvoiceFrequency pif = new PlantInvoiceFrequency();
		pif.setPlant(new Plant(20200));
		pif.setInvoiceFrequency(new InvoiceFrequency(20200));
		pif.setDocumentType(2);
		return pif;
	}

	@Test
	public void aPlantWithoutAMonthlyInvoiceFrequencyIsRefused() throws Exception
	{
		try
		{
			Main.getBean(StatementGeneratorProcess.class).generateStatements(plantProcess());
			fail("no statements without a monthly invoice frequency");
		}
		catch (ServerArchipelException e)
		{
			assertTrue(e.getMessage().contains("I20S"));
		}
		// After the refusal, neither debtor may have a statement header.
		assertTrue(BillingExportFile.selectIDs("select INVOICEHEADER_ID from INVOICEHEADER where DOCUMENTTYPE = 2 and DELTOCUSTOMER_LINK_ID in (20201, 20202)").isEmpty());
	}
}
