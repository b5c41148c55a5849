/*
 * Checks how AbsTransactional propagation behaves through the TransactionTestSteps bean. A
 * REQUIRES_NEW step keeps its row when its caller fails, and a NESTED step that fails loses only
 * its own row. Each test uses its own ids in table T_TX_STEP, which the setup creates once. count
 * reads through a separate connection, so it sees only committed rows.
 */
package obvatia.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.dal.Transaction;

public class AbsTransactionalTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement())
		{
			stmt.execute("CREATE TABLE T_TX_STEP (ID NUMBER)");
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Test
	public void requiresNewStepCommitsOnItsOwnWhileTheCallerRollsBack() throws Exception
	{
		try
		{
			// Row 1 is written in the caller's transaction and row 2 in a transaction of its own.
			// The exception thrown after both steps reaches this catch.
			Main.getBean(TransactionTestSteps.class).insertThenFail(1, 2);
			fail("the caller's failure reaches the client");
		}
		catch ( IllegalStateException expected)
		{
			// the caller's transaction is rolled back
		}
		// No transaction is left on the thread after the failure. Row 1 is gone with the caller's
		// rollback, while row 2, committed on its own, stays.
		assertFalse(Transaction.isActive());
		assertEquals(0, count(1));
		assertEquals(1, count(2));
	}

	@Test
	public void nestedStepIsUndoneAloneWhenItFails() throws Exception
	{
		// The failing nested step is caught inside the caller, which then commits. Row 3 stays and
		// row 4 is undone back to the savepoint.
		Main.getBean(TransactionTestSteps.class).insertWithFailingNestedStep(3, 4);
		assertEquals(1, count(3));
		assertEquals(0, count(4));
	}

	private static int count(long id) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (PreparedStatement stmt = con.prepareStatement("SELECT COUNT(*) FROM T_TX_STEP WHERE ID = ?"))
		{
			stmt.setLong(1, id);
			try (ResultSet rs = stmt.executeQuery())
			{
				rs.next();
				return rs.getInt(1);
			}
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}
}
