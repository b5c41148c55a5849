package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

/** An RFID multi-read of a stack and its stack check, through ScanService. */
public class MultiReadScanTest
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
		ServerSessionMgr.startNestedSession(session);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM) values (22301, 'I22M1', 1), (22302, 'I22M2', 1), (22303, 'I22M3', 1)");
			st.execute("insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID) values (22301)");
		}
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	private static long number(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	@Test
	public void aStackOfThreeWithTwoGarmentsReadAndAStrangeTagIsOneShortTheTagAnException() throws Exception
	{
		ScanService scanService = Main.getBean(ScanService.class);
		scanService.createMultiReadScanBatchContentsForNonVirtualBundles(22301, 1, "I22M1", null);
		scanService.createMultiReadScanBatchContentsForNonVirtualBundles(22301, 1, "I22XX", null);
		// a bundle read twice is kept once
		scanService.createMultiReadScanBatchContentsForVirtualBundles(22301, 1, "I22M2");
		scanService.createMultiReadScanBatchContentsForVirtualBundles(22301, 1, "I22M2");
		assertEquals(3, scanService.getBatchContentsForStackCheck(22301, 1, false).getContents().size());
		MultiReadStackCheckStackGroupedContents grouped = scanService.getBatchContentsForStackCheck(22301, 1, true);
		assertEquals(3, grouped.getContents().size());
		assertEquals(1, grouped.getExceptions().size());
		assertEquals("I22XX", ((MultiReadScanBatchContents) grouped.getExceptions().get(0)).getIDCode());

		assertEquals(-1, scanService.doStackCheckAfterPackingNoteError(22301, 3, 22399));
		assertEquals(22399, number("select PACKINGNOTE_ID from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = 22301"));
		scanService.createMultiReadScanBatchContentsForNonVirtualBundles(22301, 2, "I22M3", null);
		assertEquals(0, scanService.doStackCheckAfterPackingNoteError(22301, 3, 22399));
	}
}
