/*
 * Checks the contract manager's residual pool items report for one customer: before each test,
 * products, a size and five unique items are inserted and committed under a nested session, so
 * that the manager sees them. The test reads the report once with empty criteria and once narrowed
 * to a product. Cleanup rolls back, deletes the items before the size and products they point at,
 * commits, and ends the session.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Statement;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.util.SelectionCriteria;

/**
 * The residual pool items report through the contract manager: a customer's pool garments that
 * still carry a residual value, narrowed by the criteria.
 */
public class ResidualPoolItemsReportTest
{
	/**
	 * Only items whose RELATEDCUSTOMER_ID is this ID may show up; 21742 is used for another
	 * customer's item.
	 */
	private static final long CUSTOMER = 21741;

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
		// Products and the size come first because the items refer to them.
		execute("insert into PRODUCT (PRODUCT_ID, CODE) values (21721, 'I21BP1'), (21722, 'I21BP2')",
				"insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (21731, 'I21BS')",
				// listed: 21701 and 21705; not: no residual value left (21702), a personal garment (21703), another customer's (21704)
				"insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, RELATEDCUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, RESIDUALVALUE, RESIDUALVALUEAMOUNT, REPLACEMENTPRICE) values "
						+ "(21701, 'I21BR1', 1, " + CUSTOMER + ", 21721, 21731, 50, 12.5, 25), (21702, 'I21BR2', 1, " + CUSTOMER + ", 21721, 21731, 0, 0, 25), "
						+ "(21703, 'I21BR3', 2, " + CUSTOMER + ", 21721, 21731, 50, 5, 10), (21704, 'I21BR4', 1, 21742, 21721, 21731, 50, 5, 10), "
						+ "(21705, 'I21BR0', 1, " + CUSTOMER + ", 21722, 21731, 30, 3, 10)");
		// Committed so the manager, working in transactions of its own, reads the items.
		Transaction.end(true);
	}

	@After
	public void removeData() throws Exception
	{
		// Rolls back whatever the test left open, then deletes the items before the products and
		// size they reference.
		Transaction.end(false);
		execute("delete from UNIQUEITEM where UNIQUEITEM_ID between 21701 and 21705", "delete from SIZEDEFINITION where SIZEDEFINITION_ID = 21731",
				"delete from PRODUCT where PRODUCT_ID in (21721, 21722)");
		Transaction.end(true);
		ServerSessionMgr.endNestedSession();
	}

	private static void execute(String... sqls) throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			for ( String sql : sqls)
				st.executeUpdate(sql);
		}
	}

	@Test
	public void theCustomersPoolGarmentsWithAResidualValueAreListedAndNarrowedByProduct() throws Exception
	{
		ContractMgr mgr = Main.getBean(ContractMgr.class);
		// With empty criteria only the customer limits the rows, so two of the five items are
		// expected.
		ArrayList rows = mgr.getCollectionForReportResidualPoolItems(new SelectionCriteria(), CUSTOMER);
		assertEquals(2, rows.size());
		// The expected order puts 21705 first despite its higher ID; both its primary ID and its
		// product code sort before those of 21701.
		UniqueItemPool first = (UniqueItemPool) rows.get(0), second = (UniqueItemPool) rows.get(1);
		assertEquals("I21BR0", first.getPrimaryID());
		assertEquals("I21BP2", first.getDTOProd().getCode());
		assertEquals(21701, second.getID());
		// The residual value of 50 and the amount of 12.5 come back as stored in 21701's row.
		assertEquals(12.5, second.getResidualValueAmount(), 0.001);
		assertEquals(50, second.getResidualValue(), 0.001);
		assertEquals("I21BS", second.getDTOSize().getCode());

		SelectionCriteria sc = new SelectionCriteria();
		// The Long 21721 keeps 21701 only, since 21705 is of product 21722.
		sc.addEqualCondition("product", 21721L);
		rows = mgr.getCollectionForReportResidualPoolItems(sc, CUSTOMER);
		assertEquals(1, rows.size());
		assertEquals("I21BR1", ((UniqueItemPool) rows.get(0)).getPrimaryID());
	}
}
