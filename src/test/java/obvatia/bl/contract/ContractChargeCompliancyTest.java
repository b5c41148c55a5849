/*
 * Product pricing compliance is checked with rows committed before each test so the contract
 * manager can see them. Each test starts a nested session, inserts the rows for contract 21501 and
 * customer 21541, and commits them. After each test it rolls back whatever remains open, deletes
 * the rows in reverse order of insertion, commits, and ends the session. The test asks the manager
 * for one status per contract product, then compares the attributes it reports with the
 * percentages inserted here.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Statement;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOProductCompliancyStatus;

/**
 * A customer's product lines comply with the contract's loss and standard replacement charge
 * percentages where the contract asks for them and the values agree. The rows are committed for the
 * manager and removed afterwards.
 */
public class ContractChargeCompliancyTest
{
	/**
	 * Every row inserted and deleted in this test is keyed on these two ids.
	 */
	private static final long CONTRACT = 21501, CUSTOMER = 21541;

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
		// Two products sit both in the contract and in the customer's product list, paired 21521
		// with 21531 and 21522 with 21532. The contract prices both at 5% standard replacement and
		// 10% loss. The two contract attributes in group 11, linked through
		// COMPLIANCYGROUPATTRIBUTES, are the ones compared.
		execute("insert into PRODUCT (PRODUCT_ID, CODE) values (21511, 'I21C1'), (21512, 'I21C2')",
				"insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID) values (21521, " + CONTRACT + ", 21511), (21522, " + CONTRACT + ", 21512)",
				"insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, DATEACTIVE, DATEINACTIVE) values (21531, " + CUSTOMER
						+ ", 21511, DATE '2020-01-01', DATE '2999-12-31'), (21532, " + CUSTOMER + ", 21512, DATE '2020-01-01', DATE '2999-12-31')",
				"insert into CONTRACTPRODUCTPLPC (CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID) values (21521, 21531), (21522, 21532)",
				"insert into CONTRACTPRODUCTPRICING (CONTRACTPRODUCT_ID, SRCHARGEPERCENTAGE, LOSSCHARGEPERCENTAGE) values (21521, 5, 10), (21522, 5, 10)",
				// the second line charges 12% for a loss where the contract says 10%
				"insert into PLPCCHARGEPERCENTAGE (PRODUCTLISTPERCUSTOMER_ID, SRCHARGEPERCENTAGE, LOSSCHARGEPERCENTAGE) values (21531, 5, 10), (21532, 5, 12)",
				"insert into CONTRACTATTRIBUTE (CONTRACTATTRIBUTE_ID, INTERNALNAME, GROUPNUMBER, SEQUENCENUMBER) values (21551, 'LossChargePercentage', 11, 1), "
						+ "(21552, 'SRChargePercentage', 11, 2)",
				"insert into COMPLIANCYGROUPATTRIBUTES (CONTRACTATTRIBUTE_ID, CONTRACT_ID) values (21551, " + CONTRACT + "), (21552, " + CONTRACT + ")");
		// Commits the fixture so the manager's queries can read it.
		Transaction.end(true);
	}

	@After
	public void removeData() throws Exception
	{
		// Rolls back anything the test left open before the cleanup starts.
		Transaction.end(false);
		// Link and child rows are deleted before the products they name, in reverse order of the
		// inserts.
		execute("delete from COMPLIANCYGROUPATTRIBUTES where CONTRACT_ID = " + CONTRACT, "delete from CONTRACTATTRIBUTE where CONTRACTATTRIBUTE_ID in (21551, 21552)",
				"delete from PLPCCHARGEPERCENTAGE where PRODUCTLISTPERCUSTOMER_ID in (21531, 21532)", "delete from CONTRACTPRODUCTPRICING where CONTRACTPRODUCT_ID in (21521, 21522)",
				"delete from CONTRACTPRODUCTPLPC where CONTRACTPRODUCT_ID in (21521, 21522)", "delete from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = " + CUSTOMER,
				"delete from CONTRACTPRODUCT where CONTRACT_ID = " + CONTRACT, "delete from PRODUCT where PRODUCT_ID in (21511, 21512)");
		Transaction.end(true);
		ServerSessionMgr.endNestedSession();
	}

	private static void execute(String... sqls) throws Exception
	{
		// All statements share one Statement on the session's connection and are not committed
		// here. The caller ends the transaction.
		try (Statement st = Transaction.getConnection().createStatement())
		{
			for ( String sql : sqls)
				st.executeUpdate(sql);
		}
	}

	@Test
	public void aLineWhoseLossChargeDiffersFromTheContractsIsNotCompliantInThatAttributeOnly() throws Exception
	{
		List<DTOProductCompliancyStatus> statuses = Main.getBean(ContractMgr.class).getProductPricingCompliancyStatus(CONTRACT, CUSTOMER);
		// One status per contract product, and there are two of them.
		assertEquals(2, statuses.size());
		for ( DTOProductCompliancyStatus status : statuses)
		{
			// For 21521 both percentages match, so both attributes are listed. For 21522 only the
			// standard replacement charge matches: the line is not compliant, and its one listed
			// attribute carries the contract value 5.
			if ( status.getContractProductID() == 21521 )
				assertEquals("both charges agree", 2, status.getAttributes().size());
			else
			{
				assertFalse(status.isCompliant());
				assertEquals("the standard replacement charge agrees", 1, status.getAttributes().size());
				assertEquals(5.0, ((Number) status.getAttributes().get(0).getContractValue()).doubleValue(), 0.001);
			}
		}
	}
}
