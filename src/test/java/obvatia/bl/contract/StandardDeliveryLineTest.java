/*
 * Checks the contract manager's standard delivery operations: adding lines with their count list
 * places, refusing a duplicate line, recalculating a delivery's planned quantities and flags,
 * deleting a delivery with its lines, and copying a point's product lines to another point. Only
 * the nested session is set up before each test; each test inserts and commits its own rows or
 * lets the manager create them. The common cleanup removes the rows of DELIVERY and POINT, and the
 * copy test removes its own rows in a finally block.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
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
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.exceptions.UniqueConstrainedException;

/**
 * Standard delivery lines added for two products of a customer's distribution point: each product
 * gets its place on the point's count list, in the order added; the same line added again is refused.
 * The manager commits.
 */
public class StandardDeliveryLineTest
{
	/**
	 * The IDs of the distribution point and the standard delivery that most tests and the cleanup
	 * work on.
	 */
	private static final long POINT = 21601, DELIVERY = 21602;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		// Besides language and profile, the session carries business unit 21603 on plant 21604.
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		BusinessUnit bu = new BusinessUnit(21603);
		bu.setPlant(new Plant(21604));
		session.setBusinessUnit(bu);
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void removeData() throws Exception
	{
		// Rolls back whatever the test left open, then deletes amounts before lines, lines before
		// the delivery, and the point's product lines last; those are found by point because the
		// manager creates them with IDs the test does not know.
		Transaction.end(false);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.executeUpdate("delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID in (21641, 21642)");
			st.executeUpdate("delete from STANDARDDELIVERYLINE where STANDARDDELIVERY_ID = " + DELIVERY);
			st.executeUpdate("delete from STANDARDDELIVERY where STANDARDDELIVERY_ID = " + DELIVERY);
			st.executeUpdate("delete from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = " + POINT);
		}
		Transaction.end(true);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Builds a new, unsaved line (ID -1) for the given product on a new, unsaved point product
	 * line with fixed size 21611 and finishing method 21612; every call builds new objects.
	 */
	private static StandardDeliveryLine line(long productID, long plpcID)
	{
		ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(-1);
		plpdp.setDistributionPoint(new DistributionPoint(POINT));
		plpdp.setProduct(new Product(productID));
		plpdp.setSizeDefinition(new SizeDefinition(21611));
		plpdp.setFinishingMethod(new FinishingMethod(21612));
		StandardDeliveryLine sdl = new StandardDeliveryLine(-1);
		sdl.setStandardDelivery(new StandardDelivery(DELIVERY));
		sdl.setProductListPerDistrPoint(plpdp);
		sdl.setProductListPerCustomerID(plpcID);
		sdl.setDateActive(Date.valueOf("2026-01-05"));
		sdl.setDateInactive(Date.valueOf("2999-12-31"));
		return sdl;
	}

