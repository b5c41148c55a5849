/*
 * Checks the order-delivery settings kept per contract product: a create, load and store round
 * trip, the readers for single fields, the -1 and 999 values the compliancy reader returns, and
 * clearing the auto-soil percentage for one product's contract products. Some values are read back
 * through the bean and some straight from CONTRACTPRODUCTORDERDELIVERY. Every test is rolled back.
 */
package obvatia.dal.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.dal.Transaction;

public class PDContractProductOrderDeliveryTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
	}

	/**
	 * Every settings object built here is the same except for its contract product ID and
	 * compliancy rule; clean count is never set, so it stays false.
	 */
	private static ContractProductOrderDelivery settings(long contractProductID, int compliancyRule)
	{
		ContractProductOrderDelivery cpod = new ContractProductOrderDelivery(contractProductID);
		cpod.setAutomaticSales(true);
		cpod.setStraightEvenExchange(true);
		cpod.setOrderViaWeb(true);
		cpod.setAllowReturnToStock(4);
		cpod.setCompliancyRule(compliancyRule);
		cpod.setAutoSoilPercentage(12.5);
		cpod.setQuantityControl(2);
		return cpod;
	}

	/**
	 * Links a contract product on contract 1 to a product, which is what the removal by product ID
	 * looks up.
	 */
	private static void contractProduct(long contractProductID, long productID) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection()
				.prepareStatement("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID) values (?, 1, ?)"))
		{
			stmt.setLong(1, contractProductID);
			stmt.setLong(2, productID);
			stmt.executeUpdate();
		}
	}

	@Test
	public void theSettingsAreStoredAndLoadedBackAndAnUnsetRuleStaysUnset() throws Exception
	{
		IPDContractProductOrderDelivery pd = Main.getBean(IPDContractProductOrderDelivery.class);
		pd.create(settings(9101, 999));

		ContractProductOrderDelivery copy = new ContractProductOrderDelivery(9101);
		pd.load(copy);
		assertTrue(copy.isAutomaticSales());
		assertTrue(copy.isStraightEvenExchange());
		assertTrue(copy.isOrderViaWeb());
		assertFalse(copy.isCleanCount());
		assertEquals(4, copy.getAllowReturnToStock());
		assertEquals(12.5, copy.getAutoSoilPercentage(), 0.0001);
		// A rule of 999 is stored and read back as 999.
		assertEquals(999, copy.getCompliancyRule());
		assertTrue(pd.isContractProductAutomaticSales(9101));
		assertEquals(4, pd.getAllowReturnToStockForContractProduct(9101));

		// Turning off automatic sales and setting rule 2 shows that store overwrites the loaded
		// row and that both readers see the new values.
		copy.setAutomaticSales(false);
		copy.setCompliancyRule(2);
		pd.store(copy);
		assertFalse(pd.isContractProductAutomaticSales(9101));
		assertEquals(2, pd.getLogisticCompliancyRuleForContractProduct(9101));
	}

	@Test
	public void theCompliancyRuleReadsMinusOneWithoutSettingsAnd999WithoutARule() throws Exception
	{
		IPDContractProductOrderDelivery pd = Main.getBean(IPDContractProductOrderDelivery.class);
		// Contract product 9201 has no settings row yet, so both readers return -1.
		assertEquals(-1, pd.getLogisticCompliancyRuleForContractProduct(9201));
		assertEquals(-1, pd.getAllowReturnToStockForContractProduct(9201));

		pd.create(settings(9201, 7));
		// A stored rule of 7 reads back as 999, while rule 2 above reads back as 2.
		assertEquals(999, pd.getLogisticCompliancyRuleForContractProduct(9201));
	}

	@Test
	public void removingAutoSoilResetsOnlyTheContractProductsOfThatProduct() throws Exception
	{
		IPDContractProductOrderDelivery pd = Main.getBean(IPDContractProductOrderDelivery.class);
		contractProduct(9301, 501);
		contractProduct(9302, 502);
		pd.create(settings(9301, 1));
		pd.create(settings(9302, 1));

		// Only contract products whose PRODUCT_ID is 501 are reset: 9301 drops to 0 and 9302 keeps
		// 12.5.
		pd.removeAutoSoilInformationOnProductContracts(501);

		assertEquals(0.0, autoSoil(9301), 0.0001);
		assertEquals(12.5, autoSoil(9302), 0.0001);
	}

	/**
	 * Reads the stored percentage directly and fails when the row is missing; getDouble returns
	 * 0.0 for SQL NULL, so a cleared column also reads as 0.
	 */
	private static double autoSoil(long contractProductID) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection()
				.prepareStatement("select AUTOSOILPERCENTAGE from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCT_ID = ?"))
		{
			stmt.setLong(1, contractProductID);
			try (ResultSet rs = stmt.executeQuery())
			{
				assertTrue(rs.next());
				return rs.getDouble(1);
			}
		}
	}
}
