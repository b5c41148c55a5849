/*
 * Checks that an email setting stored through the IPDEmailSetting bean is found for its plant and
 * document type and reads back with its document type. The nested session is started inside the
 * test and is closed, after the transaction ends, in endTransaction.
 */
package obvatia.dal.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDEmailSettingTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	/**
	 * Ends the transaction with false, then closes the session the test opened itself.
	 */
	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void aCreatedSettingIsFoundForItsPlantAndDocumentType() throws Exception
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(48800));
		session.setPlant(new Plant(48801));
		ServerSessionMgr.startNestedSession(session);
		IPDEmailSetting pd = Main.getBean(IPDEmailSetting.class);
		EmailSetting setting = new EmailSetting();
		setting.setSubject("Invoice");
		setting.setDocumentType(1);
		// The setting is given no plant, so the check below for plant 48801 depends on the
		// session's plant set above. Whatever create returns is passed to the EmailSetting
		// constructor, and that object is then filled by loadInfo.
		EmailSetting loaded = new EmailSetting(pd.create(setting));
		assertTrue(pd.existEmailSettingForDocType(48801, 1));
		pd.loadInfo(loaded);
		assertEquals(1, loaded.getDocumentType());
	}
}
