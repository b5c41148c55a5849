package obvatia.dal;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obvatia.bl.Main;
import obvatia.cache.CacheManager;

/**
 * The database transaction of the current thread: the first getConnection() borrows one
 * connection from the pool, every later call in the thread gets the same one, and end() commits
 * or rolls it back and gives it back to the pool. It holds the caches of what it loads; a
 * REQUIRES_NEW boundary suspends it while its own transaction runs.
 */
public class Transaction
{
	/**
	 * One transaction per thread: work that must share a connection has to stay on one thread.
	 */
	private static final ThreadLocal<Transaction> current = new ThreadLocal<>();
	/** the transactions holding a pooled connection now, for the pool's diagnostics */
	static final Map<Thread, Transaction> used = new ConcurrentHashMap<>();

	private final Connection connection;
	final long startedAt = System.currentTimeMillis();
	private final CacheManager cacheManager = new CacheManager();
	/** what each startCaching not yet stopped asked for: a cache number or a list of classes */
	private final Deque<Object> cachingStarts = new ArrayDeque<>();
	/** what runs on the thread when this transaction ends, such as freeing the locks taken in it */
	private final List<Runnable> endActions = new ArrayList<>();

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
				// Auto-commit off keeps every statement of the thread in one unit of work until
				// commit, rollback or end.
				con.setAutoCommit(false);
				transaction = new Transaction(con);
			}
			catch ( SQLException e)
			{
				throw new IllegalStateException("No database connection: " + e.getMessage(), e);
			}
			// Set only after a successful open, so a failed open leaves the thread without a
			// transaction and the next call tries again.
			current.set(transaction);
			used.put(Thread.currentThread(), transaction);
		}
		return transaction.connection;
	}

	/** the thread's transaction, begun (a connection borrowed) if there is none */
	public static Transaction getCurrent()
	{
		getConnection();
		return current.get();
	}

	public static boolean isActive()
	{
		return current.get() != null;
	}

	public static void commit()
	{
		Transaction transaction = current.get();
		// A commit keeps the transaction and its connection on the thread; only end() hands the
		// connection back.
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

	/** the caches of this transaction */
	public CacheManager getCacheManager()
	{
		return cacheManager;
	}

	/** Caches the objects loaded in the thread's transaction (cacheNumber: CacheManager.OBJECTS) until stopCaching. */
	public static void startCaching(int cacheNumber)
	{
		// Begins a transaction if there is none, so the thread holds a pooled connection until
		// end().
		Transaction transaction = getCurrent();
		transaction.cacheManager.startCaching(cacheNumber);
		transaction.cachingStarts.push(cacheNumber);
	}

	/** Caches the loaded objects of these classes in the thread's transaction until stopCaching. */
	public static void startCaching(List<Class<?>> classes)
	{
		Transaction transaction = getCurrent();
		transaction.cacheManager.startCaching(classes);
		transaction.cachingStarts.push(classes);
	}

	/** Ends the caching that the last startCaching not yet stopped began. */
	@SuppressWarnings("unchecked")
	public static void stopCaching()
	{
		Transaction transaction = current.get();
		// Starts are undone last first, each by the stop of its own kind.
		if ( transaction == null || transaction.cachingStarts.isEmpty() )
			return;
		Object start = transaction.cachingStarts.pop();
		if ( start instanceof List )
			transaction.cacheManager.stopCachingForObjects((List<Class<?>>) start);
		else
			transaction.cacheManager.stopCaching();
	}

	/** Ends the caching of these classes begun by startCaching(classes). */
	public static void stopCachingForObjects(List<Class<?>> classes)
	{
		Transaction transaction = current.get();
		if ( transaction == null )
			return;
		// ArrayDeque removes the most recently pushed equal list, so a later stopCaching does not
		// stop it a second time.
		transaction.cachingStarts.remove(classes);
		transaction.cacheManager.stopCachingForObjects(classes);
	}

	/** whether the thread's transaction caches the objects it loads */
	public static boolean isCaching()
	{
		Transaction transaction = current.get();
		return transaction != null && transaction.cacheManager.isCaching();
	}

	/**
	 * Takes the thread's transaction off the thread, so that the next getConnection() begins a new
	 * one on another connection; resume(...) puts it back. Null when there is none.
	 */
	public static Transaction suspend()
	{
		Transaction transaction = current.get();
		if ( transaction != null )
		{
			current.remove();
			used.remove(Thread.currentThread());
		}
		return transaction;
	}

	/** Puts a suspended transaction back on the thread, after the one begun meanwhile has ended. */
	public static void resume(Transaction transaction)
	{
		if ( transaction == null )
			return;
		// A transaction begun since suspend() and not ended yet is rolled back and its connection
		// returned first.
		if ( current.get() != null )
			end(false);
		current.set(transaction);
		used.put(Thread.currentThread(), transaction);
	}

	/** Sets a savepoint in the thread's transaction, beginning it if needed. */
	public static Savepoint setSavepoint()
	{
		try
		{
			return getConnection().setSavepoint();
		}
		catch ( SQLException e)
		{
			throw new IllegalStateException("Setting a savepoint failed: " + e.getMessage(), e);
		}
	}

	/** Undoes the work of the thread's transaction done since the savepoint. */
	public static void rollback(Savepoint savepoint)
	{
		Transaction transaction = current.get();
		if ( transaction == null )
			return;
		try
		{
			transaction.connection.rollback(savepoint);
		}
		catch ( SQLException e)
		{
			throw new IllegalStateException("Rollback to savepoint failed: " + e.getMessage(), e);
		}
	}

	public static void releaseSavepoint(Savepoint savepoint)
	{
		Transaction transaction = current.get();
		if ( transaction == null )
			return;
		try
		{
			transaction.connection.releaseSavepoint(savepoint);
		}
		catch ( SQLException e)
		{
			throw new IllegalStateException("Releasing a savepoint failed: " + e.getMessage(), e);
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
			// Even if this throws, the finally block frees the thread and the connection and runs
			// the end actions before the exception goes on.
			if ( doCommit )
				commit();
			else
				rollback();
		}
		finally
		{
			// Taken off the thread first, so a failing close leaves no ended transaction for the
			// next getConnection().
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
			// Actions run after the connection is back, in the order added; one that throws skips
			// the rest and replaces any commit or rollback exception.
			for ( Runnable action : transaction.endActions)
				action.run();
		}
	}

	/** Runs the action on this thread when its transaction ends, committed or rolled back; nothing without a transaction. */
	public static void onEnd(Runnable action)
	{
		Transaction transaction = current.get();
		if ( transaction != null )
			transaction.endActions.add(action);
	}
}