	@Test
	public void eachProductsLineGetsTheNextPlaceOnTheDistributionPointsCountList() throws Exception
	{
		ContractMgr mgr = Main.getBean(ContractMgr.class);
		// The first product's line goes in before the second's, which is the order the asserts
		// expect on the count list.
		mgr.addStandardDeliveryLine(line(21621, 21631), -1);
		mgr.addStandardDeliveryLine(line(21622, 21632), -1);
		// Sorted by count sequence, so the first row has to be the first product added.
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery("select P.PRODUCT_ID, P.COUNTSEQUENCE, SDL.PRODUCTLISTPERCUSTOMER_ID"
				+ " from STANDARDDELIVERYLINE SDL join PRODUCTLISTPERDISTRIBPOINT P on P.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID"
				+ " where SDL.STANDARDDELIVERY_ID = " + DELIVERY + " order by P.COUNTSEQUENCE"))
		{
			assertTrue(rs.next());
			assertEquals(21621, rs.getLong(1));
			assertEquals(21631, rs.getLong(3));
			int first = rs.getInt(2);
			assertTrue(rs.next());
			assertEquals(21622, rs.getLong(1));
			// Only the step of one matters; the first count sequence value itself is not checked.
			assertEquals(first + 1, rs.getInt(2));
		}
	}

	@Test
	public void theSameLineAddedAgainIsRefused() throws Exception
	{
		ContractMgr mgr = Main.getBean(ContractMgr.class);
		mgr.addStandardDeliveryLine(line(21621, 21631), -1);
		StandardDeliveryLine again = line(21621, 21631);
		// the point's product line as the screen holds it after the first add
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery("select TIMESTAMP from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = " + POINT))
		{
			assertTrue(rs.next());
			// The point's product line is the one the first add created, and the new object gets
			// that row's current timestamp.
			again.getProductListPerDistrPoint().setTimestamp(rs.getTimestamp(1));
		}
		try
		{
			// The empty catch below is the passing path; a second store reaches fail.
			mgr.addStandardDeliveryLine(again, -1);
			fail("the same line was stored twice");
		}
		catch (UniqueConstrainedException e)
		{
		}
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery("select count(*) from STANDARDDELIVERYLINE where STANDARDDELIVERY_ID = " + DELIVERY))
		{
			assertTrue(rs.next());
			// Only the first add left a line behind.
			assertEquals(1, rs.getInt(1));
		}
	}

	@Test
	public void aStandardDeliveryIsUpdatedWithItsPlannedDataAndRecalculationFlags() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// The delivery's stored timestamp matches the one set on the object further down.
			st.executeUpdate("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, TIMESTAMP) values (" + DELIVERY + ", " + POINT
					+ ", TIMESTAMP '2026-01-05 10:00:00')");
			// Holiday factors 50 and null give the two lines different results.
			st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, HOLYDAYUSAGEFACTOR)"
					+ " values (21643, " + POINT + ", 50), (21644, " + POINT + ", null)");
			st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, RECALCULATEMINSTOCKQTY,"
					+ " RECALCULATESTDDELIVERYQTY) values (21641, " + DELIVERY + ", 21643, 'Y', 'Y'), (21642, " + DELIVERY + ", 21644, 'Y', 'Y')");
			st.executeUpdate("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (21641, 1, 3), (21641, 2, 1), (21642, 1, 1)");
		}
		Transaction.end(true);
		StandardDelivery sd = new StandardDelivery(DELIVERY);
		sd.setDistributionPoint(new DistributionPoint(POINT));
		// The same value as the stored timestamp.
		sd.setTimestamp(java.sql.Timestamp.valueOf("2026-01-05 10:00:00"));
		Main.getBean(ContractMgr.class).updateStandardDelivery(sd, true, true, true);
		// A separate connection, so only what the manager committed is visible.
		Connection con = Main.getConnectionHelper().openCon(null);
		try (ResultSet rs = con.createStatement().executeQuery("select P.PLANNEDDELQTYCURRENTYEAR, SDL.RECALCULATEMINSTOCKQTY || SDL.RECALCULATESTDDELIVERYQTY"
				+ " from STANDARDDELIVERYLINE SDL join PRODUCTLISTPERDISTRIBPOINT P on P.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID"
				+ " where SDL.STANDARDDELIVERY_ID = " + DELIVERY + " order by SDL.STANDARDDELIVERYLINE_ID"))
		{
			assertTrue(rs.next());
			// The expected 104 and 52 fit 4 and 1 pieces a week over 52 weeks, the first halved
			// with holiday factor 50 and the second unreduced with a null factor.
			assertEquals(104, rs.getInt(1));
			// The two recalculation flags are joined into one string; 'NN' means both were cleared
			// from 'Y'.
			assertEquals("NN", rs.getString(2));
			assertTrue(rs.next());
			assertEquals(52, rs.getInt(1));
			assertEquals("NN", rs.getString(2));
		}
		finally
		{
			// Closed in finally even when an assertion fails.
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Test
	public void aDeletedStandardDeliveryTakesItsLinesWithIt() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.executeUpdate("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (" + DELIVERY + ", " + POINT + ", 1)");
			st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID) values (21643, " + POINT + ")");
			st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID,"
					+ " DATEACTIVE, DATEINACTIVE) values (21641, " + DELIVERY + ", 21643, 21631, DATE '2020-01-01', DATE '2999-12-31')");
			st.executeUpdate("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (21641, 1, 3)");
		}
		// Committed so the manager's delete acts on stored rows.
		Transaction.end(true);
		ContractMgr mgr = Main.getBean(ContractMgr.class);
		mgr.deleteStandardDelivery(DELIVERY);
		// The line no longer turns up among 21631's standard delivery lines.
		assertEquals("the product list line's standard delivery lines", 0, mgr.getAllStandardDeliveryLinesForPLPC(21631).size());
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery("select count(*) from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = 21641"))
		{
			assertTrue(rs.next());
			// Its amount row is gone too.
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	public void aLineCopiedToAnotherPointKeepsThePointsOrderingMethodAndHolidayFactor() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// A customer with one department and two active points, each with a delivery; only
			// point 42003 has a product line, with ordering method 2 and holiday factor 80, and a
			// line on delivery 42005.
			st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (42001, 42001, 'W2 copy', 42001)");
			st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, ACTIVE, DEPARTMENTNUMBER) values (42002, 42001, 'Y', 1)");
			st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, ACTIVE, DISTRIBUTIONPOINTNUMBER) values (42003, 42002, 42001, 'Y', 1),"
					+ " (42004, 42002, 42001, 'Y', 2)");
			st.executeUpdate("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (42005, 42003, 1), (42006, 42004, 1)");
			st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
					+ " COUNTSEQUENCE, ORDERINGMETHOD, HOLYDAYUSAGEFACTOR) values (42007, 42003, 42008, 42009, 42010, 1, 2, 80)");
			st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, DATEINACTIVE)"
					+ " values (42011, 42005, 42007, DATE '2020-01-01', DATE '2999-12-31')");
		}
		// Committed so the copy, working in the manager's transactions, reads the source rows.
		Transaction.end(true);
		// Copies from point 42003 to point 42004.
		Main.getBean(ContractMgr.class).copyProductListPerDistributionPoint(new obvatia.callback.CallbackObject("W2 copy"), 42003, 42004, true, true, false, false);
		Connection con = Main.getConnectionHelper().openCon(null);
		// Read on a separate connection, so only what the copy committed is found: a line on
		// 42004's delivery whose product line belongs to 42004.
		try (ResultSet rs = con.createStatement().executeQuery("select P.ORDERINGMETHOD, P.HOLYDAYUSAGEFACTOR from STANDARDDELIVERYLINE SDL join PRODUCTLISTPERDISTRIBPOINT P"
				+ " on P.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID where SDL.STANDARDDELIVERY_ID = 42006 and P.DISTRIBUTIONPOINT_ID = 42004"))
		{
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			// Ordering method 2 and holiday factor 80 went across with the copied product line.
			assertEquals(80, rs.getInt(2));
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
			// These rows lie outside what removeData deletes, so they are cleaned here even when
			// an assertion fails: roll back, delete lines and product lines before their
			// deliveries, points, department and customer, then commit.
			Transaction.end(false);
			try (Statement st = Transaction.getConnection().createStatement())
			{
				st.executeUpdate("delete from STANDARDDELIVERYLINE where STANDARDDELIVERY_ID in (42005, 42006)");
				st.executeUpdate("delete from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID in (42003, 42004)");
				st.executeUpdate("delete from STANDARDDELIVERY where STANDARDDELIVERY_ID in (42005, 42006)");
				st.executeUpdate("delete from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID in (42003, 42004)");
				st.executeUpdate("delete from DEPARTMENT where DEPARTMENT_ID = 42002");
				st.executeUpdate("delete from CUSTOMER where CUSTOMER_ID = 42001");
			}
			Transaction.end(true);
		}
	}
}
