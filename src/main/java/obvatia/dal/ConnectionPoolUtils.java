package obvatia.dal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import obvatia.util.MessageQueueThread;

/**
 * Diagnostics and clean-up for the connection pool.
 */
public class ConnectionPoolUtils
{
	/** Aborts the connection, ending whatever statement runs on it. */
	public static void abortConnection(Connection connection) throws SQLException
	{
		// Runnable::run does the abort work on the calling thread instead of a separate executor.
		connection.abort(Runnable::run);
	}

	/** Logs each thread that holds a pooled connection now, with how long it has held it. */
	public static void showUsedTransactions(MessageQueueThread logFile)
	{
		// One "now" for all threads, so the durations are comparable with each other.
		long now = System.currentTimeMillis();
		logFile.add("\nTransactions holding a connection: " + Transaction.used.size());
		for ( Map.Entry<Thread, Transaction> entry : Transaction.used.entrySet())
			logFile.add("\n  " + entry.getKey().getName() + " for " + (now - entry.getValue().startedAt) + " ms");
	}
}
