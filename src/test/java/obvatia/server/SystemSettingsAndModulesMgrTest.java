/*
 * Checks setting and module lookups of SystemSettingsAndModulesMgr. The setup commits a system
 * value of 12 and a value of 30 for plant 7, both for T_MAXLINES. The tests read these back per
 * plant and expect no module to be present without a licence.
 */
package obvatia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.exceptions.ServerArchipelException;

public class SystemSettingsAndModulesMgrTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement())
		{
			stmt.execute("INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) VALUES ('T_MAXLINES', '12')");
			stmt.execute("INSERT INTO PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) VALUES (7, 'T_MAXLINES', '30')");
			con.commit();
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Test
	public void noModuleIsLicensedWithoutALicence()
	{
		SystemSettingsAndModulesMgr mgr = Main.getBean(SystemSettingsAndModulesMgr.class);
		assertFalse(mgr.hasModule(ABSModules.VERTEXTAX));
		assertFalse(mgr.hasModuleForPlant("P1", ABSModules.INTERNALCALC));
		// An unlicensed module gives an empty string, not null.
		assertEquals("", mgr.getModuleValue(ABSModules.MATSTORAGE));
	}

	@Test
	public void aPlantsOwnValueComesBeforeTheSystemValue() throws Exception
	{
		SystemSettingsAndModulesMgr mgr = Main.getBean(SystemSettingsAndModulesMgr.class);
		assertEquals(12, mgr.getIntSettingValue("T_MAXLINES"));
		assertEquals(30, mgr.getIntSettingValue(7, "T_MAXLINES"));
		// Plant 8 has no row of its own, so it falls back to the system value 12, and
		// isSettingUsedAsDefault reports that fallback. Plant 7 gets its own 30.
		assertEquals(12, mgr.getIntSettingValue(8, "T_MAXLINES"));
		assertTrue(mgr.isSettingUsedAsDefault(8, "T_MAXLINES"));
		try
		{
			// A code with no row at any level throws ServerArchipelException instead of returning
			// a default.
			mgr.getIntSettingValue("T_NOSUCHSETTING");
			fail("a setting without a value is an error");
		}
		catch ( ServerArchipelException expected)
		{
			// the caller reports the setting
		}
	}
}
