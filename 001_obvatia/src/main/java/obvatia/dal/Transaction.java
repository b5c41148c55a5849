package obvatia.dal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obvatia.bl.Main;

/**
 * The database transaction of the current thread: the first getConnection() borrows one
 * connection from the pool, every later call in the thread gets the same one, and end() commits
 * or rolls it back and gives it back to the pool.
 */
public class Transaction
{
	private static final ThreadLocal<Transaction> current = new ThreadLocal<>();
	/** the transactions holding a pooled connection now, for the pool's diagnostics */
	static final Map<Thread, Transaction> used = new ConcurrentHashMap<>();

	private final Connection connection;
	final long startedAt = System.currentTimeMillis();

	private Transaction(Connection connection)
	{
		this.connection = connection;
	}

	public static Connection getConnection()
	{
		Transaction transaction = current.get();
		if ( transaction == null )
		{
			try
			{
				Connection con = Main.getConnectionHelper().openCon(null);
				con.setAutoCommit(false);
				transaction = new Transaction(con);
			}
			catch ( SQLException e)
			{
				throw new IllegalStateException("No database connection: " + e.getMessage(), e);
			}
			current.set(transaction);
			used.put(Thread.currentThread(), transaction);
		}
		return transaction.connection;
	}

	public static boolean isActive()
	{
		return current.get() != null;
	}

	public static void commit()
	{
		Transaction transaction = current.get();
		if ( transaction == null )
			return;
		try
		{
			transaction.connection.commit();
		}
		catch ( SQLException e)
		{
			throw new IllegalStateException("Commit failed: " + e.getMessage(), e);
		}
	}

	public static void rollback()
	{
		Transaction transaction = current.get();
		if ( transaction == null )
			return;
		try
		{
			transaction.connection.rollback();
		}
		catch ( SQLException e)
		{
			throw new IllegalStateException("Rollback failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Ends the thread's transaction: commits it when doCommit, else rolls it back, and hands the
	 * connection back to the pool.
	 */
	public static void end(boolean doCommit)
	{
		Transaction transaction = current.get();
		if ( transaction == null )
			return;
		try
		{
			if ( doCommit )
				commit();
			else
				rollback();
		}
		finally
		{
			current.remove();
			used.remove(Thread.currentThread());
			try
			{
				Main.getConnectionHelper().closeConn(transaction.connection, false);
			}
			catch ( SQLException e)
			{
				// the pool has logged it; the connection is not handed out again
			}
		}
	}
}
