/*
 * Creates one unique curtain tied to a distribution point and finds it again by its primary code.
 * It then checks that processing an outscan leaves that distribution point on the reloaded
 * curtain.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.dal.Transaction;

public class PDUniqueCurtainTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
	}

	@Test
	public void aCurtainIsFoundByItsCodeAndKeepsItsDistributionPointOnOutscan() throws Exception
	{
		IPDUniqueCurtain pd = Main.getBean(IPDUniqueCurtain.class);
		// The distribution point row is inserted first, so the curtain refers to an existing row.
		Transaction.getConnection().createStatement().execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID) values (22341)");
		UniqueCurtain curtain = new UniqueCurtain();
		curtain.setPrimaryID("CUR-7");
		curtain.setDistributionPoint(new DistributionPoint(22341));
		curtain.setLength(200);
		curtain.setWidth(150);
		curtain.setID(pd.create(curtain));

		UniqueCurtain found = pd.getCurtain("CUR-7");
		assertEquals(200, found.getLength());
		assertEquals(22341, found.getDistributionPoint().getID());
		// An unknown code gives null rather than an exception.
		assertNull(pd.getCurtain("CUR-8"));

		// The outscan gets -1 as its second argument. Reloading into found then shows the
		// distribution point is still 22341.
		pd.processOutscan(curtain.getID(), -1);
		pd.load(found);
		assertEquals(22341, found.getDistributionPoint().getID());
	}
}
