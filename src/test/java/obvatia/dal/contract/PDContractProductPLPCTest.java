/*
 * Exercises the persistence bean that links contract products to a customer's product list lines,
 * obtained from Main.getBean, against rows inserted by plain SQL on the transaction connection.
 * The server starts once per class. Before each test a nested session is opened and the shared
 * fixture is inserted; after each test the transaction is ended with false and then the session is
 * closed. The fixture puts customer 9101 on contract 9300 and makes only product 9151 a contract
 * product there. It gives the customer list lines for both products, so one line can be linked
 * while the other stays outside the contract.
 */
package obvatia.dal.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Connection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.contract.ContractProductPLPC;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractProductPLPC;
import obvatia.dto.contract.DTOPLPCForLinkingToContract;
import obvatia.util.ABSDateUtils;

public class PDContractProductPLPCTest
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
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
		Connection con = Transaction.getConnection();
		con.createStatement().execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9101, 201, 'Customer')");
		con.createStatement().execute("insert into PRODUCT (PRODUCT_ID, CODE) values (9151, 'SHIRT'), (9152, 'TROUSERS')");
		con.createStatement().execute("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE)"
				+ " values (9201, 9300, 9101, DATE '2020-01-01', DATE '2999-12-31')");
		con.createStatement().execute("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID)"
				+ " values (9401, 9300, 9151, 1, 1)");
		con.createStatement().execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE)"
				+ " values (9501, 9101, 9151, 1, 1, DATE '2020-01-01', DATE '2999-12-31'), (9502, 9101, 9152, 1, 1, DATE '2020-01-01', DATE '2999-12-31')");
	}

	@After
	public void endTransaction()
	{
		// Passes false when ending the transaction, and closes the nested session only afterwards,
		// undoing setup in reverse order.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void aLinkedLineIsFoundWithItsContractProductAndTheOtherIsANonContractProduct() throws Exception
	{
		IPDContractProductPLPC pd = Main.getBean(IPDContractProductPLPC.class);
		ContractProductPLPC link = new ContractProductPLPC(9401);
		link.setPlpc(new ProductListPerCustomer(9501));
		pd.create(link);

		// Of the customer's two list lines, only 9502 is left unlinked for contract 9300, so the
		// list has one entry with that ID.
		assertEquals(1, pd.getPLPCNotLinkedToContract(9101, 9300).size());
		assertEquals(9502, pd.getPLPCNotLinkedToContract(9101, 9300).get(0).getID());

		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setCustomer(new Customer(9101));
		plpc.setProduct(new Product(9151));
		plpc.setSizeDefinition(new SizeDefinition(1));
		plpc.setFinishingMethod(new FinishingMethod(1));
		DTOPLPCForLinkingToContract active = pd.getActivePLPCForLinkingToContract(plpc);
		assertNotNull(active);
		assertEquals(9501, active.getPlpcID());
		assertEquals(9401, active.getContractProductID());

		// TROUSERS is reported because its list line has no contract product on 9300, while SHIRT
		// is covered by 9401.
		List<DTOContractProductPLPC> nonContract = pd.getNonContractProducts(9300);
		assertEquals(1, nonContract.size());
		assertEquals("TROUSERS", nonContract.get(0).getProductCode());

		// Removing by contract and customer drops the link made above, so both list lines count as
		// unlinked again.
		pd.remove(9300, 9101);
		assertEquals(2, pd.getPLPCNotLinkedToContract(9101, 9300).size());
	}

	@Test
	public void aCustomerWhosePeriodOnTheContractHasNoEndIsStillOnIt() throws Exception
	{
		// an ended period and an open-ended one (no end date) of customer 48501 on contract 48502
		Connection con = Transaction.getConnection();
		// The first period has ended; the second has a null end date, and the lookup below must
		// still treat the customer as on the contract.
		con.createStatement().execute("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE)"
				+ " values (48503, 48502, 48501, DATE '2020-01-01', DATE '2021-01-01'), (48504, 48502, 48501, DATE '2022-01-01', null)");
		con.createStatement().execute("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID)"
				+ " values (48505, 48502, 48506, 1, 1)");
		con.createStatement().execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE)"
				+ " values (48507, 48501, 48506, 1, 1, DATE '2020-01-01', DATE '2999-12-31')");
		IPDContractProductPLPC pd = Main.getBean(IPDContractProductPLPC.class);
		ContractProductPLPC link = new ContractProductPLPC(48505);
		link.setPlpc(new ProductListPerCustomer(48507));
		pd.create(link);

		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setCustomer(new Customer(48501));
		plpc.setProduct(new Product(48506));
		plpc.setSizeDefinition(new SizeDefinition(1));
		plpc.setFinishingMethod(new FinishingMethod(1));
		DTOPLPCForLinkingToContract active = pd.getActivePLPCForLinkingToContract(plpc);
		assertEquals(48505, active.getContractProductID());
		// A null end date is reported as ABSDateUtils.getABSMaxDate(); had the ended period been
		// chosen, its own end date would be returned and this check would fail.
		assertEquals(ABSDateUtils.getABSMaxDate(), active.getContractCustomerEndDate());
	}
}
