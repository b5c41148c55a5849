/*
 * Checks that the stay delegate finds a stay by type and number, loads its descriptions, and
 * throws when no stay matches. Before each test, rows are inserted by plain SQL into the nested
 * session's transaction, and the After method ends that transaction with false. Two stays share
 * number 29 under types 7 and 8, so a lookup that used only the number could not tell them apart.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Stay;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public class PDStayTest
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
			// Same stay number 29 under two types. Only 9301 gets a description row, in language
			// 1.
			stmt.execute("INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR) VALUES (9301, 7, 29)");
			stmt.execute("INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR) VALUES (9302, 8, 29)");
			stmt.execute("INSERT INTO STAY_DESC (STAY_ID, LANGUAGE_ID, DESCRIPTION) VALUES (9301, 1, 'Returned by route assistant')");
		}
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void aStayIsFoundByTypeAndNumberAndLoadedWithItsDescription() throws Exception
	{
		IPDStay pd = Main.getBean(IPDStay.class);
		assertEquals(9301, pd.getStayID(7, 29));
		assertEquals(9302, pd.getStayID(8, 29));

		Stay stay = new Stay(9301);
		pd.loadInfo(stay);
		assertEquals(29, stay.getStayNr());
		assertEquals(1, stay.getAllDescriptions().size());
		// The list elements are cast to DescriptionObject. The single STAY_DESC row yields exactly
		// one entry.
		assertEquals("Returned by route assistant", ((DescriptionObject) stay.getAllDescriptions().get(0)).getDescription());

		try
		{
			// No stay has type 7 and number 30. The test expects a ServerArchipelException, not a
			// sentinel return value.
			pd.getStayID(7, 30);
			fail("no stay 30 of type 7");
		}
		catch ( ServerArchipelException expected )
		{
		}
	}
}
