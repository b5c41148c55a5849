package obvatia.server;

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
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.util.SendReportsFromServer;

/** What the started program gives every job: the report server of the settings, object equality by id. */
public class StartedProgramTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		execute("INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) SELECT 'SOILREPORTFORMAT', '0' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE CODE = 'SOILREPORTFORMAT')",
				"INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) SELECT 'EMAILPDFPREFIX', '1' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE CODE = 'EMAILPDFPREFIX')");
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
	}

	@Test
	public void theOnSiteScanReportGoesToTheReportServerOfTheSettingsAsThePdfTheMailPicksUp() throws Exception
	{
		File dir = Files.createTempDirectory("I16onsite").toFile();
		SendReportsFromServer srs = Main.getBean(SendReportsFromServer.class);
		srs.initialize(dir.getPath(), 1);
		Plant plant = new Plant(16100);
		Language language = new Language(16100);
		language.setCode("en");
		plant.setLanguage(language);
		assertTrue(srs.exportOnsiteScanList(plant, 16100, 16100, 1));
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
		Map<ContractProduct, List<ContractProduct>> parts = Main.getBean(IPDContractProduct.class).getContractProductsForCopyPLPC(16100,
				Arrays.asList(16100L), false, -1L);
		assertNotNull(parts.get(new ContractProduct(16100)));
		assertFalse(new ContractProduct().equals(new ContractProduct()));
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
