/*
 * Runs each scheduled entry point of the program once through ProcessScheduler.runPlantProcess.
 * They run against plant 16000, which the class setup builds with its language, country, business
 * unit, process user, customer and plant settings. Every test calls run with its own id, which
 * adds a PROCESS row named after the entry and a plant process of that id. Because these rows are
 * committed and kept, the ids 16001 to 16015 must stay distinct. A test then expects STATUS_DONE
 * and, where the entry changes data, checks the tables with count. The execute and count helpers
 * each use a fresh connection.
 */
package obvatia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;

/**
 * The program's scheduled entry points, each run by the scheduler from its own
 * (inactive) PLANTPROCESS row of plant 16000, whose PROCESS.CODE names the entry.
 */
public class ScheduledProcessesTest
{
	/**
	 * The export test builds its file path from this name and the temp directory, the same two
	 * values the setup stores as FINEXPACCFILENAME and FINEXPORTDIRECTORY.
	 */
	private static final String EXPORT_FILE = "I16AccountsReceivable.txt";

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// The rows point at each other by id 16000. The plant refers to the language and country,
		// the business unit and customer to the plant and unit, customer activities to the unit,
		// and the plant invoice frequency to the frequency.
		execute("INSERT INTO LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) VALUES (16000, 'nl_BE', 'I16 Dutch')",
				"INSERT INTO COUNTRY (COUNTRY_ID, CODE, DESCRIPTION) VALUES (16000, 'I16', 'I16 country')",
				"INSERT INTO PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, COUNTRY_ID) VALUES (16000, 'I16P', 'I16 plant', 16000, 16000)",
				"INSERT INTO BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) VALUES (16000, 'I16BU', 'I16 business unit', 16000)",
				"INSERT INTO SYSTEMUSER (SYSTEMUSER_ID, USERNAME, FULLNAME) VALUES (16000, 'I16USER', 'I16 scheduler user')",
				"INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, DEBTOR_ID, DATEINACTIVE) VALUES (16000, 16000, 'I16 customer', 16000, 16000, 16000, DATE '2999-12-31')",
				"INSERT INTO CUSTOMERACTIVITIES (CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) VALUES (16000, 16000, 16000)",
				"INSERT INTO INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, FACTORYDESCRIPTION) VALUES (16000, 110, 'I16 monthly')",
				"INSERT INTO PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE) VALUES (16000, 16000, 2)");
		String[][] settings = { { "GROUPELECTRONICPAYMENTS", "0" }, { "STATEMENTSORTING", "0" }, { "AUTOGENERATEROUTECONTROL", "1" },
				{ "BATCHADDTOEXISTINGNOTE", "N" }, { "FINEXPORTDIRECTORY", System.getProperty("java.io.tmpdir") }, { "FINEXPACCFILENAME", EXPORT_FILE },
				{ "CLEANUPWEEKSNOSOILCOUNT", "4" } };
		// Each setting is stored for plant 16000. It is stored system-wide only when no
		// SYSTEMSETTING row with that code exists yet, so a value already present is kept and no
		// second row with the code is added.
		for (String[] setting : settings)
			execute("INSERT INTO PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) VALUES (16000, '" + setting[0] + "', '" + setting[1] + "')",
					"INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) SELECT '" + setting[0] + "', '" + setting[1]
							+ "' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE CODE = '" + setting[0] + "')");
	}

	@Test
	public void theSessionHoldsTheLoadedPlantItsLanguageABusinessUnitAndTheProcessUserWithTheRunsLogJob() throws Exception
	{
		// createDummySession gets only the plant id. The plant code, its language, the locale
		// built from the language code nl_BE, and a business unit of the plant are all loaded from
		// the setup rows.
		Session session = Main.getBean(ServerSessionMgr.class).createDummySession(new Plant(16000));
		assertEquals("I16P", session.getCurrentPlant().getCode());
		assertEquals("nl_BE", session.getCurrentLanguage().getCode());
		assertEquals(new Locale("nl", "BE"), session.getLocale());
		assertEquals(16000, session.getCurrentBusinessUnit().getID());
		assertEquals("I16BU", session.getCurrentBusinessUnit().getCode());

		// The entry must leave exactly one log job named after it, for profile 16000, which is the
		// process user that run gives the plant process, and that job must have an end time.
		assertEquals(ProcessScheduler.STATUS_DONE, run(16001, "ProductService.recalculateAutoSoil"));
		assertEquals(1, count("SELECT COUNT(*) FROM ABSLOGPROCESSJOB WHERE NAME = 'ProductService.recalculateAutoSoil' AND SYSUSERPROFILE_ID = 16000"
				+ " AND ENDTIMESTAMP IS NOT NULL"));
	}

	@Test
	public void theFreedomPaySettlementRuns() throws Exception
	{
		assertEquals(ProcessScheduler.STATUS_DONE, run(16002, "ProcessCreditCardTransactionFreedomPay.processCreditCardTransactions"));
	}

	@Test
	public void theUSAePaySettlementRunsForAPlantWithItsGateway() throws Exception
	{
		// The USAePay entry gets a gateway row with a source key for plant 16000 before it runs.
		execute("INSERT INTO PLANTCREDITCARDEBC (PLANT_ID, SOURCEKEY) VALUES (16000, 'I16KEY')");
		assertEquals(ProcessScheduler.STATUS_DONE, run(16003, "ProcessCreditCardTransactionUSAEPay.processCreditCardTransactions"));
	}

	@Test
	public void theFinanceChargesRun() throws Exception
	{
		assertEquals(ProcessScheduler.STATUS_DONE, run(16004, "StatementGeneratorProcess.generateFinanceCharges"));
	}

	@Test
	public void theStatementsAreGenerated() throws Exception
	{
		assertEquals(ProcessScheduler.STATUS_DONE, run(16013, "StatementGeneratorProcess.generateStatements"));
	}

	@Test
	public void theStatementsAreGeneratedPrintedAndExported() throws Exception
	{
		assertEquals(ProcessScheduler.STATUS_DONE, run(16014, "StatementGeneratorProcess.generatePrintAndExportStatements"));
	}

	@Test
	public void theRouteStatusControlIsFilled() throws Exception
	{
		assertEquals(ProcessScheduler.STATUS_DONE, run(16015, "PDRouteControl.processFillRouteStatusControl"));
	}

	@Test
	public void theRouteOfASettledDayIsGeneratedAWeekLater() throws Exception
	{
		// Adds a route of the plant and a route control for today with SETTLEMENTSTATUS 3.
		execute("INSERT INTO ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION) VALUES (16000, 16000, 61, 'I16 route')",
				"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, ORIGINALDRIVINGDATE, SETTLEMENTSTATUS) VALUES (16000, 16000, 16000, CURRENT_DATE, CURRENT_DATE, 3)");
		assertEquals(ProcessScheduler.STATUS_DONE, run(16005, "BillingService.generateRouteControlsSchedulledProcess"));
		// CURRENT_DATE + 7 is SQL date arithmetic, so exactly one new control must fall on the
		// same route one week after the settled day.
		assertEquals(1, count("SELECT COUNT(*) FROM ROUTECONTROL WHERE ROUTE_ID = 16000 AND DRIVINGDATE = CURRENT_DATE + 7"));
	}

	@Test
	public void theGarmentDeliveryNotesAreGeneratedFromDeliveryScans() throws Exception
	{
		assertEquals(ProcessScheduler.STATUS_DONE, run(16006, "DeliveryService.processScheduledGenerateGarmentDeliveryNotesFromDeliveryScans"));
	}

	@Test
	public void theStandardDeliveryAveragesAreCalculated() throws Exception
	{
		assertEquals(ProcessScheduler.STATUS_DONE, run(16007, "ContractService.averageCalculationStandardDeliveries"));
	}

	@Test
	public void theSoilCountsPerProductAreDisabled() throws Exception
	{
		assertEquals(ProcessScheduler.STATUS_DONE, run(16008, "PDProductListPerCustomer.disableSoilCountPerProduct"));
	}

	@Test
	public void theHungarianTaxExportRuns() throws Exception
	{
		assertEquals(ProcessScheduler.STATUS_DONE, run(16009, "HungarianTaxExport.doProcessForScheduler"));
	}

	@Test
	public void theAccountsReceivableCustomersAreExported() throws Exception
	{
		File file = new File(System.getProperty("java.io.tmpdir"), EXPORT_FILE);
		// Deleting the file first means the exists check passes only when this run wrote it.
		file.delete();
		assertEquals(ProcessScheduler.STATUS_DONE, run(16010, "PDCustomer.exportOracleAccountReceivableCustomerInfo"));
		assertTrue(file.exists());
	}

	@Test
	public void aContractAtItsEndIsExtendedByItsDuration() throws Exception
	{
		// The contract and its customer link share one end date, and the contract carries DURATION
		// 12.
		execute("INSERT INTO CONTRACT (CONTRACT_ID, CODE, STARTDATE, ENDDATE, DURATION) VALUES (16000, 'I16C', DATE '2019-02-01', DATE '2020-01-31', 12)",
				"INSERT INTO CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) VALUES (16000, 16000, 16000, DATE '2019-02-01', DATE '2020-01-31')");
		assertEquals(ProcessScheduler.STATUS_DONE, run(16011, "ContractExtensionProcess.extendContracts"));
		// The expected end lies twelve months after the old one, so DURATION 12 is taken as
		// months. Both the contract and its customer link must move to the same new end.
		assertEquals(1, count("SELECT COUNT(*) FROM CONTRACT WHERE CONTRACT_ID = 16000 AND ENDDATE = DATE '2021-01-31'"));
		assertEquals(1, count("SELECT COUNT(*) FROM CONTRACTCUSTOMER WHERE CONTRACTCUSTOMER_ID = 16000 AND ENDDATE = DATE '2021-01-31'"));
	}

	@Test
	public void aProcessedPastDeliveryVariationIsCleanedUp() throws Exception
	{
		// Builds the chain product, department and distribution point for customer 16000, then one
		// delivery variation with PROCESSED set to Y and a delivery date long past.
		execute("INSERT INTO PRODUCT (PRODUCT_ID, CODE) VALUES (16000, 'I16PR')",
				"INSERT INTO DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) VALUES (16000, 16000, 1)",
				"INSERT INTO DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) VALUES (16000, 16000, 16000, 1)",
				"INSERT INTO DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, DELIVERYDATE, AMOUNT, ORIGIN, PROCESSED, TIMESTAMP)"
						+ " VALUES (16000, 16000, 16000, DATE '2020-01-06', 5, 1, 'Y', TIMESTAMP '2020-01-05 10:00:00')");
		assertEquals(ProcessScheduler.STATUS_DONE, run(16012, "DeliveryVariationsCleanUpProcess.cleanUpDeliveryVariations"));
		// Zero rows means the variation was deleted, not just changed.
		assertEquals(0, count("SELECT COUNT(*) FROM DELIVERYVARIATIONS WHERE DELIVERYVARIATIONS_ID = 16000"));
	}

	/** Runs the entry named by the code through the scheduler from a new plant process of plant 16000; answers its status. */
	private static int run(long id, String code) throws Exception
	{
		// The plant process is inserted with ACTIVE set to N, yet runPlantProcess runs it by id,
		// as the DONE results show. Process user 16000 is the one the log job check looks for.
		execute("INSERT INTO PROCESS (PROCESS_ID, CODE, DESCRIPTION) VALUES (" + id + ", '" + code + "', 'I16')",
				"INSERT INTO PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, ACTIVE, SYSTEMUSER_ID) VALUES (" + id + ", 16000, " + id + ", 'N', 16000)");
		int status = Main.getBean(ProcessScheduler.class).runPlantProcess(id);
		// count reads STATUS as a long, so this checks that the returned status equals the one
		// written to the row.
		assertEquals(status, count("SELECT STATUS FROM PLANTPROCESS WHERE PLANTPROCESS_ID = " + id));
		return status;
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

	/**
	 * Returns the first column of the first row as a long. Callers pass COUNT(*) queries or a
	 * select by primary key of a row just inserted, so a row is there.
	 */
	private static long count(String sql) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql))
		{
			rs.next();
			return rs.getLong(1);
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}
}
