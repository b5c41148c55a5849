/*
 * Checks that flags stored on a unique item through IPDUniqueItemFlag read back with their code,
 * English description and free text. It also checks that loadAll filters by start date when asked
 * and that existsFlagForUniqueItem checks per item. Flags are created through IPDFlag and
 * reloaded, and items are bare UNIQUEITEM rows inserted on the session's transaction.
 */
package obvatia.dal.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDFlag;

public class PDUniqueItemFlagTest
{
	/**
	 * One language object serves both the session and the flag descriptions, so the description
	 * lookup below finds the stored text.
	 */
	private static final Language ENGLISH = new Language(1);

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setCurrentLanguage(ENGLISH);
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Reloads the created flag with loadInfo, so the returned object carries what was stored, not
	 * what was set.
	 */
	private static Flag storedFlag(String code, String description) throws Exception
	{
		Flag flag = new Flag(-1);
		flag.setCode(code);
		flag.addDescription(new DescriptionObject('I', ENGLISH, description));
		long id = Main.getBean(IPDFlag.class).create(flag);
		Flag loaded = new Flag(id);
		Main.getBean(IPDFlag.class).loadInfo(loaded);
		return loaded;
	}

	private static long storedUniqueItem(long id, String barcode) throws Exception
	{
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			stmt.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM) values (" + id + ", '" + barcode + "', 0)");
		}
		return id;
	}

	@Test
	public void aFlagSetOnAGarmentIsReadBackAndCountsAsActiveFromItsStartDateOn() throws Exception
	{
		IPDUniqueItemFlag pd = Main.getBean(IPDUniqueItemFlag.class);
		long item = storedUniqueItem(9001, "BC9001");
		Flag repair = storedFlag("REP", "Needs repair");
		Flag later = storedFlag("LATER", "Check next month");

		// A start date of yesterday makes the repair flag active now, while the other flag starts
		// in 30 days.
		pd.createUniqueItemFlag(item, new UniqueItemFlag(repair, Date.valueOf(LocalDate.now().minusDays(1)), "Torn sleeve"));
		pd.createUniqueItemFlag(item, new UniqueItemFlag(later, Date.valueOf(LocalDate.now().plusDays(30)), null));

		// With true, only the repair flag is returned, as its start date has passed.
		List<UniqueItemFlag> active = pd.loadAll(item, true);
		assertEquals(1, active.size());
		UniqueItemFlag flag = active.get(0);
		assertEquals(repair.getID(), flag.getID());
		assertEquals("REP", flag.getCode());
		assertEquals("Needs repair", flag.getDescription(ENGLISH).getDescription());
		assertEquals("Torn sleeve", flag.getFreeText());

		// With false, the future flag is included too.
		assertEquals(2, pd.loadAll(item, false).size());
		assertTrue(pd.existsFlagForUniqueItem(later.getID(), item));
		// Item 9002 has no flags, so the same flag ID is not found on it.
		assertFalse(pd.existsFlagForUniqueItem(later.getID(), storedUniqueItem(9002, "BC9002")));
	}
}
