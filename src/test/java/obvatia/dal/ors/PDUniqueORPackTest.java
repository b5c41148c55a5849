/*
 * Checks that an item held as content of an OR pack is refused while the pack is in use and
 * accepted after cancelPack. Before each test a nested session is opened and a pack is built. Item
 * 22601, in OR status code 20, is the pack, and item 22602 sits in it through contents row 22601.
 * Transaction and session are ended after each test.
 */
package obvatia.dal.ors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

/** An item in an OR pack in use cannot be scanned into another pack; cancelling the pack frees it. */
public class PDUniqueORPackTest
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
			// The status ID is looked up by type and code rather than fixed; item 22602 gets no
			// status at all.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, STATUS_ID) values (22601, 'I22P', 3, (select STATUS_ID from STATUS where STATUSTYPE = 'OR' and CODE = '20')), (22602, 'I22C', 1, null)");
			st.execute("insert into UNIQUEORPACK (UNIQUEITEM_ID) values (22601)");
			st.execute("insert into UNIQUEORPACKCONTENTS (UNIQUEORPACKCONTENTS_ID, UNIQUEITEM_ID) values (22601, 22601)");
			st.execute("insert into UNIQUEORPACKUNIQUECONTENTS (UNIQUEITEM_ID, UNIQUEORPACKCONTENTS_ID) values (22602, 22601)");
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
			// Returns the first column of the first row, or -1 when the query yields no row.
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	@Test
	public void theContentOfAnAssembledPackIsRefusedUntilThePackIsCancelled() throws Exception
	{
		IPDUniqueORPack pd = Main.getBean(IPDUniqueORPack.class);
		// 22602 is content of the live pack and is refused; 22601 is the pack itself, not content,
		// and passes.
		assertFalse(pd.validateUIStatusIfUIIsPackContent(22602));
		assertTrue(pd.validateUIStatusIfUIIsPackContent(22601));
		pd.cancelPack(22601, -1, -1, null, 0);
		// Cancelling moves the pack to OR status 60 and keeps its former status 20 in
		// PREVSTATUS_ID.
		assertEquals(number("select STATUS_ID from STATUS where STATUSTYPE = 'OR' and CODE = '60'"), number("select STATUS_ID from UNIQUEITEM where UNIQUEITEM_ID = 22601"));
		assertEquals(number("select STATUS_ID from STATUS where STATUSTYPE = 'OR' and CODE = '20'"), number("select PREVSTATUS_ID from UNIQUEITEM where UNIQUEITEM_ID = 22601"));
		assertTrue(pd.validateUIStatusIfUIIsPackContent(22602));
	}
}
