/*
 * Checks the links between contract customers and a contract brand. Once a contract customer is
 * linked to a brand, the link exists for that pair only, the brand counts as in use, and the
 * customer is listed as selected with its name. The other contract customer of the same contract
 * stays available. A second test checks that a contract product with a brand fits only customers
 * linked to that brand, while a product without a brand fits any customer. Setup puts two
 * customers on contract 8300 inside each test's transaction, and endTransaction rolls them back.
 */
package obvatia.dal.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.contract.ContractCustomerBrand;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDContractCustomerBrandTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		// Language 1 and profile 7 form the session; the customers and contract customers are
		// inserted on the transaction's connection after the session starts.
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
		Connection con = Transaction.getConnection();
		con.createStatement().execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (8101, 101, 'First'), (8102, 102, 'Second')");
		// Both contract customers belong to contract 8300 and run from 2020 to far ahead, so both
		// are current.
		con.createStatement().execute("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE)"
				+ " values (8201, 8300, 8101, DATE '2020-01-01', DATE '2999-12-31'), (8202, 8300, 8102, DATE '2020-01-01', DATE '2999-12-31')");
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void aContractCustomerWithABrandIsSelectedForItAndNoLongerAvailable() throws Exception
	{
		IPDContractCustomerBrand pd = Main.getBean(IPDContractCustomerBrand.class);
		// The constructor takes the contract customer ID (8201), not the customer ID.
		ContractCustomerBrand ccb = new ContractCustomerBrand(8201);
		ccb.setContractBrandID(8400);
		pd.create(ccb);

		assertTrue(pd.existsContractCustomerBrand(8201, 8400));
		assertFalse(pd.existsContractCustomerBrand(8202, 8400));
		assertTrue(pd.existCustomersUsingBrand(8400));
		List<ContractCustomerBrand> selected = pd.getSelectedContractCustomersForBrand(8400);
		assertEquals(1, selected.size());
		// The name is read through the contract customer's link to customer 8101.
		assertEquals("First", selected.get(0).getCustomerName());
		// For contract 8300 only 8202 is still available, because 8201 is already selected for
		// brand 8400.
		List<ContractCustomerBrand> available = pd.getAvailableContractCustomersForBrand(8300, 8400);
		assertEquals(1, available.size());
		assertEquals(8202, available.get(0).getID());
	}

	@Test
	public void aBrandedContractProductFitsOnlyTheCustomersOfItsBrand() throws Exception
	{
		Connection con = Transaction.getConnection();
		// Contract product 8501 is tied to brand 8400; 8502 has no brand.
		con.createStatement().execute("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID) values (8501, 8300), (8502, 8300)");
		con.createStatement().execute("insert into CONTRACTPRODUCTBRAND (CONTRACTPRODUCTBRAND_ID, CONTRACTBRAND_ID, CONTRACTPRODUCT_ID) values (8601, 8400, 8501)");
		IPDContractCustomerBrand pd = Main.getBean(IPDContractCustomerBrand.class);
		ContractCustomerBrand ccb = new ContractCustomerBrand(8201);
		ccb.setContractBrandID(8400);
		pd.create(ccb);

		// This check takes the customer ID: 8101 is linked to the brand through 8201, so both the
		// branded and the brandless product fit.
		assertTrue(pd.checkIfCustomerProductsAreInThisBrandOrBrandLess(8101, 8300, Arrays.asList(8501L, 8502L)));
		// Customer 8102 has no brand link, so the branded product does not fit.
		assertFalse(pd.checkIfCustomerProductsAreInThisBrandOrBrandLess(8102, 8300, Arrays.asList(8501L)));
		// The brandless product fits 8102 as well.
		assertTrue(pd.checkIfCustomerProductsAreInThisBrandOrBrandLess(8102, 8300, Arrays.asList(8502L)));
	}
}
