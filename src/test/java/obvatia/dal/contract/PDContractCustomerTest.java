/*
 * Tests the persistence layer for contract customers against the test server's database. Each test
 * inserts its own rows with plain SQL through the current transaction, using an id range of its
 * own. It then calls a method of the IPDContractCustomer bean (one also uses
 * IPDContractCustomerGainLoss) and checks the rows or DTOs it answers. A nested session with
 * language 1 and user profile 7 is opened before each test, and the transaction and session are
 * ended after it.
 */
package obvatia.dal.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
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
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractCustomerGainLoss;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.util.SelectionCriteria;

public class PDContractCustomerTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
	}

	/**
	 * Ends the test's transaction with false before closing the nested session opened in
	 * startSession.
	 */
	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Contract 9900 gets three links: 9901 and 9902 run on, and 9903 has already ended. Only 9901
	 * gets a gain/loss with a competitor and then a reason, stored twice through
	 * createOrStoreContractCustomerGainLoss.
	 */
	@Test
	public void theActiveContractCustomersCarryWhyTheyWereLostAndToWhom() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values "
					+ "(9901, 9900, 9911, DATE '2020-01-01', DATE '2999-12-31'), (9902, 9900, 9912, DATE '2020-01-01', DATE '2999-12-31'),"
					+ " (9903, 9900, 9913, DATE '2020-01-01', DATE '2021-01-01')");
			st.executeUpdate("insert into COMPETITOR (COMPETITOR_ID, CODE, NAME) values (9921, 'RIVAL', 'Rival Linen')");
			st.executeUpdate("insert into GAINLOSTREASON (GAINLOSTREASON_ID, CODE) values (9931, 'PRICE')");
			st.executeUpdate("insert into GAINLOSTREASON_DESC (GAINLOSTREASON_ID, LANGUAGE_ID, DESCRIPTION) values (9931, 1, 'Too expensive')");
		}
		IPDContractCustomerGainLoss pdGainLoss = Main.getBean(IPDContractCustomerGainLoss.class);
		ContractCustomerGainLoss lost = new ContractCustomerGainLoss(9901);
		lost.setLostCompetitor(new obvatia.bl.contract.Competitor(9921));
		pdGainLoss.createOrStoreContractCustomerGainLoss(lost);
		// a second store updates the one row
		lost.setLostReason(new obvatia.bl.customer.GainLostReason(9931));
		pdGainLoss.createOrStoreContractCustomerGainLoss(lost);

		// Each returned contract customer carries a gain/loss object even when none was stored, as
		// the dereference for 9902 shows. For 9901, the competitor's code and name and the
		// reason's code and language-1 description are all read with the active list.
		List<ContractCustomer> active = Main.getBean(IPDContractCustomer.class).getAlInfoForActiveContractCustomersByContractID(9900);
		assertEquals("the ended contract customer is left out", 2, active.size());
		for ( ContractCustomer cc : active)
		{
			ContractCustomerGainLoss gainLoss = cc.getContractCustomerGainLoss();
			if ( cc.getID() == 9901 )
			{
				assertEquals("RIVAL", gainLoss.getLostCompetitor().getCode());
				assertEquals("Rival Linen", gainLoss.getLostCompetitor().getDescription());
				assertEquals("PRICE", gainLoss.getLostReason().getCode());
				assertEquals("Too expensive", gainLoss.getLostReason().getDescription(new Language(1)).getDescription());
			}
			else
			{
				assertEquals(9902, cc.getID());
				assertNull(gainLoss.getLostCompetitor());
				assertNull(gainLoss.getLostReason());
			}
		}
	}

	/**
	 * The customer has two prep charge prices, 10.0 and then 12.5 with the later start date. The
	 * list query is asked to show column 27.
	 */
	@Test
	public void theContractsCustomerListShowsTheCustomersLatestPrepChargePrice() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.executeUpdate("insert into CONTRACTTYPE (CONTRACTTYPE_ID, CODE) values (38701, 'T38')");
			st.executeUpdate("insert into CONTRACT (CONTRACT_ID, CODE, CONTRACTTYPE_ID) values (38702, 'C38', 38701)");
			st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (38703, 38703, 'Prep Co')");
			st.executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values "
					+ "(38704, 38702, 38703, DATE '2020-01-01', DATE '2999-12-31')");
			st.executeUpdate("insert into CUSTOMERPREPCHARGE (CUSTOMER_ID, PRICE, STARTDATE) values (38703, 10.0, DATE '2020-01-01'), (38703, 12.5, DATE '2021-01-01')");
		}
		IPDContractCustomer pd = Main.getBean(IPDContractCustomer.class);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("contract", 38702L);
		sc.setBeginRow(1);
		sc.setVisibleColumns(new ArrayList<>(Arrays.asList(27)));
		List<ContractCustomer> list = pd.dynamicGetCollection(sc);
		assertEquals(1, list.size());
		assertEquals("Prep Co", list.get(0).getCustomer().getName());
		// the prices, latest first, as the list's column selects them (read only with the contract management module)
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(
				"select " + ((PDContractCustomer) pd).getDBColumnNameByIndex(27) + " from CUSTOMER where CUSTOMER_ID = 38703"))
		{
			rs.next();
			assertEquals(12.5, Double.valueOf(rs.getString(1).split(";")[0]), 0);
		}
	}

	/**
	 * Contract 41702 has two open links, to Zeta Co and Alpha Co, and the list is asked for both
	 * with a mix of columns and ordered by column 3.
	 */
	@Test
	public void theContractsCustomerListWithItsFixedColumnsShownAnswersItsCustomers() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.executeUpdate("insert into CONTRACTTYPE (CONTRACTTYPE_ID, CODE) values (41701, 'T41')");
			st.executeUpdate("insert into CONTRACT (CONTRACT_ID, CODE, CONTRACTTYPE_ID) values (41702, 'C41', 41701)");
			st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (41703, 41703, 'Zeta Co'), (41704, 41704, 'Alpha Co')");
			st.executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values "
					+ "(41705, 41702, 41703, DATE '2020-01-01', DATE '2999-12-31'), (41706, 41702, 41704, DATE '2020-01-01', DATE '2999-12-31')");
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("contract", 41702L);
		sc.setBeginRow(1);
		// the contract, customer and purchase order columns come with the fixed columns; 99 has none
		sc.setVisibleColumns(new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5, 16, 99)));
		sc.setOrderedColumns(new ArrayList<>(Arrays.asList(3)));
		List<ContractCustomer> list = Main.getBean(IPDContractCustomer.class).dynamicGetCollection(sc);
		assertEquals(2, list.size());
		List<String> names = new ArrayList<>();
		for ( ContractCustomer cc : list)
			names.add(cc.getCustomer().getName());
		// The names are sorted here so the check does not depend on the row order the ordered
		// query returns.
		names.sort(null);
		assertEquals(Arrays.asList("Alpha Co", "Zeta Co"), names);
	}

	/**
	 * Link 46213 is not stored; it only gives the customer and the period asked about, a full
	 * year. NORTH-7's link ends inside it, 0046's starts inside and runs beyond, and WIDE's
	 * encloses it completely. All three codes come back joined by ", ".
	 */
	@Test
	public void overlappingContractsAreNamedByTheirOwnCodesOneWhoseLinkEnclosesTheNewPeriodIncluded() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.executeUpdate("insert into CONTRACT (CONTRACT_ID, CODE, CATEGORY) values (46201, 'NORTH-7', 3), (46202, '0046', 3), (46203, 'WIDE', 3)");
			st.executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values "
					+ "(46211, 46201, 46220, DATE '2024-03-01', DATE '2024-09-30'), (46212, 46202, 46220, DATE '2024-05-01', DATE '2025-06-30'), "
					+ "(46214, 46203, 46220, DATE '2020-01-01', DATE '2999-12-31')");
		}
		ContractCustomer link = new ContractCustomer(46213);
		link.setCustomerID(46220);
		String codes = Main.getBean(IPDContractCustomer.class).getContractCodeForCustomersThatOverlapOnDifferentContracts(link,
				java.sql.Date.valueOf("2024-01-01"), java.sql.Date.valueOf("2024-12-31"));
		List<String> found = new ArrayList<>(Arrays.asList(codes.split(", ")));
		found.sort(null);
		assertEquals(Arrays.asList("0046", "NORTH-7", "WIDE"), found);
	}

	/**
	 * Contract 46501 has BRANDED 'N', a customer with a delivery day row and an open link, and one
	 * contract product. The true argument asks for brands, and the unbranded contract still offers
	 * its product to link 46503.
	 */
	@Test
	public void anUnbrandedContractOffersItsProductToItsCustomersWhenBrandsAreAskedFor() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.executeUpdate("insert into CONTRACT (CONTRACT_ID, CODE, CATEGORY, BRANDED) values (46501, 'C465', 3, 'N')");
			st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (46502, 46502, 'Unbranded Co')");
			st.executeUpdate("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE) values (46502, 1, 1)");
			st.executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values "
					+ "(46503, 46501, 46502, DATE '2020-01-01', DATE '2999-12-31')");
			st.executeUpdate("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID) values (46504, 46501)");
		}
		List<ContractCustomer> available = Main.getBean(IPDContractCustomer.class).getAvailableContractCustomersForAddingProduct(46501, 46504, true);
		assertEquals(1, available.size());
		assertEquals(46503, available.get(0).getID());
	}

	/**
	 * The link runs only from March to June, strictly inside the asked period, which is passed as
	 * yyyyMMdd integers. The contract still counts as active for customer 46103.
	 */
	@Test
	public void aContractWhoseLinkLiesInsideTheNewPeriodIsActiveInIt() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.executeUpdate("insert into CONTRACT (CONTRACT_ID, CODE, CATEGORY) values (46101, 'C461', 3)");
			st.executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values "
					+ "(46102, 46101, 46103, DATE '2024-03-01', DATE '2024-06-30')");
		}
		List<Contract> contracts = Main.getBean(IPDContractCustomer.class).getAllActiveContractAs(46103, 20240101, 20241231, -1);
		assertEquals(1, contracts.size());
		assertEquals("C461", contracts.get(0).getCode());
	}

	/**
	 * Contract 46300 carries the cbInvWashBasedOnSoil attribute in its compliancy group, and its
	 * product has an INVWASHBASEDONSOILCOUNT of 1. Same Co's product list entry says '1' and Other
	 * Co's says '0'.
	 */
	@Test
	public void aContractProductsWashBasedOnSoilIsComparedWithTheCustomersSetting() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (46301, 46301, 'Same Co'), (46302, 46302, 'Other Co')");
			st.executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values "
					+ "(46311, 46300, 46301, DATE '2020-01-01', DATE '2999-12-31'), (46312, 46300, 46302, DATE '2020-01-01', DATE '2999-12-31')");
			st.executeUpdate("insert into CONTRACTATTRIBUTE (CONTRACTATTRIBUTE_ID, INTERNALNAME, GROUPNUMBER, SEQUENCENUMBER) values (46321, 'cbInvWashBasedOnSoil', 10, 17)");
			st.executeUpdate("insert into COMPLIANCYGROUPATTRIBUTES (CONTRACTATTRIBUTE_ID, CONTRACT_ID) values (46321, 46300)");
			st.executeUpdate("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID) values (46331, 46300)");
			// the contract washes based on soil and leaves the invoice frequency related rent price open
			st.executeUpdate("insert into CONTRACTPRODUCTBILLING (CONTRACTPRODUCT_ID, INVWASHBASEDONSOILCOUNT) values (46331, 1)");
			st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, DATEINACTIVE, INVWASHBASEDONSOIL) values "
					+ "(46341, 46301, DATE '2999-12-31', '1'), (46342, 46302, DATE '2999-12-31', '0')");
			st.executeUpdate("insert into CONTRACTPRODUCTPLPC (CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID) values (46331, 46341), (46331, 46342)");
		}
		List<DTOCustomerContractCompliancy> list = Main.getBean(IPDContractCustomer.class).getCustomerBillingCompliancyForContractProduct(46331);
		assertEquals(2, list.size());
		// isBillingGroup must be true for 46301, whose setting matches the contract product, and
		// false for 46302. The customer name is the assertion message.
		for ( DTOCustomerContractCompliancy dto : list)
			assertEquals(dto.getName(), dto.getID() == 46301, dto.isBillingGroup());
	}

	/**
	 * Customer 46401 has links ending after one another, and the last one runs on. Of the two
	 * ended links, 46412 ends later, so it is the only id in the list.
	 */
	@Test
	public void theLastInactiveLinkOfACustomerWithAnActiveLinkIsTheLatestEndedOne() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values "
					+ "(46411, 46400, 46401, DATE '2019-01-01', DATE '2020-06-30'), (46412, 46400, 46401, DATE '2020-07-01', DATE '2021-12-31'),"
					+ " (46413, 46400, 46401, DATE '2022-01-01', DATE '2999-12-31')");
		}
		assertEquals(Arrays.asList(46412L), Main.getBean(IPDContractCustomer.class).getLastInactiveContractCustomer(46401));
	}

	/**
	 * Both products have image care 1, but 46612 belongs to contract 46699. Only product 46611 and
	 * its list entry 46621, which has image care 1, count for contract 46600, so the customer is
	 * answered once and is in the image care protection group.
	 */
	@Test
	public void theImageCareCompliancyOfAContractCountsOnlyItsOwnProducts() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (46601, 46601, 'Image Co')");
			st.executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values "
					+ "(46602, 46600, 46601, DATE '2020-01-01', DATE '2999-12-31')");
			// the second product belongs to another contract, whose image care the customer does not follow
			st.executeUpdate("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID) values (46611, 46600), (46612, 46699)");
			st.executeUpdate("insert into CONTRACTPRODUCTIMAGECARE (CONTRACTPRODUCT_ID, IMAGECARE) values (46611, 1), (46612, 1)");
			st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, DATEINACTIVE, IMAGECARE) values "
					+ "(46621, 46601, DATE '2999-12-31', 1), (46622, 46601, DATE '2999-12-31', 0)");
			st.executeUpdate("insert into CONTRACTPRODUCTPLPC (CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID) values (46611, 46621), (46612, 46622)");
		}
		List<DTOCustomerContractCompliancy> list = Main.getBean(IPDContractCustomer.class).getCustomerContractProductImageCare(46600);
		assertEquals(1, list.size());
		assertEquals(46601, list.get(0).getID());
		assertTrue(list.get(0).isImageCareProtectionGroup());
	}
}
