/*
 * Checks the process scheduler against committed rows. The class setup gives plant 901 two active
 * plant processes: one whose process code is ProcessRouteFinalization and one whose code matches
 * nothing. The tests then read back the STATUS and LASTRUN the scheduler writes on PLANTPROCESS. A
 * second test runs one plant process by id and compares its log job rows with those that have an
 * end time. Each helper opens its own connection through the connection helper and closes it in
 * finally.
 */
package obvatia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;

public class ProcessSchedulerTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		execute("INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (901, 'SCH', 'Scheduler plant')",
				"INSERT INTO PROCESS (PROCESS_ID, CODE, DESCRIPTION) VALUES (901, 'ProcessRouteFinalization', 'Route finalization')",
				"INSERT INTO PROCESS (PROCESS_ID, CODE, DESCRIPTION) VALUES (902, 'NoSuchProcess', 'Unknown')",
				"INSERT INTO PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, ACTIVE) VALUES (901, 901, 901, 'Y')",
				"INSERT INTO PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, ACTIVE) VALUES (902, 901, 902, 'Y')");
	}

	@Test
	public void theRouteFinalizationRunsForItsPlantAndAnUnknownProcessFails() throws Exception
	{
		// One call runs both active rows of plant 901. The failure of 902 does not keep 901 from
		// ending DONE, and status requires a LASTRUN on each of them.
		Main.getBean(ProcessScheduler.class).runActiveProcesses();
		assertEquals(ProcessScheduler.STATUS_DONE, status(901));
		assertEquals(ProcessScheduler.STATUS_FAILED, status(902));
	}

	@Test
	public void aRouteFinalizationLeavesNoLogJobOpen() throws Exception
	{
		execute("INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (19891, 'I19F', 'Finalization plant')", "INSERT INTO SYSTEMUSER (SYSTEMUSER_ID, USERNAME) VALUES (19891, 'I19F')",
				"INSERT INTO PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, ACTIVE, SYSTEMUSER_ID) VALUES (19891, 19891, 901, 'Y', 19891)");

		// runPlantProcess returns the status it reached for the one plant process named by id,
		// here the row given process user 19891.
		assertEquals(ProcessScheduler.STATUS_DONE, Main.getBean(ProcessScheduler.class).runPlantProcess(19891));

		Connection con = Main.getConnectionHelper().openCon(null);
		// COUNT(ENDTIMESTAMP) skips NULLs, so the two counts are equal only when every log job row
		// for 19891 has an end time. For example, 2 rows with 1 end give 2 against 1. With no
		// rows, both counts are 0 and the assertion holds as well.
		try (Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT COUNT(*), COUNT(ENDTIMESTAMP) FROM ABSLOGPROCESSJOB WHERE SYSUSERPROFILE_ID = 19891"))
		{
			rs.next();
			assertEquals(rs.getInt(1), rs.getInt(2));
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	/**
	 * Reads the STATUS of one plant process and fails the test when LASTRUN is null, so a status
	 * counts only from a run that stamped its time.
	 */
	private static int status(long plantProcessID) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT STATUS, LASTRUN FROM PLANTPROCESS WHERE PLANTPROCESS_ID = " + plantProcessID))
		{
			rs.next();
			assertNotNull(rs.getTimestamp(2));
			return rs.getInt(1);
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	/**
	 * Runs the statements in order on one connection and commits once, so the rows are visible to
	 * other connections. A failing statement throws before the commit.
	 */
	private static void execute(String... sqls) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement())
		{
			for (String sql : sqls)
				stmt.execute(sql);
			con.commit();
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}
}
