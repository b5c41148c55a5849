/*
 * Checks that the server started by ServerForTests brings up a working connection pool, a bean
 * context that hands out server beans, and per-thread transactions that end by discarding or
 * keeping their work.
 */
package obvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.bl.Main;
import obvatia.dal.Transaction;
import obvatia.server.SystemSettingsAndModulesMgr;

public class MainTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Test
	public void startBringsThePoolAndTheContextUp() throws Exception
	{
		// The connection comes from the helper with empty properties and goes back in the finally
		// block, so a failed query still returns it.
		Connection con = Main.getConnectionHelper().openCon(new Properties());
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery("select 1 from dual"))
		{
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Test
	public void contextHandsOutTheServersBeans()
	{
		assertNotNull(Main.getBean(SystemSettingsAndModulesMgr.class));
	}

	@Test
	public void transactionKeepsOneConnectionPerThreadUntilItEnds() throws Exception
	{
		// Within one thread, Transaction.getConnection keeps handing back this same connection
		// until Transaction.end; ending with false is expected to discard the insert, so the count
		// afterwards is 0.
		Connection first = Transaction.getConnection();
		first.createStatement().execute("create table T_ROLLBACK (ID number)");
		first.createStatement().execute("insert into T_ROLLBACK values (1)");
		assertEquals(first, Transaction.getConnection());
		Transaction.end(false);
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery("select count(*) from T_ROLLBACK"))
		{
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
		finally
		{
			// Ends the transaction that the count query opened, so no connection stays bound to
			// the thread.
			Transaction.end(true);
		}
	}
}
