/*
 * Checks that loadRelatedInfo fills a wearer employment link from its WEAREREMPLOYMENT_LINK row.
 * The wearer number, name and search name come from the link row itself, and the distribution
 * point and employment are filled with the IDs that row holds. The row is inserted before each
 * test through the transaction's connection, and the same connection is passed to the delegate.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDWearerEmploymentLinkTest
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
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// The link ID and the employment ID are both 9601. 9701 is the distribution point link
			// ID checked through getDistributionPoint().
			stmt.execute("INSERT INTO WEAREREMPLOYMENT_LINK (WEAREREMPLOYMENT_LINK_ID, WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_LINK_ID, SEQUENCENUMBER, "
					+ "WEARERNUMBER, WEARERNAME, WEARERSEARCHNAME) VALUES (9601, 9601, 9701, 2, 4711, 'Jane Miller', 'MILLER')");
		}
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void theLinkOfAnEmploymentCarriesTheWearerAsItWasCopied() throws Exception
	{
		IPDWearerEmploymentLink pd = Main.getBean(IPDWearerEmploymentLink.class);
		WearerEmploymentLink link = new WearerEmploymentLink(9601);
		pd.loadRelatedInfo(Transaction.getConnection(), link);
		assertEquals(4711, link.getWearerNumber());
		assertEquals("Jane Miller", link.getWearerName());
		assertEquals("MILLER", link.getWearerSearchName());
		assertEquals(9701, link.getDistributionPoint().getID());
		assertEquals(9601, link.getWearerEmployment().getID());

		// No row has ID 9602. Loading it must not throw and must leave the wearer name null.
		WearerEmploymentLink unknown = new WearerEmploymentLink(9602);
		pd.loadRelatedInfo(Transaction.getConnection(), unknown);
		assertNull(unknown.getWearerName());
	}
}
