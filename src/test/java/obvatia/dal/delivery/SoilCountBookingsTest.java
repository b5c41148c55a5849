/*
 * Books what a soil count affects along three paths: returns spread over a customer's unrelated
 * loans, on-site inventory adjustments summed per customer product line, and a soil count line
 * added through BillingMgr. The first two work inside the shared transaction. The soil count rows
 * of the third are deleted in @After on a separate connection, in addition to ending the
 * transaction. A nested session with language 1 and a user profile is started before each test and
 * ended after it.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Product;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

/** What a soil count books: returns on the customer's unrelated loans and the on-site inventory of its lines. */
public class SoilCountBookingsTest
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
		session.setSysUserProfile(new SysUserProfile(22001));
		// The session is nested, and @After ends it only after ending the transaction.
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction() throws Exception
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		// the soil count BillingMgr.addSoilCountLine committed
		java.sql.Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement st = con.createStatement())
		{
			// Lines are deleted first and are found through their soil counts, so the soil count
			// rows must still exist when this runs.
			st.execute("delete from SOILCOUNTLINE where SOILCOUNT_ID in (select SOILCOUNT_ID from SOILCOUNT where DISTRIBUTIONPOINT_LINK_ID = 380501)");
			st.execute("delete from SOILCOUNT where DISTRIBUTIONPOINT_LINK_ID = 380501");
			con.commit();
		}
		finally
		{
			// The helper connection is closed in finally, even when a delete fails.
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	private static void execute(String sql) throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute(sql);
		}
	}

	private static double value(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			// Returns the first column of the first row, or -1 when the query finds no row.
			return rs.next() ? rs.getDouble(1) : -1;
		}
	}

	@Test
	public void returnsGoOnTheOldestOpenLoansFirstAndWhatNoLoanTakesIsAnswered() throws Exception
	{
		execute("insert into UNRELATEDLOAN (UNRELATEDLOAN_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, LOANDATE, LOANEDQTY, RETURNEDQTY, BILLEDFORLOSSQTY) values "
				+ "(22401, 22401, 22401, 22401, DATE '2026-02-02', 5, 1, 1), (22402, 22401, 22401, 22401, DATE '2026-02-09', 4, 0, 0), "
				+ "(22403, 22401, 22401, 22401, DATE '2026-03-30', 9, 0, 0)");
		IPDUnrelatedLoan pd = Main.getBean(IPDUnrelatedLoan.class);
		// 3 open on the first loan, 4 on the second; the loan lent after the count date takes nothing
		assertEquals(1.0, pd.processUnrelatedLoan(22401, 22401, 22401, 8, "T1", "returnedqty", true, Date.valueOf("2026-03-02")), 0.001);
		assertEquals(4.0, value("select RETURNEDQTY from UNRELATEDLOAN where UNRELATEDLOAN_ID = 22401"), 0.001);
		assertEquals(4.0, value("select RETURNEDQTY from UNRELATEDLOAN where UNRELATEDLOAN_ID = 22402"), 0.001);
		assertEquals(0.0, value("select nvl(RETURNEDQTY, 0) from UNRELATEDLOAN where UNRELATEDLOAN_ID = 22403"), 0.001);
		assertEquals(1, pd.getCollectionForSoilTicket(22401, Date.valueOf("2026-04-01"), false).size());
	}

	@Test
	public void theOnSiteQuantityOfACustomerLineSumsTheAdjustmentsOfItsDistributionPointsUpToTheDate() throws Exception
	{
		execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (22401, 22401)");
		execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (22401, 22401), (22402, 22401)");
		execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
				+ "values (22401, 22401, 22401, 22401, 22401), (22402, 22402, 22401, 22401, 22401)");
		execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
				+ "values (22401, 22401, 22401, 22401, 22401)");
		IPDOnSiteInventoryAdjustment pd = Main.getBean(IPDOnSiteInventoryAdjustment.class);
		// Point 22401 books +10 on the first date, and point 22402 books -3 a week later.
		pd.updateOnSiteInventoryAdjustment(Date.valueOf("2026-03-02"), 22401, 22401, 22401, 22401, 22401, 4, "T1", 10);
		pd.updateOnSiteInventoryAdjustment(Date.valueOf("2026-03-09"), 22401, 22402, 22401, 22401, 22401, 4, "T2", -3);
		// a distribution point without the line books nothing
		pd.updateOnSiteInventoryAdjustment(Date.valueOf("2026-03-09"), 22401, 22403, 22401, 22401, 22401, 4, "T3", 50);
		// Up to a date between the two bookings only the +10 counts; from the later date on, 10 -
		// 3 gives 7.
		assertEquals(10, pd.getOnSiteInvQuantityPerPLPC(22401, Date.valueOf("2026-03-05")));
		assertEquals(7, pd.getOnSiteInvQuantityPerPLPC(22401, Date.valueOf("2026-03-09")));
	}

	@Test
	public void theFirstLineOfANewSoilCountIsStoredWithItsNewCount() throws Exception
	{
		// The soil count gets no id, only a distribution point and count date, so adding the line
		// stores it with a new soil count.
		SoilCount soilCount = new SoilCount();
		soilCount.setDistributionPoint(new DistributionPoint(380501));
		soilCount.setCountDate(Date.valueOf("2026-03-02"));
		SoilCountLine line = new SoilCountLine();
		line.setSoilCount(soilCount);
		line.setProduct(new Product(380501));
		line.setCounted(7);
		long lineID = Main.getBean(BillingMgr.class).addSoilCountLine(line, false, true);
		// The rows are read on a fresh helper connection, which is closed without commit in
		// finally.
		java.sql.Connection con = Main.getConnectionHelper().openCon(null);
		try (ResultSet rs = con.createStatement().executeQuery("select SC.COUNTDATE, SCL.COUNTED from SOILCOUNT SC join SOILCOUNTLINE SCL on SCL.SOILCOUNT_ID = SC.SOILCOUNT_ID "
				+ "where SC.DISTRIBUTIONPOINT_LINK_ID = 380501 and SCL.SOILCOUNTLINE_ID = " + lineID))
		{
			assertEquals(true, rs.next());
			assertEquals(Date.valueOf("2026-03-02"), rs.getDate(1));
			assertEquals(7, rs.getInt(2));
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}
}
