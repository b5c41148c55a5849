/*
 * Checks that plant flag options are scoped by the session's plant. Options created while the
 * session is on one plant are listed for the flag there, but not after the session switches plant.
 * The created object carries no plant of its own, so the plant comes from the session.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.PlantFlagOptions;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDPlantFlagOptionsTest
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

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void optionsCreatedForAFlagInAPlantAreThatPlantsOptionsOfTheFlag() throws Exception
	{
		// The plant must be set before create; the listing below returns the row only while this
		// plant is current.
		ServerSessionMgr.getCurrentSession().setPlant(new Plant(48211));
		PlantFlagOptions pfo = new PlantFlagOptions();
		pfo.setFlag(new Flag(48210));
		pfo.setShow(true);
		IPDPlantFlagOptions pd = Main.getBean(IPDPlantFlagOptions.class);
		long id = pd.create(pfo);

		List<PlantFlagOptions> options = pd.getPlantFlagOptionsForFlag(48210);
		assertEquals(1, options.size());
		assertEquals(id, options.get(0).getID());
		// Switching the session to another plant makes the same flag's list empty.
		ServerSessionMgr.getCurrentSession().setPlant(new Plant(48212));
		assertTrue(pd.getPlantFlagOptionsForFlag(48210).isEmpty());
	}
}
