/*
 * Checks how ExceptionHandlerServer maps failures to the program's own exception types. An
 * SQLException with the no-data-found state becomes NoDataFoundException. A duplicate key from a
 * real insert becomes UniqueConstrainedException, which carries the given message and the driver's
 * text. A RecordChangedException keeps its type and update info. The last test checks that
 * writeMessageToDatabase stores a row in SERVERMESSAGE.
 */
package obvatia.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.dal.Transaction;

public class ExceptionHandlerServerTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Test
	public void noDataFoundBecomesNoDataFoundException() throws Exception
	{
		// The SQL state is the handler's NO_DATA_FOUND constant, and the one-argument handle is
		// expected to throw with this exception as the cause.
		SQLException sqle = new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		try
		{
			ExceptionHandlerServer.handle(sqle);
			fail("handle throws");
		}
		catch ( NoDataFoundException e)
		{
			assertEquals(sqle, e.getCause());
		}
		// asked not to throw, it only logs
		ExceptionHandlerServer.handle(sqle, false);
	}

	@Test
	public void aDuplicateKeyOfTheDatabaseBecomesUniqueConstrainedException() throws Exception
	{
		// A connection is opened directly and closed in finally, whatever the inserts or
		// assertions do.
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement())
		{
			stmt.execute("INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) VALUES ('T_EHS_DUP', '1')");
			try
			{
				// The second insert repeats the code 'T_EHS_DUP' and fails on the key, giving a
				// real driver exception to handle.
				stmt.execute("INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) VALUES ('T_EHS_DUP', '2')");
				fail("the key exists");
			}
			catch ( SQLException sqle )
			{
				try
				{
					// With these arguments handle rethrows as UniqueConstrainedException: its
					// message is the text passed in, and its original message is the
					// SQLException's own.
					ExceptionHandlerServer.handle(sqle, "", "The setting exists", true, false);
					fail("handle throws");
				}
				catch ( UniqueConstrainedException e)
				{
					assertEquals("The setting exists", e.getMessage());
					assertEquals(sqle.getMessage(), e.getOriginalMessage());
				}
			}
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Test
	public void aRecordChangedExceptionHandledWithAMessageStaysOfItsTypeWithItsUpdateInfo() throws Exception
	{
		POUpdateInfo info = new POUpdateInfo(6, Timestamp.valueOf("2026-03-02 10:15:00"));
		try
		{
			// assertSame below shows that the very same POUpdateInfo object is kept through the
			// handling.
			ExceptionHandlerServer.handle(new RecordChangedException(info), "", "Saving the order", true, false);
			fail("handle throws");
		}
		catch ( RecordChangedException e)
		{
			assertSame(info, e.getPOUpdateInfo());
		}
	}

	@Test
	public void aMessageForTheUsersIsWrittenToTheDatabase() throws Exception
	{
		// The warning level is expected in MESSAGELEVEL as 2, along with the user name passed
		// here.
		ExceptionHandlerServer.writeMessageToDatabase(ExceptionHandlerServer.MESSAGE_WARNING, "jdoe", "Size S is not valid", null, null);
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("SELECT MESSAGELEVEL, USERNAME FROM SERVERMESSAGE WHERE MESSAGE = 'Size S is not valid'"))
		{
			rs.next();
			assertEquals(2, rs.getInt(1));
			assertEquals("jdoe", rs.getString(2));
		}
		finally
		{
			// The row is read through the transaction's connection, and the rollback in finally
			// discards it even when an assertion fails.
			Transaction.rollback();
		}
	}
}
