/*
 * Creates flag options for one flag through the bean and checks that listing that flag's options
 * gives exactly that row, with its ID and flag. Setup opens a nested session; teardown ends the
 * transaction with false and then closes the session.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;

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
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDFlagOptionsTest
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
	public void optionsCreatedForAFlagAreTheOptionsOfThatFlag() throws Exception
	{
		FlagOptions fo = new FlagOptions();
		fo.setFlag(new Flag(48200));
		fo.setRemove(true);
		IPDFlagOptions pd = Main.getBean(IPDFlagOptions.class);
		long id = pd.create(fo);

		// Flag 48200 has only the options created above, so one entry is expected.
		List<FlagOptions> options = pd.getFlagOptionsForFlag(48200);
		assertEquals(1, options.size());
		assertEquals(id, options.get(0).getID());
		assertEquals(48200, options.get(0).getFlag().getID());
	}
}
