package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;

public class ContractServiceTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	private static ProductListPerCustomer lineWithScheme(int replacementPriceType)
	{
		ProductListPerCustomer plpc = new ProductListPerCustomer(1);
		ResidualValueScheme scheme = new ResidualValueScheme(2);
		scheme.setReplacementPriceType(replacementPriceType);
		plpc.setResidualValueScheme(scheme);
		return plpc;
	}

	@Test
	public void theReplacementPriceIsTheHistoricalPriceTheResidualValueSchemeNames() throws Exception
	{
		ContractService service = Main.getBean(ContractService.class);
		assertEquals("price at first use", 12.5, service.calculateActualReplacementPrice(lineWithScheme(2), 12.5, 20.0), 0);
		assertEquals("price at last use", 20.0, service.calculateActualReplacementPrice(lineWithScheme(3), 12.5, 20.0), 0);
		assertEquals("an unknown price type", 0.0, service.calculateActualReplacementPrice(lineWithScheme(7), 12.5, 20.0), 0);
		assertEquals("no scheme", 0.0, service.calculateActualReplacementPrice(new ProductListPerCustomer(1), 12.5, 20.0), 0);
		assertEquals("no line", 0.0, service.calculateActualReplacementPrice(null, 12.5, 20.0), 0);
		assertEquals("without fixed item info the historical prices are 0", 0.0,
				service.calculateActualReplacementPrice(lineWithScheme(2), null), 0);
	}
}
