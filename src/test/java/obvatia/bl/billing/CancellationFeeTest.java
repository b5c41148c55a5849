/*
 * Checks BillingMgr.calculateCancellationFee for customer 610500 on a test server. The fixture
 * commits one product, size and finishing method coded S1F, department 3 and distribution point 4
 * of that customer, and two unique items on that point with residual values 5 and 10. Each test
 * runs in a nested session of user 5. removeRows rolls back, ends the session and deletes the
 * rows, children first.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.util.ABSDateUtils;

/** The cancellation fee of a customer's garments on a distribution point as the program makes it (by its number, no code). */
public class CancellationFeeTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void insertRows() throws Exception
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		ServerSessionMgr.startNestedSession(session);
		BillingFixture.executeCommitted("insert into PRODUCT (PRODUCT_ID, CODE) values (610501, 'S1F')");
		BillingFixture.executeCommitted("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (610501, 'S1F')");
		BillingFixture.executeCommitted("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (610501, 'S1F')");
		BillingFixture.executeCommitted("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (610501, 610500, 3)");
		BillingFixture.executeCommitted("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DISTRIBUTIONPOINTNUMBER) values (610501, 610501, 610500, 4)");
		// Both garments are of the same product on the one point, so the fee should come out as
		// one line: a count of 2 and a residual of 5 + 10 = 15.
		BillingFixture.executeCommitted("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DISTRIBUTIONPOINT_ID, "
				+ "RESIDUALVALUEAMOUNT) values (610501, 'S1F1', 610501, 610501, 610501, 610501, 5), (610502, 'S1F2', 610501, 610501, 610501, 610501, 10)");
	}

	@After
	public void removeRows() throws Exception
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		// Items are deleted before the distribution point, department and product rows they refer
		// to.
		BillingFixture.executeCommitted("delete from UNIQUEITEM where UNIQUEITEM_ID in (610501, 610502)");
		BillingFixture.executeCommitted("delete from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = 610501");
		BillingFixture.executeCommitted("delete from DEPARTMENT where DEPARTMENT_ID = 610501");
		BillingFixture.executeCommitted("delete from FINISHINGMETHOD where FINISHINGMETHOD_ID = 610501");
		BillingFixture.executeCommitted("delete from SIZEDEFINITION where SIZEDEFINITION_ID = 610501");
		BillingFixture.executeCommitted("delete from PRODUCT where PRODUCT_ID = 610501");
	}

	@Test
	public void theGarmentsOnTheDistributionPointsOfTheRangeAreCharged() throws Exception
	{
		// The department range 3 to 3, the point range 4 to 4 and the code range S1F to S1F each
		// match exactly the fixture rows; the last four arguments are passed as null.
		List<ReportParam> fee = Main.getBean(BillingMgr.class).calculateCancellationFee(ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2031-11-01")), 610500,
				3, 3, 4, 4, "S1F", "S1F", null, null, null, null);

		// Both items share product S1F, and a single result line carrying that code is expected.
		assertEquals(1, fee.size());
		assertEquals("S1F", fee.get(0).getStringValue());
		assertEquals(2, fee.get(0).getNumber1Value(), 0.001);
		assertEquals(15, fee.get(0).getNumber3Value(), 0.001);
	}
}
